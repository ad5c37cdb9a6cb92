/*
 * Fetches the first part of an object from cloud storage through the database's
 * DBMS_CLOUD.GET_OBJECT, either as raw bytes from a callable statement or as text from a query.
 * Every fetch resolves a connection by name, takes the LockManager lock on it for the call and
 * releases it in a finally block. The ImportProperties overloads only read the connection name
 * from the properties and delegate. getOssTempExtension picks a file type from the URI and falls
 * back to csv.
 */
package oracle.dbtools.importer.core;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.db.ConnectionResolver;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.importer.ImportResources;
import oracle.dbtools.importer.readers.XLSXReader;
import oracle.dbtools.raptor.utils.ExceptionHandler;
import oracle.dbtools.raptor.utils.MessageHandler;

public class CloudStorageUtils {

	/**
	 * The output bind is the BLOB result; the four input binds are credential, object URI and the
	 * start and end byte offsets, which getSampleBytes fills.
	 */
	public static final String dbms_cloudGetObject = "{? = call C##CLOUD$SERVICE.DBMS_CLOUD.GET_OBJECT(CREDENTIAL_NAME => ?, OBJECT_URI => ?, STARTOFFSET => ?, ENDOFFSET => ?)}";

	/**
	 * Takes the text after the last dot anywhere in the URI, so "dir.v2/file" gives "v2/file",
	 * which is rejected and becomes "csv"; "sales.TSV" keeps "TSV" as written.
	 */
	public static String getOssTempExtension(String fileUri) {
		String ext = "csv";
		int startIdx = fileUri.lastIndexOf(".");
		if (startIdx != -1) {
			ext = fileUri.substring((startIdx + 1), fileUri.length());
			// The check ignores case, but the returned extension keeps the case from the URI.
			if (!(ext.equalsIgnoreCase(
					"csv") || ext.equalsIgnoreCase("dsv") || ext.equalsIgnoreCase("tsv")
					|| ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase(XLSXReader.EXT))) {
				ext = "csv";
			}
		}
		return ext;
	}

	public static byte[] getSampleBytes(ImportProperties iProps, final String fileUri, final String credential)
			throws Exception {

		return getSampleBytes((String) iProps.get(ImportKeys.CONNECTION_NAME), fileUri, credential);

	}

	/**
	 * Exceptions propagate to the caller. A failed lock returns null without running the call, and
	 * the finally block still unlocks and closes the connection.
	 */
	public static byte[] getSampleBytes(final String connName, final String fileUri, final String credential)
			throws Exception {

		long aBlobLength = 0;
		byte[] aBlobBytes = null;
		Connection conn = null;
		Blob sample = null;
		CallableStatement stmt = null;

		try {
			conn = ConnectionResolver.getUniqueConnection(connName);
			if (!LockManager.lock(conn)) {
				return null;
			}
			stmt = conn.prepareCall(dbms_cloudGetObject);
			stmt.registerOutParameter(1, Types.BLOB);
			stmt.setString(2, credential);
			stmt.setString(3, fileUri);
			// The requested byte range runs from offset 0 to 20000.
			stmt.setBigDecimal(4, new BigDecimal(0));
			stmt.setBigDecimal(5, new BigDecimal(20000));
			stmt.execute();
			sample = stmt.getBlob(1);
			if (sample == null) {
				return null;
			}

			aBlobLength = sample.length();

			// Blob positions start at 1, so this reads the whole returned sample into memory.
			aBlobBytes = sample.getBytes(1, (int) aBlobLength);
			return aBlobBytes;

		} finally {
			if (conn != null) {
				// The lock is released before the connection is closed.
				LockManager.unlock(conn);
				// clean up is the responsibility of caller with GetUniqueConnnection
				conn.close();
			}
		}
	}

	public static String getSample(ImportProperties iProps, final String fileUri, final String credential) {

		return getSample((String) iProps.get(ImportKeys.CONNECTION_NAME), fileUri, credential);
	}

	public static String getSample(final String connName, final String fileUri, final String credential) {
		return getSample(connName, fileUri, credential, Integer.valueOf(20000));
	}

	/**
	 * Uses the shared connection from getConnection, which is only unlocked here, never closed. A
	 * failed lock leaves sample null and ends in the no-data message below.
	 */
	public static String getSample(final String connName, final String fileUri, final String credential,
			final Integer limit) {

		// to_clob turns the BLOB into text so executeReturnOneCol can return it as a String; the
		// binds are matched by name.
		final String SAMPLE = "select to_clob(dbms_cloud.get_object(:CREDENTIAL, :FILE_URI,0,:LIMIT)) from dual";
		Map<String, Object> binds = new HashMap<String, Object>();
		String sample = null;
		Connection conn = null;
		try {
			conn = ConnectionResolver.getConnection(connName);
			binds.put("CREDENTIAL", credential);
			binds.put("FILE_URI", fileUri);
			binds.put("LIMIT", limit);
			if (LockManager.lock(conn)) {
				sample = DBUtil.getInstance(conn).executeReturnOneCol(SAMPLE, binds);
			}
		} catch (Exception e) {
			// Errors go to ExceptionHandler and return null before the no-data message is shown.
			ExceptionHandler.handleException(e);
			return null;
		} finally {
			if (conn != null) {
				LockManager.unlock(conn);
			}
		}

		// A null or empty result shows an error naming the file and credential, then returns null.
		if (sample == null || sample.isEmpty()) {
			MessageHandler.error(null,
					ImportResources.format("OPEN_FILE_CRED_ERROR", fileUri, credential),
					ImportResources.getString("OPEN_FILE_ERROR_TITLE"), "OPEN_FILE_NO_DATA");
			return null;
		}
		return sample;
	}

}
