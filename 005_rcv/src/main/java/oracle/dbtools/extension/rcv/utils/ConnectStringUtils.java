package oracle.dbtools.extension.rcv.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import oracle.dbtools.extension.rcv.models.ConnectString;
import oracle.dbtools.extension.rcv.models.RCVContext;
import oracle.dbtools.extension.rcv.models.SCAN;
import oracle.dbtools.extension.rcv.models.SCANListener;
import oracle.dbtools.extension.rcv.models.ora.Node;
import oracle.dbtools.extension.rcv.models.ora.OraConfig;

/**
 * Utility class for building and normalising database connect strings.
 *
 * <p>{@link #buildConnectString(String, String, String, Optional)} returns a
 * structured {@link ConnectString} object instead of a raw string.
 * Callers that require a plain {@code String} can call
 * {@link ConnectString#toString()}.</p>
 *
 * <p>{@link #toNormalizedDescriptor(ConnectString)} operates directly on
 * a {@link ConnectString} instance.  For cases where only a raw string is
 * available, {@link #normalizeConnectDescriptor(String)} is provided as a
 * static helper.</p>
 */
public final class ConnectStringUtils {

    /**
     * Matches any text wrapped in outer parentheses; balance is not checked.
     */
    private static final String CONNECT_DESCRIPTOR_PATTERN = "^\\(.*\\)$";
    /**
     * Requires host, colon, digits and a slash before a service, e.g. "db1:1521/orcl"; a bare host
     * or missing port fails.
     */
    private static final String EASY_CONNECT_PATTERN = "^.+:\\d+/.+$";
    private static final int DEFAULT_PORT = 1521;

    private static final String TCP = "TCP";
    private static final String TCPS = "TCPS";

    private ConnectStringUtils() {
        // utility class
    }

    /**
     * Builds a {@link ConnectString} for the given database. The host and port
     * are taken from the SCAN listener when available, otherwise from
     * listener.ora, otherwise the local host on the default port is used.
     *
     * @param dbUniqueName     DB_UNIQUE_NAME / SID (used for listener.ora
     *                         lookup)
     * @param oracleHome       ORACLE_HOME path (used for SCAN listener
     *                         discovery)
     * @param oracleSid        ORACLE_SID for direct SID-based connections
     * @param preferredServiceName when present, takes precedence over
     *                         {@code oracleSid}
     * @return a fully-populated {@link ConnectString}
     */
    public static ConnectString buildConnectString(String dbUniqueName,
                                                   String oracleHome,
                                                   String oracleSid,
                                                   Optional<String> preferredServiceName) {
        HostPort hostPort = resolveHostPort(dbUniqueName, oracleHome);

        ConnectString.Builder builder =
                new ConnectString.Builder(hostPort.getHost(),
                                          hostPort.getPort(),
                                          preferredServiceName.orElse(null));

        // Only for TCPS is the wallet location from sqlnet.ora attached; when sqlnet.ora or the
        // parameter is missing the string carries no wallet.
        if (TCPS.equalsIgnoreCase(hostPort.getProtocol())) {
            builder.protocol("tcps");
            getWalletLocationFromSqlnet(dbUniqueName)
                    .ifPresent(wl -> builder.ezConnectParameter("wallet_location", wl));
        }

        // The SID is set only when no service name is given and the SID is non-blank; otherwise
        // the builder gets a null service and no SID.
        if (preferredServiceName.isEmpty() && oracleSid != null && !oracleSid.isBlank()) {
            builder.sid(oracleSid);
        }

        return builder.build();
    }

    /**
     * Returns {@code true} if {@code connectString} is a non-empty string that
     * matches a parenthesized connect descriptor or an Easy Connect pattern.
     *
     * @param connectString the string to validate
     * @return {@code true} if valid
     */
    public static boolean validate(String connectString) {
        if (connectString == null || connectString.isBlank()) {
            return false;
        }
        if (connectString.matches(CONNECT_DESCRIPTOR_PATTERN)) {
            return true;
        }
        return connectString.matches(EASY_CONNECT_PATTERN);
    }

    /**
     * Returns the normalised (human-readable) descriptor form of a
     * {@link ConnectString}, i.e. {@link #normalizeConnectDescriptor(String)}
     * applied to {@code connectString.toString()}.
     *
     * <p>The bootstrap easy-connect prefix ({@code "/@"} or {@code "/"}) is
     * stripped; all other content is returned unchanged.</p>
     *
     * @param connectString the connect string to normalise
     * @return normalised descriptor string
     */
    public static String toNormalizedDescriptor(ConnectString connectString) {
        return normalizeConnectDescriptor(connectString.toString());
    }

