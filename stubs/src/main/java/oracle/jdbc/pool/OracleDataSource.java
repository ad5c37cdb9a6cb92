// Stand-in for the maker's JDBC driver pool-package data source (same behaviour as the plain one).
package oracle.jdbc.pool;

public class OracleDataSource extends oracle.jdbc.datasource.impl.OracleDataSource {

    public OracleDataSource() {
        super();
    }
}
