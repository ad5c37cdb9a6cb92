// Stand-in for the maker's deployment library: the SQL that calls the database's DBMS_CLOUD
// package, offered only when the connected database has that package.
package oracle.dbtools.raptor.deployment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public final class DbmsCloudQuery {
    private static final Map<String, String> QUERIES = Map.of(
            "dbms_cloudGetObject",
            "begin ? := DBMS_CLOUD.GET_OBJECT(credential_name => ?, object_uri => ?, startoffset => ?, endoffset => ?); end;",
            "dbms_cloudListObjects",
            "select object_name, bytes from DBMS_CLOUD.LIST_OBJECTS(credential_name => :CREDENTIAL, location_uri => :URL)",
            "dbms_cloudPutObject",
            "begin DBMS_CLOUD.PUT_OBJECT(credential_name => ?, object_uri => ?, contents => ?); end;",
            "dbms_cloudDeleteObject",
            "begin DBMS_CLOUD.DELETE_OBJECT(credential_name => ?, object_uri => ?); end;",
            "dbms_cloudUpdateCredential",
            "begin DBMS_CLOUD.UPDATE_CREDENTIAL(credential_name => ?, attribute => ?, value => ?); end;",
            "dbms_cloudExistsCredential",
            "select count(*) from all_credentials where credential_name = upper(?)");

    private DbmsCloudQuery() {
    }

    /** The named statement, or null when the connection has no DBMS_CLOUD package (or the name is unknown). */
    public static String getQuery(String name, Connection conn) {
        String q = QUERIES.get(name);
        if (q == null || !hasPackage(conn)) {
            return null;
        }
        return q;
    }

    static boolean hasPackage(Connection conn) {
        if (conn == null) {
            return false;
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "select count(*) from all_objects where object_name = 'DBMS_CLOUD' and object_type = 'PACKAGE'");
                ResultSet rs = ps.executeQuery()) {
            return rs.next() && rs.getInt(1) > 0;
        } catch (SQLException e) {
            return false;
        }
    }
}
