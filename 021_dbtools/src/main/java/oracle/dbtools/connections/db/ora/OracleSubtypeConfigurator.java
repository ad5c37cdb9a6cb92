package oracle.dbtools.connections.db.ora;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import oracle.dbtools.core.jdbc.DataSourceConfigurator;
import oracle.dbtools.core.jdbc.configurators.ConfigurationException;

/**
 * One kind of Oracle connection (basic, bequeath, cloud wallet, ...): turns the saved connection
 * properties into a data source configurator, and into a URL when the kind has one of its own.
 */
public interface OracleSubtypeConfigurator<T extends DataSourceConfigurator> {

    /**
     * Called with the saved properties of one connection. The configurator type T is fixed for
     * each kind.
     */
    T createConfigurator(Properties props) throws ConfigurationException;

    /** The URL this kind connects to, or null when the configurator sets it. */
    String getConnectionURL(Properties props) throws ConfigurationException;

    /** Names of the properties that hold file paths (kept relative to the connection's folder). */
    default Set<String> pathProperties() {
        // By default a kind names no path properties, so none of its values are treated as paths.
        return Collections.emptySet();
    }
}
