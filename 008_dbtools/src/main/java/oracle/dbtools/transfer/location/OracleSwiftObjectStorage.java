/*
 * Stores, fetches and deletes objects on an object-storage service over HTTPS, using Basic
 * authentication built from the user name and the password given to setPassword. connectImpl
 * builds a pooled HTTP client once and checks that the namespace URL answers 200. After that,
 * asInputStream, copy and delete send signed GET, PUT and DELETE requests to namespaceUrl plus
 * bucket/object, and disconnect clears the credentials and closes the client. Uploads and
 * whole-object downloads are checked by comparing a running MD5 with the ETag. doPostProcessing
 * checks uploaded chunks with HEAD requests and joins multi-chunk files through a manifest object,
 * while static helpers trim URLs and run a write-read-delete test through a registered factory.
 */
package oracle.dbtools.transfer.location;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.utils.ModelUtil;
import oracle.dbtools.transfer.file.FileChunk;
import oracle.dbtools.transfer.file.FileInfo;
import oracle.dbtools.transfer.task.TransferRestartRequest;
import oracle.dbtools.transfer.task.TransferTaskProgressMonitor;
import oracle.dbtools.transfer.utility.InputStreamProgressWrapper;
import oracle.dbtools.transfer.utility.MD5;
import oracle.dbtools.transfer.utility.ScriptOutput;
import oracle.dbtools.transfer.utility.SimpleByteProgressMonitor;
import oracle.dbtools.transfer.utility.URIEncoder;
import oracle.dbtools.util.Logger;
import oracle.dbtools.util.encoding.EncodingException;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpHead;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.routing.SystemDefaultRoutePlanner;
import org.apache.hc.client5.http.routing.HttpRoutePlanner;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.apache.hc.core5.util.Timeout;

public class OracleSwiftObjectStorage extends Location {

    /**
     * Used as the logging source in the static helpers, which have no instance to call getClass
     * on.
     */
    private final static Class<?> clazz = OracleSwiftObjectStorage.class;

    /**
     * The user agent is the canonical class name followed by a fixed suffix, and init sets it on
     * every request.
     */
    private final static String USER_AGENT = clazz.getCanonicalName() + "/19.1";

    /**
     * After the constructor this always ends with "/", so bucket and object paths are appended to
     * it directly.
     */
    private String namespaceUrl;
    private String user;
    /**
     * Holds the bytes of "user:password" and is Base64-encoded into each Authorization header; it
     * is null until setPassword is called and again after disconnect.
     */
    private byte[] userData;

    /**
     * Created lazily by connectImpl through init and closed and nulled by disconnect, so requests
     * only work between connect and disconnect.
     */
    private CloseableHttpClient client;

    public OracleSwiftObjectStorage(String namespaceUrl, String user) {
        super();

        assert (null != namespaceUrl);
        assert (null != user);

        this.namespaceUrl = namespaceUrl;
        if (!this.namespaceUrl.endsWith("/"))
            this.namespaceUrl += "/";

        this.user = user;
    }

    public void setPassword(String userData) throws IOException {
        assert (null != userData);
        // The user name is joined in here, and the string is turned into bytes with the platform
        // default charset.
        this.userData = (user + ":" + userData).getBytes();
    }

    @Override
    public Location clone() {
        // The clone gets the URL, the user and the same credential array, but no client, so it has
        // to connect on its own.
        OracleSwiftObjectStorage clone = new OracleSwiftObjectStorage(namespaceUrl, user);
        clone.userData = userData;
        return clone;
    }

