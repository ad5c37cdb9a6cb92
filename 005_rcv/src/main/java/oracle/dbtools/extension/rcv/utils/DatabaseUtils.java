/*
 * Reads facts about an Oracle database, such as its version, names, role, size, parameters,
 * archive destinations, instances and hosts, and changes initialization parameters. Most methods
 * run a query over a JDBC connection through DBUtil and return the first column of the first row
 * as a string, with queryOneRow as the shared path for those. A second set takes an Oracle home
 * and SID and runs the same query text through SqlPlusUtils, parsing SQL*Plus output lines
 * instead. The class keeps no state beyond constant SQL, so calls may come in any order. Some
 * methods, such as getNodeId and getRemoteHostNames, first call getLocalHost and feed its result
 * into a bound query.
 */
package oracle.dbtools.extension.rcv.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.UserContext;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.workflows.Result;

public class DatabaseUtils {
    private static final String GET_ARCHIVE_LOG_MODE = "SELECT LOG_MODE FROM V$DATABASE";
    private static final String GET_DB_ID            = "SELECT dbid FROM v$database";
    private static final String GET_DB_NAME          = "SELECT name FROM v$database";
    /**
     * Finds the operating-system user running the PMON background process, matched by program
     * name.
     */
    private static final String GET_DB_OWNER         = "select osuser from v$session where program like '%PMON%'";
    private static final String GET_DB_UNIQUE_NAME   = "SELECT db_unique_name FROM v$database";
    /**
     * Sums bytes across every data file of the container database and rounds to whole gibibytes;
     * 5,368,709,120 bytes gives 5.
     */
    private static final String GET_DB_SIZE          = "SELECT ROUND(SUM(bytes) / 1024 / 1024 / 1024) FROM CDB_DATA_FILES";
    private static final String GET_DB_STATUS        = "SELECT STATUS FROM V$INSTANCE";
    private static final String GET_GLOBAL_DB_STATUS = "SELECT HOST_NAME, STATUS FROM GV$INSTANCE";
    private static final String GET_FREE_LOG_ARCHIVE_DEST = "SELECT DEST_NAME FROM V$ARCHIVE_DEST WHERE STATUS = 'INACTIVE'";
    private static final String GET_LOCAL_HOST = "SELECT sys_context('USERENV', 'HOST') AS LOCAL_HOST FROM dual";
    private static final String GET_SERVICE_NAME     = "SELECT value FROM v$parameter WHERE name = 'service_names'";
    /**
     * Host names are compared here without regard to case, while GET_INSTANCE_NAME below compares
     * them exactly.
     */
    private static final String GET_NODE_ID          = "SELECT inst_id FROM gv$instance WHERE upper(host_name) = upper(?)";
    private static final String GET_INSTANCE_NAME    = "SELECT instance_name FROM gv$instance WHERE host_name = ?";
    private static final String GET_LOG_ARCHIVE_CONFIG    = "SELECT value from gv$parameter where name='log_archive_config'";    
    private static final String GET_REDO_TRANSPORT_USER   = "SELECT value from gv$parameter where name='redo_transport_user'";
    /**
     * Uses the named bind :LOCALHOST, so it must go through executeOracleQuery with a map rather
     * than a positional bind list.
     */
    private static final String GET_REMOTE_HOSTNAMES = "SELECT host_name from gv$instance where host_name != :LOCALHOST";
    private static final String GET_USER             = "SELECT USER FROM DUAL";
    private static final String GET_VERSION_FULL = "SELECT version_full FROM v$instance";
    private static final String IS_CDB              = "SELECT cdb from v$database";    
    private static final String GET_DB_INSTANCE_STATUS = "SELECT status FROM v$instance";
    private static final String GET_DB_ROLE = "SELECT database_role FROM v$database";
    private static final String GET_PRIMARY_DB_UNIQUE_NAME = "SELECT primary_db_unique_name FROM v$database";
    private static final String GET_PRIMARY_CONNECT_DESCRIPTOR = "SELECT value FROM  v$parameter WHERE name = 'fal_server'";

    public static final String GET_PASSWORD_FILE = "SELECT file_name FROM v$passwordfile_info";

    /**
     * Column label read from GET_FREE_LOG_ARCHIVE_DEST rows; JDBC matches column labels without
     * regard to case.
     */
    private static final String DEST_NAME = "dest_name";
    
