/*
 * Handles SET LOADFORMAT and SHOW LOADFORMAT: the command is split into words, an optional leading
 * format word is checked against csv and the formatter registry, and option/value pairs are
 * applied to a delimited-read builder kept in the context. The format and the builder are stored
 * only when every argument was accepted. The helpers words and isShow are also used by SetLoad,
 * SetSqlFormat and SetCodescan, and showParms and showParmsUnload print the options for callers
 * that load or unload.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.data.readservice.ReadParmsDelimitedAPI;
import oracle.dbtools.raptor.format.FormatRegistry;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET LOADFORMAT: the format LOAD reads and UNLOAD writes (context property LOAD_FORMAT: csv by
 * default, xls, xlsx, or any formatter type such as delimited, json, insert, html for UNLOAD)
 * and the delimited file format options (context property LOAD_FORMAT_OPTIONS, a
 * {@link ReadParmsDelimitedAPI.Builder}). SHOW LOADFORMAT prints them.
 *
 * <pre>
 * SET LOADFORMAT [DEFAULT | format] [option value]...
 *   COLUMN_NAMES|COLUMNNAMES|NAMES {ON|OFF}
 *   DELIMITER c
 *   ENCLOSURES {lr|OFF}
 *   DOUBLE {ON|OFF}              (a doubled right enclosure stands for one)
 *   ENCODING name
 *   ROW_LIMIT|LIMIT {n|OFF}
 *   ROW_TERMINATOR|TERMINATOR {DEFAULT|\n|\r\n|\r|text}
 *   SKIP_ROWS|SKIP n
 *   SKIP_AFTER_NAMES | SKIP_BEFORE_NAMES
 * </pre>
 */
public final class SetLoadFormat extends CommandListener {

    /**
     * Format name, stored lower-cased; when absent the printed format is csv.
     */
    public static final String LOAD_FORMAT = "load.format"; //$NON-NLS-1$
    public static final String LOAD_FORMAT_OPTIONS = "load.format.options"; //$NON-NLS-1$
    public static final String DEFAULT_FORMAT = "csv"; //$NON-NLS-1$

