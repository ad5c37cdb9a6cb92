// Stand-in for the maker's deployment library: calls of the database's DBMS_CLOUD package on a
// connection (credentials, object upload and delete).
package oracle.dbtools.raptor.deployment;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbmsCloudAPI {
    private Connection conn;

    /** Binds the API to a connection; the first argument (a progress monitor) may be null. */
    public void startService(Object monitor, Connection conn) throws SQLException {
        if (conn == null) {
            throw new SQLException(DbmsCloudResources.getString("DBMS_CLOUD_NO_CONNECTION"));
        }
        if (!DbmsCloudQuery.hasPackage(conn)) {
            throw new SQLException(DbmsCloudResources.getString("DBMS_CLOUD_PKG_ERR"));
        }
        this.conn = conn;
    }

    public void finishService() {
        conn = null;
    }

    private Connection conn() throws SQLException {
        if (conn == null) {
            throw new SQLException(DbmsCloudResources.getString("DBMS_CLOUD_NO_CONNECTION"));
        }
        return conn;
    }

    public boolean existsCredential(String credential) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(DbmsCloudQuery.getQuery("dbms_cloudExistsCredential", conn))) {
            ps.setString(1, credential);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    public void updateCredential(String credential, String attribute, String value) throws SQLException {
        try (CallableStatement cs = conn().prepareCall(DbmsCloudQuery.getQuery("dbms_cloudUpdateCredential", conn))) {
            cs.setString(1, credential);
            cs.setString(2, attribute);
            cs.setString(3, value);
            cs.execute();
        }
    }

    public void putObject(String credential, String objectUri, InputStream contents) throws SQLException, IOException {
        Connection c = conn();
        Blob blob = c.createBlob();
        try (java.io.OutputStream out = blob.setBinaryStream(1)) {
            contents.transferTo(out);
        }
        try (CallableStatement cs = c.prepareCall(DbmsCloudQuery.getQuery("dbms_cloudPutObject", c))) {
            cs.setString(1, credential);
            cs.setString(2, objectUri);
            cs.setBlob(3, blob);
            cs.execute();
        }
    }

    public void deleteObject(String credential, String objectUri) throws SQLException {
        try (CallableStatement cs = conn().prepareCall(DbmsCloudQuery.getQuery("dbms_cloudDeleteObject", conn))) {
            cs.setString(1, credential);
            cs.setString(2, objectUri);
            cs.execute();
        }
    }
}
