/*
 * Handles SET LOAD and SHOW LOAD by splitting the command into words with the shared splitter of
 * SetLoadFormat, then either printing the options in effect or applying option/value pairs to a
 * load parameter builder kept in the context. The builder comes from the context property, or a
 * new default one is made when none is stored, and it is stored back only after every pair was
 * accepted. SHOW builds parameters from that builder without storing anything, and showParms is
 * public so other callers can print parameters the same way.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.data.loadservice.LoadParmsAPI;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET LOAD: the load method options kept in the context under LOAD_METHOD_INSERT (a
 * {@link LoadParmsAPI.Builder}), which LOAD uses. SHOW LOAD prints them.
 *
 * <pre>
 * SET LOAD [DEFAULT] [option value]...
 *   BATCH_ROWS|BATCHROWS n            BATCHES_PER_COMMIT|BATCHESPERCOMMIT n
 *   CLEAN_NAMES {OFF|TRANSFORM|TRANSFORM30|TRANSFORM128|QUOTE|QUOTE30|QUOTE128|UNIQUE}
 *   COLUMN_SIZE|COLSIZE {ACTUAL|ROUND|ROUNDED|MAX|MAXIMUM}
 *   COMMIT {ON|OFF}                    DATE_FORMAT|DATE fmt
 *   ERRORS {n|UNLIMITED}               METHOD INSERT
 *   SCAN_ROWS|SCANROWS n               TIMESTAMP_FORMAT|TIMESTAMP fmt
 *   TIMESTAMPTZ_FORMAT|TIMESTAMPTZ fmt LOCALE {DEFAULT|language [country]}
 *   TRUNCATE {ON|OFF}                  UNKNOWN_COLUMNS_FAIL {ON|OFF}
 * </pre>
 */
public final class SetLoad extends CommandListener {

    /**
     * Context property key of the load options builder; SET and SHOW both read it, and a value of
     * any other type is passed over for a new default builder.
     */
    public static final String LOAD_METHOD_INSERT = "load.method.insert"; //$NON-NLS-1$

