package oracle.dbtools.db;

import java.sql.Connection;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * What is known about one connection: the name it is registered under, its JDBC URL and the
 * open connection, plus the parts of a {@code user/password@database [as role]} connect string
 * while a connect is being worked out.
 */
public class ConnectionDetails {
    private String name;
    private String url;
    private Connection conn;

    private String connectName;
    /**
     * Starts as none, and the setter and cloneFrom keep it non-null.
     */
    private TextSecret connectPassword = TextSecret.none();
    private String connectDB;
    private String role;
    private String edition;
    private int slash = -1;

    public ConnectionDetails() {
    }

    /** Details registered under their URL. */
    public ConnectionDetails(String url) {
        this(url, url);
    }

    public ConnectionDetails(String name, String url) {
        this.name = name;
        this.url = url;
    }

    /**
     * The parts of a connect string such as {@code scott/tiger@//host:1521/svc as sysdba}: the
     * user before the first "/", the password up to the "@", the database after it and an
     * {@code as <role>} tail. {@link #getSlash()} is where the "/" was, or -1 when there was none.
     */
    public static ConnectionDetails parse(String spec) {
        // A null spec leaves every part at its default and slash at -1.
        ConnectionDetails cd = new ConnectionDetails();
        cd.parseConnectString(spec);
        return cd;
    }

    /** Fills the connect-string parts from {@code spec}; see {@link #parse(String)}. */
    public void parseConnectString(String spec) {
        if (spec == null) {
            return;
        }
        String s = spec.trim();
        String lower = s.toLowerCase();
        // The last " as " counts, and only when no double quote follows it, so a quoted password
        // containing " as " is not cut. The role keeps the word: "as sysdba".
        int as = lower.lastIndexOf(" as ");
        if (as >= 0 && s.indexOf('"', as) < 0) {
            role = s.substring(as + 1).trim();
            s = s.substring(0, as).trim();
        }
        // The last "@" splits off the database, so a password may contain "@".
        int at = s.lastIndexOf('@');
        String cred = at >= 0 ? s.substring(0, at) : s;
        if (at >= 0) {
            connectDB = s.substring(at + 1).trim();
        }
        // The first "/" splits user from password, so the password may contain "/";
        // "scott/tiger@db" gives slash 5.
        slash = cred.indexOf('/');
        if (slash >= 0) {
            connectName = cred.substring(0, slash).trim();
            String pw = cred.substring(slash + 1);
            // The password is not trimmed; an empty one becomes none.
            connectPassword = pw.isEmpty() ? TextSecret.none()
                    : oracle.dbtools.core.secrets.Secrets.instance().of(pw.toCharArray(), true);
        } else {
            connectName = cred.trim();
        }
        // An empty user is stored as null.
        if (connectName != null && connectName.isEmpty()) {
            connectName = null;
        }
    }

    /** Copies every field of {@code other} into this one. */
    public void cloneFrom(ConnectionDetails other) {
        if (other == null) {
            return;
        }
        this.name = other.name;
        this.url = other.url;
        // The connection and password objects are shared with other, not duplicated.
        this.conn = other.conn;
        this.connectName = other.connectName;
        this.connectPassword = other.connectPassword == null ? TextSecret.none() : other.connectPassword;
        this.connectDB = other.connectDB;
        this.role = other.role;
        this.edition = other.edition;
        this.slash = other.slash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Connection getConn() {
        return conn;
    }

    public void setConn(Connection conn) {
        this.conn = conn;
    }

    /**
     * Same field as getConn.
     */
    public Connection getConnection() {
        return conn;
    }

    public void setConnection(Connection conn) {
        this.conn = conn;
    }

    public String getConnectName() {
        return connectName;
    }

    public void setConnectName(String connectName) {
        this.connectName = connectName;
    }

    /** Never null: an absent password is {@link TextSecret#none()}. */
    public TextSecret getConnectPassword() {
        return connectPassword;
    }

    public void setConnectPassword(TextSecret connectPassword) {
        this.connectPassword = connectPassword == null ? TextSecret.none() : connectPassword;
    }

    public String getConnectDB() {
        return connectDB;
    }

    public void setConnectDB(String connectDB) {
        this.connectDB = connectDB;
    }

    /** The role clause, e.g. "as sysdba", or null. */
    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    /** Position of the user/password separator in the connect string, or -1. */
    public int getSlash() {
        return slash;
    }

    public void setSlash(int slash) {
        this.slash = slash;
    }

    @Override
    public String toString() {
        return name != null ? name : url;
    }
}
