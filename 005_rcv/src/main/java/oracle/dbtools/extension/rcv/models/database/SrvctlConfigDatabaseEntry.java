package oracle.dbtools.extension.rcv.models.database;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.utils.Utils;

/**
 * This class parses database entries returned by "srvctl config database -verbose"
 */
public class SrvctlConfigDatabaseEntry {
    private String dbUniqueName;
    private String dbHome;
    private String dbVersion;

    private SrvctlConfigDatabaseEntry(String dbUniqueName, String dbHome, String dbVersion) {
        this.dbUniqueName = dbUniqueName;
        this.dbHome = dbHome;
        this.dbVersion = dbVersion;
    }

    public String getDbUniqueName() {
        return dbUniqueName;
    }

    public String getDbHome() {
        return dbHome;
    }

    public String getDbVersion() {
        return dbVersion;
    }

    /**
     * Parses the output of 'srvctl config database -verbose' into a list of SrvctlConfigDatabaseEntry objects.  The
     * srvctl command is executed in the specified Oracle Home.  If there is no srvctl in the Oracle Home,
     * an empty list is returned.
     * @param home Oracle Home in which srvctl is run
     * @return list of SrvctlConfigDatabaseEntry objects
     */
    public static List<SrvctlConfigDatabaseEntry> getSrvctlConfigDatabaseEntries(String home) {
        List<SrvctlConfigDatabaseEntry> entries = new ArrayList<>();

        if (home != null) {
            // Builds the path <home>/bin/srvctl using the platform separator. A null home, or a
            // home without srvctl, returns an empty list without running anything.
            String srvctl = String.join(File.separator, home, "bin", "srvctl");

            if (Files.exists(Paths.get(srvctl))) {
                SystemCommand.ExecutionResult result = new SystemCommand()
                        .setEnvironmentVariable("ORACLE_HOME", home)
                        .run(srvctl, "config", "database", "-verbose");

                // A nonzero return code is logged only at FINE level and gives an empty list, so
                // callers cannot tell a failure from a home with no databases.
                if (result.getReturnCode() == 0) {
                    // The output is of the format:
                    //
                    // <db-name>        <oracleHome>        <oracleVersion>
                    //      ...             ...                     ...
                    //      ...             ...                     ...
                    String output = result.getOutput();
                    // Splits on "\n" only. A trailing "\r" is removed by trim() below.
                    String[] lines = output.split("\n");

                    // Parse the output of srvctl config database -verbose
                    for (String line: lines) {
                        // Only lines with exactly three whitespace-separated tokens are kept.
                        // Headers, blank lines, and entries whose home path contains a space are
                        // silently skipped. For example, "orcl /u01/app/db 19.0.0.0.0" becomes
                        // (orcl, /u01/app/db, 19.0.0.0.0).
                        String[] columns = line.trim().split("\\s+");
                        if (columns.length == 3) {
                            entries.add(new SrvctlConfigDatabaseEntry(columns[0], columns[1], columns[2]));
                        }
                    }
                } else {
                    String error = "Failed to run " + srvctl + " config database -verbose";

                    if (result.getOutput() != null) {
                        error += ": " + result.getOutput();
                    }

                    RCVCommandBase.getLogger().log(Level.FINE, error);
                }
            }
        }

        return entries;
    }

    /**
     * Parses the output of 'srvctl config database -verbose' into a list of SrvctlConfigDatabaseEntry objects.  The
     * srvctl command is executed in Grid Home if Grid Home is present or in ORACLE_HOME if not.  If srvctl is not
     * found in either location, an empty list is returned.
     * @return list of SrvctlConfigDatabaseEntry objects
     */
    public static List<SrvctlConfigDatabaseEntry> getSrvctlConfigDatabaseEntries() {
        String home = null;

        // The Grid Home takes precedence. If it is present but has no srvctl, the result is an
        // empty list, with no fallback to ORACLE_HOME.
        Optional<String> gridHome = Utils.getGridHome();
        if (gridHome.isPresent()) {
            home = gridHome.get();
        } else if (System.getenv("ORACLE_HOME") != null) {
            home = System.getenv("ORACLE_HOME");
        }

        if (home != null) {
            return getSrvctlConfigDatabaseEntries(home);
        } else {
            // List.of() is immutable, while the other overload returns a mutable ArrayList, so
            // callers must not add to the result.
            return List.of();
        }
    }
}
