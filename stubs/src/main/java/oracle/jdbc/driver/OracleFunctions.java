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

    /** Plain dictionary views over H2's INFORMATION_SCHEMA, created once in PUBLIC. */
    private static final String[][] VIEWS = {
        { "V$VERSION", "SELECT 'Oracle Database 23ai stand-in (H2 ' || H2VERSION() || ')' AS BANNER,"
                + " 'Version 23.0.0.0.0' AS BANNER_FULL, 0 AS CON_ID" },
        { "V$INSTANCE", "SELECT 1 AS INSTANCE_NUMBER, DATABASE() AS INSTANCE_NAME, 'localhost' AS HOST_NAME,"
                + " '23.0.0.0.0' AS VERSION, '23.0.0.0.0' AS VERSION_FULL, 'OPEN' AS STATUS, 'ACTIVE' AS DATABASE_STATUS" },
        { "NLS_SESSION_PARAMETERS", "SELECT * FROM (VALUES ('NLS_LANGUAGE', 'AMERICAN'), ('NLS_TERRITORY', 'AMERICA'),"
                + " ('NLS_CURRENCY', '$'), ('NLS_NUMERIC_CHARACTERS', '.,'), ('NLS_DATE_FORMAT', 'DD-MON-RR'),"
                + " ('NLS_DATE_LANGUAGE', 'AMERICAN'), ('NLS_SORT', 'BINARY'), ('NLS_COMP', 'BINARY'),"
                + " ('NLS_TIMESTAMP_FORMAT', 'DD-MON-RR HH.MI.SSXFF AM'),"
                + " ('NLS_TIMESTAMP_TZ_FORMAT', 'DD-MON-RR HH.MI.SSXFF AM TZR'), ('NLS_LENGTH_SEMANTICS', 'BYTE'))"
                + " AS T(PARAMETER, \"VALUE\")" },
        { "ALL_USERS", "SELECT USER_NAME AS USERNAME, CAST(NULL AS INT) AS USER_ID, CAST(NULL AS TIMESTAMP) AS CREATED"
                + " FROM INFORMATION_SCHEMA.USERS" },
        { "ALL_OBJECTS", "SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME AS OBJECT_NAME,"
                + " CASE WHEN TABLE_TYPE = 'VIEW' THEN 'VIEW' ELSE 'TABLE' END AS OBJECT_TYPE, 'VALID' AS STATUS,"
                + " CAST(NULL AS TIMESTAMP) AS CREATED, CAST(NULL AS TIMESTAMP) AS LAST_DDL_TIME"
                + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA'"
                + " UNION ALL SELECT SEQUENCE_SCHEMA, SEQUENCE_NAME, 'SEQUENCE', 'VALID', NULL, NULL"
                + " FROM INFORMATION_SCHEMA.SEQUENCES"
                + " UNION ALL SELECT INDEX_SCHEMA, INDEX_NAME, 'INDEX', 'VALID', NULL, NULL FROM INFORMATION_SCHEMA.INDEXES" },
        { "USER_OBJECTS", "SELECT OBJECT_NAME, OBJECT_TYPE, STATUS, CREATED, LAST_DDL_TIME FROM PUBLIC.ALL_OBJECTS WHERE OWNER = USER" },
        { "ALL_TABLES", "SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME, CAST(NULL AS VARCHAR) AS TABLESPACE_NAME,"
                + " CAST(NULL AS BIGINT) AS NUM_ROWS FROM INFORMATION_SCHEMA.TABLES"
                + " WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA <> 'INFORMATION_SCHEMA'" },
        { "USER_TABLES", "SELECT TABLE_NAME, TABLESPACE_NAME, NUM_ROWS FROM PUBLIC.ALL_TABLES WHERE OWNER = USER" },
        { "ALL_VIEWS", "SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME AS VIEW_NAME, VIEW_DEFINITION AS TEXT FROM INFORMATION_SCHEMA.VIEWS" },
        { "ALL_TAB_COLUMNS", "SELECT TABLE_SCHEMA AS OWNER, TABLE_NAME, COLUMN_NAME,"
                + " CASE WHEN DATA_TYPE IN ('DECFLOAT', 'NUMERIC', 'DECIMAL', 'INTEGER', 'BIGINT', 'SMALLINT', 'TINYINT') THEN 'NUMBER'"
                + " WHEN DATA_TYPE = 'CHARACTER VARYING' THEN 'VARCHAR2' WHEN DATA_TYPE = 'CHARACTER' THEN 'CHAR'"
                + " WHEN DATA_TYPE = 'CHARACTER LARGE OBJECT' THEN 'CLOB' WHEN DATA_TYPE = 'BINARY LARGE OBJECT' THEN 'BLOB'"
                + " WHEN DATA_TYPE = 'BINARY VARYING' THEN 'RAW' WHEN DATA_TYPE = 'DOUBLE PRECISION' THEN 'BINARY_DOUBLE'"
                + " WHEN DATA_TYPE = 'REAL' THEN 'BINARY_FLOAT' ELSE DATA_TYPE END AS DATA_TYPE,"
                + " COALESCE(CHARACTER_MAXIMUM_LENGTH, CASE WHEN NUMERIC_PRECISION IS NOT NULL THEN 22 END) AS DATA_LENGTH, NUMERIC_PRECISION AS DATA_PRECISION, NUMERIC_SCALE AS DATA_SCALE,"
                + " CASE WHEN IS_NULLABLE = 'YES' THEN 'Y' ELSE 'N' END AS NULLABLE, ORDINAL_POSITION AS COLUMN_ID"
                + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA'" },
        { "USER_TAB_COLUMNS", "SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE, NULLABLE,"
                + " COLUMN_ID FROM PUBLIC.ALL_TAB_COLUMNS WHERE OWNER = USER" },
        { "ALL_ERRORS", "SELECT CAST(NULL AS VARCHAR) AS OWNER, CAST(NULL AS VARCHAR) AS NAME, CAST(NULL AS VARCHAR) AS TYPE,"
                + " CAST(NULL AS INT) AS SEQUENCE, CAST(NULL AS INT) AS LINE, CAST(NULL AS INT) AS POSITION,"
                + " CAST(NULL AS VARCHAR) AS TEXT, CAST(NULL AS VARCHAR) AS ATTRIBUTE, CAST(NULL AS INT) AS MESSAGE_NUMBER"
                + " FROM DUAL WHERE 1 = 0" },
        { "USER_ERRORS", "SELECT NAME, TYPE, SEQUENCE, LINE, POSITION, TEXT, ATTRIBUTE, MESSAGE_NUMBER FROM PUBLIC.ALL_ERRORS" },
        // a view depends on each table or view whose quoted qualified name its stored text names
        { "ALL_DEPENDENCIES", "SELECT V.TABLE_SCHEMA AS OWNER, V.TABLE_NAME AS NAME, 'VIEW' AS TYPE,"
                + " T.TABLE_SCHEMA AS REFERENCED_OWNER, T.TABLE_NAME AS REFERENCED_NAME,"
                + " CASE WHEN T.TABLE_TYPE = 'VIEW' THEN 'VIEW' ELSE 'TABLE' END AS REFERENCED_TYPE,"
                + " CAST(NULL AS VARCHAR) AS REFERENCED_LINK_NAME, 'HARD' AS DEPENDENCY_TYPE"
                + " FROM INFORMATION_SCHEMA.VIEWS V JOIN INFORMATION_SCHEMA.TABLES T ON T.TABLE_SCHEMA <> 'INFORMATION_SCHEMA'"
                + " AND NOT (T.TABLE_SCHEMA = V.TABLE_SCHEMA AND T.TABLE_NAME = V.TABLE_NAME)"
                + " AND LOCATE('\"' || T.TABLE_SCHEMA || '\".\"' || T.TABLE_NAME || '\"', V.VIEW_DEFINITION) > 0" },
        { "ALL_SYNONYMS", "SELECT SYNONYM_SCHEMA AS OWNER, SYNONYM_NAME, SYNONYM_FOR_SCHEMA AS TABLE_OWNER,"
                + " SYNONYM_FOR AS TABLE_NAME, CAST(NULL AS VARCHAR) AS DB_LINK FROM INFORMATION_SCHEMA.SYNONYMS" },
    };

    static void install(Statement st) {
        try {
            st.execute("CREATE ALIAS IF NOT EXISTS PUBLIC.SYS_CONTEXT FOR 'oracle.jdbc.driver.OracleFunctions.sysContext'");
            for (String[] view : VIEWS) {
                String name = "PUBLIC.\"" + view[0] + "\"";
                st.execute("CREATE VIEW IF NOT EXISTS " + name + " AS " + view[1]);
                st.execute("GRANT SELECT ON " + name + " TO PUBLIC");
            }
        } catch (SQLException e) {
            // only an administrator may add functions and views; sessions work without them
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
