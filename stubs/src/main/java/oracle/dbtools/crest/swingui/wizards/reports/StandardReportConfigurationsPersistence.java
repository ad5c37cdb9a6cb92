// Stand-in for the maker's modeling engine (oracle.dbtools.crest): the store of the user's report configurations.
package oracle.dbtools.crest.swingui.wizards.reports;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reads the report configurations from report_configurations.json in the reports folder (see
 * {@link StandardReportTemplatesPersistence}): a JSON array of {"name": "...", "designID": "...",
 * "objects": [object IDs], "subviews": [object IDs]}.
 */
public class StandardReportConfigurationsPersistence {
    private StandardReportConfigurationsPersistence() {
    }

    public static List<StandardReportConfiguration> loadStandardReportConfigurations() {
        List<StandardReportConfiguration> list = new ArrayList<>();
        for (JsonNode c : StandardReportTemplatesPersistence.read("report_configurations.json")) {
            StandardReportConfiguration src = new StandardReportConfiguration(c.path("name").asText(), c.path("designID").asText(""));
            c.path("objects").forEach(o -> src.getObjects().add(o.asText()));
            c.path("subviews").forEach(o -> src.getSubviews().add(o.asText()));
            list.add(src);
        }
        return list;
    }
}
