// Stand-in for the maker's OCI client library: the object storage service's object calls over
// its REST API (/n/{namespace}/b/{bucket}/o/{object}).
package oracle.dbtools.core.oci.objectstorage;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.core.oci.OCIClient;
import oracle.dbtools.core.oci.OCIProfile;

public class OCIObjectStorageClient extends OCIClient {
    private static final String SERVICE = "objectstorage";

    private OCIObjectStorageClient(Builder b) {
        super(b);
    }

    public static Builder builder(OCIProfile profile) {
        return new Builder(profile);
    }

    private static String seg(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String objectPath(String ns, String bucket, String object) {
        return "/n/" + seg(ns) + "/b/" + seg(bucket) + "/o/" + seg(object);
    }

    private static void header(HttpRequest.Builder b, String name, String value) {
        if (value != null && !value.isEmpty()) {
            b.header(name, value);
        }
    }

    /** Downloads the object into the options' file (replaced if present) on 200/206. */
    public ObjectGetResult getObject(ObjectGetOptions o) throws ObjectStorageException {
        try {
            HttpRequest.Builder b = request(SERVICE, objectPath(o.namespace, o.bucketName, o.objectName)).GET();
            header(b, "if-match", o.eTag);
            header(b, "if-none-match", o.avoidEtag);
            HttpResponse<InputStream> r = send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
            String etag = r.headers().firstValue("etag").orElse(o.avoidEtag != null && r.statusCode() == 304 ? o.avoidEtag : null);
            try (InputStream in = r.body()) {
                if (r.statusCode() == 200 || r.statusCode() == 206) {
                    if (o.filePath.getParent() != null) {
                        Files.createDirectories(o.filePath.getParent());
                    }
                    Files.copy(in, o.filePath, StandardCopyOption.REPLACE_EXISTING);
                    return new ObjectGetResult(r.statusCode(), etag, o.filePath);
                }
                in.readAllBytes();
            }
            return new ObjectGetResult(r.statusCode(), etag, null);
        } catch (IOException e) {
            throw new ObjectStorageException(e.getLocalizedMessage(), e);
        }
    }

    /** Uploads the options' file; the status tells whether the object was written. */
    public ObjectPutResult putObject(ObjectPutOptions o) throws ObjectStorageException {
        try {
            HttpRequest.Builder b = request(SERVICE, objectPath(o.namespace, o.bucketName, o.objectName))
                    .PUT(HttpRequest.BodyPublishers.ofFile(o.filePath));
            header(b, "cache-control", o.cacheControl);
            header(b, "content-disposition", o.contentDisposition);
            header(b, "content-encoding", o.contentEncoding);
            header(b, "content-language", o.contentLanguage);
            header(b, "content-md5", o.contentMD5);
            header(b, "content-type", o.contentType);
            header(b, "if-match", o.eTag);
            if (o.noOverwrite) {
                b.header("if-none-match", "*");
            }
            header(b, "opc-client-request-id", o.opcClientRequestId);
            if (o.storageTier != null) {
                b.header("storage-tier", o.storageTier.name());
            }
            if (o.checksumAlgorithm != null) {
                b.header("opc-checksum-algorithm", o.checksumAlgorithm.name());
                header(b, "opc-content-" + o.checksumAlgorithm.name().toLowerCase(), o.checksumContent);
            }
            HttpResponse<String> r = send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            return new ObjectPutResult(r.statusCode(), r.statusCode() == 200 ? o.objectName : null, r.headers().firstValue("etag").orElse(null));
        } catch (IOException e) {
            throw new ObjectStorageException(e.getLocalizedMessage(), e);
        }
    }

    /** Lists the bucket's objects, one page or (with all) every page. */
    public List<ObjectSummaryResult> listObjects(ObjectListOptions o) throws ObjectStorageException {
        List<ObjectSummaryResult> out = new ArrayList<>();
        try {
            String start = o.start;
            do {
                StringBuilder q = new StringBuilder("/n/" + seg(o.namespace) + "/b/" + seg(o.bucketName) + "/o?");
                if (start != null && !start.isEmpty()) q.append("start=").append(seg(start)).append('&');
                if (o.end != null && !o.end.isEmpty()) q.append("end=").append(seg(o.end)).append('&');
                if (o.prefix != null && !o.prefix.isEmpty()) q.append("prefix=").append(seg(o.prefix)).append('&');
                if (o.limit != null) q.append("limit=").append(o.limit).append('&');
                String fields = o.fields == null || o.fields.isEmpty() ? "name" : "name," + o.fields;
                q.append("fields=").append(seg(fields.replace(" ", "")));
                HttpRequest.Builder b = request(SERVICE, q.toString()).GET();
                header(b, "opc-client-request-id", o.opcClientRequestId);
                HttpResponse<String> r = send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                if (r.statusCode() != 200) {
                    throw new ObjectStorageException(errorMessage(r.statusCode(), r.body()));
                }
                JsonNode n = MAPPER.readTree(r.body());
                for (JsonNode i : n.path("objects")) {
                    out.add(new ObjectSummaryResult(200, i.path("name").asText(), i.has("size") ? i.get("size").asLong() : null,
                            text(i, "etag"), text(i, "md5"), text(i, "timeCreated"), text(i, "timeModified"), text(i, "storageTier"),
                            text(i, "archivalState")));
                }
                start = text(n, "nextStartWith");
            } while (o.all && start != null);
            return out;
        } catch (IOException e) {
            throw new ObjectStorageException(e.getLocalizedMessage(), e);
        }
    }

    private static String text(JsonNode n, String field) {
        JsonNode v = n.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }

    public ObjectDeleteResult deleteObject(ObjectDeleteOptions o) throws ObjectStorageException {
        try {
            HttpRequest.Builder b = request(SERVICE, objectPath(o.namespace, o.bucketName, o.objectName)).DELETE();
            header(b, "if-match", o.eTag);
            HttpResponse<String> r = send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            boolean ok = r.statusCode() == 200 || r.statusCode() == 204;
            return new ObjectDeleteResult(r.statusCode(), ok ? o.objectName : null);
        } catch (IOException e) {
            throw new ObjectStorageException(e.getLocalizedMessage(), e);
        }
    }

    public static final class Builder extends OCIClient.Builder<Builder, OCIObjectStorageClient> {
        private Builder(OCIProfile profile) {
            super(profile);
        }

        @Override
        public OCIObjectStorageClient build() {
            return new OCIObjectStorageClient(this);
        }
    }
}
