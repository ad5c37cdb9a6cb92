// Stand-in for the maker's APEX application export (oracle.dbtools.extension.apex.core.APEXExport); it
// lives here, not in stubs/, because it takes the shell's own command and context types.
package oracle.dbtools.extension.apex.core;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.extension.apex.command.ApexOptions;
import oracle.dbtools.extension.apex.command.MutableCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Lists or exports APEX applications through the APEX dictionary views and export API of the
 * connected database. Without APEX installed the job stops at the first database call with the
 * database's own error.
 */
public class APEXExport {

    /** One exported file: its workspace, application, name and contents. */
    public static class RowDetails {
        private final String workName;
        private final String appId;
        private final String alias;
        private final String fileName;
        private final String contents;

        public RowDetails(String workName, String appId, String alias, String fileName, String contents) {
            this.workName = workName;
            this.appId = appId;
            this.alias = alias;
            this.fileName = fileName;
            this.contents = contents;
        }

        public String getWorkName() {
            return workName;
        }

        public String getAppId() {
            return appId;
        }

        public String getAlias() {
            return alias;
        }

        public String getFileName() {
            return fileName;
        }

        public String getContents() {
            return contents;
        }

        public byte[] getContentsBytes() {
            // Null contents give an empty file rather than an error.
            return contents == null ? new byte[0] : contents.getBytes(StandardCharsets.UTF_8);
        }
    }

    private static final String LIST_SQL = "select workspace, application_id, alias, application_name "
            + "from apex_applications where (? is null or application_id = ?) order by workspace, application_id";
    private static final String EXPORT_SQL = "select f.name, f.contents from table(apex_export.get_application("
            + "p_application_id => ?, p_split => ?)) f";

    private final MutableCommand command;
    private final ScriptRunnerContext ctx;
    private final Connection conn;
    /**
     * Only mutes the lines list() writes; results are filled either way.
     */
    private final boolean quiet;
    private final Map<String, RowDetails> results = new LinkedHashMap<>();
    private boolean disableConsistency;

    public APEXExport(MutableCommand command, ScriptRunnerContext ctx, Connection conn, boolean quiet) {
        this.command = command;
        this.ctx = ctx;
        this.conn = conn;
        this.quiet = quiet;
    }

    public void setDisableConsistency(boolean disableConsistency) {
        this.disableConsistency = disableConsistency;
    }

    private BigDecimal applicationId() {
        Object v = command.getOptionValue(ApexOptions.Symbol.APPLICATIONID);
        // Going through toString accepts any type the option holds, e.g. a BigDecimal 100 or the
        // string "100".
        return v == null ? null : new BigDecimal(v.toString());
    }

    /** Writes the applications the connected user can see. */
    public void list() throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(LIST_SQL)) {
            BigDecimal id = applicationId();
            ps.setBigDecimal(1, id);
            ps.setBigDecimal(2, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A null column is printed as the word null.
                    String line = rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4);
                    // Keyed by application id. Results build up across calls on the same object,
                    // so a later row with the same id replaces the earlier one.
                    results.put(rs.getString(2), new RowDetails(rs.getString(1), rs.getString(2), rs.getString(3), null, null));
                    if (!quiet && ctx != null) {
                        ctx.write(line + "\n");
                    }
                }
            }
        }
    }

    /** Exports the chosen application into the results, keyed by file name. */
    public void doCapture() throws SQLException {
        BigDecimal id = applicationId();
        String workspace = null;
        String alias = null;
        // Only the first matching row is read, for workspace and alias. With a null id that is the
        // first application in workspace order; with no match both stay null.
        try (PreparedStatement ps = conn.prepareStatement(LIST_SQL)) {
            ps.setBigDecimal(1, id);
            ps.setBigDecimal(2, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    workspace = rs.getString(1);
                    alias = rs.getString(3);
                }
            }
        }
        try (PreparedStatement ps = conn.prepareStatement(EXPORT_SQL)) {
            ps.setBigDecimal(1, id);
            // The export API takes the split choice as the string Y or N.
            ps.setString(2, command.isFlagSet(ApexOptions.Symbol.SPLIT) ? "Y" : "N");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString(1);
                    // Keyed by file name, so a repeated name keeps only the last contents.
                    results.put(name, new RowDetails(workspace, id == null ? null : id.toPlainString(), alias, name, rs.getString(2)));
                }
            }
        }
    }

    /** Exports the chosen application and writes its files under the -dir folder (or the current one). */
    public void exportApplication() throws SQLException, IOException {
        doCapture();
        Object dir = command.getOptionValue(ApexOptions.Symbol.DIR);
        for (RowDetails row : results.values()) {
            // Without -dir, the file name resolves against the process's working directory.
            File out = dir == null ? new File(row.getFileName()) : new File(dir.toString(), row.getFileName());
            // A file name that includes folders gets them created first; if that fails, the write
            // below throws the IOException.
            if (out.getParentFile() != null) {
                out.getParentFile().mkdirs();
            }
            // Written as UTF-8 bytes; an existing file is truncated and overwritten.
            Files.write(out.toPath(), row.getContentsBytes());
        }
    }

    /**
     * Exports the chosen application; with writeFiles false the files are only captured into
     * getResults() (the project export writes them itself).
     */
    public void exportApplication(boolean writeFiles) throws SQLException, IOException {
        // Both branches fill getResults(); only the first also writes files.
        if (writeFiles) {
            exportApplication();
        } else {
            doCapture();
        }
    }

    public Map<String, RowDetails> getResults() {
        return results;
    }
}
