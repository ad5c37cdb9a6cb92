// Stand-in for the maker's JDBC driver data source interface.
package oracle.jdbc.datasource;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

public interface OracleDataSource extends DataSource {

    void setURL(String url) throws SQLException;

    String getURL() throws SQLException;

    void setUser(String user) throws SQLException;

    String getUser();

    void setPassword(String password) throws SQLException;

    /** Driver properties used for every connection; a copy is kept. */
    void setConnectionProperties(Properties props) throws SQLException;

    Properties getConnectionProperties() throws SQLException;
}
