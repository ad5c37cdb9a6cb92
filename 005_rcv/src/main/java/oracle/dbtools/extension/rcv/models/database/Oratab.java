/*
 * Reads oratab files, each line mapping a SID to an Oracle home, into entries, and looks up a home
 * by SID. The no-argument get tries /etc/oratab, then /var/opt/oracle/oratab, and returns the
 * first file that yields any entry. getOracleHome scans those entries, ignoring case. A read
 * failure is logged and gives an empty or partial list.
 */
package oracle.dbtools.extension.rcv.models.database;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;

public class Oratab {
    public static class OratabEntry {
        private String oracleSid;
        private String oracleHome;
        
        private OratabEntry(String oracleSid, String oracleHome) {
            this.oracleSid = oracleSid;
            this.oracleHome = oracleHome;
        }

        public String getOracleHome() {
            return oracleHome;
        }

        public String getOracleSid() {
            return oracleSid;
        }
    }

    public static List<OratabEntry> get() {
        String[] oratabFiles = new String[] { "/etc/oratab", "/var/opt/oracle/oratab" };
        
        for (String f : oratabFiles) {
            if (Files.exists(Path.of(f))) {
                List<OratabEntry> entries = Oratab.get(f);
                // A file that exists but yields no entries falls through to the next candidate.
                if (!entries.isEmpty()) {
                    return entries;
                }
            }
        }
        return new ArrayList<>();
    }

    public static List<OratabEntry> get(String oratabPath) {
        List<OratabEntry> entries = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(oratabPath))) {
            String line;
            
            while ((line = reader.readLine()) != null) {
                String trimmedLine = line.trim();
                // Comment lines are skipped. Blank lines split into a single part and are dropped
                // by the count check below.
                if (!trimmedLine.startsWith("#")) {
                    String[] parts = trimmedLine.split(":");
                    // Only lines with exactly three fields are kept: "orcl:/u01/db:N" gives SID
                    // "orcl" and home "/u01/db", and the third field is ignored. Because split
                    // drops trailing empty strings, "orcl:/u01/db:" has two parts and is skipped.
                    if (parts.length == 3) {
                        entries.add(new OratabEntry(parts[0], parts[1]));
                    }
                }
            }
        } catch (IOException e) {
            // An error partway through keeps the entries read so far.
            RCVCommandBase.getLogger().getLogger().log(Level.INFO, "Failed to read " + oratabPath, e);
        }
        return entries;
    }

    public static Optional<String> getOracleHome(String oracleSid) {
        List<OratabEntry> oratabEntries = Oratab.get();

        for (OratabEntry entry: oratabEntries) {
            // The first match wins; a null oracleSid never matches, because equalsIgnoreCase(null)
            // is false.
            if (entry.getOracleSid().equalsIgnoreCase(oracleSid)) {
                return Optional.of(entry.getOracleHome());
            }
        }
        return Optional.empty();
    }
}
