/*
 * Checks whether a TNS target can be reached, for the TNSPING command. resolveTarget normalizes
 * the target text and reads it in a fixed order: first as a TNS alias, then as a literal
 * descriptor, then as an instance mapping, and finally as direct host:port/service or
 * host:port:sid text. The result is a list of addresses plus a descriptor. probeTarget tries each
 * address in list order. For each one, it opens and closes a TCP socket to time the connection,
 * either directly or through an HTTP CONNECT or SOCKS proxy. It then attempts a JDBC logon and
 * classifies the resulting SQLException to decide whether a listener answered. The first success
 * is returned with its latency; if none succeeds, the last failure is returned.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import oracle.dbtools.core.tns.OracleConfiguration;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.SqlnetInstance;
import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;

/**
 * Lightweight TNS-aware TCP probe support for TNSPING.
 */
final class TnsPingSupport {
    /**
     * Used as the socket connect timeout, the HTTP proxy read timeout and all three driver timeout
     * properties, in milliseconds.
     */
    static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 2000;
    /**
     * Port assumed when a target or ADDRESS entry gives none; parsePort returns it for blank text.
     */
    static final int DEFAULT_PORT = 1521;

    /**
     * Fallback proxy ports that parseProxyPort substitutes when a configured proxy port is
     * non-numeric or out of range.
     */
    private static final int DEFAULT_HTTP_PROXY_PORT = 80;
    private static final int DEFAULT_SOCKS_PROXY_PORT = 1080;
    /**
     * Latency stored in every failed ProbeResult; successful latencies are at least 1, so the two
     * never collide.
     */
    private static final long DOWN = -1;
    /**
     * Child entry names that toAddress reads from an ADDRESS node to give that single address its
     * own HTTP proxy.
     */
    private static final String ADDRESS_HTTPS_PROXY = "HTTPS_PROXY";
    private static final String ADDRESS_HTTPS_PROXY_PORT = "HTTPS_PROXY_PORT";
    /**
     * Property keys read from the context's global connection properties by getProxySettings, and
     * passed on to the driver in oracleNetHandshake.
     */
    private static final String HTTP_PROXY_HOST = "oracle.net.httpsProxyHost";
    private static final String HTTP_PROXY_PORT = "oracle.net.httpsProxyPort";
    private static final String SOCKS_PROXY_HOST = "oracle.net.socksProxyHost";
    private static final String SOCKS_PROXY_PORT = "oracle.net.socksProxyPort";
    private static final String SOCKS_REMOTE_DNS = "oracle.net.socksRemoteDNS";
    /**
     * Driver property keys set by oracleNetHandshake to bound and shape the logon attempt.
     */
    private static final String ORACLE_NET_CONNECT_TIMEOUT = "oracle.net.CONNECT_TIMEOUT";
    private static final String ORACLE_NET_OUTBOUND_CONNECT_TIMEOUT = "oracle.net.OUTBOUND_CONNECT_TIMEOUT";
    private static final String ORACLE_JDBC_READ_TIMEOUT = "oracle.jdbc.ReadTimeout";
    private static final String ORACLE_JDBC_THIN_LOGON_CAP = "oracle.jdbc.thinLogonCapability";

    private TnsPingSupport() {
    }

    /**
     * Probes without a script context, so no session proxy applies; a per-address HTTPS_PROXY
     * entry still does.
     */
    static ProbeResult probeTarget(String target) {
        return probeTarget(null, target);
    }

    /**
     * If resolution fails, its message is returned unchanged. lastResult starts as a listener-down
     * failure, and each address probed replaces it. Example: a descriptor has two ADDRESS entries,
     * the first refuses the TCP connect and the second answers; the second's success is returned.
     * If both fail, the caller sees the second address's message.
     */
    static ProbeResult probeTarget(ScriptRunnerContext ctx, String target) {
        AddressResolution resolution = resolveTarget(target);
        if (resolution.message != null) {
            return ProbeResult.failure(resolution.message);
        }

        ResolvedProbeTarget resolvedTarget = resolution.target;
        List<ProbeAddress> addresses = resolution.addresses();
        if (addresses.isEmpty()) {
            return ProbeResult.failure(MessageFormat.format(
                    Messages.getString("TNS_PING_INVALID_CONNECT_URL"),
                    target));
        }

        // The context proxy is only a fallback; probeAddress prefers a proxy declared on the
        // address itself.
        ProxySettings proxy = getProxySettings(ctx);
        ProbeResult lastResult =
                ProbeResult.failure(Messages.getString("TNS_PING_LISTENER_DOWN"));

        for (ProbeAddress address : addresses) {
            lastResult = probeAddress(address, resolvedTarget, proxy);
            if (lastResult.success) {
                return lastResult;
            }
        }
        return lastResult;
    }

