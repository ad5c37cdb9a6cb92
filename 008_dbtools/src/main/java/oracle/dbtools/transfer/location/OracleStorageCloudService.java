/*
 * Provides a transfer location backed by a cloud object storage service, where a target directory
 * maps to a container and each file or chunk to an object. connect must run first: it opens and
 * authenticates the shared session, and copy, the pre- and post-processing hooks and asInputStream
 * all send requests through it. Before an upload, doPreProcessing creates the container, marks
 * files and chunks whose stored eTag matches the local MD5 as already transferred, and checks the
 * account quota. After the upload, doPostProcessing verifies every chunk, writes a manifest object
 * for multi-chunk files, and requests a restart if anything is missing.
 */
package oracle.dbtools.transfer.location;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.CopyOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.auth.IAuthReply;
import oracle.cloudstorage.api.auth.ReAuthOnResponseStatus;
import oracle.cloudstorage.api.get.IGetContainerReply;
import oracle.cloudstorage.api.get.IGetObjectReply;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.jaxrs.JaxrsSessionBuilder;
import oracle.cloudstorage.api.put.IPutObjectReply;
import oracle.cloudstorage.api.retry.RetryException;
import oracle.dbtools.common.utils.ModelUtil;
import oracle.dbtools.transfer.TransferMessages;
import oracle.dbtools.transfer.file.FileChunk;
import oracle.dbtools.transfer.file.FileInfo;
import oracle.dbtools.transfer.task.TransferRestartRequest;
import oracle.dbtools.transfer.task.TransferTaskProgressMonitor;
import oracle.dbtools.transfer.utility.InputStreamProgressWrapper;
import oracle.dbtools.transfer.utility.ScriptOutput;
import oracle.dbtools.transfer.validation.DataFileScriptGenerator;
import oracle.dbtools.util.Logger;

/**
 * Credentials are fixed at construction; only the session changes, opened by connect and cleared
 * by disconnect.
 */
public class OracleStorageCloudService extends Location {
    public static final String INCLUDE_OSS = "oss.enabled";
    public static final String SERVICE_NAME_KEY = "oss.service_name";
    public static final String IDENTITY_DOMAIN_KEY = "oss.identity_domain";
    public static final String USERNAME_KEY = "oss.username";
    public static final String PASSWORD_KEY = "oss.password";
    public static final String SERVICE_URL_KEY = "oss.service_url";
    
    
	private String serviceName;
	private String identityDomain;
	private String userName;
	/**
	 * Holds the password characters; they are turned into a String only when each auth request is
	 * built.
	 */
	private char[] userData;
	private String serviceUrl;
	/**
	 * Stays null until connect succeeds, and becomes null again after disconnect or a failed
	 * authentication.
	 */
	private ISession session;

    public OracleStorageCloudService(String aServiceName, String anIdentityDomain, String aUserName, char[] aPassword, String aServiceUrl) {
		assert (aServiceName != null);
		assert (aUserName != null);
		assert (aPassword != null);
		assert (aServiceUrl != null);
		serviceName = aServiceName;
		identityDomain = anIdentityDomain;
		userName = aUserName;
		userData = aPassword;
		serviceUrl = aServiceUrl;
	}

	@Override
	public OracleStorageCloudService clone() {
		// The new instance receives the same password array reference and starts with no session.
		return new OracleStorageCloudService(serviceName, identityDomain, userName,
				userData, serviceUrl);
	}

