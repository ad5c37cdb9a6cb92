package oracle.dbtools.raptor.newscriptrunner.commands;

import oracle.dbtools.data.readservice.ReadParmsDelimitedAPI;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET LOADFORMAT: the delimited file format options kept in the context under
 * LOAD_FORMAT_OPTIONS, used by LOAD and UNLOAD.
 */
public final class SetLoadFormat {

    private SetLoadFormat() {
    }

    /**
     * Writes the format options a load reads with.
     */
    public static void showParms(ScriptRunnerContext ctx, ReadParmsDelimitedAPI parms) {
        if (parms == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        common(sb, parms);
        line(sb, "row_limit", parms.getLimitRows() == ReadParmsDelimitedAPI.UNLIMITED || parms.getLimitRows() <= 0
                ? "off" : String.valueOf(parms.getLimitRows()));
        line(sb, "skip_rows", parms.getSkipRows());
        line(sb, "skip_after_names", parms.isHeaderBeforeSkip() ? "off" : "on");
        ctx.write(sb.toString() + "\n");
    }

    /**
     * Writes the format options an unload writes with.
     */
    public static void showParmsUnload(ScriptRunnerContext ctx, ReadParmsDelimitedAPI parms) {
        if (parms == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        common(sb, parms);
        ctx.write(sb.toString() + "\n");
    }

    private static void common(StringBuilder sb, ReadParmsDelimitedAPI parms) {
        line(sb, "format", "csv");
        line(sb, "column_names", parms.isHeader() ? "on" : "off");
        line(sb, "delimiter", parms.getDelimiter());
        String left = parms.getEnclosureLeft() == null ? "" : parms.getEnclosureLeft();
        String right = parms.getEnclosureRight() == null ? "" : parms.getEnclosureRight();
        line(sb, "enclosures", left + right);
        line(sb, "encoding", parms.getEncoding());
        line(sb, "row_terminator", parms.isStandardTerminator() ? "default" : visible(parms.getTerminator()));
    }

    private static String visible(String terminator) {
        return terminator == null ? "" : terminator.replace("\r", "\\r").replace("\n", "\\n");
    }

    private static void line(StringBuilder sb, String name, Object value) {
        sb.append(name).append(' ').append(value == null ? "" : value).append('\n');
    }
}
