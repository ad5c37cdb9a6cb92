package oracle.dbtools.raptor.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.common.utils.UtilResources;

/**
 * Finds and reads tnsnames.ora. The folder comes from the {@code oracle.net.tns_admin} system
 * property (SET TNS), else the TNS_ADMIN environment variable, else
 * {@code $ORACLE_HOME/network/admin}; a {@code .tnsnames.ora} in the home folder or a
 * tnsnames.ora in the working directory is used when none of those has one.
 */
public final class TNSHelper {
    private static final Logger LOGGER = Logger.getLogger(TNSHelper.class.getName());
    private static final String TNSNAMES = "tnsnames.ora"; //$NON-NLS-1$

    private TNSHelper() {
    }

    /** The Oracle home: the ORACLE_HOME environment variable or system property, or null. */
    public static String getOracleHome() {
        String home = System.getenv("ORACLE_HOME"); //$NON-NLS-1$
        if (home == null || home.isEmpty()) {
            home = System.getProperty("oracle.home"); //$NON-NLS-1$
        }
        return home == null || home.isEmpty() ? null : home;
    }

    /**
     * The places searched, in order, as label and folder; the last entry is the location
     * actually used.
     */
    public static LinkedHashMap<String, String> getTNSLookupLocations() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (String[] c : candidates()) {
            map.put(c[0], c[1]);
        }
        // The same search as getTNSEntries. The value is "" when no place has a file.
        File used = findTnsnamesFile();
        map.put("Location used", used != null ? used.getParent() : ""); //$NON-NLS-1$ //$NON-NLS-2$
        return map;
    }

    /**
     * List order is search order: a later place is only used when no earlier one holds the file.
     * The home and working folders are always listed, even if their property is unset.
     */
    private static List<String[]> candidates() {
        List<String[]> list = new ArrayList<>();
        String prop = System.getProperty("oracle.net.tns_admin"); //$NON-NLS-1$
        if (prop != null && !prop.isEmpty()) {
            list.add(new String[] { "SET TNS / oracle.net.tns_admin", prop }); //$NON-NLS-1$
        }
        String env = System.getenv("TNS_ADMIN"); //$NON-NLS-1$
        if (env != null && !env.isEmpty()) {
            list.add(new String[] { "TNS_ADMIN Environment variable", env }); //$NON-NLS-1$
        }
        String home = getOracleHome();
        if (home != null) {
            list.add(new String[] { "ORACLE_HOME", new File(home, "network" + File.separator + "admin").getPath() }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        list.add(new String[] { "USER Home dir", System.getProperty("user.home") }); //$NON-NLS-1$ //$NON-NLS-2$
        list.add(new String[] { "Current directory", System.getProperty("user.dir") }); //$NON-NLS-1$ //$NON-NLS-2$
        return list;
    }

    private static File findTnsnamesFile() {
        for (String[] c : candidates()) {
            // A missing user.home or user.dir leaves a null folder, which is skipped.
            if (c[1] == null) {
                continue;
            }
            File dir = new File(c[1]);
            File f = new File(dir, TNSNAMES);
            if (f.isFile()) {
                return f;
            }
            // Only the home folder also accepts the hidden name. A plain tnsnames.ora there still
            // comes first.
            if ("USER Home dir".equals(c[0])) { //$NON-NLS-1$
                File hidden = new File(dir, "." + TNSNAMES); //$NON-NLS-1$
                if (hidden.isFile()) {
                    return hidden;
                }
            }
        }
        return null;
    }

    /** The folder holding the tnsnames.ora in use, or null when there is none. */
    public static String getTnsnamesDir() {
        // The property wins even when its folder holds no tnsnames.ora; every other place needs
        // the file to exist.
        String prop = System.getProperty("oracle.net.tns_admin"); //$NON-NLS-1$
        if (prop != null && !prop.isEmpty()) {
            return prop;
        }
        File f = findTnsnamesFile();
        return f == null ? null : f.getParent();
    }

    /** Every entry of the tnsnames.ora in use, in file order; empty when there is none. */
    public static ArrayList<TCPTNSEntry> getTNSEntries() {
        ArrayList<TCPTNSEntry> entries = new ArrayList<>();
        File f = findTnsnamesFile();
        if (f == null) {
            return entries;
        }
        try {
            // Read as UTF-8. The file's folder is passed on so relative IFILE paths resolve
            // against it.
            parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), f.getParentFile(), entries, 0);
        } catch (IOException e) {
            // A file that cannot be read is logged, and the list stays empty.
            LOGGER.log(Level.WARNING, UtilResources.format(UtilResources.TNSHelper_20, f.getPath()), e);
        }
        return entries;
    }

    /** The entry with that alias (ignoring case), or null. */
    public static TCPTNSEntry getEntry(String name) {
        if (name == null) {
            return null;
        }
        // Reads and parses the file again on every call. With duplicate aliases, the first in file
        // order wins.
        for (TCPTNSEntry e : getTNSEntries()) {
            if (e.getName().equalsIgnoreCase(name.trim())) {
                return e;
            }
        }
        return null;
    }

    /**
     * Reads "alias[,alias] = (descriptor)" entries; "#" starts a comment and IFILE includes
     * another file.
     */
    private static void parse(String text, File dir, List<TCPTNSEntry> out, int depth) {
        StringBuilder clean = new StringBuilder();
        // '#' cuts the rest of the line, even inside a descriptor. The line breaks are kept so an
        // IFILE value ends at its own line.
        for (String line : text.split("\r?\n")) { //$NON-NLS-1$
            int hash = line.indexOf('#');
            clean.append(hash >= 0 ? line.substring(0, hash) : line).append('\n');
        }
        String s = clean.toString();
        int i = 0;
        int n = s.length();
        while (i < n) {
            // The text before '=' is a list of aliases: "A, B = (DESCRIPTION=...)" gives two
            // entries with the same descriptor.
            int eq = s.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String names = s.substring(i, eq).trim();
            int j = eq + 1;
            while (j < n && Character.isWhitespace(s.charAt(j))) {
                j++;
            }
            if (j < n && s.charAt(j) == '(') {
                int level = 0;
                int k = j;
                // Stops at the parenthesis that closes the outer one. If the parentheses never
                // balance, k reaches the end and the descriptor runs to the end of the text.
                for (; k < n; k++) {
                    char c = s.charAt(k);
                    if (c == '(') {
                        level++;
                    } else if (c == ')') {
                        level--;
                        if (level == 0) {
                            break;
                        }
                    }
                }
                String desc = s.substring(j, Math.min(k + 1, n));
                for (String alias : names.split(",")) { //$NON-NLS-1$
                    if (!alias.trim().isEmpty()) {
                        out.add(new TCPTNSEntry(alias.trim(), desc));
                    }
                }
                // Scanning goes on after the closing parenthesis, so the '=' signs inside a
                // descriptor are never taken as new entries.
                i = k + 1;
            } else {
                int end = s.indexOf('\n', j);
                if (end < 0) {
                    end = n;
                }
                // Any value other than IFILE that does not start with "(" is skipped to the end of
                // its line. Includes go at most five levels below the top file, which also stops a
                // file that includes itself.
                if (names.equalsIgnoreCase("IFILE") && depth < 5) { //$NON-NLS-1$
                    // Quotes are removed. A relative path is taken from the folder of the file
                    // that holds the IFILE.
                    File inc = new File(s.substring(j, end).trim().replace("\"", "")); //$NON-NLS-1$ //$NON-NLS-2$
                    if (!inc.isAbsolute()) {
                        inc = new File(dir, inc.getPath());
                    }
                    try {
                        parse(new String(Files.readAllBytes(inc.toPath()), StandardCharsets.UTF_8), inc.getParentFile(), out,
                                depth + 1);
                    } catch (IOException e) {
                        // An include that cannot be read is skipped; the rest of the current file
                        // is still read.
                        LOGGER.log(Level.FINE, e.getMessage(), e);
                    }
                }
                i = end;
            }
        }
    }
}
