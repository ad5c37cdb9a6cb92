/*
 * Moves files in and out of a database directory over one JDBC connection, naming each file as
 * DIRECTORY/file. Every operation splits the path into its two parts, takes the connection lock
 * through LockManager and fetches its SQL by key from an XML query file loaded once per class. It
 * then runs a callable statement and, in finally, clears the lock flag and unlocks. Reads bind a
 * BFILE and stream from an offset, writes bind the incoming stream as a BLOB, and delete calls a
 * file-remove query. Cloning, script execution and MD5 throw UnsupportedOperationException, and
 * other failures reach callers as IOException via asIOException.
 */
package oracle.dbtools.transfer.location;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.CopyOption;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.List;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.dbtools.transfer.TransferMessages;
import oracle.dbtools.transfer.file.FileInfo;
import oracle.dbtools.transfer.task.TransferTaskProgressMonitor;
import oracle.dbtools.transfer.utility.ContentLengthInputStream;
import oracle.dbtools.transfer.utility.InputStreamLoggingWrapper;
import oracle.dbtools.transfer.utility.InputStreamProgressWrapper;
import oracle.dbtools.transfer.utility.MD5;
import oracle.dbtools.transfer.utility.ScriptOutput;
import oracle.dbtools.util.Logger;
import oracle.jdbc.LargeObjectAccessMode;
import oracle.jdbc.OracleBfile;
import oracle.jdbc.OracleCallableStatement;

/**
 * A location within an Oracle database directory, addressed as DIRECTORY/file
 */
public class OracleDbDirectoryLocation extends Location {

	/** the optional description of this connection */ 
	private String connName;
	
	/**
	 * The single connection used by every operation; it is supplied by the constructor and not
	 * replaced in this class.
	 */
	private Connection conn = null;
	
	/**
	 * Set when LockManager.lock succeeds and read in each finally block, so the lock is only
	 * released when it was actually taken.
	 */
	private boolean lock;
	
	/**
	 * Always true, so copy always wraps its input in a logging wrapper.
	 */
	static final boolean LOG_STREAMS = true;

	/**
	 * Loaded by getXMLQueries and shared by all instances; the key constants below name queries in
	 * that file.
	 */
	private static QueryXMLSupport _queries ;
	private static final String UTLFILE_FOPEN = "utlFile_fopen";
	private static final String UTLFILE_PUTRAW = "utlFile_putRaw";
	private static final String UTLFILE_GETRAW = "utlFile_getRaw";
	private static final String UTLFILE_FCLOSE = "utlFile_fclose";
	private static final String UTLFILE_FREMOVE = "utlFile_fremove";

	private static final String DBDIRECTORY_PUT = "dbDirectory_put";
	private static final String DBDIRECTORY_GET = "dbDirectory_get";

	private static final String BFILENAME = "bfilename";

	public OracleDbDirectoryLocation( Connection conn ) {
		assert( conn != null );
		this.conn = conn;
		// Loads the query file before any operation calls _queries.getQuery.
		getXMLQueries();
	}

	@Override
	public boolean isCloneable() {
		// Callers should check this before calling clone, which throws for this class.
		return false;
	}

	@Override
	public Location clone() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void connectImpl() throws IOException {
		// A null or closed connection, or any error while checking it, becomes an IOException
		// carrying the connection-not-available message.
		try {
			if (conn == null || conn.isClosed())
				throw new IOException();
		} catch (Throwable t) {
			final String msg = TransferMessages.getString("DbmsCloud_CONN_NOT_AVAILABLE");
			Logger.severe(getClass(), msg, t);
			throw new IOException(msg, t);
		}
	}

	@Override
	public InputStream asInputStream(Path path, long position, long size) throws IOException {
		return asInputStream(path, position, size, null);
	}
	