	@Override
	public void connect() throws IOException {
		// Calling connect again while a session exists does nothing, so repeated calls reuse one
		// authenticated session.
		if (null == session) {
			session = new JaxrsSessionBuilder().session();
			IAuthReply authReply = null;

			String localServiceUrl = serviceUrl;
			boolean authenticated = false;
			try {
				// Only this first request installs re-authentication on an UNAUTHORIZED response;
				// the redirected request below is sent without keepAlive.
				authReply = session.auth()
					.keepAlive(new ReAuthOnResponseStatus(Status.UNAUTHORIZED))
					.url(localServiceUrl).user(serviceName, identityDomain, userName).password(String.valueOf(userData))
					.send();
				// On an HTTP 302 the service URL is taken from the Location header and
				// authentication is repeated once against it; a second redirect is treated as a
				// failure because it is not successful.
				if (302 == authReply.getStatus().getStatusCode()) {
						localServiceUrl = authReply.getHeader("location");
						Logger.info(getClass(), "Redirect: "+ localServiceUrl);
						authReply = session.auth()
								.url(localServiceUrl)
								.user(serviceName,identityDomain, userName)
								.password(String.valueOf(userData))
								.send();
					
					if (!authReply.isSuccessful()) {
						throw new IOException(authReply.getMessage());
					}
				}
				else if (!authReply.isSuccessful()) {
					throw new IOException(authReply.getMessage());
				}
				authenticated = true;
			} catch (RetryException | InterruptedException e) {
				Logger.severe(getClass(), String.valueOf(authReply), e);
				throw new IOException(e);
			} finally {
				// Any exit without authenticating, including the IOExceptions thrown above, closes
				// the half-built session so the next connect starts from scratch.
				if (!authenticated) {
					session.close();
					session = null;
				}
			}
			Logger.info(getClass(), String.valueOf(this));
			Logger.fine(getClass(), String.valueOf(authReply));
		}
	}
	/**
	 * Returns null before connect or after disconnect.
	 */
	public ISession getSession(){
		return session;
	}

	@Override
	public void disconnect() {
		if (session != null) {
			session.close();
			session = null;
		}
		Logger.info(getClass(), String.valueOf(this));
	}

	@Override
	public long copy(InputStream in, String target, TransferTaskProgressMonitor progressMonitor, CopyOption... options) throws IOException {

		// The length comes from available() before the upload; it feeds the progress wrapper, the
		// log and the return value. For example, 5242880 bytes logs as 5.0 MiB.
		long len = in.available();
		double size = len / (1024.0 * 1024);
		Logger.info(getClass(), in + ", " + target + ", " + Arrays.toString(options) + ", len=" + size + " MiB");
		
		// The target must have the form "container/object"; the first segment names the container
		// and the second the object, so "backups/exp.dmp" puts object exp.dmp into container
		// backups.
		String[] path = target.split("/");
		String container = path[0];
		String name = path[1];
		
		IPutObjectReply putObjectReply = null;
		try {
			InputStreamProgressWrapper inw = new InputStreamProgressWrapper(in, progressMonitor, len);
			putObjectReply = session.put().container(container).object(name).data(inw).send();
			return len;
		} catch (Throwable t) {
			Logger.severe(getClass(), String.valueOf(putObjectReply), t);
			throw asIOException(t);
		}
	}

     @Override
     public String toString() {
		return userName + "@" + serviceName + " " + super.toString();
    }

