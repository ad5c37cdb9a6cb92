/*
 * Moves files between the transfer framework and cloud object storage by running the database's
 * DBMS_CLOUD routines over a JDBC connection, authenticating with a named credential. connectImpl
 * runs first: it rejects non-https namespace URLs, records the namespace text and checks that the
 * connection is open. Reads and listings fetch their SQL text through DbmsCloudQuery and hold the
 * LockManager lock on the shared connection while it runs. Uploads and deletes instead go through
 * a DbmsCloudAPI service that is started and finished around each call. Failures are passed
 * through asIOException, while list and the script and MD5 methods throw
 * UnsupportedOperationException directly.
 */
package oracle.dbtools.transfer.location;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.CopyOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.raptor.deployment.DbmsCloudAPI;
import oracle.dbtools.raptor.deployment.DbmsCloudQuery;
import oracle.dbtools.raptor.deployment.DbmsCloudResources;
import oracle.dbtools.transfer.TransferMessages;
import oracle.dbtools.transfer.file.FileInfo;
import oracle.dbtools.transfer.task.TransferTaskProgressMonitor;
import oracle.dbtools.transfer.utility.InputStreamProgressWrapper;
import oracle.dbtools.transfer.utility.MD5;
import oracle.dbtools.transfer.utility.ScriptOutput;
import oracle.dbtools.util.Logger;

/**
 * Location implementation for *.dbms_cloud
 * 
 */
@SuppressWarnings("rawtypes")
public class OracleDbmsCloudStorageLocation extends StoreAndForwardStorageLocation
{
	/**
	 * Single-letter type codes for list, matched after lowercasing the caller's type, so "B" also
	 * selects buckets.
	 */
	private static final String BUCKETS = "b";
	private static final String COMPARTMENTS = "c";
	private static final String OBJECTS = "o";
	private CloudStorageUrl storageUrl;
	private String namespace = "";
	private String connName;
	 private Connection conn = null;
	private String credential;


	/**
	 * All three arguments are asserted non-null; they go to the superclass and are also kept here
	 * for the DBMS_CLOUD calls.
	 */
	public OracleDbmsCloudStorageLocation(CloudStorageUrl storageUrl, String credential, Connection conn)
	{
		super(storageUrl, credential, conn);
		assert storageUrl != null;
		assert credential != null;
		assert conn != null;
		this.storageUrl = storageUrl;
		this.credential = credential;
	    this.conn = conn;
	}

	@Override
	public Location clone()
	{
		// The clone shares the same Connection object rather than opening a new one.
		return new OracleDbmsCloudStorageLocation(storageUrl, credential, conn);
	}

  @Override
  public void connectImpl() throws IOException
  {
    // Any failure in this block, including the https check, is passed to asIOException; the
    // namespace text is kept for toString.
    try
    {
      URL namespaceUrl = storageUrl.getNamespaceUrl();
      // let's do some simple checks.
      // for now we need to use secure connection
      if (!namespaceUrl.getProtocol().equalsIgnoreCase("https"))
      {
        throw new UnsupportedOperationException("Protocol MUST be https");
      }
      namespace = namespaceUrl.toString();
      Logger.info(this.getClass(), this.toString());
    }
    catch (Throwable t)
    {
      throw asIOException(t);
    }
    // A separate check, so that a missing or closed connection, or an error from isClosed, is
    // reported with the localized connection-unavailable message and the cause attached; the bare
    // IOException only serves to reach that catch.
    try {
    	if (null == conn || conn.isClosed()) {
    		throw new IOException();
    	}
    } catch (Throwable t) {
    	String msg = TransferMessages.getString("DbmsCloud_CONN_NOT_AVAILABLE");
    	throw new IOException(msg, t);
    }
    
  }


	@Override
	public InputStream asInputStream(Path path, long position, long size) throws IOException
	{
		return asInputStream(path, position, size, null);
	}