	private InputStream asInputStream(Path path, long position, long size, TransferTaskProgressMonitor progressMonitor) throws IOException {
		Logger.info( getClass(), String.format( "%s:%d,%d", path, position, size ));
				
		InputStream in = null;
		try {
			
			// Backslashes are normalised, so "DIR\a.csv" and "DIR/a.csv" both split into
			// ["DIR","a.csv"]; "DIR/sub/a.csv", "a.csv" and "DIR/" (trailing empty part dropped)
			// all fail the two-part check.
			final String loc = path.toString().replace("\\", "/");
			final String[] locParts = loc.split("/");
			if (locParts.length != 2) {
				String fmt = "Invalid path \"%s\". Format is DIRECTORY/file.";
				String msg = String.format(fmt, path.toString());
				throw new IOException(msg);
			}
			String directory = locParts[0];
			String filename = locParts[1];
			if (conn == null) {
				throw new IOException(TransferMessages.getString("DbmsCloud_CON_REQ"));
			}
			// The lock result is stored in the field so that finally unlocks only when the lock
			// was acquired.
			if (!(lock = LockManager.lock(conn))) {
				throw new IOException(TransferMessages.getString("DbmsCloud_CONN_NOT_AVAILABLE"));
			}
			String call = _queries.getQuery(BFILENAME, conn).getSql();
			if (call == null)
				throw new IOException(TransferMessages.format("DbDirectory_CANT_FIND_SQL", BFILENAME));
			try (OracleCallableStatement stmt = (OracleCallableStatement) conn.prepareCall(call);) {
				// Parameter 1 returns the BFILE; parameters 2 and 3 take the directory and file
				// name.
				stmt.registerOutParameter(1, oracle.jdbc.OracleTypes.BFILE);
				stmt.setString(2, directory);
				stmt.setString(3, filename);
				stmt.execute();
				final OracleBfile f = stmt.getBfile(1);
				if (!f.fileExists())
					throw new IOException(TransferMessages.format("DbDirectory_FILE_NOT_FOUND", filename, directory));
				// BFILE offsets are 1-based, so byte position 0 maps to offset 1.
				f.open(LargeObjectAccessMode.MODE_READONLY);
				in = f.getBinaryStream(position + 1);
				if (in != null) {
					in = new ContentLengthInputStream(in, f.length() - position);
					in = new InputStreamLoggingWrapper(in);
					// closing the stream also closes the BFILE
					in = new FilterInputStream(in) {
						
						@Override
						public void close() throws IOException {
							// The inner streams are closed first, then the BFILE; an SQLException
							// while closing the BFILE is ignored.
							super.close();
							try {
								f.close();
							} catch (SQLException e) {
								Logger.ignore(getClass(), e);
							}
						}};
					if( progressMonitor != null ) {
						in = new InputStreamProgressWrapper( in, progressMonitor, size );
					}
				}
			} catch (Throwable e) {
				throw asIOException(e);
			}
		} catch (Throwable t) {
			throw asIOException(t);
		} finally {
			// The statement has already closed and the lock is released before the caller reads
			// the stream; the BFILE stays open until the returned stream is closed.
			if (lock) {
				lock = false;
				LockManager.unlock(conn);
			}
		}
		
		return in;

	}
	
	@Override
	public long copy(InputStream in, String target, TransferTaskProgressMonitor progressMonitor, CopyOption... options) throws IOException {
		Logger.info( getClass(), target );

		long length = 0L;
		try {
			
			final String loc = target.replace("\\", "/");
			final String[] locParts = loc.split("/");
			if (locParts.length != 2) {
				String fmt = "Invalid target \"%s\". Format is DIRECTORY/file.";
				String msg = String.format(fmt, target);
				throw new IOException(msg);
			}
			String directory = locParts[0];
			String filename = locParts[1];
			if (conn == null) {
				// Unlike asInputStream, a null connection raises UnsupportedOperationException
				// here, which the outer catch wraps into an IOException.
				throw new UnsupportedOperationException("Connection is required");
			}
			if (!(lock = LockManager.lock(conn))) {
				throw new IOException(TransferMessages.getString("DbmsCloud_CONN_NOT_AVAILABLE"));
			}
			String call = _queries.getQuery(DBDIRECTORY_PUT, conn).getSql();
			if (call == null)
				throw new IOException(TransferMessages.format("DbDirectory_CANT_FIND_SQL", DBDIRECTORY_PUT));
			if( LOG_STREAMS ) {
				in = new InputStreamLoggingWrapper( in );
			}
			if( progressMonitor != null ) {
				in = new InputStreamProgressWrapper( in, progressMonitor, in.available() );
			}
			try (CallableStatement stmt = conn.prepareCall(call);) {
				// The whole stream is bound as BLOB parameter 1, followed by the directory and
				// file name.
				stmt.setBlob(1, in);
				stmt.setString(2, directory);
				stmt.setString(3, filename);
				stmt.execute();
			} catch(Throwable t) {
				throw asIOException(t);
			}
		} catch(Throwable t) {
			throw asIOException(t);
		} finally {
			if (lock) {
				lock = false;
				LockManager.unlock(conn);
			}
		}
		return length;
	}
	