    /**
     * Allowed parameter names are a letter followed by letters, digits, underscores, dollar or
     * hash signs. "log_archive_dest_state_2" passes, and any name with a space, quote or semicolon
     * fails.
     */
    private static final Pattern PARAMETER_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");

    /**
     * Returns the full version string, such as "19.3.0.0.0". When DBUtil yields no instance for
     * the connection, it prints a message and returns an empty string.
     */
    public static String getDatabaseVersion(Connection conn) {

        DBUtil dbutil = DBUtil.getInstance(conn);
        if (dbutil == null) {
            System.out.println("Not connected to a database.");
            return "";
        }
        return dbutil.executeReturnOneCol(GET_VERSION_FULL);
    }

    /**
     * Shared path for the single-value getters: returns the first column of the first row of sql,
     * as a string.
     */
    public static String queryOneRow(Connection conn, String sql) {
        return DBUtil.getInstance(conn).executeReturnOneCol(sql);
    }

    /**
     * Compares dotted numeric versions part by part and returns -1, 0 or 1. "19.10" against "19.9"
     * gives 1 because 10 > 9. When the shared parts all match, the longer string wins, so "19.3.0"
     * against "19.3" gives 1. A part that is not a number makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static int compareDatabaseVersion(String v1, String v2) {
        String[] subVersions1 = v1.split("\\.");
        String[] subVersions2 = v2.split("\\.");
        int i = 0;
        int j = 0;
        // i and j always advance together, so either one indexes both arrays.
        for (; i < subVersions1.length && j < subVersions2.length; i++, j++) {
            int sv1 = Integer.parseInt(subVersions1[i]);
            int sv2 = Integer.parseInt(subVersions2[i]);
            if (sv1 < sv2) {
                return -1;
            } else if (sv1 > sv2) {
                return 1;
            }
        }
        // If both arrays are used up, every part matched; otherwise the version with parts left
        // over is the greater one.
        if (i >= subVersions1.length && j >= subVersions2.length) {
            return 0;
        } else if (i < subVersions1.length) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Lowercases the unique name, and a null result passes through as null.
     */
    public static String getDbUniqueName(Connection conn) {
        return Optional.ofNullable(queryOneRow(conn, GET_DB_UNIQUE_NAME)).map(String::toLowerCase).orElse(null);
    }

    public static Optional<String> getServiceName(Connection conn) {
        return Optional.ofNullable(queryOneRow(conn, GET_SERVICE_NAME));
    }

    public static String getPasswordPath(Connection connection) {
        return queryOneRow(connection, GET_PASSWORD_FILE);
    }

    /**
     * Runs the query through SQL*Plus. It takes the SID first, unlike the other SQL*Plus methods
     * here, and does not lowercase the result.
     */
    public static String getDbUniqueName(String oracleSid, String oracleHome) {
        return SqlPlusUtils.getRowFromSQLPlus(oracleHome, oracleSid, GET_DB_UNIQUE_NAME);
    }

    public static String getDbRole(String oracleHome, String oracleSid) {
        return SqlPlusUtils.getRowFromSQLPlus(oracleHome, oracleSid, GET_DB_ROLE);
    }

    public static String getPrimaryDbUniqueName(String oracleHome, String oracleSid) {
        return SqlPlusUtils.getRowFromSQLPlus(oracleHome, oracleSid, GET_PRIMARY_DB_UNIQUE_NAME);
    }

    public static String getPrimaryConnectDescriptor(String oracleHome, String oracleSid) {
        String[] lines = SqlPlusUtils.getRowsFromSQLPlus(oracleHome, oracleSid, GET_PRIMARY_CONNECT_DESCRIPTOR);
        if (lines == null) return null;
        // SQL*Plus may wrap the value over several lines; rejoin them without whitespace
        return String.join("", lines).replaceAll("\\s", "");
    }

    /**
     * True only when the reported role, once trimmed, equals PHYSICAL STANDBY ignoring case; a
     * null role gives false.
     */
    public static boolean isPhysicalStandby(String oracleHome, String oracleSid) {
        String role = getDbRole(oracleHome, oracleSid);
        return (role != null) && ("PHYSICAL STANDBY".equalsIgnoreCase(role.trim()));
    }

