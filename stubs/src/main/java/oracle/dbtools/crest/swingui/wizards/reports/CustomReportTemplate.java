// Stand-in for the maker's modeling engine (oracle.dbtools.crest): a custom report template (chosen properties of one class of objects).
package oracle.dbtools.crest.swingui.wizards.reports;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom report template: its name, the class of objects it reports on and the properties it
 * shows for each (e.g. "Name", "Comment", "Columns").
 */
public class CustomReportTemplate {
    private final String name;
    private final Class<?> clazz;
    private final List<String> properties = new ArrayList<>();

    public CustomReportTemplate(String name, Class<?> clazz, List<String> properties) {
        this.name = name;
        this.clazz = clazz;
        this.properties.addAll(properties);
    }

    public String getName() {
        return name;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public List<String> getProperties() {
        return properties;
    }
}