    public SetLoadFormat() {
    }

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        List<String> args = words(cmd.getSql());
        // Only a second word of exactly LOADFORMAT matches; a command of fewer than two words is
        // never this one.
        if (args.size() < 2 || !"loadformat".equalsIgnoreCase(args.get(1))) { //$NON-NLS-1$
            return false;
        }
        String verb = args.get(0).toLowerCase(Locale.US);
        if (isShow(verb)) {
            show(ctx);
            return true;
        }
        if (!"set".equals(verb)) { //$NON-NLS-1$
            return false;
        }
        String error = apply(ctx, args.subList(2, args.size()));
        if (error != null) {
            ctx.write(error + "\n"); //$NON-NLS-1$
        }
        return true;
    }

    /** Applies the arguments after SET LOADFORMAT; the text of the first error, or null. */
    private static String apply(ScriptRunnerContext ctx, List<String> args) {
        ReadParmsDelimitedAPI.Builder builder = getBuilder(ctx);
        String format = null;
        int i = 0;
        // The first word is a format only if it is not an option name: SET LOADFORMAT DELIMITER |
        // keeps the stored format, while SET LOADFORMAT JSON DELIMITER | sets both.
        if (i < args.size() && !isOption(args.get(i))) {
            String f = args.get(i++);
            // DEFAULT resets the format to csv and the options to a fresh default builder; options
            // after it are applied on top.
            if ("default".equalsIgnoreCase(f)) { //$NON-NLS-1$
                format = DEFAULT_FORMAT;
                builder = newBuilder();
            } else if (DEFAULT_FORMAT.equalsIgnoreCase(f) || FormatRegistry.getFormatter(f) != null) {
                format = f.toLowerCase(Locale.US);
            } else {
                // An unknown format ends apply before any option is read, and nothing is stored.
                return "SET LOADFORMAT: unknown format " + f; //$NON-NLS-1$
            }
        }
        while (i < args.size()) {
            String option = args.get(i++).toUpperCase(Locale.US);
            // The value is only peeked here, because the two flag options below take none.
            String value = i < args.size() ? args.get(i) : null;
            switch (option) {
                // Flag options set the header position and continue the while loop, so the next
                // word is read as an option: SET LOADFORMAT SKIP_AFTER_NAMES SKIP 2 applies both.
                case "SKIP_AFTER_NAMES": //$NON-NLS-1$
                    builder.headerBeforeSkip(true);
                    continue;
                case "SKIP_BEFORE_NAMES": //$NON-NLS-1$
                    builder.headerBeforeSkip(false);
                    continue;
                default:
                    break;
            }
            // Every other option needs a following word; SET LOADFORMAT DELIMITER alone reports
            // that DELIMITER needs a value.
            if (value == null) {
                return "SET LOADFORMAT: option " + option + " needs a value"; //$NON-NLS-1$ //$NON-NLS-2$
            }
            // The value is consumed only once it is known to be needed.
            i++;
            try {
                switch (option) {
                    case "COLUMN_NAMES": //$NON-NLS-1$
                    case "COLUMNNAMES": //$NON-NLS-1$
                    case "NAMES": //$NON-NLS-1$
                        builder.header(onOff(value));
                        break;
                    case "DELIMITER": //$NON-NLS-1$
                        builder.delimiter(value);
                        break;
                    case "ENCLOSURES": //$NON-NLS-1$
                        // OFF or NONE in any case becomes an empty enclosure string; other text is
                        // passed as typed, so ENCLOSURES '""' passes the two characters "" because
                        // words keeps the inner double quotes.
                        builder.enclosures("off".equalsIgnoreCase(value) || "none".equalsIgnoreCase(value) ? "" : value); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        break;
                    case "DOUBLE": //$NON-NLS-1$
                        builder.enclosureRightDouble(onOff(value));
                        break;
                    case "ENCODING": //$NON-NLS-1$
                        builder.encoding(value);
                        break;
                    case "ROW_LIMIT": //$NON-NLS-1$
                    case "LIMIT": //$NON-NLS-1$
                        // OFF stands for the UNLIMITED value; anything else must parse as an int,
                        // or its NumberFormatException is caught below.
                        builder.limitRows("off".equalsIgnoreCase(value) ? ReadParmsDelimitedAPI.UNLIMITED : Integer.parseInt(value)); //$NON-NLS-1$
                        break;
                    case "ROW_TERMINATOR": //$NON-NLS-1$
                    case "TERMINATOR": //$NON-NLS-1$
                        // DEFAULT passes null; other text is passed as typed, with no unescaping
                        // of a typed backslash n here.
                        builder.lineEnd("default".equalsIgnoreCase(value) ? null : value); //$NON-NLS-1$
                        break;
                    case "SKIP_ROWS": //$NON-NLS-1$
                    case "SKIP": //$NON-NLS-1$
                        builder.skipRows(Integer.parseInt(value));
                        break;
                    default:
                        return "SET LOADFORMAT: unknown option " + option; //$NON-NLS-1$
                }
            } catch (IllegalArgumentException e) {
                // NumberFormatException from parseInt and IllegalArgumentException from onOff both
                // arrive here, so the first bad value ends apply with nothing stored.
                return "SET LOADFORMAT: invalid value " + value + " for " + option; //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        // Only a named format, or DEFAULT, replaces the stored format; a command with options only
        // keeps it.
        if (format != null) {
            ctx.putProperty(LOAD_FORMAT, format);
        }
        // The builder is stored on every success, which is what makes a fresh default builder take
        // effect.
        ctx.putProperty(LOAD_FORMAT_OPTIONS, builder);
        return null;
    }

    /**
     * Must list every option word apply accepts, flags included, or a leading option would be
     * taken as a format name and checked against the registry.
     */
    private static boolean isOption(String word) {
        switch (word.toUpperCase(Locale.US)) {
            case "COLUMN_NAMES": //$NON-NLS-1$
            case "COLUMNNAMES": //$NON-NLS-1$
            case "NAMES": //$NON-NLS-1$
            case "DELIMITER": //$NON-NLS-1$
            case "ENCLOSURES": //$NON-NLS-1$
            case "DOUBLE": //$NON-NLS-1$
            case "ENCODING": //$NON-NLS-1$
            case "ROW_LIMIT": //$NON-NLS-1$
            case "LIMIT": //$NON-NLS-1$
            case "ROW_TERMINATOR": //$NON-NLS-1$
            case "TERMINATOR": //$NON-NLS-1$
            case "SKIP_ROWS": //$NON-NLS-1$
            case "SKIP": //$NON-NLS-1$
            case "SKIP_AFTER_NAMES": //$NON-NLS-1$
            case "SKIP_BEFORE_NAMES": //$NON-NLS-1$
                return true;
            default:
                return false;
        }
    }

    /**
     * Same words as the onOff of SetLoad: ON or TRUE, OFF or FALSE, in any case; anything else
     * throws.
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

    /**
     * A missing property or one of another type gives a fresh default builder that is stored only
     * when apply succeeds.
     */
    private static ReadParmsDelimitedAPI.Builder getBuilder(ScriptRunnerContext ctx) {
        Object b = ctx.getProperty(LOAD_FORMAT_OPTIONS);
        return b instanceof ReadParmsDelimitedAPI.Builder ? (ReadParmsDelimitedAPI.Builder) b : newBuilder();
    }

    /** The options LOAD uses when none are set: doubled right enclosures are allowed. */
    private static ReadParmsDelimitedAPI.Builder newBuilder() {
        return new ReadParmsDelimitedAPI.Builder().enclosureRightDouble(true);
    }

    private static void show(ScriptRunnerContext ctx) {
        // Builds from the current builder without storing it, so SHOW on a fresh context prints
        // the defaults.
        showParms(ctx, getBuilder(ctx).build());
    }

    /**
     * Expects the verb already lower-cased; SHOW, SHO and SH count, and no other abbreviation
     * does.
     */
    static boolean isShow(String verb) {
        return "show".equals(verb) || "sho".equals(verb) || "sh".equals(verb); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /** The words of a command line, without a closing ';' and with quotes removed. */
    static List<String> words(String sql) {
        // Null gives an empty list, which the size check of each caller rejects.
        List<String> out = new ArrayList<>();
        if (sql == null) {
            return out;
        }
        String s = sql.trim();
        // Only one trailing semicolon is removed, after trimming, so SET LOADFORMAT DELIMITER ;
        // loses its value and reports that DELIMITER needs one.
        if (s.endsWith(";")) { //$NON-NLS-1$
            s = s.substring(0, s.length() - 1);
        }
        StringBuilder w = new StringBuilder();
        // quote holds the open quote character, or 0 outside quotes; a quoted span is glued to the
        // word around it, so a'b c'd gives the single word ab cd.
        char quote = 0;
        boolean inWord = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (quote != 0) {
                // Only the matching quote closes the span and is dropped; the other quote
                // character inside is kept, and an unclosed quote keeps the rest of the line in
                // the word.
                if (ch == quote) {
                    quote = 0;
                } else {
                    w.append(ch);
                }
            } else if (ch == '"' || ch == '\'') {
                quote = ch;
                // Opening a quote marks a word even if nothing is inside, so '' yields an empty
                // word and ENCLOSURES '' sets empty enclosures.
                inWord = true;
            } else if (Character.isWhitespace(ch)) {
                if (inWord) {
                    out.add(w.toString());
                    w.setLength(0);
                    inWord = false;
                }
            } else {
                w.append(ch);
                inWord = true;
            }
        }
        // Adds the last word, which has no whitespace after it to end it.
        if (inWord) {
            out.add(w.toString());
        }
        return out;
    }

    /**
     * Writes the format options a load reads with.
     */
    public static void showParms(ScriptRunnerContext ctx, ReadParmsDelimitedAPI parms) {
        if (parms == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        common(sb, ctx, parms);
        // The UNLIMITED value and any count of zero or less both print off.
        line(sb, "row_limit", parms.getLimitRows() == ReadParmsDelimitedAPI.UNLIMITED || parms.getLimitRows() <= 0
                ? "off" : String.valueOf(parms.getLimitRows()));
        line(sb, "skip_rows", parms.getSkipRows());
        // on means headerBeforeSkip is true, the state SKIP_AFTER_NAMES sets.
        line(sb, "skip_after_names", parms.isHeaderBeforeSkip() ? "on" : "off");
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
        // Only the shared lines are written; row limit and skip settings are left out for unloads.
        common(sb, ctx, parms);
        ctx.write(sb.toString() + "\n");
    }

    private static void common(StringBuilder sb, ScriptRunnerContext ctx, ReadParmsDelimitedAPI parms) {
        // The format comes from the context, not from parms; no stored format prints csv.
        Object format = ctx.getProperty(LOAD_FORMAT);
        line(sb, "format", format == null ? DEFAULT_FORMAT : format);
        line(sb, "column_names", parms.isHeader() ? "on" : "off");
        line(sb, "delimiter", parms.getDelimiter());
        // Left and right enclosures print joined, so a double quote on each side shows as two
        // quotes and none prints an empty value.
        String left = parms.getEnclosureLeft() == null ? "" : parms.getEnclosureLeft();
        String right = parms.getEnclosureRight() == null ? "" : parms.getEnclosureRight();
        line(sb, "enclosures", left + right);
        line(sb, "encoding", parms.getEncoding());
        // A standard terminator prints as default; any other is shown through visible so it stays
        // on one line.
        line(sb, "row_terminator", parms.isStandardTerminator() ? "default" : visible(parms.getTerminator()));
    }

    private static String visible(String terminator) {
        // A CR LF terminator, for example, prints as the four characters \r\n.
        return terminator == null ? "" : terminator.replace("\r", "\\r").replace("\n", "\\n");
    }

    private static void line(StringBuilder sb, String name, Object value) {
        sb.append(name).append(' ').append(value == null ? "" : value).append('\n');
    }
}