    @Override
    public void connectImpl() throws IOException {
        // A password is needed both before the first connect and after any disconnect, because
        // disconnect clears userData.
        if (null == userData)
            throw new UnsupportedOperationException("Password must be set before calling connect");

        if (!(namespaceUrl.substring(0, 8).equalsIgnoreCase("https://")))
            throw new UnsupportedOperationException("Protocol MUST be https");

        try {
            // The client is built once and reused until disconnect closes it.
            if (null == client)
                init();
        } catch (Throwable t) {
            String msg = "Unable to create client";
            Logger.severe(getClass(), msg, t);
            throw new IOException(msg, t);
        }

        try {
            // A signed GET on the namespace itself checks the credentials and whether the service
            // can be reached. Any status other than 200 fails with the reason phrase, plus the
            // response body text when there is one.
            HttpGet httpget = signMessage(new HttpGet(URIEncoder.toASCIIString(namespaceUrl)));
            CloseableHttpResponse response = client.execute(httpget);
            try {
                if (HttpStatus.SC_OK != response.getCode()) {
                    String msg = response.getReasonPhrase();
                    HttpEntity entity = response.getEntity();
                    if (entity != null)
                        msg += " - " + EntityUtils.toString(entity);
                    throw new IOException(msg);
                }
            } finally {
                response.close();
            }
            Logger.info(getClass(), namespaceUrl);
        } catch (Throwable t) {
            // Every failure, including the IOException thrown above, goes through the inherited
            // asIOException before it reaches the caller.
            throw asIOException(t);
        }
    }

    private void init() {
        // Reads time out after 60 seconds, and at most 10 connections are pooled per route.
        SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(Timeout.ofMilliseconds(60000)).build();

        PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager();
        connMgr.setDefaultSocketConfig(socketConfig);
        connMgr.setDefaultMaxPerRoute(10);

        HttpClientBuilder builder = HttpClients.custom();
        builder.setConnectionManager(connMgr);
        builder.setUserAgent(USER_AGENT);
        // initProxy is an empty protected hook that runs before the route planner reads the
        // JVM-wide default ProxySelector.
        initProxy();
        HttpRoutePlanner routePlanner = 
                new SystemDefaultRoutePlanner(ProxySelector.getDefault());
        builder.setRoutePlanner(routePlanner);
        client = builder.build();
    }

    protected void initProxy() {
    }

    @Override
    public void disconnect() {
        // The credentials are cleared even when there is no client, so every later connect needs
        // setPassword first.
        userData = null;

        if (null != client) {
            try {
                client.close();
            } catch (IOException ignore) {
                // A close failure is only logged, so disconnect still nulls the client and
                // finishes.
                Logger.warn(getClass(), ignore);
            }
            client = null;
        }
        Logger.info(getClass(), namespaceUrl);
    }

    @Override
    public InputStream asInputStream(Path path, long position, long size) throws IOException {
        // This public form passes no progress monitor, so the stream is not wrapped for progress
        // reporting.
        return asInputStream(path, position, size, null);
    }

    private InputStream asInputStream(Path path, long position, long size,
            TransferTaskProgressMonitor progressMonitor) throws IOException {
        InputStream in = null;

        try {
            // The path is read as bucket/object: the last element is the object name and its
            // parent's last element is the bucket.
            String name = path.getFileName().toString();
            String bucket = path.getParent().getFileName().toString();
            HttpGet httpget = signMessage(new HttpGet(URIEncoder.toASCIIString(namespaceUrl + bucket + "/" + name)));
            boolean rangedRequest = false;
            // A positive size adds a Range header; for example, position 100 and size 50 give
            // "bytes=100-149". A size of zero or less fetches the whole object.
            if (size > 0) {
                String range = "bytes=" + position + "-" + (position + size - 1);
                httpget.addHeader(HttpHeaders.RANGE, range);
                rangedRequest = true;
            }
            final CloseableHttpResponse response = client.execute(httpget);
            try {
                // 200 is accepted, and a ranged request may also be answered with 206 Partial
                // Content.
                if (HttpStatus.SC_OK != response.getCode()
                        && !(rangedRequest && HttpStatus.SC_PARTIAL_CONTENT == response.getCode())) {
                    throw new IOException(String.valueOf(response.getReasonPhrase()));
                }
                HttpEntity entity = response.getEntity();
                if (null != entity) {
                    in = entity.getContent();
                    if (null != progressMonitor) {
                        Header lengthHeader = response.getFirstHeader(HttpHeaders.CONTENT_LENGTH);
                        String length = null == lengthHeader ? null : lengthHeader.getValue();
                        // When Content-Length is missing, -1 is passed to the progress wrapper as
                        // the length.
                        long len = null == length ? -1 : Long.parseLong(length);
                        in = new InputStreamProgressWrapper(in, progressMonitor, len);
                    }
                    // a manifest object is assembled from segments, so its ETag is not the content MD5
                    Header objectManifestHeader = response.getFirstHeader("x-object-meta-X-Object-Manifest");
                    // A manifest object is handled like a ranged read, so no MD5 check is made on
                    // it.
                    if (null != objectManifestHeader)
                        rangedRequest = true;
                    // The ETag is taken as the expected MD5 only for whole, non-manifest
                    // downloads.
                    final String md5Promised = rangedRequest ? null : response.getFirstHeader(HttpHeaders.ETAG).getValue();
                    final MessageDigest md5MessageDigest;
                    // A digest is computed only when the ETag is unquoted; a quoted ETag is not
                    // checked.
                    if (null != md5Promised && !md5Promised.startsWith("\"")) {
                        md5MessageDigest = MD5.getMessageDigest();
                        in = new DigestInputStream(in, md5MessageDigest);
                    } else
                        md5MessageDigest = null;
                    in = new FilterInputStream(in) {
                        // Closing the stream closes the underlying stream and then the HTTP
                        // response, and after that compares the digest with the ETag. A mismatch
                        // is thrown here, so the check only means something after the caller has
                        // read to the end and closed the stream.
                        @Override
                        public void close() throws IOException {
                            super.close();
                            response.close();
                            if (null != md5Promised && !md5Promised.startsWith("\"")) {
                                String md5Received = MD5.convertByteArrayToHexString(md5MessageDigest.digest());
                                if (!md5Promised.equals(md5Received)) {
                                    throw new IOException(String.format("\n\tMD5 %s\n\t!=  %s", md5Promised, md5Received));
                                }
                                Logger.info(getClass(), String.format("MD5 %s == %s", md5Promised, md5Received));
                            }
                        }
                    };
                }
            } finally {
                // A non-null stream means the response now belongs to the stream's close method.
                // Otherwise the response is closed here, and that includes an empty entity, where
                // null is returned.
                if (null == in)
                    response.close();
            }
        } catch (Throwable t) {
            throw asIOException(t);
        }
        return in;
    }