    @Override
    public boolean doPreProcessing(String transferId, final List<FileInfo> fileInfos, String targetDir) throws IOException {
		//check if container exists
    	IReply reply = null;
		try {
			// A trailing slash is removed so "backups/" addresses container "backups".
			String container = targetDir;
			if (container.endsWith("/")) {
				container = container.substring(0, container.length() - 1);
			}
			// The PUT creates the container if needed, and the following GET both confirms it
			// exists and returns the object names used for restart detection.
			session.put().container(container).send();          //Create container if it doesn't already exist
			reply = session.get().container(container).send();  //list container contents
	        if (!reply.isSuccessful()) {
	             throw new IOException(TransferMessages.format("TransferControlTask.doPreprocessingOnTarget.noTgtDir", targetDir));
	        }
	        @SuppressWarnings("unchecked")
			Set<String> fileNames = ((IGetContainerReply<String>)reply).getObjectIds();
	        
	        //Check if file or chunks previously transferred
	        if ((null != fileNames) && (!fileNames.isEmpty()) ) {
	            // The object names listed in the container are matched against whole files and
	            // against individual chunks.
	            Map<String, FileInfo> fileMap = DataFileScriptGenerator.getMappedFileList(fileInfos);
	            Map<String, FileChunk> chunkMap = DataFileScriptGenerator.getMappedChunkList(fileInfos);
	            
	            for (String file : fileNames) {
	            	FileInfo fileInfo;
	            	fileInfo = fileMap.get(file);
	            	// Restart skip complete files
	            	if (null != fileInfo) {
	            		reply = session.head().container(container).object(file).send();
	        	        if (!reply.isSuccessful()) {
	        	        	continue;
	        	        }
	            		String md5 = reply.getHeader(Header.eTag);
		            	// A whole file whose eTag equals its MD5 marks all its chunks as done and
		            	// removes them from chunkMap, so they skip their own HEAD request below.
		            	if (ModelUtil.areEqual(md5, fileInfo.getMd5())) {
	                        fileInfo.setTransferred(true);
	                        for (FileChunk fileChunk : fileInfo.getFileChunks()) {
	                             fileChunk.setTransferred(true);
	                             chunkMap.remove(fileChunk.getName());
	                        }
	                   }
	            	}
            		// The chunk lookup runs even when the name also matched a file, so an object
            		// can be checked both as a file and as a chunk.
            		FileChunk fileChunk = chunkMap.get(file);

	            	// Restart skip complete chunks
            		if (null != fileChunk) {
	            		reply = session.head().container(container).object(file).send();
	        	        if (!reply.isSuccessful()) {
	        	        	continue;
	        	        }
	            		String rmd5 = reply.getHeader(Header.eTag);
	            		// The chunk's MD5 is computed locally here, so each matching chunk is read
	            		// again before its remote eTag can be compared.
	            		fileChunk.calculateMd5();
	            		String fmd5 = fileChunk.getMd5();
		            	if (ModelUtil.areEqual(rmd5, fmd5)) {
		                     fileChunk.setTransferred(true);
		                }
            		}

	            }
	        }
	        
	        //calculate space required and available
	        long sizeRequired =0;
	        // Untransferred files add their full length, and chunks already present are subtracted
	        // for files split into more than one chunk. For example, a 300-byte file with three
	        // 100-byte chunks, one already stored, needs 200 bytes.
	        for (FileInfo fileInfo : fileInfos) {
	        	if (!fileInfo.isTransferred()) {
		        	sizeRequired += fileInfo.getLength();
	        	}
            	// Restart exclude file chunks already transferred.
            	if (fileInfo.getFileChunks().size() > 1) {
            		for (FileChunk fileChunk : fileInfo.getFileChunks()) {
            			if (fileChunk.isTransferred()) {
            				sizeRequired -= fileChunk.getSize();
            			}
            		}
            	}
	        }
			// A HEAD on the account returns the quota and usage headers. With quota 1000 and used
			// 600, 400 bytes are available, so requiring 500 throws.
			reply = session.head().send();
			if (reply.isSuccessful()) {
				try {
					String aquota = reply.getHeader("x-account-meta-quota-bytes");
					String aused = reply.getHeader("x-account-bytes-used");
					// A missing or non-numeric header throws NumberFormatException, which is
					// swallowed, so the space check is skipped instead of failing the transfer.
					long quota = Long.valueOf(aquota);
					long used = Long.valueOf(aused);
					long available = quota - used;
					if (sizeRequired > available) {
						throw new IOException(TransferMessages.format("TransferControlTask.doPreprocessingOnTarget.noSpaceDetail", sizeRequired, available));
					}
				}
				catch (NumberFormatException e) {
					
				}

			}

		} catch (Throwable t) {
			throw asIOException(t);
		}
         return true;
    }

