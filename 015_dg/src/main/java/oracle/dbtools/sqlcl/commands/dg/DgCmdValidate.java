/*
 * Compares SPFILE parameter settings between the primary and a standby member and prints the
 * result. DgSpfileSupport builds a comparison context holding both member names and one row per
 * parameter. The context is opened in try-with-resources, so it is closed once either renderer has
 * written its rows. Brief output lists only rows whose type is not MATCH, verbose output lists
 * every row, and both print each row as a name line followed by one indented value line per
 * database.
 */
package oracle.dbtools.sqlcl.commands.dg;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class DgCmdValidate extends DgCmdBase {
    protected final static Logger LOGGER = Logger.getLogger(DgCmdValidate.class.getName());

    public DgCmdValidate(ScriptRunnerContext scriptCtx, Connection sqlConn) {
        super(scriptCtx, sqlConn);
    }

    public void runValidateDatabaseSpfile(String memberName, boolean verbose, boolean ignoreOptouts) {
        if (!checkConnection()) return;

        DgSpfileSupport spfileSupport = new DgSpfileSupport(this);
        try (DgSpfileSupport.SpfileComparisonContext context = spfileSupport.loadComparisonContext(memberName, ignoreOptouts)) {
            // A null context ends the command with no output from this class.
            if (context == null) return;
            if (verbose) renderVerbose(context.primary.name, context.standby.name, context.comparisonRows);
            else renderBrief(context.primary.name, context.standby.name, context.comparisonRows);
        }
    }

    private void renderBrief(String primaryName, String standbyName, List<DgSpfileSupport.SpfileComparisonRow> comparisonRows) {
        List<DgSpfileSupport.SpfileComparisonRow> differences = new ArrayList<>();
        for (DgSpfileSupport.SpfileComparisonRow row : comparisonRows) {
            if (row.type != DgSpfileSupport.DifferenceType.MATCH) differences.add(row);
        }
        // When every row is a MATCH, or there are no rows at all, only the no-difference message
        // is written.
        if (differences.isEmpty()) {
            scriptCtx.write(Messages.getString("DGCmd.VALIDATE_NODIFF"));
            return;
        }
        scriptCtx.write(Messages.getString("DGCmd.VALIDATE_DIFF_HEADER"));
        for (DgSpfileSupport.SpfileComparisonRow row : differences) writeComparisonRow(primaryName, standbyName, row);
    }

    private void renderVerbose(String primaryName, String standbyName, List<DgSpfileSupport.SpfileComparisonRow> comparisonRows) {
        scriptCtx.write(Messages.getString("DGCmd.VALIDATE_VERBOSE_HEADER"));
        for (DgSpfileSupport.SpfileComparisonRow row : comparisonRows) writeComparisonRow(primaryName, standbyName, row);
    }

    private void writeComparisonRow(String primaryName, String standbyName, DgSpfileSupport.SpfileComparisonRow comparisonRow) {
        scriptCtx.write(String.format("  %s\n", comparisonRow.name));
        scriptCtx.write(String.format("    %s: %s\n", primaryName, displayValue(comparisonRow.primaryValue)));
        scriptCtx.write(String.format("    %s: %s\n", standbyName, displayValue(comparisonRow.standbyValue)));
    }

    /**
     * A null value is shown as the localized not-specified text rather than as the string null.
     */
    private String displayValue(String value) {
        return Objects.requireNonNullElse(value, Messages.getString("DGCmd.VALIDATE_NOT_SPECIFIED"));
    }
}