    public SetLoad() {
    }

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        List<String> args = SetLoadFormat.words(cmd.getSql());
        // Only a second word of exactly LOAD matches, so SET LOADFORMAT is not taken here, and a
        // command of fewer than two words never is.
        if (args.size() < 2 || !"load".equalsIgnoreCase(args.get(1))) { //$NON-NLS-1$
            return false;
        }
        // The verb is lower-cased once so isShow and the set test can compare with lower-case
        // literals; SHOW, SHO and SH all print.
        String verb = args.get(0).toLowerCase(Locale.US);
        if (SetLoadFormat.isShow(verb)) {
            LoadParmsAPI.Builder b = getBuilder(ctx);
            showParms(ctx, b.build());
            return true;
        }
        if (!"set".equals(verb)) { //$NON-NLS-1$
            return false;
        }
        String error = apply(ctx, args.subList(2, args.size()));
        if (error != null) {
            ctx.write(error + "\n"); //$NON-NLS-1$
        }
        // The command counts as handled even when apply fails; the error line is then its only
        // output.
        return true;
    }

    private static String apply(ScriptRunnerContext ctx, List<String> args) {
        LoadParmsAPI.Builder builder = getBuilder(ctx);
        int i = 0;
        // A leading DEFAULT starts from a fresh default builder instead of the stored one and the
        // remaining pairs are applied on top, as in SET LOAD DEFAULT COMMIT OFF.
        if (i < args.size() && "default".equalsIgnoreCase(args.get(i))) { //$NON-NLS-1$
            builder = newBuilder();
            i++;
        }
        while (i < args.size()) {
            String option = args.get(i++).toUpperCase(Locale.US);
            // An option as the last word has no value: SET LOAD ERRORS reports that ERRORS needs a
            // value and stores nothing.
            if (i >= args.size()) {
                return "SET LOAD: option " + option + " needs a value"; //$NON-NLS-1$ //$NON-NLS-2$
            }
            String value = args.get(i++);
            String upper = value.toUpperCase(Locale.US);
            // Integer.parseInt throws NumberFormatException and an enum valueOf throws
            // IllegalArgumentException for an unknown name; both land in the catch below, so SET
            // LOAD BATCH_ROWS ten reports an invalid value ten for BATCH_ROWS.
            try {
                switch (option) {
                    case "BATCH_ROWS": //$NON-NLS-1$
                    case "BATCHROWS": //$NON-NLS-1$
                        builder.batchRows(Integer.parseInt(value));
                        break;
                    case "BATCHES_PER_COMMIT": //$NON-NLS-1$
                    case "BATCHESPERCOMMIT": //$NON-NLS-1$
                        builder.batchesPerCommit(Integer.parseInt(value));
                        break;
                    case "CLEAN_NAMES": //$NON-NLS-1$
                        builder.cleanNames(LoadParmsAPI.CLEAN_NAMES.valueOf(upper));
                        break;
                    case "COLUMN_SIZE": //$NON-NLS-1$
                    case "COLSIZE": //$NON-NLS-1$
                        // ROUND and MAXIMUM are mapped to the enum names ROUNDED and MAX; any
                        // other word is looked up upper-cased as typed.
                        builder.ddlColSize(LoadParmsAPI.DDL_COL_SIZE.valueOf(
                                "ROUND".equals(upper) ? "ROUNDED" : "MAXIMUM".equals(upper) ? "MAX" : upper)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        break;
                    case "COMMIT": //$NON-NLS-1$
                        builder.doCommit(onOff(value));
                        break;
                    case "DATE_FORMAT": //$NON-NLS-1$
                    case "DATE": //$NON-NLS-1$
                        builder.dateFormat(value);
                        break;
                    case "ERRORS": //$NON-NLS-1$
                        builder.errors("UNLIMITED".equals(upper) ? LoadParmsAPI.UNLIMITED : Integer.parseInt(value)); //$NON-NLS-1$
                        break;
                    case "METHOD": //$NON-NLS-1$
                        // INSERT is the only value accepted and it leaves the builder as it is;
                        // any other value goes to the catch as an invalid value.
                        if (!"INSERT".equals(upper)) { //$NON-NLS-1$
                            throw new IllegalArgumentException(value);
                        }
                        break;
                    case "SCAN_ROWS": //$NON-NLS-1$
                    case "SCANROWS": //$NON-NLS-1$
                        builder.scanRows(Integer.parseInt(value));
                        break;
                    case "TIMESTAMP_FORMAT": //$NON-NLS-1$
                    case "TIMESTAMP": //$NON-NLS-1$
                        builder.timestampFormat(value);
                        break;
                    case "TIMESTAMPTZ_FORMAT": //$NON-NLS-1$
                    case "TIMESTAMPTZ": //$NON-NLS-1$
                        builder.timestampTZFormat(value);
                        break;
                    case "LOCALE": //$NON-NLS-1$
                        // DEFAULT clears the locale, which SHOW then prints as an empty value.
                        if ("DEFAULT".equals(upper)) { //$NON-NLS-1$
                            builder.locale(null);
                        } else if (i < args.size() && args.get(i).matches("[A-Za-z]{2,3}")) { //$NON-NLS-1$
                            builder.locale(new Locale(value, args.get(i++)));
                        } else {
                            builder.locale(new Locale(value));
                        }
                        break;
                    case "TRUNCATE": //$NON-NLS-1$
                        // ON maps to TRUNCATE and OFF to FALSE; onOff throws for other words,
                        // which the catch reports as an invalid value.
                        builder.deleteRows(onOff(value) ? LoadParmsAPI.DELETE_ROWS.TRUNCATE : LoadParmsAPI.DELETE_ROWS.FALSE);
                        break;
                    case "UNKNOWN_COLUMNS_FAIL": //$NON-NLS-1$
                        builder.unknownColumnsFail(onOff(value));
                        break;
                    default:
                        // An unknown option ends apply at once with its message and, like every
                        // error path, skips the store below.
                        return "SET LOAD: unknown option " + option; //$NON-NLS-1$
                }
            } catch (IllegalArgumentException e) {
                return "SET LOAD: invalid value " + value + " for " + option; //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        // Reached only when every pair was accepted; storing is what makes a builder made by
        // DEFAULT or for an absent property take effect.
        ctx.putProperty(LOAD_METHOD_INSERT, builder);
        return null;
    }

    /**
     * Accepts ON, TRUE, OFF and FALSE in any case; anything else throws so the caller's catch
     * reports it as an invalid value.
     */
    private static boolean onOff(String value) {
        if ("on".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) { //$NON-NLS-1$ //$NON-NLS-2$
            return true;
        }
        if ("off".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) { //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        }
        throw new IllegalArgumentException(value);
    }

    private static LoadParmsAPI.Builder getBuilder(ScriptRunnerContext ctx) {
        Object b = ctx.getProperty(LOAD_METHOD_INSERT);
        // A missing property or one of another type yields a new default builder, which is not
        // stored here.
        return b instanceof LoadParmsAPI.Builder ? (LoadParmsAPI.Builder) b : newBuilder();
    }

    /** The options LOAD uses when none are set: JDBC batches, commit on, transformed names. */
    private static LoadParmsAPI.Builder newBuilder() {
        return new LoadParmsAPI.Builder(LoadParmsAPI.SERVICE_METHOD.JDBC_BATCH).doCommit(true)
                .cleanNames(LoadParmsAPI.CLEAN_NAMES.TRANSFORM);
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
        // The UNLIMITED value prints as the word unlimited rather than as its number.
        line(sb, "errors", parms.getErrors() == LoadParmsAPI.UNLIMITED ? "unlimited" : String.valueOf(parms.getErrors()));
        line(sb, "method", lower(parms.getMethod()));
        line(sb, "timestamp_format", parms.getTimestampFormat());
        line(sb, "timestamptz_format", parms.getTimestampTZFormat());
        // Locale.getDisplayName renders in the JVM default locale, so fr_CA may print as French
        // (Canada); no locale prints an empty value.
        line(sb, "locale", parms.getLocale() != null ? parms.getLocale().getDisplayName() : null);
        line(sb, "scan_rows", parms.getScanRows());
        // No delete-rows setting prints off; a set one prints its enum name lower-cased.
        line(sb, "truncate", parms.getDeleteRows() != null ? lower(parms.getDeleteRows()) : "off");
        line(sb, "unknown_columns_fail", parms.isUnknownColumnsFail() ? "on" : "off");
        ctx.write(sb.toString() + "\n");
    }

    private static void line(StringBuilder sb, String name, Object value) {
        // A null value leaves the name followed by a space and nothing else, so every option still
        // gets its own line.
        sb.append(name).append(' ').append(value == null ? "" : value).append('\n');
    }

    private static String lower(Object value) {
        // Null stays null so line prints an empty value; otherwise the value's text is lower-cased
        // in the default locale.
        return value == null ? null : value.toString().toLowerCase();
    }
}