	@Override
	public void delete(String target) throws IOException {
		Logger.info(getClass(), target);
		try {
			final String loc = target.replace("\\", "/");
			final String[] locParts = loc.split("/");
			if (locParts.length != 2) {
				String fmt = "Invalid target \"%s\". Format is DIRECTORY/file.";
				String msg = String.format(fmt, target);
				throw new IOException(msg);
			}
			String directory = locParts[0];
			String filename = locParts[1];
			if (conn == null) {
				throw new UnsupportedOperationException("Connection is required");
			}
			if (!(lock = LockManager.lock(conn))) {
				throw new IOException(TransferMessages.getString("DbmsCloud_CONN_NOT_AVAILABLE"));
			}
			String call = _queries.getQuery(UTLFILE_FREMOVE, conn).getSql();
			if (call == null)
				throw new IOException(TransferMessages.format("DbDirectory_CANT_FIND_SQL", UTLFILE_FREMOVE));
			try (CallableStatement stmt = conn.prepareCall(call)) {

				// Parameters are bound by name, so the remove query must declare LOCATION and
				// FILENAME.
				stmt.setString("LOCATION", directory);
				stmt.setString("FILENAME", filename);
				stmt.execute();
			}
		} catch (Throwable t) {
			throw asIOException(t);
		} finally {
			if (lock) {
				lock = false;
				LockManager.unlock(conn);
			}
		}
	}

	@Override
	public ScriptOutput logExecuteScript(final String tagName, String executeScriptStr, final String scriptName, final String targetDir) {
		throw new UnsupportedOperationException( TransferMessages.format("TransferUnsupportedOp", "logExecuteScript") );
	}
	@Override
	public ScriptOutput executeScript(String executeScriptStr, String scriptName, String targetDir) {
		throw new UnsupportedOperationException(TransferMessages.format("TransferUnsupportedOp", "executeScript"));
	}

	@Override
	public MD5 getMd5(Path path, long offset, long size) {
		throw new UnsupportedOperationException(TransferMessages.format("TransferUnsupportedOp", "getMD5"));
	}
	
	@Override
	public String toString() {
		// Puts connName in front of the base string.
		return connName + " " + super.toString();
	}
	
	@Override
	public boolean doPreProcessing( String transferId, List<FileInfo> fileInfos, String targetDir) throws IOException {
		// Delegates to the base no-op, which returns true.
		return super.doPreProcessing( transferId, fileInfos, targetDir );
	}
	

	/**
	 * Static synchronization ensures the query file is loaded only once, even when constructors
	 * run concurrently.
	 */
	private static synchronized QueryXMLSupport getXMLQueries() {
		if( _queries == null ) {
			_queries = QueryXMLSupport.getQueryXMLSupport( new MetaResource( OracleDbDirectoryLocation.class.getClassLoader(), "oracle/dbtools/transfer/location/OracleDbDirectoryQueries.xml" ));
		}
		return _queries;
	}
	

	private static DecimalFormat df = new DecimalFormat( "#00.0000" );

	private static String PROFILE = "freedb";
	private static String BUCKET = "/b/sample-bucket";
	private static String OBJECT = "/o/test.object";
}
