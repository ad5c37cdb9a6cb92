package oracle.dbtools.raptor.newscriptrunner.commands;

import oracle.dbtools.data.loadservice.LoadParmsAPI;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET LOAD: the load method options kept in the context under LOAD_METHOD_INSERT.
 */
public final class SetLoad {

    private SetLoad() {
    }

    /**
     * Writes the load options in effect, one "name value" line each.
     */
    public static void showParms(ScriptRunnerContext ctx, LoadParmsAPI parms) {
        if (parms == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        line(sb, "batch_rows", parms.getBatchRows());
        line(sb, "batches_per_commit", parms.getBatchesPerCommit());
        line(sb, "clean_names", lower(parms.getCleanNames()));
        line(sb, "column_size", lower(parms.getDdlColSize()));
        line(sb, "commit", parms.isDoCommit() ? "on" : "off");
        line(sb, "date_format", parms.getDataFormat());
        line(sb, "errors", parms.getErrors() == LoadParmsAPI.UNLIMITED ? "unlimited" : String.valueOf(parms.getErrors()));
        line(sb, "method", lower(parms.getMethod()));
        line(sb, "timestamp_format", parms.getTimestampFormat());
        line(sb, "timestamptz_format", parms.getTimestampTZFormat());
        line(sb, "locale", parms.getLocale() != null ? parms.getLocale().getDisplayName() : null);
        line(sb, "scan_rows", parms.getScanRows());
        line(sb, "truncate", parms.getDeleteRows() != null ? lower(parms.getDeleteRows()) : "off");
        line(sb, "unknown_columns_fail", parms.isUnknownColumnsFail() ? "on" : "off");
        ctx.write(sb.toString() + "\n");
    }

    private static void line(StringBuilder sb, String name, Object value) {
        sb.append(name).append(' ').append(value == null ? "" : value).append('\n');
    }

    private static String lower(Object value) {
        return value == null ? null : value.toString().toLowerCase();
    }
}
