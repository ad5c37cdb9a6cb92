// Stand-in for the maker's OCI client library: base of the service clients. A client sends its
// requests to the profile's "endpoint" value when it has one (scheme://host[:port], used for
// every service), else to https://<service>.<region>.oraclecloud.com.
package oracle.dbtools.core.oci;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.core.proxy.ProxyChecker;

public abstract class OCIClient {
    protected static final ObjectMapper MAPPER = new ObjectMapper();

    protected final OCIProfile profile;
    protected final String region;
    protected final ProxyChecker proxy;
    private final HttpClient http;
    private final AuthenticationProvider authenticationProvider;
    private final String explicitEndpoint;

    protected OCIClient(Builder<?, ?> builder) {
        this.profile = builder.profile;
        this.region = builder.region != null ? builder.region : (builder.profile != null ? builder.profile.getRegion() : null);
        this.proxy = builder.proxy;
        this.http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
        this.authenticationProvider = builder.authenticationProvider;
        this.explicitEndpoint = builder.endpoint;
    }

    /** What the client authenticates with (the profile, for profile-built clients). */
    public AuthenticationProvider getAuthenticationProvider() {
        return authenticationProvider;
    }

    /** The endpoint given to the builder, or null to use the region's. */
    public String getEndpoint() {
        return explicitEndpoint;
    }

    /** Applies this client's settings to a cloud SDK client builder; the stand-in has none to apply. */
    protected void configureClient(Object sdkClientBuilder) {
    }

    /** Runs one cloud SDK call. */
    protected <T> T executeRequest(java.util.function.Supplier<T> call) {
        return call.get();
    }

    public OCIProfile getProfile() {
        return profile;
    }

    public String getRegion() {
        return region;
    }

    /** The base URI of a service ("identity", "objectstorage", "query", "databasetools"). */
    protected String endpoint(String service) {
        String endpoint = profile.getAuthenticationProperty("endpoint");
        if (endpoint != null && !endpoint.isEmpty()) {
            return endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        }
        return "https://" + service + "." + region + ".oraclecloud.com";
    }

    protected HttpRequest.Builder request(String service, String path) {
        return HttpRequest.newBuilder(URI.create(endpoint(service) + path))
                .header("opc-request-id", java.util.UUID.randomUUID().toString())
                .header("authorization", "Signature version=\"1\",keyId=\"" + profile.getTenantId() + "/"
                        + profile.getAuthenticationProperty("user") + "/" + profile.getAuthenticationProperty("fingerprint") + "\"");
    }

    protected <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler) throws IOException {
        try {
            return http.send(request, handler);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /** GET returning JSON; a status other than 200 is an IOException with the body's message. */
    protected JsonNode getJson(String service, String path) throws IOException {
        HttpResponse<String> r = send(request(service, path).GET().build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return json(r);
    }

    protected JsonNode json(HttpResponse<String> r) throws IOException {
        if (r.statusCode() != 200) {
            throw new IOException(errorMessage(r.statusCode(), r.body()));
        }
        return MAPPER.readTree(r.body());
    }

    protected static String errorMessage(int status, String body) {
        try {
            JsonNode n = MAPPER.readTree(body);
            if (n != null && n.has("message")) {
                return status + " " + n.path("code").asText("") + ": " + n.get("message").asText();
            }
        } catch (IOException e) {
            // not JSON
        }
        return status + " " + (body == null ? "" : body);
    }

    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B, C>, C extends OCIClient> {
        protected final OCIProfile profile;
        protected final AuthenticationProvider authenticationProvider;
        protected String region;
        protected String endpoint;
        protected ProxyChecker proxy;

        protected Builder(OCIProfile profile) {
            this.profile = profile;
            this.authenticationProvider = profile;
        }

        protected Builder(AuthenticationProvider authenticationProvider) {
            this.profile = authenticationProvider instanceof OCIProfile ? (OCIProfile) authenticationProvider : null;
            this.authenticationProvider = authenticationProvider;
        }

        public B endpoint(String endpoint) {
            this.endpoint = endpoint;
            return (B) this;
        }

        public B region(String region) {
            this.region = region;
            return (B) this;
        }

        public B proxy(ProxyChecker proxy) {
            this.proxy = proxy;
            return (B) this;
        }

        public abstract C build();
    }
}