	/**
	 * Reads a byte range of one object. The target must name an object, and the connection lock is
	 * held while the get-object call runs. It returns the BLOB's binary stream, wrapped for
	 * progress reporting when a monitor is given.
	 */
	private InputStream asInputStream(Path path, long position, long size, TransferTaskProgressMonitor progressMonitor) throws IOException
	{
		InputStream in = null;
		boolean lock = false;
		try
		{
			CloudStorageUrl target = getTargetUrl(path);
			target.validateUrlAsObject();
			URL targetUrl = target.getFinalUrl();

			if (conn == null) {
				throw new UnsupportedOperationException("Connection is required");
			}
			
			// The lock result is kept in a local so the finally block releases the lock only
			// when this call acquired it; a failed lock throws before anything is held.
			if (!(lock = LockManager.lock(conn))) {
				throw new IOException(TransferMessages.getString("DbmsCloud_CONN_NOT_AVAILABLE"));
			}
			
			Blob data = null;
			String query = DbmsCloudQuery.getQuery("dbms_cloudGetObject", conn);
			if (query == null) {
				throw new SQLException(DbmsCloudResources.getString("DBMS_CLOUD_PKG_ERR"));
			}
			
			try (CallableStatement stmt = conn.prepareCall(query)) {
				
				// The end offset is position plus size: for position 100 and size 50 it is 150,
				// and a sum of zero or less is sent as 0.
				long endPos = size + position;
				// Bind order the query uses: 1 is the BLOB result, 2 the credential, 3 the object
				// URL, and 4 and 5 the start and end offsets.
				stmt.registerOutParameter(1, java.sql.Types.BLOB);
				stmt.setString(2, credential);
				stmt.setString(3, targetUrl.toString());
				stmt.setBigDecimal(4, new BigDecimal(position));
				stmt.setBigDecimal(5, new BigDecimal(endPos > 0 ? endPos : 0));
				stmt.execute();
				data = stmt.getBlob(1);
				in = data.getBinaryStream();
				
			} catch (Throwable t) {
				throw asIOException(t);
			}

			// The wrapper is given the requested size, not the BLOB's length.
			if (progressMonitor != null)
			{
				in = new InputStreamProgressWrapper(in, progressMonitor, size);
			}
		}
		catch (Throwable t)
		{
			throw asIOException(t);
		} finally {
			if (lock) {
				LockManager.unlock(conn);
			}
		}
		return in;
	}

	@Override
	public long copy(InputStream in, String target, TransferTaskProgressMonitor progressMonitor, CopyOption... options) throws IOException
	{
		Logger.info(this.getClass(), target);

		// The returned count is this available() value, read before uploading, so it equals the
		// object size only when the stream reports its full length up front.
		long length = in.available();
		try
		{
		  // A null target resolves the base storage URL, which validateUrlAsObject then checks
		  // names an object.
		  CloudStorageUrl csUrl = getTargetUrl(null != target ? Paths.get(target) : null);
		  csUrl.validateUrlAsObject();
		    
		    
			if (progressMonitor != null)
			{
				in = new InputStreamProgressWrapper(in, progressMonitor, length);
			}
			
			// dbms_cloudPutObject
	        DbmsCloudAPI dcApi = new DbmsCloudAPI();
	        // The service is finished on every path; an exception from it becomes a new
	        // IOException holding only its message, so the cause is not chained.
	        try
	        {
	            dcApi.startService(null, conn);
	            dcApi.putObject(credential, csUrl.getFinalUrlAsSwift().toString(), in);
	        }  catch (Exception e) {
	            String msg = e.getLocalizedMessage();
	            throw new IOException(msg);
	        } finally {
	            dcApi.finishService();
	        }
	        
		}
		catch (Throwable t)
		{
			throw asIOException(t);
		}
		return length;
	}

