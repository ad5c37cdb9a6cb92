// Stand-in for the maker's storage cloud client library: builds sessions that speak the
// Swift-style REST protocol over the JDK HTTP client (X-Storage-User/X-Storage-Pass
// authentication giving X-Auth-Token and X-Storage-Url).
package oracle.cloudstorage.api.jaxrs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.ISession;
import oracle.cloudstorage.api.auth.IAuthReply;
import oracle.cloudstorage.api.auth.ReAuthOnResponseStatus;
import oracle.cloudstorage.api.get.IGetContainerReply;
import oracle.cloudstorage.api.get.IGetObjectReply;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.http.Status;
import oracle.cloudstorage.api.put.IPutObjectReply;
import oracle.cloudstorage.api.retry.RetryException;

public class JaxrsSessionBuilder {

    public ISession session() {
        return new Session();
    }

    private static final class Reply implements IAuthReply, IGetObjectReply, IPutObjectReply, IGetContainerReply<String> {
        private final HttpResponse<byte[]> response;

        Reply(HttpResponse<byte[]> response) {
            this.response = response;
        }

        @Override
        public Status getStatus() {
            return Status.of(response.statusCode(), isSuccessful() ? "OK" : "HTTP " + response.statusCode());
        }

        @Override
        public boolean isSuccessful() {
            return response.statusCode() >= 200 && response.statusCode() < 300;
        }

        @Override
        public String getHeader(String name) {
            return response.headers().firstValue(name).orElse(null);
        }

        @Override
        public String getMessage() {
            String body = response.body() == null ? "" : new String(response.body(), StandardCharsets.UTF_8);
            return getStatus() + (isSuccessful() || body.isEmpty() ? "" : ": " + body);
        }

        @Override
        public String getToken() {
            return getHeader("X-Auth-Token");
        }

        @Override
        public String getStorageUrl() {
            return getHeader("X-Storage-Url");
        }

        @Override
        public InputStream getData() {
            return new ByteArrayInputStream(response.body() == null ? new byte[0] : response.body());
        }

        @Override
        public Set<String> getObjectIds() {
            Set<String> ids = new LinkedHashSet<>();
            if (response.body() != null) {
                for (String line : new String(response.body(), StandardCharsets.UTF_8).split("\n")) {
                    if (!line.isBlank()) {
                        ids.add(line.trim());
                    }
                }
            }
            return ids;
        }

        @Override
        public String toString() {
            return getMessage();
        }
    }

    private static final class Session implements ISession {
        private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
        private String token;
        private String storageUrl;
        private ReAuthOnResponseStatus keepAlive;
        private Auth lastAuth;

        Reply exchange(HttpRequest.Builder b, boolean withToken) throws RetryException, InterruptedException {
            if (withToken && token != null) {
                b.header("X-Auth-Token", token);
            }
            IOException last = null;
            for (int attempt = 0; attempt < 3; attempt++) {
                try {
                    return new Reply(http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray()));
                } catch (IOException e) {
                    last = e;
                }
            }
            throw new RetryException("Request failed after 3 attempts", last);
        }

        Reply storage(String method, String container, String object, HttpRequest.BodyPublisher body, List<Header.Value> headers)
                throws RetryException, InterruptedException {
            for (int attempt = 0;; attempt++) {
                if (storageUrl == null) {
                    throw new RetryException("Not authenticated", null);
                }
                String url = storageUrl + (container != null ? "/" + container : "") + (object != null ? "/" + object : "");
                HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).method(method, body);
                for (Header.Value h : headers) {
                    b.header(h.getName(), h.getValue());
                }
                Reply r = exchange(b, true);
                if (attempt == 0 && keepAlive != null && lastAuth != null && keepAlive.appliesTo(r.getStatus())) {
                    lastAuth.send();
                    continue;
                }
                return r;
            }
        }

        @Override
        public AuthRequest auth() {
            return new Auth();
        }

        @Override
        public PutRequest put() {
            return new Put();
        }

        @Override
        public Request get() {
            return new Simple("GET");
        }

        @Override
        public Request head() {
            return new Simple("HEAD");
        }

        @Override
        public void close() {
            token = null;
            storageUrl = null;
        }

        private final class Auth implements AuthRequest {
            private String url, user, password;
            private ReAuthOnResponseStatus reAuth;

            @Override
            public AuthRequest keepAlive(ReAuthOnResponseStatus reAuth) {
                this.reAuth = reAuth;
                return this;
            }

            @Override
            public AuthRequest url(String url) {
                this.url = url;
                return this;
            }

            @Override
            public AuthRequest user(String serviceName, String identityDomain, String userName) {
                this.user = serviceName + (identityDomain != null ? "-" + identityDomain : "") + ":" + userName;
                return this;
            }

            @Override
            public AuthRequest password(String password) {
                this.password = password;
                return this;
            }

            @Override
            public IAuthReply send() throws RetryException, InterruptedException {
                HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).GET().header("X-Storage-User", user)
                        .header("X-Storage-Pass", password);
                Reply r = exchange(b, false);
                if (r.isSuccessful()) {
                    token = r.getToken();
                    storageUrl = r.getStorageUrl() != null ? r.getStorageUrl() : url;
                    keepAlive = reAuth;
                    lastAuth = this;
                }
                return r;
            }
        }

        private final class Simple implements Request {
            private final String method;
            private String container, object;

            Simple(String method) {
                this.method = method;
            }

            @Override
            public Request container(String container) {
                this.container = container;
                return this;
            }

            @Override
            public Request object(String object) {
                this.object = object;
                return this;
            }

            @Override
            public IReply send() throws RetryException, InterruptedException {
                return storage(method, container, object, HttpRequest.BodyPublishers.noBody(), new ArrayList<>());
            }
        }

        private final class Put implements PutRequest {
            private String container, object;
            private InputStream data;
            private final List<Header.Value> headers = new ArrayList<>();

            @Override
            public PutRequest container(String container) {
                this.container = container;
                return this;
            }

            @Override
            public PutRequest object(String object) {
                this.object = object;
                return this;
            }

            @Override
            public PutRequest header(Header.Value header) {
                headers.add(header);
                return this;
            }

            @Override
            public PutRequest encrypt(boolean encrypt) {
                return this;
            }

            @Override
            public PutRequest data(InputStream data) {
                this.data = data;
                return this;
            }

            @Override
            public IPutObjectReply send() throws RetryException, InterruptedException {
                final InputStream in = data;
                HttpRequest.BodyPublisher body = in == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofInputStream(() -> in);
                return storage("PUT", container, object, body, headers);
            }
        }
    }
}
