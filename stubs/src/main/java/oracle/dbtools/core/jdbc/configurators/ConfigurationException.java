// Stand-in for the maker's connection library: a connection's settings cannot be turned into a data source configuration.
package oracle.dbtools.core.jdbc.configurators;

public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(Throwable cause) {
        super(cause);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