    /**
     * Accepts a raw (already-built) connect string value and returns its
     * normalised form.  Use when you cannot obtain a
     * {@link ConnectString} reference directly (e.g. when only the string is
     * available from a prior call).
     *
     * @param rawConnectString raw string, e.g. {@code /@HOST=db1:1521/SID=mydb}
     * @return normalised descriptor string
     */
    public static String normalizeConnectDescriptor(String rawConnectString) {
        if (rawConnectString == null || rawConnectString.isBlank()) {
            return "";
        }
        // "/@" is checked before "/" so both characters are removed, e.g. "/@HOST=db1" becomes
        // "HOST=db1" rather than "@HOST=db1".
        if (rawConnectString.startsWith("/@")) {
            return rawConnectString.substring(2);
        }
        if (rawConnectString.startsWith("/")) {
            return rawConnectString.substring(1);
        }
        return rawConnectString;
    }

    /**
     * Returns the first non-empty comma-separated name, e.g. " ,a, b" gives "a"; if all are empty,
     * the whole trimmed input comes back. Null input throws.
     */
    public static String extractFirstServiceName(String serviceNames) {
        return Arrays.stream(serviceNames.split(","))
                .map(String::trim)
                .filter(service -> !service.isEmpty())
                .findFirst()
                .orElse(serviceNames.trim());
    }

    // ------------------------------------------------------------------ //
    //  Private helpers – host/port resolution                             //
    // ------------------------------------------------------------------ //

    private static HostPort resolveHostPort(String dbUniqueName, String oracleHome) {
        // Order: a SCAN listener with a TCP or TCPS endpoint, then listener.ora, then the SCAN
        // name with TCP, then the local host on 1521 over TCP.
        Optional<HostPort> scanHostPortOptional = resolveHostPortFromScan(oracleHome);
        if (scanHostPortOptional.isPresent()) {
            HostPort scanHostPort = scanHostPortOptional.get();
            // A SCAN found without listener endpoints has no protocol, so listener.ora is
            // preferred over guessing one.
            if (scanHostPort.hasKnownProtocol()) {
                return scanHostPort;
            }

            Optional<HostPort> listenerHostPortOptional = resolveHostPortFromListener(dbUniqueName);
            return listenerHostPortOptional.orElseGet(
                    () -> scanHostPort.withDefaultProtocol(TCP));
        }

        Optional<HostPort> listenerHostPortOptional = resolveHostPortFromListener(dbUniqueName);
        return listenerHostPortOptional.orElseGet(
                () -> new HostPort(RCVContext.getLocalHost(true), DEFAULT_PORT, TCP));
    }

    private static Optional<HostPort> resolveHostPortFromScan(String oracleHome) {
        Optional<SCAN> scanOptional = SCAN.getInstance(oracleHome);
        if (scanOptional.isEmpty()) {
            return Optional.empty();
        }

        SCAN scan = scanOptional.get();
        Optional<HostPort> scanListenerHostPort =
                determineHostPortFromScanListeners(oracleHome, scan.getNetworkNum(), scan.getName());
        return scanListenerHostPort.isPresent()
                ? scanListenerHostPort
                : Optional.of(new HostPort(scan.getName(), DEFAULT_PORT, null));
    }

    private static Optional<HostPort> determineHostPortFromScanListeners(String oracleHome,
                                                                         int networkNumber,
                                                                         String host) {
        Optional<SCANListener> listenerOptional =
                SCANListener.getListenerWithNetworkNum(oracleHome, networkNumber);
        if (listenerOptional.isEmpty()) {
            return Optional.empty();
        }
        SCANListener.Endpoint[] endpoints = listenerOptional.get().getEndpoints();
        if (endpoints.length == 0) {
            return Optional.empty();
        }

        // TCP is preferred over TCPS whatever the endpoint order; null endpoints and protocols are
        // skipped.
        Optional<SCANListener.Endpoint> tcpEndpoint =
                Arrays.stream(endpoints)
                        .filter(e -> e != null && e.getProtocol() != null
                                && e.getProtocol().equalsIgnoreCase(TCP))
                        .findFirst();
        if (tcpEndpoint.isPresent()) {
            // The SCAN name is used as host, not any address from the endpoint.
            return Optional.of(new HostPort(host, tcpEndpoint.get().getPort(), TCP));
        }

        Optional<SCANListener.Endpoint> tcpsEndpoint =
                Arrays.stream(endpoints)
                        .filter(e -> e != null && e.getProtocol() != null
                                && e.getProtocol().equalsIgnoreCase(TCPS))
                        .findFirst();
        if (tcpsEndpoint.isPresent()) {
            return Optional.of(new HostPort(host, tcpsEndpoint.get().getPort(), TCPS));
        }

        return Optional.empty();
    }

