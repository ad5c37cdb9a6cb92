package oracle.dbtools.raptor.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One entry of a tnsnames.ora file: its alias and its connect descriptor, with the address parts
 * (host, port, service name or SID) read out of the descriptor when it has them.
 */
public class TCPTNSEntry {
    private static final String THIN = "jdbc:oracle:thin:@"; //$NON-NLS-1$

    private final String name;
    private final String descriptor;
    private final String host;
    private final String port;
    private final String serviceName;
    private final String sid;
    private final boolean singleAddress;

    public TCPTNSEntry(String name, String descriptor) {
        this.name = name;
        // Runs of whitespace, line breaks included, become one space, so the regexes below and the
        // URL built from it work on one line. A null descriptor becomes "", so every lookup finds
        // nothing and the address fields stay null.
        this.descriptor = descriptor == null ? "" : descriptor.replaceAll("\\s+", " ").trim(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        this.host = value("HOST"); //$NON-NLS-1$
        this.port = value("PORT"); //$NON-NLS-1$
        this.serviceName = value("SERVICE_NAME"); //$NON-NLS-1$
        this.sid = value("SID"); //$NON-NLS-1$
        // Several HOST entries cannot be put into a short URL without dropping addresses, so
        // getJDBCUrl keeps the whole descriptor for them.
        this.singleAddress = count("HOST") == 1; //$NON-NLS-1$
    }

    /**
     * Only the first match counts, wherever it is nested. The value ends at whitespace or ")", so
     * "(PORT = 1522)" gives "1522". The key goes into the pattern as is, so it must be a plain
     * word.
     */
    private String value(String key) {
        Matcher m = Pattern.compile("\\(\\s*" + key + "\\s*=\\s*([^)\\s]+)\\s*\\)", Pattern.CASE_INSENSITIVE) //$NON-NLS-1$ //$NON-NLS-2$
                .matcher(descriptor);
        return m.find() ? m.group(1) : null;
    }

    private int count(String key) {
        // Counts every "(KEY =" opening, at any nesting depth.
        Matcher m = Pattern.compile("\\(\\s*" + key + "\\s*=", Pattern.CASE_INSENSITIVE).matcher(descriptor); //$NON-NLS-1$ //$NON-NLS-2$
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    /** The alias, as written in the file. */
    public String getName() {
        return name;
    }

    /** The connect descriptor, e.g. "(DESCRIPTION=(ADDRESS=...)(CONNECT_DATA=...))". */
    public String getDescriptor() {
        return descriptor;
    }

    /** The text that follows "jdbc:oracle:thin:@" for this entry: its descriptor. */
    public String getSpecUrl() {
        return descriptor;
    }

    /**
     * A thin-driver URL: the short form {@code //host:port/service} (or {@code host:port:sid})
     * for a one-address entry, otherwise the whole descriptor.
     */
    public String getJDBCUrl() {
        if (singleAddress && host != null) {
            // With no PORT in the descriptor the URL uses 1521.
            String p = port != null ? port : "1521"; //$NON-NLS-1$
            String protocol = value("PROTOCOL"); //$NON-NLS-1$
            // The protocol is read on each call, not kept. Any protocol other than TCP keeps the
            // whole descriptor.
            boolean plainTcp = protocol == null || "TCP".equals(protocol.toUpperCase(Locale.US)); //$NON-NLS-1$
            // A service name wins over a SID when both are present.
            if (plainTcp && serviceName != null) {
                return THIN + "//" + host + ":" + p + "/" + serviceName; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            if (plainTcp && sid != null) {
                // Host db1 with no port and SID ORCL gives "jdbc:oracle:thin:@db1:1521:ORCL".
                return THIN + host + ":" + p + ":" + sid; //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return THIN + descriptor;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getSid() {
        return sid;
    }

    @Override
    public String toString() {
        return name;
    }
}
