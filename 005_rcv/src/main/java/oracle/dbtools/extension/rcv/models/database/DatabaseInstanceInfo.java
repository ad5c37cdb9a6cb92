package oracle.dbtools.extension.rcv.models.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.extension.rcv.workflows.Result;

/**
 * A class meant to provide information about a database instance.
 */
public class DatabaseInstanceInfo {
    /**
     * Rows are ordered by instance number, so the list comes back in node order.
     */
    private static final String GET_ALL_INSTANCE_INFO =
            "SELECT instance_name, instance_number, host_name, status FROM gv$instance ORDER BY instance_number";

    private int id;
    private String name;
    private String host;
    private String status;

    /**
     * Constructor for instance info class.
     * @param id the instance number.
     * @param name the instance name.
     * @param host the host name of the instance.
     * @param status the status of the instance.
     */
    private DatabaseInstanceInfo(int id, String name, String host, String status) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.status = status;
    }

    /**
     * Get the id of the instance.
     * @return the instance id.
     */
    public int getId() {
        return id;
    }

    /**
     * Get the name of the instance.
     * @return the instance name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the host name of the instance.
     * @return the host name of the server the instance is running on.
     */
    public String getHost() {
        return host;
    }

    /**
     * Gets the status of the instance.
     * @return the status of the instance.
     */
    public String getStatus() {
        return status;
    }

    /**
     * Gets a list of all of the instances for the database.
     * @param conn a connection to the database.
     * @return a list of all database instances.
     */
    public static List<DatabaseInstanceInfo> getAllInstanceInfo(Connection conn) {
        List<DatabaseInstanceInfo> info = new ArrayList<>();

        // The result set is closed by try-with-resources. A null result set yields an empty list.
        try (ResultSet rs = DBUtil.getInstance(conn)
                .executeOracleQuery(GET_ALL_INSTANCE_INFO, null)) {
            while (rs != null && rs.next()) {
                String hostName = rs.getString("HOST_NAME");
                String name = rs.getString("INSTANCE_NAME");
                int id = rs.getInt("INSTANCE_NUMBER");
                String status = rs.getString("STATUS");

                info.add(new DatabaseInstanceInfo(id, name, hostName, status));
            }
        } catch (SQLException e) {
            // Query failures become unchecked exceptions, so callers never get a partial list.
            throw Result.databaseSqlException("Failed to get instance information", e);
        }

        return info;
    }
}
