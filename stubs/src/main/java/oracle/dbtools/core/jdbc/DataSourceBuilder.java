// Stand-in for the maker's connection library: collects URL, credentials and driver properties and
// builds a javax.sql.DataSource from them.
package oracle.dbtools.core.jdbc;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

public interface DataSourceBuilder<B extends DataSourceBuilder<B>> {

    B url(String url);

    B user(String user);

    B password(String password);

    /** Adds one driver property; a null value removes it. */
    B connectionProperty(String name, String value);

    /** Adds the given driver properties, later values replacing earlier ones. */
    B connectionProperties(Properties props);

    /** Lets a configurator contribute its settings. */
    B configure(DataSourceConfigurator configurator) throws SQLException, IOException;

    String url();

    Properties connectionProperties();

    DataSource build() throws SQLException;
}