    @Override
    public long copy(InputStream in, String target, TransferTaskProgressMonitor progressMonitor,
            CopyOption... options) throws IOException {
        // The length comes from available() before any reading. It is sent as the content length
        // and also returned as the byte count.
        final long len = in.available();
        double size = ((double) len) / (1024 * 1024);
        Logger.info(getClass(), in + ", " + target + ", " + Arrays.toString(options) + ", len=" + size + " MiB");
        try {
            InputStream inw = new InputStreamProgressWrapper(in, progressMonitor, len);
            MessageDigest md5MessageDigest = MD5.getMessageDigest();
            // The digest is updated as the body is streamed out, so after execute it covers
            // exactly the bytes that were sent.
            inw = new DigestInputStream(inw, md5MessageDigest);
            InputStreamEntity postBody = new InputStreamEntity(inw, len, ContentType.APPLICATION_OCTET_STREAM);
            HttpPut httpput = signMessage(new HttpPut(URIEncoder.toASCIIString(namespaceUrl + target)));
            httpput.setEntity(postBody);
            CloseableHttpResponse response = client.execute(httpput);
            try {
                // Only 201 Created counts as success for an upload.
                if (HttpStatus.SC_CREATED != response.getCode()) {
                    throw new IOException(String.valueOf(response.getReasonPhrase()));
                }
            } finally {
                // The local digest is compared with the server's ETag whether or not the status
                // check passed. Because this runs in finally, an MD5 mismatch exception takes the
                // place of a pending status exception.
                String md5Promised = MD5.convertByteArrayToHexString(md5MessageDigest.digest());
                String md5Received = response.getFirstHeader(HttpHeaders.ETAG).getValue();
                response.close();
                if (!md5Promised.equals(md5Received)) {
                    throw new IOException(String.format("\n\tMD5 %s\n\t!=  %s", md5Promised, md5Received));
                }
                Logger.info(getClass(), String.format("MD5 %s == %s", md5Promised, md5Received));
            }
            return len;
        } catch (Throwable t) {
            throw asIOException(t);
        }
    }