    private static Optional<HostPort> resolveHostPortFromListener(String dbUniqueName) {
        String listenerOraFile = String.join(File.separator,
                TnsnamesHelper.getDefaultTnsAdmin(dbUniqueName), "listener.ora");
        if (!Files.exists(Paths.get(listenerOraFile))) {
            return Optional.empty();
        }

        OraConfig listenerOra = OraConfig.load(listenerOraFile);
        // The first listener entry giving a usable address wins; later entries are not read.
        for (Node<String> entry : listenerOra.getEntries()) {
            Optional<HostPort> hostPort = resolveHostPortFromListenerEntry(listenerOra, entry);
            if (hostPort.isPresent()) {
                return hostPort;
            }
        }

        return Optional.empty();
    }

    private static Optional<HostPort> resolveHostPortFromListenerEntry(OraConfig listenerOra,
                                                                       Node<String> entry) {
        List<Node<String>> addressEntries = entry.getAllNodes("ADDRESS");
        if (addressEntries.isEmpty()) {
            return Optional.empty();
        }

        Predicate<Node<String>> isTcpProtocol = addressEntry -> {
            Node<String> p = addressEntry.getNode("PROTOCOL");
            // Assumes getParameterValue is non-null for a present PROTOCOL node; a null would
            // throw here.
            return p != null && listenerOra.getParameterValue(p).equalsIgnoreCase(TCP);
        };
        Predicate<Node<String>> isTcpsProtocol = addressEntry -> {
            Node<String> p = addressEntry.getNode("PROTOCOL");
            return p != null && listenerOra.getParameterValue(p).equalsIgnoreCase(TCPS);
        };

        // All TCP addresses are tried before any TCPS one, so TCP wins within an entry regardless
        // of order.
        for (Node<String> addressEntry : addressEntries) {
            if (!isTcpProtocol.test(addressEntry)) {
                continue;
            }
            Optional<HostPort> hp = toHostPort(listenerOra, addressEntry, TCP);
            if (hp.isPresent()) {
                return hp;
            }
        }

        for (Node<String> addressEntry : addressEntries) {
            if (!isTcpsProtocol.test(addressEntry)) {
                continue;
            }
            Optional<HostPort> hp = toHostPort(listenerOra, addressEntry, TCPS);
            if (hp.isPresent()) {
                return hp;
            }
        }

        return Optional.empty();
    }

    private static Optional<HostPort> toHostPort(OraConfig listenerOra,
                                                 Node<String> addressEntry,
                                                 String protocol) {
        Node<String> hostEntry = addressEntry.getNode("HOST");
        Node<String> portEntry = addressEntry.getNode("PORT");
        if (hostEntry == null || portEntry == null) {
            return Optional.empty();
        }

        String host = listenerOra.getParameterValue(hostEntry);
        String portValue = listenerOra.getParameterValue(portEntry);
        if (host == null || host.isBlank() || portValue == null || portValue.isBlank()) {
            return Optional.empty();
        }

        try {
            // A non-numeric port skips just this address, letting the loop try the next one.
            int port = Integer.parseInt(portValue.strip());
            return Optional.of(new HostPort(host, port, protocol));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    private static Optional<String> getWalletLocationFromSqlnet(String dbUniqueName) {
        String sqlnetOraFile = String.join(File.separator,
                TnsnamesHelper.getDefaultTnsAdmin(dbUniqueName), "sqlnet.ora");
        if (!Files.exists(Paths.get(sqlnetOraFile))) {
            return Optional.empty();
        }
        // Looks up WALLET_LOCATION, then SOURCE, then METHOD_DATA, then DIRECTORY.
        return OraConfig.load(sqlnetOraFile).findParameterValueByPath(
                "WALLET_LOCATION", "SOURCE", "METHOD_DATA", "DIRECTORY");
    }

    // ------------------------------------------------------------------ //
    //  Internal value type                                                //
    // ------------------------------------------------------------------ //

    private static final class HostPort {
        private final String host;
        private final int port;
        private final String protocol;

        private HostPort(String host, int port, String protocol) {
            this.host = host;
            this.port = port;
            this.protocol = protocol;
        }

        private String getHost() {
            return host;
        }

        private int getPort() {
            return port;
        }

        private String getProtocol() {
            return protocol;
        }

        private boolean hasKnownProtocol() {
            return protocol != null && !protocol.isBlank();
        }

        /**
         * Returns the same instance if a protocol is already known, so an existing one is never
         * overwritten.
         */
        private HostPort withDefaultProtocol(String defaultProtocol) {
            if (hasKnownProtocol()) {
                return this;
            }
            return new HostPort(host, port, defaultProtocol);
        }
    }
}