    /**
     * Returns empty when SQL*Plus exits with a non-zero code or any output line holds an ERROR,
     * ORA- or SP2- marker. Otherwise the first non-blank trimmed line is taken as the
     * service_names value.
     */
    public static Optional<String> getServiceName(String oracleHome, String oracleSid) {
        SystemCommand.ExecutionResult result = SqlPlusUtils.executeSQLPlusQuery(oracleHome, oracleSid, GET_SERVICE_NAME);
        if (result.getReturnCode() == 0) {
            String[] lines = result.getOutput().split("\n");
            if (Arrays.stream(lines).anyMatch(line -> line.contains("ERROR") || line.contains("ORA-") || line.contains("SP2-"))) {
                return Optional.empty();
            }
            for(String line: lines) {
                String trimmedLine = line.trim();
                if (!trimmedLine.isEmpty()) {
                    return Optional.of(trimmedLine);
                }
            }
        }
        return Optional.empty();
    }

    public static String getDbInstanceStatus(Connection conn) {
        return Optional.ofNullable(queryOneRow(conn, GET_DB_INSTANCE_STATUS)).map(String::toLowerCase).orElse(null);
    }

    /**
     * A null or non-numeric result makes Integer.parseInt throw NumberFormatException, which is
     * rethrown as the localized size error built by Result.
     */
    public static int getDbSize(Connection conn) {
        String sizeInString = queryOneRow(conn, GET_DB_SIZE);
        try {
            return Integer.parseInt(sizeInString);
        } catch (NumberFormatException e) {
            throw Result.databaseSqlException(RcvMessages.format("DATABASE_GET_DB_SIZE_ERROR_MSG"), e);
        }
    }

    public static String getUser(Connection conn) {
        return queryOneRow(conn, GET_USER);
    }

    /**
     * Returns the session's container ID as reported by UserContext; a SQLException is rethrown as
     * an unchecked exception.
     */
    public static String getConnectionId(Connection conn) {
        try {
            return UserContext.of(conn).containerId();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to retrieve container ID from user context.", e);
        }
    }

    public static String getCdb(Connection conn) {
        return queryOneRow(conn, IS_CDB);
    }

    public static String getArchiveLogMode(Connection conn) {
        return queryOneRow(conn, GET_ARCHIVE_LOG_MODE);
    }

    /**
     * A null connection counts as not multitenant; otherwise the CDB column must read YES,
     * ignoring case.
     */
    public static boolean isMultitenant(Connection conn) {
        if (conn == null) {
            return false;
        }
        return getCdb(conn).equalsIgnoreCase("YES");
    }

    /**
     * Does the same check through SQL*Plus. Any ERROR or ORA- line throws, the first non-blank
     * line decides the answer, and output with no such line gives false.
     */
    public static boolean isMultitenant(String oracleHome, String oracleSid) {
        SystemCommand.ExecutionResult result = SqlPlusUtils.executeSQLPlusQuery(oracleHome, oracleSid, IS_CDB);
        String output = result.getOutput();
        String[] lines = output.split("\n");
        if (Arrays.stream(lines).anyMatch(line -> line.contains("ERROR") || line.contains("ORA-"))) {
            throw new RuntimeException("Failed to determine if database is CDB.");
        }
        for (String line : lines) {
            String trimmedLine = line.trim();
            if (!trimmedLine.isEmpty()) {
                return trimmedLine.equalsIgnoreCase("YES");
            }
        }
        return false;
    }

    /**
     * A PDB session is one in a multitenant database whose container ID is not 1, which is the
     * root container. A null connection or a null ID gives false.
     */
    public static boolean isPDB(Connection conn) {
        if (conn == null) {
            return false;
        }
        String connectionId = getConnectionId(conn);
        if (connectionId == null) {
            return false;
        }
        return isMultitenant(conn) && !connectionId.equals("1");
    }


    /**
     * Collects, in result order, the names of archive destinations whose status is INACTIVE; if
     * there are none, the list is empty.
     */
    public static List<String> getFreeLogArchiveDestinations(Connection conn) throws SQLException {
        List<String> lads = new ArrayList<>();
        try (ResultSet rs = DBUtil.getInstance(conn).executeOracleQuery(GET_FREE_LOG_ARCHIVE_DEST, null)) {
            if (rs != null) {
                while (rs.next()) {
                    String name = rs.getString(DEST_NAME);
                    lads.add(name);
                }
            }
        }
        return lads;
    }