    /**
     * Wraps the descriptor under a TARGET= key so that OracleConfiguration yields one top-level
     * node holding it, then returns the first TCP or TCPS address found depth-first. Blank input,
     * parse errors (raised as RuntimeException) and descriptors with no usable address all give
     * null.
     */
    static ProbeAddress parseDescriptorAddress(String descriptor) {
        if (descriptor == null || descriptor.isBlank()) {
            return null;
        }

        try {
            OracleConfiguration cfg =
                    OracleConfiguration.of("TARGET=" + descriptor);
            OracleConfiguration target =
                    cfg.size() > 0 ? cfg.get(0) : null;

            List<ProbeAddress> addresses = new ArrayList<>();
            walkDescriptor(target, addresses);
            return addresses.isEmpty() ? null : addresses.get(0);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    static ProbeAddress parseDirectAddress(String target) {
        if (target == null) {
            return null;
        }

        String value = stripParams(target.trim());
        if (value.isEmpty()) {
            return null;
        }

        ProbeAddress sidStyle = parseSidAddress(value);
        if (sidStyle != null) {
            return sidStyle;
        }

        try {
            URI uri = new URI(value.startsWith("//") ? "tcp:" + value : "tcp://" + value);
            // URI reports an IPv6 literal with its brackets; normalizeHost removes them, and any
            // quotes, so the socket gets a plain address.
            String host = normalizeHost(uri.getHost());
            if (host == null || host.isEmpty()) {
                return null;
            }
            // getPort returns -1 when the text has no port, which selects the default.
            int port = uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort();
            if (port < 1 || port > 65535) {
                return null;
            }
            return new ProbeAddress(host, port);
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    /**
     * Returns the first resolved address, or null on any resolution failure; the failure message
     * is discarded.
     */
    static ProbeAddress resolveAddress(String rawTarget) {
        AddressResolution resolution = resolveTarget(rawTarget);
        return resolution.message == null && !resolution.addresses().isEmpty()
                ? resolution.addresses().get(0)
                : null;
    }

    /**
     * Exposes the full address list and descriptor, or null when resolution produced a failure
     * message.
     */
    static ResolvedProbeTarget resolveProbeTarget(String rawTarget) {
        AddressResolution resolution = resolveTarget(rawTarget);
        return resolution.message == null ? resolution.target : null;
    }

    /**
     * The order of the checks decides how ambiguous text is read. A name found in the TNS
     * configuration wins over every other reading, even if it also looks like host:port. A literal
     * descriptor comes next, then an instance mapping that expands to a descriptor, and only then
     * direct host/port syntax. Text that matches none of these and has no ':' or '/' is reported
     * as an unresolved alias, not treated as a bare host name.
     */
    private static AddressResolution resolveTarget(String rawTarget) {
        String value = normalizeTarget(rawTarget);
        if (value == null || value.isEmpty()) {
            return AddressResolution.failure(MessageFormat.format(
                    Messages.getString("TNS_PING_INVALID_CONNECT_URL"),
                    rawTarget));
        }

        // Query parameters after '?' are removed for the alias lookup only; value keeps them for
        // the later branches.
        TCPTNSEntry entry = TNSHelper.getEntry(stripParams(value));
        if (entry != null) {
            return resolveDescriptor(entry.getDescriptor(), rawTarget);
        }

        if (value.startsWith("(")) {
            return resolveDescriptor(value, rawTarget);
        }

        String mapped = SqlnetInstance.expandForInstance(value);
        if (mapped != null && mapped.startsWith("(")) {
            return resolveDescriptor(mapped, rawTarget);
        }

        if (!looksLikeDirectConnectTarget(value)) {
            return AddressResolution.failure(MessageFormat.format(
                    Messages.getString("TNS_PING_UNRESOLVED_ALIAS_OR_CONNECT_STRING"),
                    rawTarget));
        }

        // The parsed address is the socket target. descriptorForDirectTarget builds a descriptor
        // from the same text so that the logon carries the requested service or SID. When that
        // descriptor is null, jdbcUrlForProbe builds one itself.
        ProbeAddress directAddress = parseDirectAddress(value);
        return directAddress == null
                ? AddressResolution.failure(MessageFormat.format(
                        Messages.getString("TNS_PING_INVALID_CONNECT_URL"),
                        rawTarget))
                : AddressResolution.success(
                        java.util.List.of(directAddress),
                        descriptorForDirectTarget(value));
    }

    /**
     * The socket step proves TCP reachability and measures latency. The socket is closed at once,
     * and the handshake makes its own connection through the driver, so the reported latency
     * covers only the TCP or tunnel setup. An IOException or RuntimeException from either step is
     * reported as listener down when no proxy is in use, and otherwise as a proxy error naming the
     * proxy host and port.
     */
    private static ProbeResult probeAddress(
            ProbeAddress address,
            ResolvedProbeTarget resolvedTarget,
            ProxySettings proxy) {
        // A proxy declared on the ADDRESS entry overrides the session proxy, for this address
        // only.
        ProxySettings effectiveProxy = address.proxy != null
                ? address.proxy
                : proxy;
        try {
            long start = System.nanoTime();
            Socket socket = openSocket(address, effectiveProxy);
            if (socket != null) {
                socket.close();
            }
            long latency = elapsedMillis(start);
            OracleNetProbeResult probeResult =
                    oracleNetHandshake(address, resolvedTarget, effectiveProxy);
            if (!probeResult.success) {
                return ProbeResult.failure(
                        probeResult.errorType == null
                                ? Messages.getString("TNS_PING_LISTENER_DOWN")
                                : Messages.getString(probeResult.errorType.messageKey));
            }
            return ProbeResult.success(latency);
        } catch (IOException | RuntimeException ignored) {
            return ProbeResult.failure(effectiveProxy == null
                    ? Messages.getString("TNS_PING_LISTENER_DOWN")
                    : MessageFormat.format(
                            Messages.getString("TNS_PING_PROXY_ERROR"),
                            effectiveProxy.host,
                            Integer.toString(effectiveProxy.port)));
        }
    }

    /**
     * Attempts a real logon and treats some rejections as proof that a listener answered. A
     * connection that does open is closed at once by try-with-resources. The error checks run from
     * narrowest to broadest. Listed authentication errors count as success. Listed refusal codes
     * count as success when no descriptor was resolved, and as a refused target otherwise. Any
     * other error with an ORA- code or a nonzero vendor code means listener down. An error with
     * neither is reported as a non-Oracle service.
     */
    private static OracleNetProbeResult oracleNetHandshake(
            ProbeAddress address,
            ResolvedProbeTarget resolvedTarget,
            ProxySettings effectiveProxy) throws IOException {
        String jdbcUrl = jdbcUrlForProbe(address, resolvedTarget);
        Properties props = new Properties();
        // Properties holds strings, so the shared millisecond timeout is converted to text for
        // each of the three timeout keys.
        props.setProperty(
                ORACLE_NET_CONNECT_TIMEOUT,
                Integer.toString(DEFAULT_CONNECT_TIMEOUT_MILLIS));
        props.setProperty(
                ORACLE_NET_OUTBOUND_CONNECT_TIMEOUT,
                Integer.toString(DEFAULT_CONNECT_TIMEOUT_MILLIS));
        props.setProperty(
                ORACLE_JDBC_READ_TIMEOUT,
                Integer.toString(DEFAULT_CONNECT_TIMEOUT_MILLIS));
        props.setProperty(ORACLE_JDBC_THIN_LOGON_CAP, "o3");
        // This invalid credential probe is intentional. We only need enough
        // TNS/TTC exchange to prove that the listener recognized the target.
        props.setProperty(
                "user",
                "tnsping");
        props.setProperty(
                "password",
                "tnsping");

        // The proxy is also handed to the driver, because the driver's connection is separate from
        // the socket opened in probeAddress. Remote DNS is set only when true, leaving the
        // driver's own default otherwise.
        if (effectiveProxy != null) {
            if (effectiveProxy.type == ProxyType.HTTP) {
                props.setProperty(HTTP_PROXY_HOST, effectiveProxy.host);
                props.setProperty(HTTP_PROXY_PORT,
                        Integer.toString(effectiveProxy.port));
            } else if (effectiveProxy.type == ProxyType.SOCKS) {
                props.setProperty(SOCKS_PROXY_HOST, effectiveProxy.host);
                props.setProperty(SOCKS_PROXY_PORT,
                        Integer.toString(effectiveProxy.port));
                if (effectiveProxy.remoteDns) {
                    props.setProperty(SOCKS_REMOTE_DNS, Boolean.TRUE.toString());
                }
            }
        }

        try (Connection connection =
                DriverManager.getConnection(jdbcUrl, props)) {
            return OracleNetProbeResult.success();
        } catch (SQLException e) {
            if (isSuccessfulOracleProbe(e)) {
                return OracleNetProbeResult.success();
            }
            if (isOracleListenerRefusal(e)) {
                // With the placeholder service name, a refusal still proves the listener answered.
                if (resolvedTarget == null || resolvedTarget.descriptor == null) {
                    return OracleNetProbeResult.success();
                }
                return OracleNetProbeResult.failure(
                        OracleNetProbeErrorType.LISTENER_REFUSED);
            }
            // This broad check must come after the two narrower ones above, because any error they
            // match would also match here.
            if (isOracleNetError(e)) {
                return OracleNetProbeResult.failure(
                        OracleNetProbeErrorType.LISTENER_DOWN);
            }
            return OracleNetProbeResult.failure(
                    OracleNetProbeErrorType.NON_ORACLE_SERVICE);
        }
    }

    /**
     * Uses the resolved descriptor unchanged when there is one. Otherwise it builds a one-address
     * descriptor from the probe address, with CONNECT_DATA from the resolved target or the
     * placeholder service. Example: host dbhost, port 1521 and no resolved target give
     * jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=dbhost)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=tnsping))).
     */
    private static String jdbcUrlForProbe(
            ProbeAddress address,
            ResolvedProbeTarget resolvedTarget) {
        String descriptor = resolvedTarget != null && resolvedTarget.descriptor != null
                ? resolvedTarget.descriptor
                : "(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST="
                        + quotedDescriptorValue(address.host)
                        + ")(PORT="
                        + address.port
                        + "))"
                        + defaultConnectData(resolvedTarget)
                        + ")";
        return "jdbc:oracle:thin:@" + descriptor;
    }

    /**
     * Walks the whole cause chain and matches each listed code either as a vendor error code or as
     * ORA- text in a message, so a code found only on a wrapped cause or only in message text is
     * still recognized.
     */
    private static boolean isOracleListenerRefusal(SQLException exception) {
        for (Throwable current = exception; current != null; current = current.getCause()) {
            if (current instanceof SQLException) {
                SQLException sqlException = (SQLException) current;
                int code = sqlException.getErrorCode();
                if (code == 12514
                        || code == 12505
                        || code == 12528
                        || code == 12516
                        || code == 17800) {
                    return true;
                }
            }
            String message = current.getMessage();
            if (message != null
                    && (message.contains("ORA-12514")
                            || message.contains("ORA-12505")
                            || message.contains("ORA-12528")
                            || message.contains("ORA-12516")
                            || message.contains("ORA-17800"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same cause-chain and message matching as isOracleListenerRefusal, for the errors annotated
     * below that the probe's credentials can draw. oracleNetHandshake counts any of them as a
     * successful probe.
     */
    private static boolean isSuccessfulOracleProbe(SQLException exception) {
        for (Throwable current = exception; current != null; current = current.getCause()) {
            if (current instanceof SQLException) {
                SQLException sqlException = (SQLException) current;
                int code = sqlException.getErrorCode();
                if (code == 1017 // ORA-01017 invalid username/password
                        || code == 28000 // ORA-28000 account is locked
                        || code == 1005 // ORA-01005 null password given
                        || code == 1031 // ORA-01031 insufficient privileges
                        || code == 28040) { // ORA-28040 no matching authentication protocol
                    return true;
                }
            }
            String message = current.getMessage();
            if (message != null
                    && (message.contains("ORA-01017")
                            || message.contains("ORA-28000")
                            || message.contains("ORA-01005")
                            || message.contains("ORA-01031")
                            || message.contains("ORA-28040"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches any nonzero vendor code, or any message containing ORA-, anywhere in the chain. Only
     * errors without either fall through to the non-Oracle-service outcome.
     */
    private static boolean isOracleNetError(SQLException exception) {
        for (Throwable current = exception; current != null; current = current.getCause()) {
            if (current instanceof SQLException
                    && ((SQLException) current).getErrorCode() != 0) {
                return true;
            }
            String message = current.getMessage();
            if (message != null && message.contains("ORA-")) {
                return true;
            }
        }
        return false;
    }

    /**
     * CONNECT_DATA from the resolved target is reused when present; otherwise the placeholder
     * service name tnsping is sent.
     */
    private static String defaultConnectData(ResolvedProbeTarget resolvedTarget) {
        return resolvedTarget != null && resolvedTarget.connectData != null
                ? resolvedTarget.connectData
                : "(CONNECT_DATA=(SERVICE_NAME=tnsping))";
    }

    /**
     * With no proxy, the socket connects directly within the connect timeout. The caller receives
     * the connected socket and closes it.
     */
    private static Socket openSocket(ProbeAddress address, ProxySettings proxy)
            throws IOException {
        if (proxy == null) {
            Socket socket = new Socket();
            socket.connect(
                    new InetSocketAddress(address.host, address.port),
                    DEFAULT_CONNECT_TIMEOUT_MILLIS);
            return socket;
        }

        switch (proxy.type) {
            case HTTP:
                return openHttpTunnel(address, proxy);
            case SOCKS:
                return openSocksSocket(address, proxy);
            default:
                throw new IOException("Unsupported proxy type");
        }
    }

    /**
     * Opens a tunnel through an HTTP proxy with a CONNECT request; the read timeout bounds the
     * wait for the proxy's reply. The status line is read, headers are consumed up to the blank
     * line, and only a 200 status under HTTP/1.1 or HTTP/1.0 is accepted. On an IOException the
     * socket is closed before the exception is rethrown, so a failed tunnel is not left open.
     */
    private static Socket openHttpTunnel(ProbeAddress address, ProxySettings proxy)
            throws IOException {
        Socket socket = new Socket();
        socket.connect(
                new InetSocketAddress(proxy.host, proxy.port),
                DEFAULT_CONNECT_TIMEOUT_MILLIS);
        socket.setSoTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);

        try {
            OutputStream out = socket.getOutputStream();
            String request = "CONNECT " + address.host + ":" + address.port
                    + " HTTP/1.1\r\nHost: " + address.host + ":" + address.port
                    + "\r\n\r\n";
            out.write(request.getBytes(StandardCharsets.US_ASCII));
            out.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), StandardCharsets.US_ASCII));
            String status = reader.readLine();
            if (status == null) {
                throw new IOException("Proxy CONNECT failed: ");
            }

            String line;
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                // Drain response headers.
            }

            // Example: HTTP/1.1 200 Connection established passes, while HTTP/1.1 407 Proxy
            // Authentication Required throws with that status line in the message.
            if (!status.startsWith("HTTP/1.1 200")
                    && !status.startsWith("HTTP/1.0 200")) {
                throw new IOException("Proxy CONNECT failed: " + status);
            }
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /**
     * Uses the JDK's SOCKS proxy support. With remoteDns, the target is left unresolved so that
     * the proxy looks up the host name; otherwise the name is resolved locally before connecting.
     */
    private static Socket openSocksSocket(ProbeAddress address, ProxySettings proxy)
            throws IOException {
        Socket socket = new Socket(new Proxy(
                Proxy.Type.SOCKS,
                new InetSocketAddress(proxy.host, proxy.port)));
        try {
            InetSocketAddress target = proxy.remoteDns
                    ? InetSocketAddress.createUnresolved(
                            address.host,
                            address.port)
                    : new InetSocketAddress(address.host, address.port);
            socket.connect(target, DEFAULT_CONNECT_TIMEOUT_MILLIS);
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /**
     * Adds every usable ADDRESS node to addresses depth-first, a node before its descendants. It
     * returns the first protocol that was rejected as neither TCP nor TCPS, or null. An ADDRESS
     * entry with a supported protocol but a bad host or port adds nothing and reports nothing.
     * Example:
     * (ADDRESS_LIST=(ADDRESS=(PROTOCOL=IPC)(KEY=x))(ADDRESS=(PROTOCOL=TCP)(HOST=h)(PORT=1521)))
     * collects h:1521 and returns IPC.
     */
    private static String walkDescriptor(
            OracleConfiguration node,
            List<ProbeAddress> addresses) {
        if (node == null || node.valueType() == OracleConfiguration.ValueType.ATOM) {
            return null;
        }

        String unsupportedProtocol = null;
        if (hasName(node, "ADDRESS")) {
            ProbeAddress address = toAddress(node);
            if (address != null) {
                addresses.add(address);
            } else {
                unsupportedProtocol = unsupportedProtocol(node);
            }
        }

        for (OracleConfiguration child : node.elements()) {
            String childUnsupportedProtocol = walkDescriptor(child, addresses);
            // Only the first unsupported protocol is kept, whether it was found on this node or in
            // a child.
            if (unsupportedProtocol == null) {
                unsupportedProtocol = childUnsupportedProtocol;
            }
        }
        return unsupportedProtocol;
    }

    /**
     * Returns the first direct child with the given name, matched case-insensitively. An atom
     * child gives its plain value and a nested child gives its text form. The result is null for a
     * null or atom node, or when no child matches.
     */
    private static String childValue(OracleConfiguration node, String name) {
        if (node == null || node.valueType() == OracleConfiguration.ValueType.ATOM) {
            return null;
        }

        for (OracleConfiguration child : node.elements()) {
            if (hasName(child, name)) {
                return child.valueType() == OracleConfiguration.ValueType.ATOM
                        ? child.value()
                        : child.valueToString();
            }
        }
        return null;
    }

    /**
     * Re-parses the descriptor under a TARGET= key and rebuilds its first CONNECT_DATA section,
     * found depth-first, as parenthesized text. Blank input, a missing section and parse errors
     * all give null.
     */
    private static String extractConnectData(String descriptor) {
        if (descriptor == null || descriptor.isBlank()) {
            return null;
        }

        try {
            OracleConfiguration cfg =
                    OracleConfiguration.of("TARGET=" + descriptor);
            OracleConfiguration target =
                    cfg.size() > 0 ? cfg.get(0) : null;
            OracleConfiguration connectData =
                    findFirstNode(target, "CONNECT_DATA");
            if (connectData == null) {
                return null;
            }
            return "(" + connectData.name().toString()
                    + "=" + connectData.valueToString() + ")";
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Pre-order search: the node is tested before its children, and the first match found wins.
     */
    private static OracleConfiguration findFirstNode(
            OracleConfiguration node,
            String name) {
        if (node == null || node.valueType() == OracleConfiguration.ValueType.ATOM) {
            return null;
        }
        if (hasName(node, name)) {
            return node;
        }
        for (OracleConfiguration child : node.elements()) {
            OracleConfiguration match = findFirstNode(child, name);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * Rounds up to whole milliseconds with a minimum of 1, so a success never reports 0. Example:
     * 1,200,000 ns gives (1,200,000 + 999,999) / 1,000,000 = 2, and 300 ns gives 1.
     */
    private static long elapsedMillis(long startNanos) {
        long elapsed = System.nanoTime() - startNanos;
        return Math.max(1, (elapsed + 999_999L) / 1_000_000L);
    }

    /**
     * Names are compared case-insensitively, so address and ADDRESS both match.
     */
    private static boolean hasName(OracleConfiguration node, String name) {
        return node.name() != null
                && name.equalsIgnoreCase(node.name().toString());
    }

    /**
     * Builds the logon descriptor for a direct target. It tries, in order, an instance mapping
     * that expands to a descriptor, then easy-connect host[:port]/service, then host:port:sid, and
     * returns null when none of them applies.
     */
    private static String descriptorForDirectTarget(String target) {
        String value = stripParams(target);
        String mapped = SqlnetInstance.expandForInstance(value);
        if (mapped != null && mapped.startsWith("(")) {
            return mapped;
        }

        String easyConnect = descriptorForEasyConnect(value);
        if (easyConnect != null) {
            return easyConnect;
        }

        return descriptorForSidTarget(value);
    }

    /**
     * Accepts [//]host[:port]/service[...] and returns a one-address descriptor with SERVICE_NAME.
     * It returns null if the service is missing or the port is invalid. The service name ends at
     * the next '/' or ':' after its leading slash. Example: //dbhost:1522/sales/pooled gives host
     * dbhost, port 1522 and SERVICE_NAME=sales.
     */
    private static String descriptorForEasyConnect(String value) {
        String authority = value.startsWith("//") ? value.substring(2) : value;
        HostParse hostParse = parseHost(authority);
        if (hostParse == null || hostParse.separatorIndex >= authority.length()) {
            return null;
        }

        String host = normalizeHost(hostParse.hostToken);
        if (host == null || host.isEmpty()) {
            return null;
        }

        String rest = authority.substring(hostParse.separatorIndex + 1);
        int port = DEFAULT_PORT;
        // An empty port, as in dbhost:/svc, gives the default because parsePort treats blank text
        // as 1521.
        if (authority.charAt(hostParse.separatorIndex) == ':') {
            int slash = rest.indexOf('/');
            String portValue = slash >= 0 ? rest.substring(0, slash) : rest;
            port = parsePort(portValue);
            if (port < 0) {
                return null;
            }
            rest = slash >= 0 ? rest.substring(slash) : "";
        } else if (authority.charAt(hostParse.separatorIndex) == '/') {
            rest = authority.substring(hostParse.separatorIndex);
        } else {
            return null;
        }
        // A lone '/' or no slash at all means there is no service, so this is not easy-connect
        // syntax.
        if (!rest.startsWith("/") || rest.length() == 1) {
            return null;
        }

        int slash = rest.indexOf('/', 1);
        int colon = rest.indexOf(':', 1);
        int end = slash < 0
                ? (colon < 0 ? rest.length() : colon)
                : (colon < 0 ? slash : Math.min(slash, colon));
        String serviceName = rest.substring(1, end);
        if (serviceName.isBlank()) {
            return null;
        }

        return "(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST="
                + quotedDescriptorValue(host)
                + ")(PORT=" + port
                + "))(CONNECT_DATA=(SERVICE_NAME="
                + quotedDescriptorValue(serviceName) + ")))";
    }

    /**
     * Accepts host:port:sid, with no '/', and returns a descriptor with SID in CONNECT_DATA.
     * Example: dbhost:1521:orcl gives HOST=dbhost, PORT=1521 and SID=orcl. dbhost::orcl is
     * rejected because its port text would be empty.
     */
    private static String descriptorForSidTarget(String value) {
        if (value.indexOf('/') >= 0) {
            return null;
        }

        HostParse hostParse = parseHost(value);
        if (hostParse == null || hostParse.separatorIndex >= value.length() - 1) {
            return null;
        }

        int portSeparator = value.indexOf(':', hostParse.separatorIndex + 1);
        // The port text must be non-empty, and at least one character must follow the second
        // colon.
        if (portSeparator <= hostParse.separatorIndex + 1
                || portSeparator >= value.length() - 1) {
            return null;
        }

        String host = normalizeHost(hostParse.hostToken);
        int port = parsePort(value.substring(hostParse.separatorIndex + 1,
                portSeparator));
        String sid = value.substring(portSeparator + 1).trim();
        if (host == null || host.isEmpty() || port < 0 || sid.isEmpty()) {
            return null;
        }

        return "(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST="
                + quotedDescriptorValue(host)
                + ")(PORT=" + port + "))(CONNECT_DATA=(SID="
                + quotedDescriptorValue(sid) + ")))";
    }

    /**
     * Wraps a value containing '(', ')' or '=' in double quotes so that it keeps the surrounding
     * descriptor syntax intact; other values are returned trimmed and unquoted.
     */
    private static String quotedDescriptorValue(String value) {
        String trimmed = value.trim();
        if (trimmed.indexOf('(') >= 0
                || trimmed.indexOf(')') >= 0
                || trimmed.indexOf('=') >= 0) {
            return "\"" + trimmed + "\"";
        }
        return trimmed;
    }

    /**
     * Returns the upper-cased protocol when it is neither TCP nor TCPS, otherwise null. An ADDRESS
     * with no PROTOCOL entry counts as supported.
     */
    private static String unsupportedProtocol(OracleConfiguration addressNode) {
        String protocol = childValue(addressNode, "PROTOCOL");
        if (protocol == null) {
            return null;
        }
        String normalized = protocol.trim().toUpperCase(Locale.ROOT);
        return "TCP".equals(normalized) || "TCPS".equals(normalized)
                ? null
                : normalized;
    }

    /**
     * Removes one surrounding pair of double quotes, then one pair of square brackets, trimming
     * the outer ends. Example: a quoted bracketed literal "[::1]" becomes ::1.
     */
    private static String normalizeHost(String host) {
        if (host == null) {
            return null;
        }
        String normalized = host.trim();
        if (normalized.startsWith("\"")
                && normalized.endsWith("\"")
                && normalized.length() > 1) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        if (normalized.startsWith("[")
                && normalized.endsWith("]")
                && normalized.length() > 1) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        return normalized.trim();
    }

    /**
     * For a JDBC URL such as jdbc:oracle:thin:@//dbhost:1521/sales, keeps only the text after the
     * first '@'. The prefix match ignores case, and a URL with no '@', or nothing after it, is
     * kept whole.
     */
    private static String normalizeTarget(String rawTarget) {
        if (rawTarget == null) {
            return null;
        }
        String value = rawTarget.trim();
        if (value.regionMatches(true, 0, "jdbc:oracle:", 0,
                "jdbc:oracle:".length())) {
            int at = value.indexOf('@');
            if (at >= 0 && at < value.length() - 1) {
                value = value.substring(at + 1).trim();
            }
        }
        return value;
    }

    /**
     * Checks only the shape of the text; parseDirectAddress then decides whether it really parses.
     */
    private static boolean looksLikeDirectConnectTarget(String value) {
        return value.startsWith("//")
                || value.startsWith("(")
                || value.indexOf(':') >= 0
                || value.indexOf('/') >= 0;
    }

    /**
     * Works like descriptorForSidTarget but returns only host and port. It requires at least one
     * character after the second colon, without trimming it.
     */
    private static ProbeAddress parseSidAddress(String value) {
        if (value.indexOf('/') >= 0) {
            return null;
        }

        HostParse hostParse = parseHost(value);
        if (hostParse == null || hostParse.separatorIndex >= value.length() - 1) {
            return null;
        }

        int portSeparator = value.indexOf(':', hostParse.separatorIndex + 1);
        if (portSeparator <= hostParse.separatorIndex + 1
                || portSeparator >= value.length() - 1) {
            return null;
        }

        String host = normalizeHost(hostParse.hostToken);
        String portText = value.substring(hostParse.separatorIndex + 1,
                portSeparator);
        int port = parsePort(portText);
        if (host == null || host.isEmpty() || port < 0) {
            return null;
        }

        return new ProbeAddress(host, port);
    }

    /**
     * Splits off the host token and returns the index of the character that follows it. A
     * bracketed or quoted host must be followed directly by ':', and the token keeps its brackets
     * or quotes for normalizeHost to remove. Otherwise the host ends at the first ':' or '/',
     * whichever comes first. Text that starts with that separator, or contains neither, gives
     * null. Example: [::1]:1521/svc gives the token [::1] and index 5.
     */
    private static HostParse parseHost(String value) {
        if (value.startsWith("[")) {
            int end = value.indexOf(']');
            return end > 0 && end < value.length() - 1
                    && value.charAt(end + 1) == ':'
                    ? new HostParse(value.substring(0, end + 1), end + 1)
                    : null;
        }
        if (value.startsWith("\"")) {
            int end = value.indexOf('"', 1);
            return end > 0 && end < value.length() - 1
                    && value.charAt(end + 1) == ':'
                    ? new HostParse(value.substring(0, end + 1), end + 1)
                    : null;
        }

        int separator = value.indexOf(':');
        // A host may also be followed directly by "/service" without a port.
        int slash = value.indexOf('/');
        if (slash >= 0 && (separator < 0 || slash < separator)) {
            separator = slash;
        }
        return separator <= 0
                ? null
                : new HostParse(value.substring(0, separator), separator);
    }

    /**
     * Blank text gives the default 1521, and non-numeric or out-of-range text gives -1, which
     * callers treat as invalid. Example: 0 and 70000 give -1, while " 1522 " gives 1522.
     */
    private static int parsePort(String value) {
        if (value == null || value.isBlank()) {
            return DEFAULT_PORT;
        }
        try {
            int parsed = Integer.parseInt(value.trim());
            return parsed >= 1 && parsed <= 65535 ? parsed : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Drops everything from the first '?', so easy-connect query parameters reach neither the
     * alias lookup nor the address parsing.
     */
    private static String stripParams(String value) {
        int question = value.indexOf('?');
        return question >= 0 ? value.substring(0, question) : value;
    }

    /**
     * Reads proxy settings from the Properties object stored in the script context under the
     * global connection-properties key. An HTTPS proxy host takes precedence over a SOCKS host
     * when both are set, and a blank host counts as unset.
     */
    private static ProxySettings getProxySettings(ScriptRunnerContext ctx) {
        if (ctx == null) {
            return null;
        }
        Object value = ctx.getProperty("sqlcl.global.conn.props");
        if (!(value instanceof Properties)) {
            return null;
        }
        Properties props = (Properties) value;

        String httpHost = props.getProperty(HTTP_PROXY_HOST);
        if (httpHost != null && !httpHost.isBlank()) {
            return ProxySettings.http(
                    httpHost,
                    parseProxyPort(
                            props.getProperty(HTTP_PROXY_PORT),
                            DEFAULT_HTTP_PROXY_PORT));
        }

        String socksHost = props.getProperty(SOCKS_PROXY_HOST);
        if (socksHost != null && !socksHost.isBlank()) {
            return ProxySettings.socks(
                    socksHost,
                    parseProxyPort(
                            props.getProperty(SOCKS_PROXY_PORT),
                            DEFAULT_SOCKS_PROXY_PORT),
                    Boolean.parseBoolean(
                            props.getProperty(SOCKS_REMOTE_DNS)));
        }

        return null;
    }

    /**
     * A non-numeric or out-of-range port text becomes the given default port.
     */
    private static int parseProxyPort(String value, int defaultPort) {
        int parsed = parsePort(value);
        return parsed < 0 ? defaultPort : parsed;
    }

    /**
     * Turns descriptor text into a resolution. Usable TCP or TCPS addresses give success, and the
     * original descriptor is kept for the logon. Otherwise an unsupported protocol is reported by
     * name. Anything else, including a parse error, is reported as an invalid connect URL for the
     * raw target.
     */
    private static AddressResolution resolveDescriptor(
            String descriptor,
            String rawTarget) {
        if (descriptor == null || descriptor.isBlank()) {
            return AddressResolution.failure(MessageFormat.format(
                    Messages.getString("TNS_PING_INVALID_CONNECT_URL"),
                    rawTarget));
        }

        try {
            OracleConfiguration cfg =
                    OracleConfiguration.of("TARGET=" + descriptor);
            OracleConfiguration target =
                    cfg.size() > 0 ? cfg.get(0) : null;

            List<ProbeAddress> addresses = new ArrayList<>();
            String unsupportedProtocol = walkDescriptor(target, addresses);
            if (!addresses.isEmpty()) {
                return AddressResolution.success(
                        java.util.List.copyOf(addresses),
                        descriptor);
            }

            if (unsupportedProtocol != null) {
                return AddressResolution.failure(MessageFormat.format(
                        Messages.getString("TNS_PING_UNSUPPORTED_PROTOCOL"),
                        unsupportedProtocol));
            }

            return AddressResolution.failure(MessageFormat.format(
                    Messages.getString("TNS_PING_INVALID_CONNECT_URL"),
                    rawTarget));
        } catch (RuntimeException ignored) {
            return AddressResolution.failure(MessageFormat.format(
                    Messages.getString("TNS_PING_INVALID_CONNECT_URL"),
                    rawTarget));
        }
    }

    /**
     * Builds a probe address from one ADDRESS node, or returns null for a non-TCP protocol, a
     * missing host or an invalid port; a missing PORT entry means 1521. An HTTPS_PROXY child
     * attaches an HTTP proxy to this address only, with its port taken from HTTPS_PROXY_PORT.
     */
    private static ProbeAddress toAddress(OracleConfiguration addressNode) {
        String unsupportedProtocol = unsupportedProtocol(addressNode);
        if (unsupportedProtocol != null) {
            return null;
        }

        String host = normalizeHost(childValue(addressNode, "HOST"));
        if (host == null || host.isEmpty()) {
            return null;
        }

        int port = parsePort(childValue(addressNode, "PORT"));
        if (port < 0) {
            return null;
        }

        String httpsProxyHost =
                normalizeHost(childValue(addressNode, ADDRESS_HTTPS_PROXY));
        ProxySettings proxy = httpsProxyHost == null || httpsProxyHost.isEmpty()
                ? null
                : ProxySettings.http(
                        httpsProxyHost,
                        parseProxyPort(
                                childValue(addressNode,
                                        ADDRESS_HTTPS_PROXY_PORT),
                                DEFAULT_HTTP_PROXY_PORT));
        return new ProbeAddress(host, port, proxy);
    }

    /**
     * Outcome returned to the TNSPING command. A success carries its latency in milliseconds and a
     * null message; a failure carries a message and the DOWN latency.
     */
    static final class ProbeResult {
        final boolean success;
        final long latencyMillis;
        final String message;

        private ProbeResult(
                boolean success,
                long latencyMillis,
                String message) {
            this.success = success;
            this.latencyMillis = latencyMillis;
            this.message = message;
        }

        static ProbeResult failure(String message) {
            return new ProbeResult(false, DOWN, message);
        }

        static ProbeResult success(long latencyMillis) {
            return new ProbeResult(true, latencyMillis, null);
        }
    }

    /**
     * The host token as written, including any brackets or quotes, and the index in the parsed
     * string of the ':' or '/' that follows it.
     */
    private static final class HostParse {
        private final String hostToken;
        private final int separatorIndex;

        private HostParse(String hostToken, int separatorIndex) {
            this.hostToken = hostToken;
            this.separatorIndex = separatorIndex;
        }
    }

    /**
     * Success sets target and leaves message null; failure sets message and leaves target null.
     * Callers test message first.
     */
    private static final class AddressResolution {
        private final ResolvedProbeTarget target;
        private final String message;

        private AddressResolution(
                ResolvedProbeTarget target,
                String message) {
            this.target = target;
            this.message = message;
        }

        /**
         * Gives an empty list for a failure, so callers can test emptiness without a null check.
         */
        private java.util.List<ProbeAddress> addresses() {
            return target == null ? java.util.List.of() : target.addresses;
        }

        private static AddressResolution failure(String message) {
            return new AddressResolution(null, message);
        }

        private static AddressResolution success(
                java.util.List<ProbeAddress> addresses,
                String descriptor) {
            return new AddressResolution(
                    new ResolvedProbeTarget(addresses, descriptor),
                    null);
        }
    }

    /**
     * The addresses are copied into an unmodifiable list. connectData is derived once from the
     * descriptor, and is null when the descriptor is null or has no CONNECT_DATA.
     */
    static final class ResolvedProbeTarget {
        final java.util.List<ProbeAddress> addresses;
        final String descriptor;
        final String connectData;

        private ResolvedProbeTarget(
                java.util.List<ProbeAddress> addresses,
                String descriptor) {
            this.addresses = java.util.List.copyOf(addresses);
            this.descriptor = descriptor;
            this.connectData = extractConnectData(descriptor);
        }
    }

    private enum ProxyType {
        HTTP,
        SOCKS
    }

    /**
     * remoteDns matters only for SOCKS; HTTP settings from the http factory always have it false.
     */
    private static final class ProxySettings {
        private final ProxyType type;
        private final String host;
        private final int port;
        private final boolean remoteDns;

        private ProxySettings(
                ProxyType type,
                String host,
                int port,
                boolean remoteDns) {
            this.type = type;
            this.host = host;
            this.port = port;
            this.remoteDns = remoteDns;
        }

        private static ProxySettings http(String host, int port) {
            return new ProxySettings(ProxyType.HTTP, host, port, false);
        }

        private static ProxySettings socks(
                String host,
                int port,
                boolean remoteDns) {
            return new ProxySettings(
                    ProxyType.SOCKS,
                    host,
                    port,
                    remoteDns);
        }
    }

    /**
     * Each constant holds the message key that probeAddress reports for that failure.
     */
    private enum OracleNetProbeErrorType {
        LISTENER_DOWN("TNS_PING_LISTENER_DOWN"),
        LISTENER_REFUSED("TNS_PING_LISTENER_REFUSED"),
        NON_ORACLE_SERVICE("TNS_PING_NON_ORACLE_SERVICE");

        private final String messageKey;

        OracleNetProbeErrorType(final String messageKey) {
            this.messageKey = messageKey;
        }
    }

    /**
     * errorType is null on success and set on every failure that oracleNetHandshake builds.
     */
    private static final class OracleNetProbeResult {
        private final boolean success;
        private final OracleNetProbeErrorType errorType;

        private OracleNetProbeResult(
                final boolean success,
                final OracleNetProbeErrorType errorType) {
            this.success = success;
            this.errorType = errorType;
        }

        private static OracleNetProbeResult success() {
            return new OracleNetProbeResult(true, null);
        }

        private static OracleNetProbeResult failure(
                final OracleNetProbeErrorType errorType) {
            return new OracleNetProbeResult(false, errorType);
        }
    }

    /**
     * Every resolution path stores the host without surrounding quotes or brackets. proxy is
     * non-null only when the ADDRESS entry declared HTTPS_PROXY, and it then takes precedence over
     * the session proxy.
     */
    static final class ProbeAddress {
        final String host;
        final int port;
        final ProxySettings proxy;

        ProbeAddress(String host, int port) {
            this(host, port, null);
        }

        ProbeAddress(String host, int port, ProxySettings proxy) {
            this.host = host;
            this.port = port;
            this.proxy = proxy;
        }
    }
}
