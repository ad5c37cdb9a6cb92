// Stand-in for the maker's JDBC driver under its public class name (oracle.jdbc.OracleDriver), the name
// libraries such as liquibase load for jdbc:oracle: URLs; it is the stand-in driver of oracle.jdbc.driver.
package oracle.jdbc;

public class OracleDriver extends oracle.jdbc.driver.OracleDriver {
}