    /**
     * Builds one ? placeholder per name, so two names give IN (?, ?), and binds each name
     * uppercased to match UPPER(DESTINATION). The ResultSet is returned open, and the caller must
     * close it.
     */
    public static ResultSet getLogArchiveDestinations(Connection conn, List<String> destinationNames) throws SQLException {
        String GET_LOG_ARCHIVE_DEST = "SELECT DEST_ID, DEST_NAME, STATUS, DESTINATION FROM V$ARCHIVE_DEST WHERE UPPER(DESTINATION) IN (";
        int n = destinationNames.size();
        for (int i = 0; i < n; i += 1) {
            GET_LOG_ARCHIVE_DEST += "?";
            if (i < n - 1) {
                GET_LOG_ARCHIVE_DEST += ", ";
            }
        }
        GET_LOG_ARCHIVE_DEST += ")";
        List<String> capitalizedDestinationNames = new ArrayList<>();
        for (String s : destinationNames) {
            capitalizedDestinationNames.add(s.toUpperCase());
        }
        return DBUtil.getInstance(conn).executeQuery(GET_LOG_ARCHIVE_DEST, capitalizedDestinationNames);
    }

    public static String getLogArchiveConfig(Connection conn) {
        return queryOneRow(conn, GET_LOG_ARCHIVE_CONFIG);
    }

    public static String getRedoTransportUser(Connection conn) {
        return queryOneRow(conn, GET_REDO_TRANSPORT_USER);
    }

    /**
     * Matches the name without regard to case by binding it uppercased against UPPER(NAME).
     */
    public static String getParameter(Connection conn, String parameterName) {
        String query = "SELECT value from v$parameter WHERE UPPER(NAME) = ?";
        List<String> binds = List.of(parameterName.toUpperCase());
        return DBUtil.getInstance(conn).executeReturnOneCol(query, binds);
    }

    /**
     * Uses the same placeholder scheme as getLogArchiveDestinations, one ? per name. The map is
     * keyed by the name column as v$parameter returns it, so a name with no matching row is simply
     * absent.
     */
    public static HashMap<String, String> getParameters(Connection conn, List<String> parameterNames) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT name, value FROM v$parameter WHERE UPPER(name) IN (");
        for (int i = 0; i < parameterNames.size(); i++) {
            sql.append("?");
            if (i < parameterNames.size() - 1) {
                sql.append(", ");
            }
        }
        sql.append(")");
        List<String> capitalizedParameterNames = new ArrayList<>();
        for (String s : parameterNames) {
            capitalizedParameterNames.add(s.toUpperCase());
        }
        HashMap<String, String> results;
        try (ResultSet rs = DBUtil.getInstance(conn).executeQuery(sql.toString(), capitalizedParameterNames)) {
            results = new HashMap<>();
            if (rs != null) {
                while (rs.next()) {
                    results.put(rs.getString("name"), rs.getString("value"));
                }
            }
        }
        return results;
    }

    public static HashMap<String, String> getLogArchiveDestinationState(Connection conn, List<Integer> logArchiveDestinationIDs) throws SQLException {
        // IDs 2 and 3 become log_archive_dest_state_2 and log_archive_dest_state_3.
        List<String> logArchiveDestinationStateNames = logArchiveDestinationIDs.stream().map(id -> "log_archive_dest_state_" + id).collect(Collectors.toList());
        return getParameters(conn, logArchiveDestinationStateNames);
    }