	@Override
	public void delete(String qualifier) throws IOException
	{
		Logger.info(this.getClass(), qualifier);

		try
		{
		  // Delete uses the same start, call and finish sequence as copy, with the object's
		  // Swift-form URL.
		  CloudStorageUrl csUrl = getTargetUrl(qualifier);
          csUrl.validateUrlAsObject();
          DbmsCloudAPI dcApi = new DbmsCloudAPI();
          try
          {
              dcApi.startService(null, conn);
              dcApi.deleteObject(credential, csUrl.getFinalUrlAsSwift().toString());
          }  catch (Exception e) {
              String msg = e.getLocalizedMessage();
              throw new IOException(msg);
          } finally {
              dcApi.finishService();
          }
          
		}
		catch (Throwable t)
		{
			throw asIOException(t);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Map<?,?>> list(String type, String target) throws IOException
	{
		Logger.info(this.getClass(), target);

		try
		{
			// The listing URL is built without a qualifier, so target is only logged and does not
			// select what is listed.
			String noQualifier = null;
			CloudStorageUrl csUrl = getTargetUrl(noQualifier);
			URL targetUrl = csUrl.getFinalUrlAsSwift();

			switch (type.toLowerCase())
			{
				case BUCKETS:
					Logger.info(this.getClass(), target);
					throw new UnsupportedOperationException(TransferMessages.format("TransferUnsupportedOp", "list buckets"));

				case COMPARTMENTS:
					Logger.info(this.getClass(), target);
					throw new UnsupportedOperationException(TransferMessages.format("TransferUnsupportedOp", "list compartments"));

				case OBJECTS:
					// Objects can only be listed under a URL that validates as a bucket.
					csUrl.validateUrlAsBucket();
					DBUtil dbUtil = null;
					boolean lock = false;
					
					
					try {
						if (conn == null) {
							throw new UnsupportedOperationException(TransferMessages.format("TransferUnsupportedOp",
							        TransferMessages.getString("DbmsCloud_CON_REQ")));
						}
						
					    // Same lock pattern as asInputStream, released in the finally below.
					    if (!(lock = LockManager.lock(conn))) {
		                    throw new IOException(TransferMessages.getString("DbmsCloud_CONN_NOT_AVAILABLE"));
                        }

						Map<String, String> objectsMap = new LinkedHashMap<>();
						List<Map<?,?>> listMap = new ArrayList<>();
						ResultSet rs = null;
				    	Map<String,String> binds=new HashMap<>();
				    	binds.clear();
				    	binds.put("CREDENTIAL", credential);
				    	binds.put("URL", targetUrl.toString());

				    	String query = DbmsCloudQuery.getQuery("dbms_cloudListObjects", conn);
				    	if (query == null) {
		                	throw new SQLException(DbmsCloudResources.getString("DBMS_CLOUD_PKG_ERR"));
				    	}
		            	dbUtil = DBUtil.getInstance(conn);
		            	rs = dbUtil.executeQuery(query, binds);
				    	// A null result set breaks out of the switch, so the method ends with an
				    	// empty list unless dbUtil recorded an exception.
				    	if (rs == null) {
				    		break;
				    	}
				    	// Each row becomes its own map with the string keys name and bytes; a
				    	// fresh map is made after each add so that rows do not share one instance.
				    	while (rs.next()) {
				    		objectsMap.put("name", rs.getString(1));
				    		objectsMap.put("bytes", rs.getString(2));
				    		listMap.add(objectsMap);
				    		objectsMap = new LinkedHashMap<>();
				    	}
				    	return listMap;
					}
		            catch (Throwable t) {
		            	throw asIOException(t);
		            } finally {
		            	if (lock) {
				   			LockManager.unlock(conn);
		                }
		            	// Runs after the lock is released: a SQL error that DBUtil recorded rather
		            	// than threw is raised here and replaces any return value or earlier
		            	// exception.
		            	SQLException ex = (dbUtil != null) ? dbUtil.getLastException() : null;
		                if (ex != null) {
		                	throw asIOException(ex);
		                }
		            }
				
			}
		}
		catch (UnsupportedOperationException e)
		{
			// Unsupported bucket and compartment requests pass through unwrapped; types other than
			// the three codes fall through to the empty list.
			throw e;
		}
		catch (Throwable t)
		{
			throw asIOException(t);
		}
	    return Collections.emptyList();
	}


	@Override
	public ScriptOutput logExecuteScript(String tagName, String executeScriptStr, String scriptName, String targetDir)
	{
		throw new UnsupportedOperationException(TransferMessages.format("TransferUnsupportedOp", "logExecuteScript"));
	}

	@Override
	public ScriptOutput executeScript(String executeScriptStr, String scriptName, String targetDir)
	{
		throw new UnsupportedOperationException(TransferMessages.format("TransferUnsupportedOp", "executeScript"));
	}

	@Override
	public MD5 getMd5(Path path, long offset, long size)
	{
		throw new UnsupportedOperationException("getMD5");
	}

	@Override
	public String toString()
	{
		// Shows connName, credential and namespace; namespace stays empty until connectImpl
		// succeeds.
		return connName + "." + credential + "@" + namespace + " " + super.toString();
	}
	
	@Override
	public boolean doPreProcessing(String transferId, List<FileInfo> fileInfos, String targetDir) throws IOException {
		// Adds nothing to the superclass pre-processing.
		return super.doPreProcessing(transferId, fileInfos, targetDir);
	}

}
