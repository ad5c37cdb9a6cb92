// Stand-in for the maker's JDBC driver: accepts jdbc:oracle:thin: URLs naming this machine and hands
// each service on to its own H2 database (Oracle compatibility mode) kept in the folder named by
// the system property dbtools.db.dir or the environment variable DBTOOLS_DB_DIR.
package oracle.jdbc.driver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.net.jdbc.nl.NLParamParser;
import oracle.net.jdbc.nl.NVPair;

/**
 * Registers itself with DriverManager when the class loads. It reads the URL's user and password,
 * then resolves the connect target from EZConnect forms, host:port:sid, descriptors or
 * tnsnames.ora aliases, and fills in wallet credentials when no user is given. It then opens an H2
 * file database named after the service and wraps that connection in a driver-typed proxy. Unlike
 * the real driver, no listener is ever contacted, and each service is just a local H2 file.
 */
public class OracleDriver implements Driver {

    public static final String DB_DIR_PROPERTY = "dbtools.db.dir";
    public static final String DB_DIR_ENV = "DBTOOLS_DB_DIR";

    /**
     * The oci prefixes are served exactly like thin here, with no native client library loaded,
     * unlike the real OCI driver.
     */
    private static final String[] PREFIXES = { "jdbc:oracle:thin:", "jdbc:oracle:oci8:", "jdbc:oracle:oci:" };

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Where a URL leads: a host (must be local) and a service or SID. */
    static final class Target {
        String host;
        int port = 1521;
        String service;
    }

