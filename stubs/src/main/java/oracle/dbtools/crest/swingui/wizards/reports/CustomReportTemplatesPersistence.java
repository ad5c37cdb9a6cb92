// Stand-in for the maker's modeling engine (oracle.dbtools.crest): the store of the user's custom report templates.
package oracle.dbtools.crest.swingui.wizards.reports;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reads the custom report templates from custom_templates.json in the reports folder (see
 * {@link StandardReportTemplatesPersistence}): a JSON array of {"name": "...", "class": "...",
 * "properties": ["Name", "Comment", ...]}.
 */
public class CustomReportTemplatesPersistence {
    private CustomReportTemplatesPersistence() {
    }

    public static List<CustomReportTemplate> loadCustomReportTemplates() {
        List<CustomReportTemplate> list = new ArrayList<>();
        for (JsonNode t : StandardReportTemplatesPersistence.read("custom_templates.json")) {
            List<String> props = new ArrayList<>();
            for (JsonNode p : t.path("properties")) {
                props.add(p.asText());
            }
            if (props.isEmpty()) {
                props.add("Name");
                props.add("Comment");
            }
            list.add(new CustomReportTemplate(t.path("name").asText(),
                    StandardReportTemplatesPersistence.classFor(t.path("class").asText(null)), props));
        }
        return list;
    }
}
