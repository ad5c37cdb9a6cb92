// Stand-in for the maker's modeling engine (oracle.dbtools.crest): one found object, as custom reports list them.
package oracle.dbtools.crest.swingui.search;

/**
 * A search result: the object found, the class of report it belongs to, and four descriptive
 * texts (property, value, model, path), any of which may be empty.
 */
public class SearchResultObject {
    private final Object object;
    private final Class<?> clazz;
    private final String property;
    private final String value;
    private final String model;
    private final String path;

    public SearchResultObject(Object object, Class<?> clazz, String property, String value, String model, String path) {
        this.object = object;
        this.clazz = clazz;
        this.property = property;
        this.value = value;
        this.model = model;
        this.path = path;
    }

    public Object getObject() {
        return object;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public String getProperty() {
        return property;
    }

    public String getValue() {
        return value;
    }

    public String getModel() {
        return model;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return String.valueOf(object);
    }
}
