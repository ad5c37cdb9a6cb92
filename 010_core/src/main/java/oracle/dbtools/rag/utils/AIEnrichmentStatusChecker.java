package oracle.dbtools.rag.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/// <p> Annotation package status
///
/// Tells whether the annotation package (installed by ```annotation install```) is present in
/// the current schema: its annotations are kept in ```ANNOTATIONS_USAGE$```.
public final class AIEnrichmentStatusChecker {
    /// The object whose presence marks the package as installed.
    public static final String PACKAGE_OBJECT = "ANNOTATIONS_USAGE$";

    private AIEnrichmentStatusChecker() {}

    /// False also when the check itself fails (no connection, no dictionary access).
    public static boolean isInstalled(Connection conn) {
        if (conn == null) {
            return false;
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM USER_OBJECTS WHERE OBJECT_NAME = ?")) {
            ps.setString(1, PACKAGE_OBJECT);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            return false;
        }
    }
}