    @Override
    public void doPostProcessing(String transferId, List<FileInfo> fileInfos, String targetDir) throws IOException, TransferRestartRequest {
    	IReply reply = null;
    	boolean restartRequired = false;
		try { 
			String container = targetDir;
			if (container.endsWith("/")) {
				container = container.substring(0, container.length() - 1);
			}
			
			for (FileInfo fileInfo : fileInfos) {
				// Each file starts with all its chunk names, and any chunk left in this map after
				// verification was not stored correctly.
				Map<String, FileChunk> chunkMap = new HashMap<String, FileChunk>();
				for (FileChunk chunk : fileInfo.getFileChunks()) {
					chunkMap.put(chunk.getName(), chunk);
				}
				// Every chunk gets a HEAD request; a chunk whose request fails stays in chunkMap
				// and later forces a restart.
				for (FileChunk fileChunk : fileInfo.getFileChunks()) {    
					reply = session.head().container(container).object(fileChunk.getName()).send();
			        if (!reply.isSuccessful()) {
			        	continue;
			        }
		    		String rmd5 = reply.getHeader(Header.eTag);
		    		fileChunk.calculateMd5();
		    		String fmd5 = fileChunk.getMd5();
		        	if (ModelUtil.areEqual(rmd5, fmd5)) {
		                 fileChunk.setTransferred(true);
		                 chunkMap.remove(fileChunk.getName());
		            }
				}
				if (chunkMap.isEmpty()) {
					// Single-chunk files need no manifest; only files split into several chunks
					// are joined.
					if (fileInfo.getFileChunks().size() > 1) {
						String name = fileInfo.getPath().getFileName().toString();
						// The manifest names the prefix shared by the chunk objects; for container
						// "backups" and file exp.dmp it is "backups/exp.dmp-".
						String manifestValue = container + "/" + name + "-";
						String md5 = fileInfo.getMd5();
						// The manifest is an empty, unencrypted object whose headers tell the
						// service to serve the chunks under that prefix as one object with the
						// given MD5.
						IPutObjectReply manifestReply = session.put().
							header(Header.dynamicLargeObjectManifest.provide(manifestValue)).
							header(Header.dynamicLargeObjectMd5.provide(md5)).
							container(container).
							object(name).
							encrypt(false).
							data((InputStream)null).
							send();
				        if (!manifestReply.isSuccessful()) {
				        	restartRequired = true;
				        }
				        // The file is marked transferred even when the manifest write fails;
				        // restartRequired already records that failure.
				        fileInfo.setTransferred(true);
					}
				}
				else {
					restartRequired = true;
				}
			}
		} catch (Throwable t) {
			throw asIOException(t);
		}
		// The restart is raised only after every file has been checked, so one call updates the
		// transferred flags for all of them.
		if (restartRequired) {
			throw new TransferRestartRequest();
		}
    }


	/**
	 * Wrapper class for a list of FileInfos.
	 */
	public static class FileInfoList {
		/**
		 * Package-private and null when built with the no-argument constructor.
		 */
		List<FileInfo> fileInfos;
		
		public FileInfoList() {            
		}
		public FileInfoList(List<FileInfo> fileInfosIn) {
        	fileInfos = fileInfosIn;
		}
		public List<FileInfo> getFileInfos() { return fileInfos; }
	}

	@Override
	public InputStream asInputStream(Path path, long position, long size) throws IOException {
		InputStream in = null;
		String name = path.getFileName().toString();
		// The object name is the last path element and the container is the directory above it, so
		// "backups/exp.dmp" reads object exp.dmp from container backups.
		String container = path.getParent().getFileName().toString();
		try {
			IGetObjectReply greply = (IGetObjectReply) session.get().container(container).object(name).send();
	        if (!greply.isSuccessful()) {
	        	throw new IOException(greply.getStatus().getReasonPhrase());
	        }
	        in = greply.getData();
	        return in;
		} catch (Throwable t) {
			throw asIOException(t);
		}

	}



	@Override
	public ScriptOutput logExecuteScript(String tagName,
			String executeScriptStr, String scriptName, String targetDir) {
		// This location produces no script output and always returns null.
		return null;
	}
}
