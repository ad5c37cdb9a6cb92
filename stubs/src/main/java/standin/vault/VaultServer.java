// Stand-in for a HashiCorp Vault secrets server (the HTTP API the VAULT command speaks), on localhost.
package standin.vault;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small secrets server with the part of Vault's HTTP API that the VAULT command uses, state kept
 * in memory. Every path below {@code /v1/} is a secret (a JSON object) of a plain key/value store:
 * <ul>
 * <li>{@code GET /v1/sys/health} - the server state (no token needed);</li>
 * <li>{@code GET /v1/<path>} - the secret, as {@code {"data":{...}}}, or 404;</li>
 * <li>{@code GET /v1/<folder>/?list=true} (or method LIST) - the names directly below the folder
 * as {@code {"data":{"keys":[...]}}}, sub-folders ending in "/", or 404 when there are none;</li>
 * <li>{@code POST} or {@code PUT /v1/<path>} with a JSON object - stores the secret (204);</li>
 * <li>{@code DELETE /v1/<path>} - removes the secret (204).</li>
 * </ul>
 * Requests other than health must carry the server's token in the {@code X-Vault-Token} header,
 * else 403. Start it from a test with {@link #start(int, String)}, or by hand with
 * {@code java -cp ... standin.vault.VaultServer [port [token]]} (port 8200 and the token of
 * {@code VAULT_TOKEN}, else "root", by default; port 0 picks a free one); then set
 * {@code VAULT_ADDR} to {@link #getAddress()} and {@code VAULT_TOKEN} (or ~/.vault-token) to the
 * token for the shell.
 */
public final class VaultServer {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final String token;
    private final Map<String, Map<String, Object>> secrets = Collections.synchronizedMap(new TreeMap<>());

    private VaultServer(HttpServer server, String token) {
        this.server = server;
        this.token = token;
    }

    /** Starts a server on the loopback address (port 0: a free port) that accepts the token. */
    public static VaultServer start(int port, String token) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        VaultServer vault = new VaultServer(http, token);
        http.createContext("/v1/", vault::handle);
        http.start();
        return vault;
    }

    /** The value for VAULT_ADDR, e.g. http://127.0.0.1:8200. */
    public String getAddress() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    public String getToken() {
        return token;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The secret stored at the path (relative to /v1/), or null. */
    public Map<String, Object> get(String path) {
        return secrets.get(normalize(path));
    }

    /** Stores a secret at the path (relative to /v1/). */
    public void put(String path, Map<String, ?> data) {
        secrets.put(normalize(path), new LinkedHashMap<>(data));
    }

    private static String normalize(String path) {
        String p = path.replaceAll("/+", "/");
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = normalize(uri.getPath().substring("/v1/".length()));
            String query = uri.getQuery() == null ? "" : uri.getQuery();
            String method = ex.getRequestMethod().toUpperCase();
            if (path.equals("sys/health")) {
                Map<String, Object> health = new LinkedHashMap<>();
                health.put("initialized", true);
                health.put("sealed", false);
                health.put("standby", false);
                health.put("version", "stand-in");
                health.put("cluster_name", "localhost");
                send(ex, 200, health);
                return;
            }
            // Only X-Vault-Token is read; Vault also accepts the token in an Authorization: Bearer
            // header.
            if (token == null || !token.equals(ex.getRequestHeaders().getFirst("X-Vault-Token"))) {
                send(ex, 403, errors("permission denied"));
                return;
            }
            if (method.equals("LIST") || (method.equals("GET") && query.matches("(.*&)?list=true(&.*)?"))) {
                List<String> keys = list(path);
                send(ex, keys.isEmpty() ? 404 : 200, keys.isEmpty() ? errors() : data(Map.of("keys", keys)));
            } else if (method.equals("GET")) {
                Map<String, Object> secret = secrets.get(path);
                // Replies in KV version 1 shape with one data level. A KV version 2 mount in
                // Vault, such as secret/ on a dev server, nests the secret as data.data and
                // expects data/ in the path.
                send(ex, secret == null ? 404 : 200, secret == null ? errors() : data(secret));
            } else if (method.equals("POST") || method.equals("PUT")) {
                Map<String, Object> body;
                try (InputStream in = ex.getRequestBody()) {
                    byte[] bytes = in.readAllBytes();
                    body = bytes.length == 0 ? new LinkedHashMap<>() : JSON.readValue(bytes, JSON.getTypeFactory()
                            .constructMapType(LinkedHashMap.class, String.class, Object.class));
                } catch (IOException e) {
                    send(ex, 400, errors("failed to parse JSON input: " + e.getMessage()));
                    return;
                }
                if (path.isEmpty()) {
                    send(ex, 405, errors("missing secret path"));
                    return;
                }
                secrets.put(path, body);
                send(ex, 204, null);
            } else if (method.equals("DELETE")) {
                secrets.remove(path);
                send(ex, 204, null);
            } else {
                send(ex, 405, errors("unsupported operation"));
            }
        } catch (RuntimeException e) {
            send(ex, 500, errors(String.valueOf(e.getMessage())));
        }
    }

    /** The names directly below a folder; a sub-folder ends in "/". */
    private List<String> list(String folder) {
        String prefix = folder.isEmpty() ? "" : folder + "/";
        TreeSet<String> keys = new TreeSet<>();
        synchronized (secrets) {
            for (String p : secrets.keySet()) {
                if (p.startsWith(prefix)) {
                    String rest = p.substring(prefix.length());
                    int slash = rest.indexOf('/');
                    keys.add(slash < 0 ? rest : rest.substring(0, slash + 1));
                }
            }
        }
        return new ArrayList<>(keys);
    }

    private static Map<String, Object> data(Map<String, ?> data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("request_id", UUID.randomUUID().toString());
        reply.put("lease_id", "");
        reply.put("renewable", false);
        reply.put("lease_duration", 0);
        reply.put("data", data);
        return reply;
    }

    private static Map<String, Object> errors(String... messages) {
        return Map.of("errors", List.of(messages));
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsBytes(body);
        if (body != null) {
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the server until the process ends: {@code VaultServer [port [token]]}. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8200;
        String token = args.length > 1 ? args[1] : System.getenv("VAULT_TOKEN");
        if (token == null || token.isEmpty()) {
            token = "root";
        }
        VaultServer vault = start(port, token);
        System.out.println("Vault stand-in listening on " + vault.getAddress());
        System.out.println("export VAULT_ADDR=" + vault.getAddress());
        System.out.println("export VAULT_TOKEN=" + vault.getToken());
    }
}