    public static void updateParameter(Connection conn, String parameterName, String parameterValue) throws SQLException {
        // In SQL Plus several parameter values will work without quotes so we need to guard against injection.
        // Parameter names can't have quotes so we'll need to validate those separately
        if (!PARAMETER_NAME.matcher(parameterName).matches()) {
            throw new IllegalArgumentException("Invalid parameter name: " + parameterName);
        }
        // Doubling single quotes keeps the value inside one SQL string literal, so O'Brien becomes
        // 'O''Brien'.
        String escapedValue = parameterValue.replace("'", "''");
        String sql = "ALTER SYSTEM SET " + parameterName + " = '" + escapedValue + "'";
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            stmt.execute(sql);
        } finally {
            // Closes the statement whether or not execute threw.
            JDBCUtils.close(stmt);
        }
    }

    /**
     * Issues one ALTER SYSTEM per entry, in HashMap iteration order, which is unspecified. If one
     * call throws, the loop stops, and entries already executed are not undone here.
     */
    public static void updateParameter(Connection conn, HashMap<String, String> parametersMap) throws SQLException {
        for (String parameterName : parametersMap.keySet()) {
            updateParameter(conn, parameterName, parametersMap.get(parameterName));
        }
    }

    public static String getDbId(Connection conn) {
        return queryOneRow(conn, GET_DB_ID);
    }

    public static String getDbName(Connection conn) {
        return queryOneRow(conn, GET_DB_NAME);
    }

    /**
     * Looks up the instance number for the host the session runs on. Returns null when the local
     * host is null or the looked-up value does not parse as an integer.
     */
    public static Integer getNodeId(Connection conn) {
        String localHost = getLocalHost(conn);
        if (localHost != null) {
            List<String> binds = List.of(localHost);
            String instanceIdString = DBUtil.getInstance(conn).executeReturnOneCol(GET_NODE_ID, binds);
            try {
                return Integer.parseInt(instanceIdString);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static String getLocalHost(Connection conn) {
        return queryOneRow(conn, GET_LOCAL_HOST);
    }

    public static List<String> getRemoteHostNames(Connection conn) {
        List<String> hostnames = new ArrayList<>();
        String localHost = getLocalHost(conn);
        // Binds the local host to :LOCALHOST; a SQLException is rethrown as the localized
        // remote-host error.
        try (ResultSet rs = DBUtil.getInstance(conn).executeOracleQuery(GET_REMOTE_HOSTNAMES, Map.of("LOCALHOST", localHost))) {
            if (rs != null) {
                while (rs.next()) {
                    String name = rs.getString("HOST_NAME");
                    hostnames.add(name);
                }
            }
        } catch (SQLException e) {
            throw Result.databaseSqlException(RcvMessages.format("DATABASE_GET_REMOTE_HOST_NAMES_ERROR_MSG"), e);
        }
        return hostnames;
    }

    /**
     * Generates an unique database id for the On-Premise database.
     * Format: <dbid><db unique name><dbname>
     * @param conn - JDBC connection to the database.
     * @return unique database id.
     */
    public static String generateDatabaseIdForOnPremiseClient(Connection conn) {
        // Plain concatenation with the unique name lowercased: dbid 1234, unique name ORCL_A and
        // name ORCL give 1234orcl_aORCL. A null piece appears as the text null.
        return getDbId(conn) + getDbUniqueName(conn) + getDbName(conn);
    }

    public static String getInstanceNameForHost(Connection conn, String host) {
        return DBUtil.getInstance(conn).executeReturnOneCol(GET_INSTANCE_NAME, Arrays.asList(host));
    }

    /**
     * Finds the instance for the session's host using the exact-match GET_INSTANCE_NAME; returns
     * null when the local host is null.
     */
    public static String getInstanceName(Connection conn) {
        String localHost = getLocalHost(conn);
        if (localHost != null) {
            List<String> binds = List.of(localHost);
            return DBUtil.getInstance(conn).executeReturnOneCol(GET_INSTANCE_NAME, binds);    
        }
        return null;
    }

    public static String getDatabaseOwner(Connection conn) {
        return queryOneRow(conn, GET_DB_OWNER);
    }

    public static String getDatabaseStatus(Connection conn) {
        return queryOneRow(conn, GET_DB_STATUS);
    }

    /**
     * Maps each instance's host name to its status across the cluster; if two rows share a host,
     * the later one wins.
     */
    public static Map<String, String> getDatabaseStatusOnAllNodes(Connection conn) {
        Map<String, String> statusMap = new HashMap<>();
        try (ResultSet rs = DBUtil.getInstance(conn).executeOracleQuery(GET_GLOBAL_DB_STATUS, null)) {
            if (rs != null) {
                while (rs.next()) {
                    String host = rs.getString("HOST_NAME");
                    String status = rs.getString("STATUS");
                    statusMap.put(host, status);
                }
            }
        } catch (SQLException e) {
            throw Result.databaseSqlException(RcvMessages.format("DATABASE_GET_DB_STATUS_ERROR_MSG"), e);
        }

        return statusMap;
    }
}
