// Stand-in for the maker's driver CLOB value type: a character LOB over the connection's own Clob.
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleClob;

public class CLOB extends Datum implements OracleClob {

    public static final int DURATION_SESSION = 10;
    public static final int DURATION_CALL = 12;

    private final Clob clob;
    private final boolean temporary;
    private boolean open;

    public CLOB(Clob clob) {
        this(clob, false);
    }

    private CLOB(Clob clob, boolean temporary) {
        this.clob = clob;
        this.temporary = temporary;
    }

    /** A new empty temporary LOB on the given connection. */
    public static CLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException {
        // Unlike the driver, which applies cache and duration to the temporary LOB, this stub
        // ignores both.
        return new CLOB(conn.createClob(), true);
    }

    /** Releases a temporary LOB. */
    public void freeTemporary() throws SQLException {
        clob.free();
    }

    /** The wrapped JDBC Clob. */
    public Clob getClob() {
        return clob;
    }

    @Override
    public Object toJdbc() {
        return clob;
    }

    @Override
    public String stringValue() throws SQLException {
        long len = clob.length();
        return len == 0 ? "" : clob.getSubString(1, (int) len);
    }

    @Override
    public void open(int mode) {
        // Only a local flag is set and the mode is ignored; the driver's open acts on the LOB in
        // the database.
        open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public boolean isTemporary() {
        // Set only by createTemporary here, while the driver reads it from the LOB itself.
        return temporary;
    }

    @Override
    public long length() throws SQLException {
        return clob.length();
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {
        return clob.getSubString(pos, length);
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        return clob.getCharacterStream();
    }

    @Override
    public InputStream getAsciiStream() throws SQLException {
        return clob.getAsciiStream();
    }

    @Override
    public long position(String searchstr, long start) throws SQLException {
        return clob.position(searchstr, start);
    }

    @Override
    public long position(Clob searchstr, long start) throws SQLException {
        return clob.position(searchstr instanceof CLOB ? ((CLOB) searchstr).clob : searchstr, start);
    }

    @Override
    public int setString(long pos, String str) throws SQLException {
        return clob.setString(pos, str);
    }

    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        return clob.setString(pos, str, offset, len);
    }

    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException {
        return clob.setAsciiStream(pos);
    }

    @Override
    public Writer setCharacterStream(long pos) throws SQLException {
        return clob.setCharacterStream(pos);
    }

    @Override
    public void truncate(long len) throws SQLException {
        clob.truncate(len);
    }

    @Override
    public void free() throws SQLException {
        clob.free();
    }

    @Override
    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return clob.getCharacterStream(pos, length);
    }
}
