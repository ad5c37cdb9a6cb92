package oracle.dbtools.extract;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.extract.models.ExtractObject;

/**
 * Checks the objects of an extract against the database: whether an object exists, and how an
 * extract treats objects that exist or not in the target.
 */
public final class ExtractReconciler {
    private static final Logger LOGGER = Logger.getLogger(ExtractReconciler.class.getName());

    /** What to do with objects already present in a target. */
    public enum ReconcileType {
        NONE,
        DROP,
        SKIP,
        REPLACE
    }

    private ExtractReconciler() {
    }

    /**
     * True when the database holds an object of the type (TABLE, VIEW, ...) with that owner and
     * name. Names are matched as given (callers pass them in the case the dictionary keeps).
     */
    public static boolean isExistsObject(Connection conn, String schema, String name, String type) {
        // A null connection or name gives false without querying the database.
        if (conn == null || name == null) {
            return false;
        }
        try {
            DatabaseMetaData md = conn.getMetaData();
            // The type is upper-cased, and "BASE TABLE" is added because some drivers list tables
            // under that name. A null type does not narrow the search.
            String[] types = type == null ? null : new String[] { type.toUpperCase(), "BASE TABLE" }; //$NON-NLS-1$
            // The unquoted name is escaped with the driver's search escape so it is matched as a
            // literal LIKE pattern.
            String pattern = DBUtil.likeLiteral(unquote(name), md.getSearchStringEscape());
            try (ResultSet rs = md.getTables(null, unquote(schema), pattern, types)) {
                if (rs.next()) {
                    return true;
                }
            }
            // some drivers list tables under other type names: match on the name alone
            try (ResultSet rs = md.getTables(null, unquote(schema), pattern, null)) {
                while (rs.next()) {
                    String t = rs.getString("TABLE_TYPE"); //$NON-NLS-1$
                    // With no type any row matches. Otherwise the type only has to occur in the
                    // driver's type name, so TABLE matches "SYSTEM TABLE".
                    if (type == null || (t != null && t.toUpperCase().contains(type.toUpperCase()))) {
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            // A SQL error is logged at FINE and reported as the object not existing.
            LOGGER.log(Level.FINE, e.getMessage(), e);
        }
        return false;
    }

    /** True when the object of an extract exists in its source database. */
    public static boolean reconcileExistence(ExtractObject eo) {
        return isExistsObject(eo.getConnection(), eo.getSchema(), eo.getName(), eo.getType());
    }

    private static String unquote(String name) {
        // Strips quotes only when both ends are quotes and the text is longer than one character.
        // A null schema passes through and does not narrow the search.
        if (name != null && name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
            return name.substring(1, name.length() - 1);
        }
        return name;
    }
}
