// Stand-in for the OCI cloud services the code talks to (object storage, identity, resource
// search, database tools): a small HTTP server on localhost (JDK com.sun.net.httpserver) that
// keeps its state in a folder. Signed requests are accepted as they come; signatures are not
// checked.
//
// Folder layout (all optional; the server creates what it writes):
//   n/<namespace>/b/<bucket>/o/<object>          object contents
//   n/<namespace>/b/<bucket>/meta/<object>.properties   stored headers (content-type, storage-tier, time-created)
//   n/<namespace>/b/<bucket>.properties          bucket attributes (compartmentId)
//   identity/tenancy.json                        {"id":..,"name":..}
//   identity/regions.json                        [{"regionKey":..,"regionName":..,"isHomeRegion":..,"status":"READY"}]
//   identity/compartments.json                   [{"id":..,"name":..,"compartmentId":<parent>,"lifecycleState":"ACTIVE"}]
//   databasetools/<ocid>.json                    a Database Tools connection
//
// Usage: java oracle.dbtools.core.oci.server.LocalOCIServer <folder> [port]   (port 0 picks a free one)
package oracle.dbtools.core.oci.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class LocalOCIServer implements AutoCloseable {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern OBJECT = Pattern.compile("^/n/([^/]+)/b/([^/]+)/o/(.+)$");
    private static final Pattern OBJECTS = Pattern.compile("^/n/([^/]+)/b/([^/]+)/o/?$");
    private static final Pattern BUCKETS = Pattern.compile("^/n/([^/]+)/b/?$");
    private static final Pattern NAMESPACE = Pattern.compile("^/n/([^/]+)/?$");

    private final Path root;
    private final HttpServer server;

    private LocalOCIServer(Path root, int port) throws IOException {
        this.root = root.toAbsolutePath();
        Files.createDirectories(this.root);
        // The server speaks plain HTTP and binds to the loopback address only, whereas the OCI
        // service endpoints it imitates are reached over HTTPS.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "LocalOCIServer");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts a server on the loopback address; port 0 picks a free port. */
    public static LocalOCIServer start(Path root, int port) throws IOException {
        return new LocalOCIServer(root, port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for a profile's "endpoint" setting. */
    public String getEndpoint() {
        return "http://localhost:" + getPort();
    }

    public Path getRoot() {
        return root;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: LocalOCIServer <folder> [port]");
            System.exit(2);
        }
        LocalOCIServer s = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(s.getEndpoint());
        System.out.flush();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            Matcher m;
            if ((m = OBJECT.matcher(path)).matches()) {
                object(ex, method, dec(m.group(1)), dec(m.group(2)), dec(m.group(3)));
            } else if ((m = OBJECTS.matcher(path)).matches() && method.equals("GET")) {
                listObjects(ex, dec(m.group(1)), dec(m.group(2)), query);
            } else if ((m = BUCKETS.matcher(path)).matches()) {
                buckets(ex, method, dec(m.group(1)), query);
            } else if ((m = NAMESPACE.matcher(path)).matches() && method.equals("GET")) {
                // GET /n/{namespace} answers with just the namespace name as a JSON string,
                // whereas the OCI GetNamespaceMetadata call on that path returns an object with
                // the namespace and its default S3 and Swift compartments.
                json(ex, 200, MAPPER.getNodeFactory().textNode(dec(m.group(1))));
            } else if (path.equals("/n") || path.equals("/n/")) {
                String ns = firstNamespace();
                // The namespace given here is the first folder found under n, in whatever order
                // the directory stream yields, or the literal text namespace when there is none;
                // the OCI GetNamespace call returns the tenancy's one namespace.
                json(ex, 200, MAPPER.getNodeFactory().textNode(ns == null ? "namespace" : ns));
            } else if (path.startsWith("/20160918/")) {
                identity(ex, path.substring("/20160918".length()), query);
            } else if (path.equals("/20180409/resources") && method.equals("POST")) {
                search(ex);
            } else if (path.startsWith("/20201005/databaseToolsConnections/") && method.equals("GET")) {
                Path f = root.resolve("databasetools").resolve(dec(path.substring(path.lastIndexOf('/') + 1)) + ".json");
                if (Files.isRegularFile(f)) {
                    json(ex, 200, MAPPER.readTree(f.toFile()));
                } else {
                    error(ex, 404, "NotAuthorizedOrNotFound", "Database Tools connection not found");
                }
            } else {
                error(ex, 404, "NotAuthorizedOrNotFound", method + " " + path + " not found");
            }
        } catch (RuntimeException | IOException e) {
            error(ex, 500, "InternalServerError", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- object storage

    private Path bucketDir(String ns, String bucket) {
        return root.resolve("n").resolve(ns).resolve("b").resolve(bucket);
    }

    private Path objectFile(String ns, String bucket, String object) throws IOException {
        Path dir = bucketDir(ns, bucket).resolve("o");
        Path f = dir.resolve(object).normalize();
        if (!f.startsWith(dir)) {
            throw new IOException("bad object name " + object);
        }
        return f;
    }

    private Path metaFile(String ns, String bucket, String object) {
        String name = java.net.URLEncoder.encode(object, StandardCharsets.UTF_8);
        return bucketDir(ns, bucket).resolve("meta").resolve(name + ".properties");
    }

    private static String md5Hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Properties meta(String ns, String bucket, String object) throws IOException {
        Properties p = new Properties();
        Path mf = metaFile(ns, bucket, object);
        if (Files.isRegularFile(mf)) {
            try (InputStream in = Files.newInputStream(mf)) {
                p.load(in);
            }
        }
        return p;
    }

    /** ETag and MD5 of an object, kept in its meta file (computed when missing). */
    private Properties metaWithDigest(String ns, String bucket, String object, Path f) throws IOException {
        Properties p = meta(ns, bucket, object);
        if (p.getProperty("md5") == null) {
            MessageDigest d = md5();
            try (InputStream in = new DigestInputStream(Files.newInputStream(f), d)) {
                in.transferTo(OutputStream.nullOutputStream());
            }
            byte[] digest = d.digest();
            p.setProperty("md5", Base64.getEncoder().encodeToString(digest));
            p.setProperty("etag", md5Hex(digest));
        }
        return p;
    }

    private void object(HttpExchange ex, String method, String ns, String bucket, String object) throws IOException {
        if (!Files.isDirectory(bucketDir(ns, bucket)) && !method.equals("PUT")) {
            error(ex, 404, "BucketNotFound", "Either the bucket named '" + bucket + "' does not exist in the namespace '" + ns
                    + "' or you are not authorized to access it");
            return;
        }
        Path f = objectFile(ns, bucket, object);
        boolean exists = Files.isRegularFile(f);
        String ifMatch = ex.getRequestHeaders().getFirst("if-match");
        String ifNoneMatch = ex.getRequestHeaders().getFirst("if-none-match");
        Properties p = exists ? metaWithDigest(ns, bucket, object, f) : new Properties();
        String etag = p.getProperty("etag");
        switch (method) {
        case "GET":
        case "HEAD": {
            if (!exists) {
                error(ex, 404, "ObjectNotFound", "The object '" + object + "' was not found in the bucket '" + bucket + "'");
                return;
            }
            if (ifMatch != null && !ifMatch.equals(etag)) {
                error(ex, 412, "IfMatchFailed", "The If-Match header does not match the ETag " + etag);
                return;
            }
            if (ifNoneMatch != null && (ifNoneMatch.equals(etag) || ifNoneMatch.equals("*"))) {
                ex.getResponseHeaders().set("etag", etag);
                ex.sendResponseHeaders(304, -1);
                return;
            }
            long size = Files.size(f);
            long start = 0, end = size - 1;
            int status = 200;
            String range = ex.getRequestHeaders().getFirst("range");
            if (range != null && range.startsWith("bytes=")) {
                String[] r = range.substring(6).split("-", 2);
                start = r[0].isEmpty() ? Math.max(0, size - Long.parseLong(r[1])) : Long.parseLong(r[0]);
                end = r[0].isEmpty() || r.length < 2 || r[1].isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(r[1]));
                if (start >= size && size > 0) {
                    ex.getResponseHeaders().set("content-range", "bytes */" + size);
                    error(ex, 416, "InvalidRange", "The requested range is not satisfiable");
                    return;
                }
                status = 206;
                ex.getResponseHeaders().set("content-range", "bytes " + start + "-" + end + "/" + size);
            } else {
                ex.getResponseHeaders().set("content-md5", p.getProperty("md5"));
            }
            long length = Math.max(0, end - start + 1);
            ex.getResponseHeaders().set("etag", etag);
            ex.getResponseHeaders().set("content-type", p.getProperty("content-type", "application/octet-stream"));
            ex.getResponseHeaders().set("last-modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    Files.getLastModifiedTime(f).toInstant().atOffset(ZoneOffset.UTC)));
            if (p.getProperty("storage-tier") != null) {
                ex.getResponseHeaders().set("storage-tier", p.getProperty("storage-tier"));
            }
            if (method.equals("HEAD")) {
                ex.getResponseHeaders().set("content-length", String.valueOf(length));
                ex.sendResponseHeaders(status, -1);
                return;
            }
            ex.sendResponseHeaders(status, length == 0 ? -1 : length);
            if (length > 0) {
                try (RandomAccessFile raf = new RandomAccessFile(f.toFile(), "r"); OutputStream out = ex.getResponseBody()) {
                    raf.seek(start);
                    byte[] buf = new byte[64 * 1024];
                    long left = length;
                    while (left > 0) {
                        int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                        if (n < 0) {
                            break;
                        }
                        out.write(buf, 0, n);
                        left -= n;
                    }
                }
            }
            return;
        }
        case "PUT": {
            if (!Files.isDirectory(bucketDir(ns, bucket))) {
                error(ex, 404, "BucketNotFound", "Either the bucket named '" + bucket + "' does not exist in the namespace '" + ns
                        + "' or you are not authorized to access it");
                return;
            }
            if ("*".equals(ifNoneMatch) && exists) {
                error(ex, 412, "IfNoneMatchFailed", "The object '" + object + "' already exists and If-None-Match is '*'");
                return;
            }
            if (ifMatch != null && (!exists || !ifMatch.equals(etag))) {
                error(ex, 412, "IfMatchFailed", "The If-Match header does not match the ETag of the object");
                return;
            }
            Files.createDirectories(f.getParent());
            Path tmp = Files.createTempFile(f.getParent(), ".upload", ".tmp");
            MessageDigest d = md5();
            try (InputStream in = new DigestInputStream(ex.getRequestBody(), d)) {
                Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            }
            byte[] digest = d.digest();
            String md5 = Base64.getEncoder().encodeToString(digest);
            String sent = ex.getRequestHeaders().getFirst("content-md5");
            if (sent != null && !sent.equals(md5)) {
                Files.deleteIfExists(tmp);
                error(ex, 400, "InvalidContentMD5", "The Content-MD5 header does not match the content");
                return;
            }
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            Properties np = new Properties();
            np.setProperty("md5", md5);
            np.setProperty("etag", md5Hex(digest));
            np.setProperty("time-created", Instant.now().toString());
            String ct = ex.getRequestHeaders().getFirst("content-type");
            if (ct != null) {
                np.setProperty("content-type", ct);
            }
            String tier = ex.getRequestHeaders().getFirst("storage-tier");
            np.setProperty("storage-tier", tier != null ? tier : "Standard");
            Path mf = metaFile(ns, bucket, object);
            Files.createDirectories(mf.getParent());
            try (OutputStream out = Files.newOutputStream(mf)) {
                np.store(out, null);
            }
            ex.getResponseHeaders().set("opc-content-md5", md5);
            ex.getResponseHeaders().set("etag", np.getProperty("etag"));
            ex.getResponseHeaders().set("last-modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    Instant.now().atOffset(ZoneOffset.UTC)));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        case "DELETE": {
            if (!exists) {
                error(ex, 404, "ObjectNotFound", "The object '" + object + "' was not found in the bucket '" + bucket + "'");
                return;
            }
            if (ifMatch != null && !ifMatch.equals(etag)) {
                error(ex, 412, "IfMatchFailed", "The If-Match header does not match the ETag " + etag);
                return;
            }
            Files.delete(f);
            Files.deleteIfExists(metaFile(ns, bucket, object));
            ex.sendResponseHeaders(204, -1);
            return;
        }
        default:
            error(ex, 405, "MethodNotAllowed", method + " not allowed");
        }
    }

    private void listObjects(HttpExchange ex, String ns, String bucket, Map<String, String> q) throws IOException {
        Path dir = bucketDir(ns, bucket).resolve("o");
        if (!Files.isDirectory(bucketDir(ns, bucket))) {
            error(ex, 404, "BucketNotFound", "Either the bucket named '" + bucket + "' does not exist in the namespace '" + ns
                    + "' or you are not authorized to access it");
            return;
        }
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> s = Files.walk(dir)) {
                s.filter(Files::isRegularFile).filter(p -> !p.getFileName().toString().startsWith(".upload"))
                        .forEach(p -> names.add(dir.relativize(p).toString().replace('\\', '/')));
            }
        }
        Collections.sort(names);
        // Only prefix, start, end, limit and fields are read; a delimiter parameter is ignored, so
        // no prefixes array is returned, unlike the OCI ListObjects call, which groups names at
        // the delimiter.
        String prefix = q.get("prefix"), start = q.get("start"), end = q.get("end");
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 1000;
        Set<String> fields = new HashSet<>();
        for (String f : q.getOrDefault("fields", "name").split(",")) {
            fields.add(f.trim().toLowerCase());
        }
        ArrayNode objects = MAPPER.createArrayNode();
        String next = null;
        for (String name : names) {
            if (prefix != null && !name.startsWith(prefix)) continue;
            if (start != null && name.compareTo(start) < 0) continue;
            if (end != null && name.compareTo(end) >= 0) continue;
            if (objects.size() >= limit) {
                next = name;
                break;
            }
            ObjectNode o = objects.addObject();
            o.put("name", name);
            Path f = dir.resolve(name);
            Properties p = null;
            if (fields.contains("size")) o.put("size", Files.size(f));
            if (fields.contains("etag") || fields.contains("md5")) p = metaWithDigest(ns, bucket, name, f);
            if (fields.contains("etag")) o.put("etag", p.getProperty("etag"));
            if (fields.contains("md5")) o.put("md5", p.getProperty("md5"));
            if (p == null) p = meta(ns, bucket, name);
            if (fields.contains("timecreated")) o.put("timeCreated", p.getProperty("time-created",
                    Files.getLastModifiedTime(f).toInstant().toString()));
            if (fields.contains("timemodified")) o.put("timeModified", Files.getLastModifiedTime(f).toInstant().toString());
            if (fields.contains("storagetier")) o.put("storageTier", p.getProperty("storage-tier", "Standard"));
            // archivalState is always null here, even for Archive tier objects, whereas the OCI
            // service reports it for archived objects.
            if (fields.contains("archivalstate")) o.putNull("archivalState");
        }
        ObjectNode body = MAPPER.createObjectNode();
        body.set("objects", objects);
        if (next != null) body.put("nextStartWith", next);
        json(ex, 200, body);
    }

    private void buckets(HttpExchange ex, String method, String ns, Map<String, String> q) throws IOException {
        Path dir = root.resolve("n").resolve(ns).resolve("b");
        // Creating a bucket that already exists succeeds here and rewrites its properties file,
        // whereas the OCI CreateBucket call fails with 409; the reply also carries only namespace,
        // name and compartmentId.
        if (method.equals("POST")) {
            JsonNode req = MAPPER.readTree(ex.getRequestBody());
            String name = req.path("name").asText();
            Files.createDirectories(dir.resolve(name).resolve("o"));
            Properties p = new Properties();
            p.setProperty("compartmentId", req.path("compartmentId").asText(""));
            try (OutputStream out = Files.newOutputStream(dir.resolve(name + ".properties"))) {
                p.store(out, null);
            }
            json(ex, 200, bucketJson(ns, name, p));
            return;
        }
        // All matching buckets come back in one response and limit or page parameters are ignored,
        // whereas the OCI ListBuckets call pages its results and requires compartmentId.
        ArrayNode out = MAPPER.createArrayNode();
        if (Files.isDirectory(dir)) {
            List<String> names = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, Files::isDirectory)) {
                ds.forEach(p -> names.add(p.getFileName().toString()));
            }
            Collections.sort(names);
            for (String name : names) {
                Properties p = new Properties();
                Path pf = dir.resolve(name + ".properties");
                if (Files.isRegularFile(pf)) {
                    try (InputStream in = Files.newInputStream(pf)) {
                        p.load(in);
                    }
                }
                String c = p.getProperty("compartmentId", "");
                String wanted = q.get("compartmentId");
                // A bucket with no recorded compartment is in every compartment asked for.
                if (wanted == null || c.isEmpty() || c.equals(wanted)) {
                    out.add(bucketJson(ns, name, p));
                }
            }
        }
        json(ex, 200, out);
    }

    private static ObjectNode bucketJson(String ns, String name, Properties p) {
        ObjectNode b = MAPPER.createObjectNode();
        b.put("namespace", ns);
        b.put("name", name);
        b.put("compartmentId", p.getProperty("compartmentId", ""));
        return b;
    }

    private String firstNamespace() throws IOException {
        Path n = root.resolve("n");
        if (!Files.isDirectory(n)) return null;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(n, Files::isDirectory)) {
            for (Path p : ds) return p.getFileName().toString();
        }
        return null;
    }

    // ---------------------------------------------------------------- identity

    private JsonNode file(String... parts) throws IOException {
        Path f = root;
        for (String p : parts) f = f.resolve(p);
        return Files.isRegularFile(f) ? MAPPER.readTree(f.toFile()) : null;
    }

    private void identity(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.startsWith("/compartments")) {
            JsonNode all = file("identity", "compartments.json");
            ArrayNode out = MAPPER.createArrayNode();
            // Every match comes back in one unpaged array, with no filter on lifecycle state or
            // access level, unlike the OCI ListCompartments call.
            String parent = q.get("compartmentId");
            boolean subtree = "true".equalsIgnoreCase(q.get("compartmentIdInSubtree"));
            if (all != null) {
                Set<String> parents = new HashSet<>();
                parents.add(parent);
                boolean grew = true;
                while (grew) {
                    grew = false;
                    for (JsonNode c : all) {
                        String id = c.path("id").asText();
                        if (parents.contains(c.path("compartmentId").asText()) && !containsId(out, id)) {
                            out.add(c);
                            if (subtree && parents.add(id)) grew = true;
                        }
                    }
                    if (!subtree) break;
                }
            }
            json(ex, 200, out);
        } else if (path.matches("/tenancies/[^/]+/regionSubscriptions/?")) {
            JsonNode regions = file("identity", "regions.json");
            json(ex, 200, regions != null ? regions : MAPPER.createArrayNode());
        } else if (path.matches("/tenancies/[^/]+/?")) {
            JsonNode t = file("identity", "tenancy.json");
            if (t == null) {
                error(ex, 404, "NotAuthorizedOrNotFound", "Tenancy not found");
            } else {
                json(ex, 200, t);
            }
        } else if (path.startsWith("/regions")) {
            JsonNode regions = file("identity", "regions.json");
            json(ex, 200, regions != null ? regions : MAPPER.createArrayNode());
        } else {
            error(ex, 404, "NotAuthorizedOrNotFound", path + " not found");
        }
    }

    private static boolean containsId(ArrayNode a, String id) {
        for (JsonNode n : a) if (n.path("id").asText().equals(id)) return true;
        return false;
    }

    // ---------------------------------------------------------------- search

    private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*(=~|=)\\s*'((?:[^'\\\\]|\\\\.)*)'");

    private void search(HttpExchange ex) throws IOException {
        JsonNode req = MAPPER.readTree(ex.getRequestBody());
        String query = req.path("query").asText();
        Matcher m = CONDITION.matcher(query);
        String field = null, op = null, value = null;
        // Only the first field = or =~ condition in the query is applied, every other clause is
        // ignored, and only databasetoolsconnection resources can be found; the OCI search service
        // evaluates the whole structured query over all its resource types.
        if (m.find()) {
            field = m.group(1);
            op = m.group(2);
            value = m.group(3).replace("\\'", "'");
        }
        ArrayNode items = MAPPER.createArrayNode();
        Path dir = root.resolve("databasetools");
        if (query.toLowerCase().contains("databasetoolsconnection") && Files.isDirectory(dir)) {
            List<Path> files = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.json")) {
                ds.forEach(files::add);
            }
            Collections.sort(files);
            for (Path f : files) {
                JsonNode c = MAPPER.readTree(f.toFile());
                if (field != null) {
                    String actual = c.path(field).asText();
                    boolean match = "=~".equals(op) ? actual.equalsIgnoreCase(value) : actual.equals(value);
                    if (!match) continue;
                }
                ObjectNode i = items.addObject();
                i.put("identifier", c.path("id").asText());
                i.put("displayName", c.path("displayName").asText());
                i.put("resourceType", "DatabaseToolsConnection");
                i.put("compartmentId", c.path("compartmentId").asText());
                // Every result is reported as ACTIVE whatever the connection file holds, whereas
                // the OCI search service gives each resource's actual lifecycle state.
                i.put("lifecycleState", "ACTIVE");
            }
        }
        ObjectNode body = MAPPER.createObjectNode();
        body.set("items", items);
        json(ex, 200, body);
    }

    // ---------------------------------------------------------------- helpers

    private static String dec(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq < 0) q.put(dec(kv), "");
                else q.put(dec(kv.substring(0, eq)), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void json(HttpExchange ex, int status, JsonNode body) throws IOException {
        byte[] b = MAPPER.writeValueAsBytes(body);
        ex.getResponseHeaders().set("content-type", "application/json");
        ex.getResponseHeaders().set("opc-request-id", Long.toHexString(System.nanoTime()));
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        ObjectNode e = MAPPER.createObjectNode();
        e.put("code", code);
        e.put("message", message);
        json(ex, status, e);
    }
}
