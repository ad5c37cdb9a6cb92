// Stand-in for the maker's modeling engine (oracle.dbtools.crest): the store of the user's standard report templates.
package oracle.dbtools.crest.swingui.wizards.reports;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads the standard report templates from standard_templates.json in the reports folder: a JSON
 * array of {"name": "...", "class": "oracle.dbtools.crest.model.design.relational.Table", "use":
 * ["TableColumns", ...]}. The reports folder is the system property datamodeler.reports.dir, else
 * ~/.datamodeler/reports. No file, no templates.
 */
public class StandardReportTemplatesPersistence {
    private StandardReportTemplatesPersistence() {
    }

    public static List<StandardReportTemplate> loadReportTemplates() {
        List<StandardReportTemplate> list = new ArrayList<>();
        for (JsonNode t : read("standard_templates.json")) {
            StandardReportTemplate srt = new StandardReportTemplate(t.path("name").asText(), classFor(t.path("class").asText(null)),
                    t.path("id").asText(t.path("name").asText()), false);
            for (JsonNode u : t.path("use")) {
                srt.setUse(u.asText(), true);
            }
            list.add(srt);
        }
        return list;
    }

    /** The folder of the report templates and configurations. */
    static File reportsDir() {
        String dir = System.getProperty("datamodeler.reports.dir");
        return dir != null ? new File(dir) : new File(System.getProperty("user.home"), ".datamodeler" + File.separator + "reports");
    }

    /** The JSON array in a file of the reports folder; empty when the file does not exist. */
    static JsonNode read(String fileName) {
        File file = new File(reportsDir(), fileName);
        if (!file.isFile()) {
            return new ObjectMapper().createArrayNode();
        }
        try {
            return new ObjectMapper().readTree(file);
        } catch (IOException e) {
            throw new UncheckedIOException(file.getPath() + ": " + e.getMessage(), e);
        }
    }

    /** The class named; Object when there is no such class (so the template fits no report). */
    static Class<?> classFor(String name) {
        if (name == null) {
            return Object.class;
        }
        try {
            return Class.forName(name, false, StandardReportTemplatesPersistence.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return Object.class;
        }
    }
}
