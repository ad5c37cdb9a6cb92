/*
 * Reads, uploads, deletes, lists and probes objects in OCI Object Storage through its REST API, as
 * one storage location of the transfer framework. Each operation resolves a CloudStorageUrl for
 * its target, builds an OCIRequest from that URL's host and path, sends it through the shared
 * OCIRESTClient, checks the status code and closes the response, rethrowing failures through
 * asIOException. The client is created in connectImpl, so connecting must come before any other
 * request method. Reads and uploads compare MD5 digests when the service supplies one. Listings of
 * buckets, compartments and objects come back as JSON and are turned into lists of maps.
 */
package oracle.dbtools.transfer.location;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.net.URL;
import java.nio.file.CopyOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.http.entity.DynamicInputStreamWrapper;
import oracle.dbtools.oci.OCIProfiles;
import oracle.dbtools.oci.OCIRESTClient;
import oracle.dbtools.oci.OCIRequest;
import oracle.dbtools.transfer.TransferMessages;
import oracle.dbtools.transfer.file.FileInfo;
import oracle.dbtools.transfer.task.TransferRestartRequest;
import oracle.dbtools.transfer.task.TransferTaskProgressMonitor;
import oracle.dbtools.transfer.utility.ContentLengthInputStream;
import oracle.dbtools.transfer.utility.InputStreamProgressWrapper;
import oracle.dbtools.transfer.utility.MD5;
import oracle.dbtools.transfer.utility.ScriptOutput;
import oracle.dbtools.transfer.utility.TransferException;
import oracle.dbtools.util.Logger;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public class OracleOciStorageLocation extends StoreAndForwardStorageLocation {
    
    private static final Class<?> clazz = OracleOciStorageLocation.class;

    // List types understood by list(type, target)
    private static final String BUCKETS      = "b";
    private static final String COMPARTMENTS = "c";
    private static final String OBJECTS      = "o";

    
    private final CloudStorageUrl storageUrl;
    private final String profile;
    /**
     * Stays null until connectImpl runs and is then reused for every request on this instance.
     * Every request method dereferences it, so the location must be connected first.
     */
    private OCIRESTClient client;
    
    
    public OracleOciStorageLocation(CloudStorageUrl storageUrl, String profile) {
        super(storageUrl, profile);
        this.storageUrl = storageUrl;
        this.profile = profile;
    }

    @Override
    public boolean isCloneable() {
        return true;
    }
    
    @Override
    public Location clone() {
        // The copy gets the same URL and profile but no client, so it builds its own client when
        // it connects.
        return new OracleOciStorageLocation(storageUrl, profile);
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.transfer.location.StorageLocation#connectImpl()
     */
    @Override
    protected void connectImpl() throws IOException {
        
      
        // The client is built only once, so a later connect on the same instance skips profile
        // loading and only repeats the namespace probe below.
        if(null == client) {
            try {
                client = new OCIProfiles().getOciClient(profile);
            } catch (Throwable t) {
                String msg = "Unable to create client";
                Logger.severe(getClass(), msg, t);
                throw new IOException(msg, t);
            }
        }
        try {
            // A GET on the namespace URL acts as a credentials probe. Only 401 counts as failure
            // here; any other status is accepted and the response is closed without reading it.
            if(! storageUrl.isUnknownUrl()) {
                URL namespaceUrl = storageUrl.getNamespaceUrlAsOCI();
                OCIRequest request= new OCIRequest.Builder()
                                            .host(namespaceUrl.getHost())
                                            .method("get")
                                            .target(namespaceUrl.getPath())
                                            .build();
                CloseableHttpResponse response = client.getResponse(request);
                try {
                    if(HttpStatus.SC_UNAUTHORIZED == response.getCode()) {
                        throw new IOException(String.valueOf(response.getReasonPhrase()));
                    }
                } finally {
                    response.close();
                }
                Logger.info(getClass(), toString());
            }
        } catch (Throwable t) {
            throw asIOException(t);
        }
    }
    
    @Override
    public void disconnect() {
        // Polls every 250 ms until no task remains. Thread.sleep clears the interrupt flag when it
        // throws, so an interrupt is only logged and the wait goes on until the tasks finish.
        while(hasTask()) {
            try {
                Logger.info(getClass(), String.format("Waiting on [\n%s]", listTasks()));
                Thread.sleep(250);
            } catch (InterruptedException e) {
                // Best efforts
                Logger.warn(getClass(), "Interrupted waiting on tasks to complete - pending operations may fail", e);
            }
        }
        super.disconnect();
    }

    @Override
    public InputStream asInputStream(Path path, long position, long size) throws IOException {
        // Opens the object without progress reporting.
        return asInputStream(path, position, size, null);
    }

    InputStream asInputStream(Path path, long position, long size, TransferTaskProgressMonitor progressMonitor) throws IOException {
        
        InputStream in = null;
        try {
            // The target must name an object, not just a bucket, or validateUrlAsObject rejects it
            // before any request is sent.
            CloudStorageUrl target = getTargetUrl(path);
            target.validateUrlAsObject();
            URL targetUrl = target.getFinalUrlAsOCI();
            
            // GET /n/{namespace}/b/{bucket}/o/{object}
            OCIRequest request = new OCIRequest.Builder()
                                                .host(targetUrl.getHost())
                                                .method("get")
                                                .target(targetUrl.getPath())
                                                .build();
            boolean rangedRequest = false;
            // A size of zero or less asks for the whole object. Otherwise the Range header is
            // inclusive: position 100 and size 50 give "bytes=100-149".
            if(size > 0) {
                String range = "bytes=" + position + "-" + (position + size - 1);
                request.addHeader(HttpHeaders.RANGE, range);
                rangedRequest = true;
            }
            CloseableHttpResponse response = client.getResponse(request);
            try {
                int statusCode = response.getCode();
                // A plain request must get 200. A ranged request may get 200 or 206, because the
                // server can ignore the range and send the whole object.
                if(HttpStatus.SC_OK != statusCode && (! rangedRequest || HttpStatus.SC_PARTIAL_CONTENT != statusCode)) {
                    throw new IOException(String.valueOf(response.getReasonPhrase()));
                } else {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        in = entity.getContent();
                        Header lengthHeader = response.getFirstHeader(HttpHeaders.CONTENT_LENGTH);
                        String length = null == lengthHeader ? null : lengthHeader.getValue();
                        // A missing Content-Length gives -1 for the wrappers. The length is
                        // parsed as a long, so objects larger than 2^31-1 bytes are read.
                        long streamLen = null == length ? -1 : Long.parseLong(length);
                        in = new ContentLengthInputStream(in, streamLen);
                        if(progressMonitor != null) {
                            in = new InputStreamProgressWrapper(in, progressMonitor, streamLen);
                        }
                        // Currently not performing MD5 checks where MD5 appears to be generated server-side (ie where content-md5 doesn't exist or appears to start with a ")
                        Header objectManifestHeader = response.getFirstHeader("x-object-meta-X-Object-Manifest");
                        // A manifest header is handled like a ranged read, so the MD5 check below
                        // is skipped for such objects.
                        if(objectManifestHeader != null) {
                            rangedRequest = true;
                        }
                        // The MD5 check runs only for a full, non-manifest read with a content-md5
                        // header whose value does not start with a quote. In every other case
                        // md5MessageDigest stays null and close does no comparison.
                        Header md5Header = rangedRequest ? null : response.getFirstHeader("content-md5");
                        final String md5Promised = null == md5Header ? null : md5Header.getValue();
                        final MessageDigest md5MessageDigest;
                        if(md5Promised != null && ! md5Promised.startsWith("\"")) {
                            md5MessageDigest = MD5.getMessageDigest();
                            in = new DigestInputStream(in, md5MessageDigest);
                        } else {
                            md5MessageDigest = null;
                        }
                        in = new FilterInputStream(in) {
                            @Override
                            public void close() throws IOException {
                                super.close();
                                response.close();
                                // The digest covers only the bytes actually read. A caller must
                                // read the stream to its end before closing, or the Base64 digest
                                // will not equal the header value and close throws.
                                if(md5Promised != null && ! md5Promised.startsWith("\"")) {
                                    String md5Received = Base64.getEncoder().encodeToString(md5MessageDigest.digest());
                                    if(!md5Promised.equals(md5Received)) {
                                        throw new IOException(String.format("\n\tMD5 %s\n\t!=  %s", md5Promised, md5Received));
                                    } else {
                                        Logger.info(getClass(), String.format("MD5 %s == %s", md5Promised, md5Received));
                                    }
                                }
                            }
                        };
                    }
                }
            } finally {
                // The response is closed here only when no stream was built, after a bad status or
                // a missing entity. In the missing-entity case the method returns null.
                if(null == in) {
                    response.close();
                }
            }
            return in;

        } catch (Throwable t) {
            throw asIOException(t);
        }

    }
    
    // PUT /n/{namespace}/b/{bucket}/o/{object}
    @Override
    public long copy(InputStream in, String target, TransferTaskProgressMonitor progressMonitor, CopyOption...options) throws IOException {
        Logger.info(getClass(), target);
        // available() is taken before any byte is sent. It is the total passed to the progress
        // wrapper and the value returned, not a count of uploaded bytes.
        long length = in.available();
        try {
            CloudStorageUrl csUrl = getTargetUrl(null == target ? null : Paths.get(target));
            csUrl.validateUrlAsObject();

            URL targetUrl = csUrl.getFinalUrlAsOCI();
            InputStream inw = new InputStreamProgressWrapper(in, progressMonitor, length);
            MessageDigest digest = MD5.getMessageDigest();
            // The digest sits outside the progress wrapper, so it sees exactly the bytes the
            // request body reads.
            InputStream uploadStream = new DigestInputStream(inw, digest);
            
            // A piped stream has no known size up front
            if(in instanceof PipedInputStream) {
                uploadStream = new DynamicInputStreamWrapper(uploadStream);
            }
            OCIRequest request = new OCIRequest.Builder()
                    .host(targetUrl.getHost())
                    .method("put")
                    .target(targetUrl.getPath())
                    .inputStream(uploadStream)
                    .build();

            // The response can only arrive after the body has been sent, so by this point the
            // digest covers every uploaded byte.
            CloseableHttpResponse response = client.getResponse(request)
;
            try {
                if(HttpStatus.SC_OK != response.getCode()) {
                    throw new IOException(String.valueOf(response.getReasonPhrase()));
                } else {
                    // MD5
                    String md5Promised = Base64.getEncoder().encodeToString(digest.digest());
                    Header md5Header = response.getFirstHeader("opc-content-md5");
                    String md5Received = null == md5Header ? null : md5Header.getValue();
                    if(! md5Promised.equals(md5Received)) {
                        throw new TransferException(TransferMessages.format("Oci_MD5_CHECK_FAILED", md5Promised, md5Received));
                    } else {
                        Logger.info(getClass(), String.format("MD5 %s == %s", md5Promised, md5Received));
                    }
                }
            } finally {
                response.close();
            }
            return length;
        } catch (Throwable t) {
            throw asIOException(t);
        }
    }

    //DELETE /n/{namespace}/b/{bucket}/o/{object}
    @Override
    public void delete(String qualifier) throws IOException {
        Logger.info(getClass(), qualifier);

        try {
            // The qualifier must resolve to an object URL, as in the other object operations.
            CloudStorageUrl csUrl = getTargetUrl(qualifier);
            csUrl.validateUrlAsObject();

            URL targetUrl = csUrl.getFinalUrlAsOCI();
            OCIRequest request = new OCIRequest.Builder()
                                                .host(targetUrl.getHost())
                                                .method("delete")
                                                .target(targetUrl.getPath())
                                                .build();
            CloseableHttpResponse response = client.getResponse(request);
            try {
                // Only 204 No Content counts as a deleted object; any other status, including 200,
                // is thrown as an IOException.
                if(HttpStatus.SC_NO_CONTENT != response.getCode()) {
                    throw new IOException(String.valueOf(response.getReasonPhrase()));
                }
            } finally {
                response.close();
            }
            
        } catch (Throwable t) {
            throw asIOException(t);
        }
    }

    @Override
    public List<Map<?, ?>> list(String type, String target) throws IOException {
        Logger.info(getClass(), target);
        try {
            String t = null;
            // The base URL is resolved from a null target, so the target argument only picks a
            // compartment by name and never changes the URL.
            CloudStorageUrl csUrl = getTargetUrl(t);
            URL targetUrl = csUrl.getFinalUrlAsOCI();
                     
            String host= "";
            String path= "";
            String id  = null;
            List<Map<?, ?>> clist = null;

            switch (type){
            case BUCKETS:
                // Buckets of the tenancy, or of the compartment named by target
            	host = csUrl.getHostAsID();
            	
            	// With no target, the tenancy id itself is the compartment whose buckets are
            	// listed.
            	id = client.getTenancyId();
            	// A named target is looked up among the tenancy's direct child compartments. The
            	// name must match exactly and the first match wins. If nothing matches, id stays
            	// null and the method returns null instead of an empty list.
            	if (target != null && !target.isEmpty()){
            		path = "/20160918/compartments/?compartmentId="+id;
                    	id = null;
            		clist = reqList(host, path); // list compartments under tenancy
            		
            		if (clist!= null){
            			for (int i = 0; i < clist.size(); i=i+1){
            				Map<?,?> entry = (Map<?, ?>) clist.get(i);
            				if (entry.get("name").equals(target)){
            					id = (String) entry.get("id");
            					break;
            				}
            			}
            		}
                    if (id == null){
                        return null;
                    }
            		
            	}
            	
            	// The bucket collection path must end in "/b/". If the resolved URL does not, the
            	// namespace URL is used instead, and "/b/" is appended if needed, so ".../n/ns"
            	// becomes ".../n/ns/b/".
            	if (! targetUrl.toString().endsWith("/b/")){
            		targetUrl = csUrl.getNamespaceUrlAsOCI();
            		if (! targetUrl.toString().endsWith("/b/")){
            			targetUrl = new URL(targetUrl+"/b/");
            		}
            	}
            	
            	host = targetUrl.getHost();
            	path = targetUrl.getPath()+"?compartmentId="+id;
            	break;
            case COMPARTMENTS:
            	host    = csUrl.getHostAsID();
            	// The search starts from the tenancy id. A match by name replaces it with that
            	// compartment's id, and only the direct children of that compartment are listed.
            	id      = client.getTenancyId();
                if (target != null){
            		path = "/20160918/compartments/?compartmentId="+id;
                	
            		clist = reqList(host, path); // list compartments under tenancy
            		
            		if (clist!= null){
                		for (int i = 0; i < clist.size(); i=i+1){
                				Map<?,?> entry = (Map<?, ?>) clist.get(i);
                				if (entry.get("name").equals(target)){
                					id = (String) entry.get("id");
                					break;
                				}
                    	}
                	}
                    if (id == null){
                        return null;
                    }
                	
                	path = "/20160918/compartments/?compartmentId="+id;
                } else {
                	// With no target, compartmentIdInSubtree=true asks for every compartment below
                	// the tenancy, not just the direct children.
                	path = "/20160918/compartments/?compartmentId="+id+"&compartmentIdInSubtree=true"; 
                }
                
                break;
            case OBJECTS:
                // GET /n/{namespace}/b/{bucket}/o/
                csUrl.validateUrlAsBucket();
          
                if (! targetUrl.toString().endsWith("/o/")){
                	targetUrl = new URL(targetUrl+"/o/");
            	}
                             
            	host = targetUrl.getHost();
            	path = targetUrl.getPath();
                
                break;
            default: // unknown type
                return null;
            }


	        return reqList(host, path);
        } catch (Throwable t) {
            throw asIOException(t);
        }
    }
    /**
     * Sends a GET to the given host and path and parses the body only when the status is 200 and
     * the entity's content type is exactly "application/json". Any other content type, or a
     * missing entity, returns null instead of a list.
     */
    private List<Map<?, ?>> reqList(String host, String path) throws IOException{
    	try {
        	OCIRequest request = new OCIRequest.Builder()
                    .host(host)
                    .method("get")
                    .target(path)
                    .build();
        	CloseableHttpResponse response = client.getResponse(request);
        	try {
        	    if(HttpStatus.SC_OK != response.getCode()) {
        	        throw new IOException(String.valueOf(response.getReasonPhrase()));
        	    } else {

        	        // Accept entity only if the content type is application/json
        	    	HttpEntity ent = response.getEntity();
        	        // When the content type is absent, the fallback value never equals
        	        // "application/json", so the method returns null.
        	        String ct = ((null != ent && null != ent.getContentType()) ? ent.getContentType(): "application/octect");
        	        if (!ct.equals("application/json")) {
        	        	return null;
        	        }
        	        // return the result when HTTP status = 200
              	return ((null != response && null != response.getEntity()) ? mapList(EntityUtils.toString(response.getEntity(), "UTF-8")): null);
        	    }
        	} finally {
        	    response.close();
        	}
        } catch (Throwable t) {
            throw asIOException(t);
        }
    	
    }
    
    /**
     * pre and post wrap a bare JSON array so that mapList can always read the list under the
     * "objects" key.
     */
    private final String pre = "{\"objects\":";
    private final String post = "}";
    
    /**
     * A body that already starts with pre, as object listings do, is parsed as it is. A bare array
     * such as [{"name":"a"}] becomes {"objects":[{"name":"a"}]}. A null body or an empty parsed
     * map gives an empty list, and the "objects" value is cast without checking its type.
     */
    private List<Map<?, ?>> mapList(String jsonString) throws Exception {
    	Map<String, ?> objectsMap = Collections.emptyMap();
        if(jsonString == null) {
            return Collections.emptyList();
        } else {
        	
        	// compensate disparity in API's
        	if (!(jsonString.startsWith(pre))){
        		jsonString = pre+jsonString+post;
        	} 
        	objectsMap = JSON.std.mapFrom(jsonString);

            if(objectsMap != null && !objectsMap.isEmpty()) {
                return (List<Map<?, ?>>) objectsMap.get("objects");
            }
        }
        return Collections.emptyList();
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.transfer.location.StorageLocation#logExecuteScript(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public ScriptOutput logExecuteScript(String tagName, String executeScriptStr, String scriptName, String targetDir) {
        // Delegates unchanged to the parent class, as do the other overrides that only call super.
        return super.logExecuteScript(tagName, executeScriptStr, scriptName, targetDir);
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.transfer.location.StorageLocation#executeScript(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public ScriptOutput executeScript(String executeScriptStr, String scriptName, String targetDir) {
        return super.executeScript(executeScriptStr, scriptName, targetDir);
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.transfer.location.StorageLocation#getMd5(java.nio.file.Path, long, long)
     */
    @Override
    public MD5 getMd5(Path path, long offset, long size) {
        return super.getMd5(path, offset, size);
    }
   
    @Override
    public String toString() {
        // Starts from the raw URL text and swaps in the final URL only when getFinalUrl succeeds,
        // so building the text never throws. The result reads profile@url followed by the parent's
        // text.
        String url = storageUrl.toString();
        try {
            url = String.valueOf(storageUrl.getFinalUrl());
        } catch (Throwable t) {
            Logger.ignore(getClass(), t);
        }
        return new StringBuilder()
                            .append(profile)
                            .append("@").append(url)
                            .append(" ").append(super.toString())
                            .toString();
    }
    
    /* (non-Javadoc)
     * @see oracle.dbtools.transfer.location.StorageLocation#doPreProcessing(java.lang.String, java.util.List, java.lang.String)
     */
    @Override
    public boolean doPreProcessing(String transferId, List<FileInfo> fileInfos, String targetDir) throws IOException {
        return super.doPreProcessing(transferId, fileInfos, targetDir);
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.transfer.location.StorageLocation#doPostProcessing(java.lang.String, java.util.List, java.lang.String)
     */
    @Override
    public void doPostProcessing(String transferId, List<FileInfo> fileInfos, String targetDir) throws IOException, TransferRestartRequest {
        super.doPostProcessing(transferId, fileInfos, targetDir);
    }

    private static final String DATE_FORMAT_PATTERN = "yyyymmdd_hhmmssSSS";
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN);

    /**
     * Sends a HEAD request for the object. Only status 200 yields true; any other status, such as
     * 404, yields false rather than an exception, while transport and URL errors still throw.
     */
    public boolean exists(Path path) throws IOException {
        boolean exists = false;
        try {
            CloudStorageUrl target = getTargetUrl(path);
            target.validateUrlAsObject();
            URL targetUrl = target.getFinalUrlAsOCI();
            
            // HEAD /n/{namespace}/b/{bucket}/o/{object}
            OCIRequest request = new OCIRequest.Builder()
                                                .host(targetUrl.getHost())
                                                .method("head")
                                                .target(targetUrl.getPath())
                                                .build();
            CloseableHttpResponse response = client.getResponse(request);
            try {
                if(HttpStatus.SC_OK == response.getCode()) {
                    exists = true;
                }
            } finally {
                response.close();
            }
            // Logs the result and the URL checked before returning.
            Logger.info(getClass(), String.format("%s %s", exists, targetUrl));
            return exists;
        } catch (Throwable t) {
            throw asIOException(t);
        }
    }

}
