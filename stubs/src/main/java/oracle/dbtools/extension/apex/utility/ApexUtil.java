// Stand-in for the maker's APEX extension: APEX helpers over a JDBC connection.
package oracle.dbtools.extension.apex.utility;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.dbtools.extension.apex.exceptions.AppNotInstalledException;

public final class ApexUtil {

    private ApexUtil() {
    }

    /**
     * The installed APEX version (APEX_RELEASE.VERSION_NO), for example "24.2.0"; a database
     * without APEX (no such view, or no row) gives AppNotInstalledException.
     */
    public static String getApexVersion(Connection conn) throws AppNotInstalledException {
        if (conn == null) {
            throw new AppNotInstalledException("No connection");
        }
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("select version_no from apex_release")) {
            if (rs.next() && rs.getString(1) != null) {
                return rs.getString(1);
            }
            throw new AppNotInstalledException("APEX is not installed");
        } catch (SQLException e) {
            throw new AppNotInstalledException("APEX is not installed: " + e.getMessage(), e);
        }
    }
}