    @Override
    public void delete(String target) throws IOException {
        Logger.info(getClass(), target);
        try {
            HttpDelete httpdelete = signMessage(new HttpDelete(URIEncoder.toASCIIString(namespaceUrl + target)));
            CloseableHttpResponse response = client.execute(httpdelete);
            try {
                // Only 204 No Content counts as a successful delete.
                if (HttpStatus.SC_NO_CONTENT != response.getCode()) {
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
    public ScriptOutput logExecuteScript(String tagName, String executeScriptStr, String scriptName,
            String targetDir) {
        return super.logExecuteScript(tagName, executeScriptStr, scriptName, targetDir);
    }

    @Override
    public ScriptOutput executeScript(String executeScriptStr, String scriptName, String targetDir) {
        return super.executeScript(executeScriptStr, scriptName, targetDir);
    }

    @Override
    public MD5 getMd5(Path path, long offset, long size) {
        return super.getMd5(path, offset, size);
    }

    @Override
    public String toString() {
        return user + "@" + namespaceUrl + " " + super.toString();
    }

    @Override
    public boolean doPreProcessing(String transferId, List<FileInfo> fileInfos, String targetDir) throws IOException {
        // nothing to do here
        return super.doPreProcessing(transferId, fileInfos, targetDir);
    }

    @Override
    public void doPostProcessing(String transferId, List<FileInfo> fileInfos, String targetDir)
            throws IOException, TransferRestartRequest {
        // One response variable is reused for every request in the loop, and each use is closed in
        // its own finally.
        CloseableHttpResponse response = null;
        boolean restartRequired = false;
        try {
            // targetDir is used as a container path relative to namespaceUrl, and a trailing slash
            // is added so chunk names can be appended.
            String container = targetDir;
            if (!container.endsWith("/"))
                container += "/";
            for (FileInfo fileInfo : fileInfos) {
                // make sure all chunks uploaded for this file
                Map<String, FileChunk> chunkMap = new HashMap<>();
                // The map starts with every chunk, keyed by name. Chunks confirmed below are
                // removed, so an empty map means the whole file arrived. Chunks with the same name
                // share one key.
                for (FileChunk chunk : fileInfo.getFileChunks()) {
                    chunkMap.put(chunk.getName(), chunk);
                }
                for (FileChunk fileChunk : fileInfo.getFileChunks()) {
                    HttpHead httphead = signMessage(
                            new HttpHead(URIEncoder.toASCIIString(namespaceUrl + container + fileChunk.getName())));
                    response = client.execute(httphead);
                    try {
                        // A chunk counts as uploaded only when HEAD returns 200 and the ETag
                        // equals the chunk's locally computed MD5. A non-200 status or a different
                        // ETag leaves it in the map, which later asks for a restart.
                        if (HttpStatus.SC_OK == response.getCode()) {
                            String rmd5 = response.getFirstHeader(HttpHeaders.ETAG).getValue();
                            fileChunk.calculateMd5();
                            String fmd5 = fileChunk.getMd5();
                            if (ModelUtil.areEqual(rmd5, fmd5)) {
                                fileChunk.setTransferred(true);
                                chunkMap.remove(fileChunk.getName());
                            }
                        }
                    } finally {
                        response.close();
                    }
                }
                // A single-chunk file needs no manifest and is not marked transferred in this
                // method.
                if (chunkMap.isEmpty()) {
                    // combine chunks
                    if (fileInfo.getFileChunks().size() > 1) {
                        // The manifest value is the container plus the file name plus "-". For
                        // example, container "bucket/" and file "data.csv" give
                        // "bucket/data.csv-", the prefix the joined segments share.
                        String name = fileInfo.getPath().getFileName().toString();
                        // ManifestHeaderName=container+"/"+objectNamePrefix
                        String manifestValue = container + name + "-";
                        // manifestETag=calculatemd5(concat(md5s))
                        MD5 md5 = new MD5();
                        StringBuilder sb = new StringBuilder();
                        for (FileChunk fileChunk : fileInfo.getFileChunks()) {
                            sb.append(fileChunk.getMd5());
                        }
                        String manifestETag = md5.calculate(sb.toString().getBytes(StandardCharsets.UTF_8));
                        Logger.info(getClass(), "manifestETag = " + manifestETag);
                        // fileETag=calulatemd5(file)
                        String fileETag = fileInfo.getMd5();
                        // The whole-file MD5 is also only logged.
                        Logger.info(getClass(), "fileETag = " + fileETag);
                        // HttpPut(url+container+objectName)
                        HttpPut httpput = signMessage(new HttpPut(URIEncoder.toASCIIString(namespaceUrl + container + name)));
                        // put header X-Object-Manifest containing the ManifestObjectName 
                        httpput.addHeader("X-Object-Manifest", manifestValue);
                        // put empty body
                        httpput.setEntity(new StringEntity(""));
                        // execute request
                        response = client.execute(httpput);
                        // The manifest PUT has an empty body, because the object's content comes
                        // from the segments named by the X-Object-Manifest header.
                        try {
                            if (HttpStatus.SC_CREATED != response.getCode()) {
                                // restartRequired is set, but the IOException thrown next leaves
                                // the method before the restart check, so the caller gets the
                                // IOException.
                                restartRequired = true;
                                String msg = response.getReasonPhrase();
                                HttpEntity entity = response.getEntity();
                                if (entity != null)
                                    msg += " - " + EntityUtils.toString(entity);
                                throw new IOException(msg);
                            } else {
                                String md5Received = response.getFirstHeader(HttpHeaders.ETAG).getValue();
                                Logger.info(getClass(), "md5Received = " + md5Received);
                            }
                        } finally {
                            response.close();
                        }
                        // The file is marked transferred only after the manifest PUT returned 201.
                        fileInfo.setTransferred(true);
                    }
                } else
                    restartRequired = true;
            }
        } catch (Throwable t) {
            throw asIOException(t);
        }
        // A restart is requested only after every file has been checked, and only when no
        // exception stopped the loop first.
        if (restartRequired)
            throw new TransferRestartRequest();
    }

    private <T extends BasicClassicHttpRequest> T signMessage(T message) throws IOException, EncodingException {
        // Every request carries Basic authentication built from userData, so setPassword must have
        // been called and disconnect not yet run.
        message.addHeader(HttpHeaders.AUTHORIZATION,
                String.format("Basic %s", Base64.getEncoder().encodeToString(userData)));
        return message;
    }

    // mechanism for a factory to be registered
    private static OracleSwiftObjectStorageFactory FACTORY = null;
    /**
     * There is a single static slot: a later call replaces the earlier factory, and null turns off
     * find and testBucketUrl.
     */
    public static void registerFactory(OracleSwiftObjectStorageFactory factory) {
        FACTORY = factory;
    }

    public static String getNamespaceUrl(String swiftUrl) {
        // get 2 segments in
        return getPartialUrl(swiftUrl, 2);
    }

    public static String getBucketUrl(String swiftUrl) {
        // get 3 segments in = a bucket
        return getPartialUrl(swiftUrl, 3);
    }

    /**
     * Returns the URL cut at the slash that ends the requested depth. It returns the URL as it is
     * when it has exactly that many slashes, and null when it has too few.
     */
    private static String getPartialUrl(String swiftUrl, int pathSegments) {
        // if exactly pathSegments deep return url as is
        int count = pathSegments + 2;
        if (count == countStringInString("/", swiftUrl))
            return swiftUrl;
        int index = nthIndexOfStringInString(count + 1, "/", swiftUrl);
        if (index > -1)
            return swiftUrl.substring(0, index);
        return null;
    }

    /**
     * The search starts at position 1, and index > 0 also stops -1, the end-of-search value, from
     * being counted.
     */
    private static int countStringInString(String search, String target) {
        int index = 0;
        int count = 0;
        while (index > -1) {
            index = target.indexOf(search, index + 1);
            if (index > 0)
                count++;
        }
        return count;
    }

    /**
     * Returns the position of the nth match, or -1 as soon as a match is missing.
     */
    private static int nthIndexOfStringInString(int n, String search, String target) {
        int index = -1;
        for (; n > 0; n--) {
            index = target.indexOf(search, index + 1);
            if (index < 0)
                break;
        }
        return index;
    }

    // used by registered factory
    public static OracleSwiftObjectStorage find(String swiftUrl) {
        // With no registered factory, no storage can be found.
        if (null == FACTORY)
            return null;
        // Any URL is first trimmed to namespace depth, so URLs for different buckets in the same
        // namespace are looked up with the same key.
        return FACTORY.find(getNamespaceUrl(swiftUrl));
    }

    public static LocationTestInfo testBucketUrl(String swiftBucketUrlIn, boolean promptUserForAdd) {
        Logger.info(clazz, swiftBucketUrlIn + " " + promptUserForAdd);
        // fix the input (a bucket) from an object [ in a bucket ]
        String swiftBucketUrl = getBucketUrl(swiftBucketUrlIn);
        LocationTestInfo result = new LocationTestInfo();
        try {
            if (null == FACTORY) {
                result.setResult(LocationTestInfo.Result.NO_FACTORY);
                return result;
            }
            // The factory's info decides whether the test goes on; the default getInfo always
            // reports enabled.
            OracleSwiftObjectStorageInfo info = FACTORY.getInfo(swiftBucketUrl);
            if (!info.isEnabled()) {
                result.setResult(LocationTestInfo.Result.NOT_ENABLED);
                return result;
            }
            // get the storage
            OracleSwiftObjectStorage storage = info.getStorage();
            if (null == storage) {
                if (promptUserForAdd) {
                    if (FACTORY.canPromptUserForAdd()) {
                        // After the user adds a storage, the test runs once more with prompting
                        // off, so the user is never asked twice.
                        if (FACTORY.promptUserForAdd(swiftBucketUrl))
                            return testBucketUrl(swiftBucketUrl, false);
                        result.setResult(LocationTestInfo.Result.USER_CANCELLED);
                        return result;
                    }
                    result.setResult(LocationTestInfo.Result.NOT_FOUND_NO_PROMPT);
                    return result;
                }
                result.setResult(LocationTestInfo.Result.NOT_FOUND);
                return result;
            }
            String target = swiftBucketUrl;
            if (target.endsWith("/"))
                target = target.substring(0, target.length() - 1);
            // The bucket name is the last segment once any trailing slash is removed; for example,
            // ".../ns/bucket/" gives "bucket".
            target = target.substring(target.lastIndexOf("/") + 1);
            storage.connect();
            try {
                storage.testRoundTripIO(target);
                result.setResult(LocationTestInfo.Result.PASS);
            } finally {
                // disconnect runs even when the round trip fails, and it clears the found
                // storage's password, so later connects on it need setPassword again.
                storage.disconnect();
            }
        } catch (Throwable t) {
            // Any failure, including one from the factory, is recorded as FAIL, and the throwable
            // is kept for the caller and for the log.
            result.setResult(LocationTestInfo.Result.FAIL);
            result.setThrowable(t);
        }
        // log results of test
        Throwable t = result.getThrowable();
        if (null == t)
            Logger.info(clazz, String.valueOf(result.getResult()));
        else
            Logger.info(clazz, String.valueOf(result.getResult()), t);
        return result;
    }

    private void testRoundTripIO(String bucketName) throws IOException {
        Logger.info(getClass(), "testRoundTripIO");
        try {
            // The temporary file is used only to get a unique name; it is deleted at once and its
            // name becomes the object name.
            File file = File.createTempFile("testRoundTripIO", ".pangram");
            String objectName = file.getName();
            file.delete();
            String out = "The wizard quickly jinxed the gnomes before they vaporized";
            InputStream source = new ByteArrayInputStream(out.getBytes(StandardCharsets.UTF_8));
            String target = bucketName + "/" + objectName;
            copy(source, target, new SimpleByteProgressMonitor(), StandardCopyOption.REPLACE_EXISTING);
            // A size of 0 asks for the whole object, so the ETag MD5 check runs when the stream is
            // closed.
            InputStream in = asInputStream(Paths.get(bucketName, objectName), 0, 0, new SimpleByteProgressMonitor());
            StringBuilder sb = new StringBuilder();
            // try-with-resources closes the stream, and closing runs the MD5 check before the
            // object is deleted.
            try (Reader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                int c = 0;
                while ((c = reader.read()) != -1)
                    sb.append((char) c);
            }
            // The test object is deleted only after the upload and the read succeed. A content
            // mismatch is only logged as a warning and is not thrown.
            delete(target);
            if (out.equals(sb.toString()))
                Logger.info(getClass(), "testRoundTripIO - PASSED");
            else
                Logger.warn(getClass(), "testRoundTripIO - FAILED");
        } catch (Throwable t) {
            throw asIOException(t);
        }
    }
}
