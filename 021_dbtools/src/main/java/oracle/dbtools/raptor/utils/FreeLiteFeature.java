/*
 * Decides whether a database connection has this feature by running two probe queries: it is on
 * only when the version banner mentions "Free" and the XML repository-root probe returns no row.
 * Each probe returns false for a null connection or any SQLException, which is logged at finest
 * level. So a failed banner query turns the feature off, while a failed XML probe leaves it on for
 * a Free database.
 */
package oracle.dbtools.raptor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.dbtools.db.ConnectionIdentifier;
import oracle.dbtools.util.Logger;

public class FreeLiteFeature implements DatabaseFeature
{   


    // Matches a version banner that mentions "Free"
    private static final String FREE_BANNER_PROBE_SQL =
            "SELECT BANNER_FULL FROM SYS.V_$VERSION WHERE BANNER_FULL LIKE '%Free%' AND ROWNUM = 1"; //$NON-NLS-1$

    private static final String HAS_XML_CONTENT_PROBE_SQL = "SELECT SYS.DBMS_XDB.HASXMLCONTENT('/') FROM SYS.DUAL"; //$NON-NLS-1$
    
    
    /**
     * Determine if the database version banner identifies a Free edition.
     */
    private boolean isFreeFamily(Connection conn) {
        if (conn == null) {
            return false;
        }
        try (Statement statement = conn.createStatement();
             ResultSet rs = statement.executeQuery(FREE_BANNER_PROBE_SQL)) {
            // A row means at least one matching banner exists; the banner text itself is never
            // read.
            return rs.next();
        } catch (SQLException ex) {
            Logger.finest(FreeLiteFeature.class, ex);
            return false;
        }
    }
    
    /**
     * Determine if the XML content probe on the repository root returns a row.
     */
    private boolean hasXmlContent(Connection conn) {
        if (conn == null) {
            return false;
        }
        try (Statement statement = conn.createStatement();
             ResultSet rs = statement.executeQuery(HAS_XML_CONTENT_PROBE_SQL)) {
            // Any returned row counts as content, whatever value the function gave.
            return rs.next();
        } catch (SQLException ex) {
            Logger.finest(FreeLiteFeature.class, ex);
            return false;
        }
    }

    @Override
    public boolean isFeatureEnabled(final ConnectionIdentifier connectionID, final String featureID)
    {
        // The featureID argument is ignored, and a null identifier becomes a null connection,
        // which makes the result false.
        final Connection connection = connectionID != null ? connectionID.getConnection() : null;
        return isFeatureEnabled(connection);
    }

    public boolean isFeatureEnabled(Connection connection)
    {
        if(isFreeFamily(connection)) {
        	// Only reached when the banner probe found a Free edition; XML content then switches
        	// the feature off.
        	if(hasXmlContent(connection)) {
        		return false;
        	}
        	else {
        		return true;
        	}        	
        }
        return false;

    }

}
