// Stand-in for the maker's modeling engine (oracle.dbtools.crest): the report of search results made with a custom template.
package oracle.dbtools.crest.swingui.wizards.reports;

import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.swingui.search.SearchResultObject;
import oracle.dbtools.crest.util.dmweb.DiagramToSVG;

/**
 * Writes found objects with a custom template: for each object of the template's class, a table
 * of the template's properties.
 */
public class SearchResultsReports {
    private SearchResultsReports() {
    }

    static void write(StringBuilder html, CustomReportTemplate crt, List<?> results) {
        for (Object o : results) {
            Object obj = o instanceof SearchResultObject ? ((SearchResultObject) o).getObject() : o;
            if (!(obj instanceof DesignObject) || !crt.getClazz().isInstance(obj)) {
                continue;
            }
            DesignObject d = (DesignObject) obj;
            Map<String, String> props = d.getProperties();
            html.append("<div class=\"object\" id=\"").append(DiagramToSVG.getNumID(d)).append("\">\n<h2>")
                    .append(CLIReportsGenerator.esc(d.getName())).append("</h2>\n<table class=\"props\">\n");
            for (String p : crt.getProperties()) {
                String v = props.get(p);
                html.append("<tr><th>").append(CLIReportsGenerator.esc(p)).append("</th><td>").append(CLIReportsGenerator.esc(v == null ? "" : v))
                        .append("</td></tr>\n");
            }
            html.append("</table>\n</div>\n");
        }
    }
}
