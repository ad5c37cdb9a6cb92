/*
 * Finds the tnsnames.ora file for a database and reads or writes its entries through the TNSNames
 * library. getTnsNamesEntry chains three steps: it resolves the admin directory, reads the file
 * from there, and then looks up one alias. Both writers replace the target file with one "name =
 * descriptor" line per entry.
 */
package oracle.dbtools.extension.rcv.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

import oracle.dbtools.core.jdbc.tns.TNSEntry;
import oracle.dbtools.core.jdbc.tns.TNSNames;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;

/**
 * Helpers for locating, reading and writing tnsnames files.
 */
public class TnsnamesHelper {

    /**
     * A missing file surfaces here as FileNotFoundException, which is an IOException.
     */
    public static TNSNames getTnsNames(String file) throws IOException {
        InputStream primaryTnsReader = new FileInputStream(file);
        return TNSNames.read(primaryTnsReader);
    }

    public static String getTnsNamesEntry(String dbUniqueName, String alias) {
        String defaultTnsFile = getDefaultTnsnamesFile(dbUniqueName);

        // Read tnsnames file
        try {
            TNSNames tnsNames = TnsnamesHelper.getTnsNames(defaultTnsFile);
            TNSEntry tnsEntry = tnsNames.getTNSEntry(alias);
            return tnsEntry.getConnectionDescriptor();
        } catch (IOException e) {
            // Read failures, including a missing file, are rethrown unchecked with the original
            // message prefixed.
            throw new RuntimeException("Get tnsnames: " + e.getMessage(), e);
        }
    }

    /**
     * Find the TNS admin directory. Checked in order: TNS_ADMIN reported by srvctl getenv for the
     * database, the oracle.net.tns_admin system property, the TNS_ADMIN environment variable and
     * finally ORACLE_HOME/network/admin.
     *
     * @return path to the TNS admin directory.
     */
    public static String getDefaultTnsAdmin(String dbUniqueName) {
        // A TNS_ADMIN reported by srvctl takes precedence even when the system property or
        // environment variable is also set.
        Optional<String> crsTnsAdmin = getTnsAdminFromCrs(dbUniqueName);
        if (crsTnsAdmin.isPresent()) {
            RCVCommandBase.getLogger().log(Level.CONFIG, "TNS admin dir (CRS): " + crsTnsAdmin.get());
            return crsTnsAdmin.get();
        }

        String tnsAdminProperty = System.getProperty("oracle.net.tns_admin");
        if (tnsAdminProperty != null && !tnsAdminProperty.isEmpty()) {
            RCVCommandBase.getLogger().log(Level.CONFIG, "TNS admin dir (oracle.net.tns_admin): " + tnsAdminProperty);
            return tnsAdminProperty;
        }

        String tnsAdminEnvVar = System.getenv("TNS_ADMIN");
        if (tnsAdminEnvVar != null && !tnsAdminEnvVar.isEmpty()) {
            RCVCommandBase.getLogger().log(Level.CONFIG, "TNS admin dir (TNS_ADMIN): " + tnsAdminEnvVar);
            return tnsAdminEnvVar;
        }

        String tnsAdminFromOH = String.join(File.separator, DatabaseConfig.getOracleHome(dbUniqueName), "network", "admin");
        RCVCommandBase.getLogger().log(Level.CONFIG, "TNS admin dir (tnsAdminFromOH): " + tnsAdminFromOH);
        return tnsAdminFromOH;
    }

    private static Optional<String> getTnsAdminFromCrs(String dbUniqueName) {
        // The grid home is preferred over the database's Oracle home when one is available. srvctl
        // is run from that home with ORACLE_HOME set to it.
        String oracleHome = Utils.getGridHome().orElse(DatabaseConfig.getOracleHome(dbUniqueName));
        if (oracleHome == null || oracleHome.isEmpty()) {
            return Optional.empty();
        }

        String srvctl = String.join(File.separator, oracleHome, "bin", "srvctl");
        if (!new File(srvctl).isFile()) {
            return Optional.empty();
        }

        SystemCommand.ExecutionResult result = new SystemCommand()
                .setEnvironmentVariable("ORACLE_HOME", oracleHome)
                .run(srvctl, "getenv", "database", "-db", dbUniqueName);

        // A non-zero exit from srvctl is not an error here: it only passes the lookup on to the
        // next source.
        if (result.getReturnCode() != 0) {
            return Optional.empty();
        }

        return parseTnsAdmin(result.getOutput());
    }

    static Optional<String> parseTnsAdmin(String srvctlOutput) {
        if (srvctlOutput == null) {
            return Optional.empty();
        }

        // \R matches any line break, so CRLF output splits the same way as LF output. For example,
        // a line "  TNS_ADMIN= /u01/net " yields "/u01/net". A bare "TNS_ADMIN=" line is skipped
        // and scanning continues. The first non-empty value wins.
        for (String line : srvctlOutput.split("\\R")) {
            String trimmedLine = line.trim();
            if (trimmedLine.startsWith("TNS_ADMIN=")) {
                String tnsAdmin = trimmedLine.substring("TNS_ADMIN=".length()).trim();
                if (!tnsAdmin.isEmpty()) {
                    return Optional.of(tnsAdmin);
                }
            }
        }

        return Optional.empty();
    }

    public static String getDefaultTnsnamesFile(String dbUniqueName) {
        String tnsAdmin = TnsnamesHelper.getDefaultTnsAdmin(dbUniqueName);
        // Appends the fixed file name to the directory, so "/u01/net" becomes
        // "/u01/net/tnsnames.ora" on Unix.
        return String.join(File.separator, tnsAdmin, "tnsnames.ora");
    }

    /**
     * Write out TNS entries to a new file.
     *
     * @param outputFile  New tnsnames file.
     * @param tnsNames TNS entries to write out.
     */
    public static void writeTnsNames(String outputFile, TNSNames tnsNames) throws IOException {
        // Truncates any existing file and writes the entries in the order nsNames returns them.
        // The writer uses the platform default charset. I/O failures propagate as checked
        // IOExceptions.
        try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
             OutputStreamWriter output = new OutputStreamWriter(fileOutputStream)) {
            for (String name : tnsNames.nsNames()) {
                output.write(name + " = " + tnsNames.getTNSEntry(name).getConnectionDescriptor() + "\n");
            }
        }
    }

    /**
     * Write out TNS entries to a new file.
     *
     * @param outputFile  New tnsnames file.
     * @param tnsEntriesMap Set of TNS entries
     */
    public static void writeTnsNames(String outputFile, Map<String, TNSEntry> tnsEntriesMap) {
        // The map key, not anything stored in the entry, becomes the alias on each line, and the
        // output order follows the map's iteration order. Unlike the other overload, I/O failures
        // are wrapped in an unchecked exception that names the file.
        try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
             OutputStreamWriter output = new OutputStreamWriter(fileOutputStream)) {
            for (String name : tnsEntriesMap.keySet()) {
                output.write(name + " = " + tnsEntriesMap.get(name).getConnectionDescriptor() + "\n");
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to update tnsnames " + outputFile, e);
        }
    }
}
