// Stand-in for server functions the shell calls that H2 lacks: SYS_CONTEXT('USERENV', ...).
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

public final class OracleFunctions {

    private OracleFunctions() {
    }

    static void install(Statement st) {
        try {
            st.execute("CREATE ALIAS IF NOT EXISTS PUBLIC.SYS_CONTEXT FOR 'oracle.jdbc.driver.OracleFunctions.sysContext'");
        } catch (SQLException e) {
            // only an administrator may add functions; sessions work without it
        }
    }

    /** SYS_CONTEXT(namespace, parameter) for the USERENV names a session can know. */
    public static String sysContext(Connection conn, String namespace, String parameter) throws SQLException {
        if (namespace == null || parameter == null || !namespace.equalsIgnoreCase("USERENV")) {
            return null;
        }
        switch (parameter.toUpperCase(Locale.ROOT)) {
        case "CURRENT_SCHEMA":
            return conn.getSchema();
        case "SESSION_USER":
        case "CURRENT_USER":
        case "PROXY_USER":
            return conn.getMetaData().getUserName();
        case "DB_NAME":
        case "CON_NAME":
        case "SERVICE_NAME":
        case "INSTANCE_NAME":
        case "DB_UNIQUE_NAME":
            return query(conn, "SELECT DATABASE() FROM DUAL");
        case "SERVER_HOST":
        case "HOST":
            return "localhost";
        case "SID":
        case "SESSIONID":
            return query(conn, "SELECT SESSION_ID() FROM DUAL");
        case "LANGUAGE":
            return "AMERICAN_AMERICA.AL32UTF8";
        case "NLS_DATE_FORMAT":
            return "DD-MON-RR";
        case "ISDBA":
            return "FALSE";
        case "CON_ID":
            return "0";
        default:
            return null;
        }
    }

    public static String sysContext(Connection conn, String namespace, String parameter, int length) throws SQLException {
        String v = sysContext(conn, namespace, parameter);
        return v != null && v.length() > length ? v.substring(0, length) : v;
    }

    private static String query(Connection conn, String sql) throws SQLException {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