    @Override
    public boolean acceptsURL(String url) {
        if (url == null) {
            return false;
        }
        for (String p : PREFIXES) {
            if (url.regionMatches(true, 0, p, 0, p.length())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties props = new Properties();
        if (info != null) {
            props.putAll(info);
        }
        String rest = url.substring(url.indexOf(':', "jdbc:oracle:".length()) + 1);
        int at = rest.indexOf('@');
        if (at > 0) {
            // jdbc:oracle:thin:user/password@target
            String credentials = rest.substring(0, at);
            int slash = credentials.indexOf('/');
            props.setProperty("user", slash < 0 ? credentials : credentials.substring(0, slash));
            if (slash >= 0) {
                props.setProperty("password", credentials.substring(slash + 1));
            }
        }
        String spec = at >= 0 ? rest.substring(at + 1).trim() : rest.trim();
        Target target = resolve(spec, props);
        if (props.getProperty("user") == null) {
            walletCredentials(spec, props);
        }
        return open(url, target, props);
    }

    /** Secure external password store: user and password for the connect string from the wallet. */
    private static void walletCredentials(String spec, Properties props) {
        String location = props.getProperty("oracle.net.wallet_location", props.getProperty("oracle.net.tns_admin"));
        if (location == null) {
            return;
        }
        try {
            if (location.trim().startsWith("(")) {
                NVPair root = new NLParamParser(new java.io.StringReader("W=" + location.trim())).getNLPListElement("W");
                NVPair dir = find(root, "DIRECTORY");
                if (dir == null) {
                    return;
                }
                location = dir.getAtom();
            }
            oracle.security.pki.OracleWallet wallet = new oracle.security.pki.OracleWallet();
            if (!wallet.exists(location)) {
                return;
            }
            wallet.open(location, null);
            oracle.security.pki.OracleSecretStore store = wallet.getSecretStore();
            String user = store.getCredentialUser(spec);
            char[] password = store.getCredentialPassword(spec);
            if (user != null && password != null) {
                props.setProperty("user", user);
                props.setProperty("password", new String(password));
            }
        } catch (Exception e) {
            // no usable wallet: the logon fails for want of credentials
        }
    }

    /** Works out host and service from the part after '@'. */
    static Target resolve(String spec, Properties props) throws SQLException {
        if (spec.startsWith("(")) {
            return fromDescriptor(spec);
        }
        int q = spec.indexOf('?');
        if (q >= 0) {
            spec = spec.substring(0, q);
        }
        String lower = spec.toLowerCase(Locale.ROOT);
        if (lower.startsWith("ldap")) {
            throw new SQLException("IO Error: directory naming is not served by the database stand-in", "08006", 17002);
        }
        if (lower.startsWith("tcp://") || lower.startsWith("tcps://")) {
            spec = spec.substring(spec.indexOf("//"));
        }
        if (spec.isEmpty()) {
            // bequeath / default local database
            Target t = new Target();
            t.host = "localhost";
            t.service = defaultSid();
            return t;
        }
        if (!spec.startsWith("//") && spec.indexOf(':') < 0 && spec.indexOf('/') < 0) {
            String descriptor = lookupAlias(spec, props);
            if (descriptor == null) {
                throw new SQLException("ORA-12154: Cannot connect to database. Could not find alias " + spec
                        + " in tnsnames.ora.", "08006", 12154);
            }
            return fromDescriptor(descriptor);
        }
        if (spec.startsWith("//")) {
            spec = spec.substring(2);
        }
        Target t = new Target();
        String hostPort;
        String service = null;
        int slash = spec.indexOf('/');
        boolean sidForm = false;
        if (slash >= 0) {
            hostPort = spec.substring(0, slash);
            service = spec.substring(slash + 1);
            int extra = service.indexOf(':'); // service:server
            if (extra >= 0) {
                service = service.substring(0, extra);
            }
            extra = service.indexOf('/'); // service/instance
            if (extra >= 0) {
                service = service.substring(0, extra);
            }
        } else {
            hostPort = spec;
            sidForm = true;
        }
        String host = hostPort;
        String port = null;
        if (host.startsWith("[")) {
            int close = host.indexOf(']');
            String after = host.substring(close + 1);
            host = host.substring(1, close);
            if (after.startsWith(":")) {
                port = after.substring(1);
            }
        } else {
            int colon = host.indexOf(':');
            if (colon >= 0) {
                port = host.substring(colon + 1);
                host = host.substring(0, colon);
            }
        }
        if (sidForm && port != null) {
            // host:port:sid
            int colon = port.indexOf(':');
            if (colon >= 0) {
                service = port.substring(colon + 1);
                port = port.substring(0, colon);
            }
        }
        t.host = host;
        if (port != null && !port.isEmpty()) {
            try {
                t.port = Integer.parseInt(port.trim());
            } catch (NumberFormatException e) {
                throw new SQLException("ORA-12545: invalid port " + port, "08006", 12545);
            }
        }
        t.service = service == null || service.isEmpty() ? defaultSid() : service;
        return t;
    }

    private static String defaultSid() {
        String sid = System.getenv("ORACLE_SID");
        return sid == null || sid.isEmpty() ? "ORCL" : sid;
    }

    /** Reads a (DESCRIPTION=...) text; the first local ADDRESS is used. */
    static Target fromDescriptor(String descriptor) throws SQLException {
        NVPair root;
        try {
            root = new NLParamParser(new java.io.StringReader("X=" + descriptor)).getNLPListElement("X");
        } catch (Exception e) {
            throw new SQLException("ORA-12153: invalid connect descriptor: " + descriptor, "08006", 12153, e);
        }
        Target t = new Target();
        NVPair connectData = find(root, "CONNECT_DATA");
        if (connectData != null) {
            String service = atom(connectData, "SERVICE_NAME");
            if (service == null) {
                service = atom(connectData, "SID");
            }
            t.service = service;
        }
        if (t.service == null || t.service.isEmpty()) {
            t.service = defaultSid();
        }
        java.util.List<NVPair> addresses = new java.util.ArrayList<>();
        collect(root, "ADDRESS", addresses);
        Target remote = null;
        for (NVPair address : addresses) {
            String protocol = atom(address, "PROTOCOL");
            if (protocol != null && (protocol.equalsIgnoreCase("beq") || protocol.equalsIgnoreCase("ipc"))) {
                t.host = "localhost";
                return t;
            }
            String host = atom(address, "HOST");
            String port = atom(address, "PORT");
            if (host == null) {
                continue;
            }
            Target candidate = new Target();
            candidate.host = host;
            candidate.service = t.service;
            try {
                candidate.port = port == null ? 1521 : Integer.parseInt(port.trim());
            } catch (NumberFormatException e) {
                candidate.port = 1521;
            }
            if (isLocal(host)) {
                return candidate;
            }
            if (remote == null) {
                remote = candidate;
            }
        }
        if (remote != null) {
            return remote;
        }
        throw new SQLException("ORA-12153: connect descriptor names no address: " + descriptor, "08006", 12153);
    }

    private static NVPair find(NVPair node, String name) {
        if (node.getName() != null && node.getName().equalsIgnoreCase(name)) {
            return node;
        }
        for (int i = 0; i < node.getListSize(); i++) {
            NVPair found = find(node.getListElement(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collect(NVPair node, String name, java.util.List<NVPair> out) {
        if (node.getName() != null && node.getName().equalsIgnoreCase(name)) {
            out.add(node);
        }
        for (int i = 0; i < node.getListSize(); i++) {
            collect(node.getListElement(i), name, out);
        }
    }

    private static String atom(NVPair node, String name) {
        for (int i = 0; i < node.getListSize(); i++) {
            NVPair child = node.getListElement(i);
            if (child.getName() != null && child.getName().equalsIgnoreCase(name)) {
                return child.getAtom();
            }
        }
        return null;
    }

    /** Finds a tnsnames.ora alias in oracle.net.tns_admin (connection property, then system property) or TNS_ADMIN. */
    private static String lookupAlias(String alias, Properties props) {
        String[] dirs = { props.getProperty("oracle.net.tns_admin"), System.getProperty("oracle.net.tns_admin"),
                System.getenv("TNS_ADMIN"),
                System.getenv("ORACLE_HOME") == null ? null : System.getenv("ORACLE_HOME") + "/network/admin" };
        for (String dir : dirs) {
            if (dir == null || dir.isEmpty()) {
                continue;
            }
            File f = new File(dir, "tnsnames.ora");
            if (!f.isFile()) {
                continue;
            }
            try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                NLParamParser parser = new NLParamParser(r);
                for (String name : parser.getNLPAllNames()) {
                    if (name.equalsIgnoreCase(alias)) {
                        return parser.getNLPListElement(name).valueToString();
                    }
                }
            } catch (Exception e) {
                // an unreadable file is skipped like a missing one
            }
        }
        return null;
    }

    static boolean isLocal(String host) {
        String h = host.trim().toLowerCase(Locale.ROOT);
        if (h.startsWith("\"") && h.endsWith("\"") && h.length() > 1) {
            h = h.substring(1, h.length() - 1);
        }
        if (h.startsWith("[") && h.endsWith("]")) {
            h = h.substring(1, h.length() - 1);
        }
        return h.equals("localhost") || h.equals("127.0.0.1") || h.equals("::1") || h.equals("0:0:0:0:0:0:0:1");
    }

    /** The folder holding the H2 databases, one per service name. */
    public static File databaseFolder() {
        String dir = System.getProperty(DB_DIR_PROPERTY);
        if (dir == null || dir.isEmpty()) {
            dir = System.getenv(DB_DIR_ENV);
        }
        if (dir == null || dir.isEmpty()) {
            dir = new File(System.getProperty("java.io.tmpdir"), "dbtools-db").getPath();
        }
        return new File(dir).getAbsoluteFile();
    }

    private static OracleConnection open(String url, Target target, Properties props) throws SQLException {
        if (!isLocal(target.host)) {
            // Unlike the real driver, which opens a network connection to any reachable listener,
            // only loopback host names are served. Any other host fails with error 17002, and the
            // port is never used to connect.
            throw Errors.networkFailure(target.host, target.port);
        }
        String user = props.getProperty("user");
        String password = props.getProperty("password");
        if (user == null || user.isEmpty()) {
            throw new SQLException("ORA-01017: invalid username/password; logon denied (no user name given)", "72000", 1017);
        }
        if (password == null) {
            throw new SQLException("ORA-01005: null password given; logon denied", "72000", 1005);
        }
        String service = target.service.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.$#-]", "_");
        File folder = databaseFolder();
        folder.mkdirs();
        String h2url = "jdbc:h2:" + new File(folder, service).getPath().replace('\\', '/')
                + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";
        Properties h2props = new Properties();
        // user names are case-insensitive as in the real database; passwords are not
        h2props.setProperty("user", user.startsWith("\"") ? user.replace("\"", "") : user.toUpperCase(Locale.ROOT));
        h2props.setProperty("password", password);
        Connection h2;
        try {
            // Users and passwords are checked by the H2 database file for the service, not by any
            // real database server.
            h2 = new org.h2.Driver().connect(h2url, h2props);
        } catch (SQLException e) {
            throw Errors.translate(e);
        }
        String schema = h2props.getProperty("user");
        prepareSession(h2, schema);
        String newPassword = props.getProperty("oracle.jdbc.newPassword");
        // In the real driver this property replaces an expired password during logon; here the
        // logon must already succeed with the old password, and ALTER USER is then run on H2.
        if (newPassword != null) {
            try (PreparedStatement ps = h2.prepareStatement("ALTER USER \"" + schema + "\" SET PASSWORD ?")) {
                ps.setString(1, newPassword);
                ps.execute();
            } catch (SQLException e) {
                h2.close();
                throw Errors.translate(e);
            }
        }
        return Wrappers.connection(h2, new Wrappers.Session(url, schema, target.service));
    }

    /** Each user works in a schema of its own name, as in the real database. */
    private static void prepareSession(Connection h2, String schema) {
        // Unlike the real database, where a user's schema exists together with the user, the
        // schema is created here at each logon when the H2 user has the right to do so; otherwise
        // the logon goes on without it.
        String q = "\"" + schema.replace("\"", "\"\"") + "\"";
        try (Statement st = h2.createStatement()) {
            try {
                st.execute("CREATE SCHEMA IF NOT EXISTS " + q + " AUTHORIZATION " + q);
            } catch (SQLException e) {
                // not an administrator: work in whatever schema exists
            }
            try {
                // common dictionary column names that are keywords in H2
                st.execute("SET NON_KEYWORDS VALUE, KEY");
            } catch (SQLException e) {
                // older syntax: keep the keywords
            }
            try {
                st.execute("SET SCHEMA " + q);
                st.execute("SET SCHEMA_SEARCH_PATH " + q + ", PUBLIC");
            } catch (SQLException e) {
                // the default schema stays
            }
            OracleFunctions.install(st);
        } catch (SQLException e) {
            // a session without the extras still works
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[] { new DriverPropertyInfo("user", info == null ? null : info.getProperty("user")),
                new DriverPropertyInfo("password", null) };
    }

    @Override
    public int getMajorVersion() {
        // Fixed at 23.0 regardless of the H2 version underneath; the real driver reports its own
        // release.
        return 23;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
