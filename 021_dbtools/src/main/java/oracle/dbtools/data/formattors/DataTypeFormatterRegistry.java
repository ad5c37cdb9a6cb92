package oracle.dbtools.data.formattors;

import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import oracle.dbtools.data.model.Column;

/**
 * Finds the formatter for a column type (VARCHAR2, NUMBER, DATE, TIMESTAMP, JSON ...); a new
 * formatter is made for each request, so it can be given its own locale and connection.
 */
public final class DataTypeFormatterRegistry {
    /**
     * Built eagerly, so the built-in types are registered before the first lookup.
     */
    private static final DataTypeFormatterRegistry INSTANCE = new DataTypeFormatterRegistry();

    /**
     * Keys are upper-case. Every access is synchronized because register can still run after
     * construction.
     */
    private final Map<String, Supplier<ITypeFormattor>> formattors = new HashMap<>();

    private DataTypeFormatterRegistry() {
        for (String t : new String[] { "VARCHAR2", "VARCHAR", "CHAR", "NCHAR", "NVARCHAR2", "CLOB", "NCLOB", "LONG" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
            // A constructor reference, so each getFormattor call gets a fresh instance.
            register(t, BaseFormattor::new);
        }
        for (String t : new String[] { "NUMBER", "INTEGER", "FLOAT", "BINARY_FLOAT", "BINARY_DOUBLE" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            register(t, NumberFormattor::new);
        }
        register("JSON", JSONFormattor::new); //$NON-NLS-1$
        register("DATE", () -> new DateFormattor("DATE")); //$NON-NLS-1$ //$NON-NLS-2$
        register("TIMESTAMP", () -> new DateFormattor("TIMESTAMP")); //$NON-NLS-1$ //$NON-NLS-2$
        register("TIMESTAMP WITH TIME ZONE", () -> new DateFormattor("TIMESTAMP WITH TIME ZONE")); //$NON-NLS-1$ //$NON-NLS-2$
        register("TIMESTAMP WITH LOCAL TIME ZONE", () -> new DateFormattor("TIMESTAMP WITH LOCAL TIME ZONE")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static DataTypeFormatterRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void register(String type, Supplier<ITypeFormattor> factory) {
        // A later registration for the same type replaces the earlier factory.
        formattors.put(type.toUpperCase(Locale.US), factory);
    }

    /** A formatter for the type (a size such as "(20)" is ignored), or null when unknown. */
    public synchronized ITypeFormattor getFormattor(String type) {
        if (type == null) {
            return null;
        }
        // Each parenthesised group is removed on its own (non-greedy), then spaces collapse:
        // "timestamp(6)  with time zone" becomes "TIMESTAMP WITH TIME ZONE" and "VARCHAR2(20
        // BYTE)" becomes "VARCHAR2".
        String t = type.toUpperCase(Locale.US).replaceAll("\\(.*?\\)", "").replaceAll("\\s+", " ").trim(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        Supplier<ITypeFormattor> f = formattors.get(t);
        // Null for an unknown type. Otherwise a new formatter per call, never shared.
        return f == null ? null : f.get();
    }

    /**
     * Dates and timestamps: values are read with the column's format (an Oracle format model
     * such as YYYY-MM-DD HH24:MI:SS) and bound as timestamps; without a format they are bound as
     * text for the database to convert.
     */
    static final class DateFormattor extends BaseFormattor {
        private final String type;

        DateFormattor(String type) {
            this.type = type;
            // Date and timestamp columns never get a size in formatColumn.
            setPrecisionAllowed(false);
        }

        private boolean withZone() {
            // Only "TIMESTAMP WITH TIME ZONE" matches. "... WITH LOCAL TIME ZONE" ends in "LOCAL
            // TIME ZONE" and is handled as a plain timestamp.
            return type.endsWith("WITH TIME ZONE"); //$NON-NLS-1$
        }

        @Override
        public String formatData(Object data, Column c) {
            if (data == null || data.toString().isEmpty()) {
                return "NULL"; //$NON-NLS-1$
            }
            String v = "'" + data.toString().replace("'", "''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            String fmt = c == null ? null : c.getFormat();
            // Without a format the value stays quoted text, for the database to convert with its
            // own settings.
            if (fmt == null || fmt.isEmpty()) {
                return v;
            }
            // The result reads e.g. TO_TIMESTAMP('<value>', 'YYYY-MM-DD HH24:MI:SS'). Quotes in
            // the format are doubled like those in the value.
            String fn = "DATE".equals(type) ? "TO_DATE" : withZone() ? "TO_TIMESTAMP_TZ" : "TO_TIMESTAMP"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            return fn + "(" + v + ", '" + fmt.replace("'", "''") + "')"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        }

        @Override
        public Object formatDataForJava(Object data, Column c) throws Exception {
            // Unlike formatData, whitespace-only values bind as null here too.
            if (data == null || data.toString().trim().isEmpty()) {
                return null;
            }
            String fmt = c == null ? null : c.getFormat();
            if (fmt == null || fmt.isEmpty()) {
                return data.toString();
            }
            // The locale matters for month names (MON, MONTH) and AM/PM text. It is the one from
            // setLocale, else the JVM default.
            DateTimeFormatter f = toJava(fmt, _l != null ? _l : Locale.getDefault());
            String s = data.toString().trim();
            if (withZone()) {
                try {
                    // An offset (TZH:TZM) parses directly. A region (TZR) fails here and is read
                    // as a zoned time, then turned into its offset at that instant. A second
                    // failure propagates.
                    return OffsetDateTime.parse(s, f);
                } catch (RuntimeException e) {
                    return ZonedDateTime.parse(s, f).toOffsetDateTime();
                }
            }
            // The model must give a full date. The local time fields become the Timestamp as they
            // stand.
            return Timestamp.valueOf(LocalDateTime.parse(s, f));
        }

        @Override
        public int getSqlType(String t) {
            // The argument is not used; the type given to the constructor decides.
            return withZone() ? Types.TIMESTAMP_WITH_TIMEZONE : Types.TIMESTAMP;
        }
    }

    /** An Oracle datetime format model as a (case-insensitive, lenient on time) Java formatter. */
    static DateTimeFormatter toJava(String model, Locale locale) {
        // Case-insensitive so that "jan", "Jan" and "JAN" all match MON.
        DateTimeFormatterBuilder b = new DateTimeFormatterBuilder().parseCaseInsensitive();
        boolean hasTime = false;
        int i = 0;
        while (i < model.length()) {
            // Upper-cased only for matching tokens, so "yyyy-mm-dd" works. Literals are taken from
            // the model in their own case.
            String rest = model.substring(i).toUpperCase(Locale.US);
            char c = model.charAt(i);
            // Quoted text is matched literally. An unterminated quote runs to the end of the
            // model.
            if (c == '"') {
                int end = model.indexOf('"', i + 1);
                if (end < 0) {
                    end = model.length();
                }
                b.appendLiteral(model.substring(i + 1, end));
                // Skips the closing quote. Without one, i passes the end and the loop stops.
                i = end + 1;
            } else if (rest.startsWith("YYYY") || rest.startsWith("RRRR")) { //$NON-NLS-1$ //$NON-NLS-2$
                b.appendValue(ChronoField.YEAR, 4);
                i += 4;
            } else if (rest.startsWith("YY") || rest.startsWith("RR")) { //$NON-NLS-1$ //$NON-NLS-2$
                // two digits name a year of the century; a four-digit year is taken as it stands
                b.appendValueReduced(ChronoField.YEAR, 2, 4, rest.startsWith("RR") ? 1950 : 2000); //$NON-NLS-1$
                // Two digits map into a 100-year window: with RR (base 1950) "85" is 1985 and "24"
                // is 2024; with YY (base 2000) "99" is 2099.
                i += 2;
            } else if (rest.startsWith("MONTH")) { //$NON-NLS-1$
                b.appendPattern("MMMM"); //$NON-NLS-1$
                i += 5;
            } else if (rest.startsWith("MON")) { //$NON-NLS-1$
                b.appendPattern("MMM"); //$NON-NLS-1$
                i += 3;
            } else if (rest.startsWith("MM")) { //$NON-NLS-1$
                // One or two digits, so "1" and "01" both read as January.
                b.appendValue(ChronoField.MONTH_OF_YEAR, 1, 2, java.time.format.SignStyle.NOT_NEGATIVE);
                i += 2;
            } else if (rest.startsWith("MI")) { //$NON-NLS-1$
                // Minutes and seconds must have exactly two digits.
                b.appendValue(ChronoField.MINUTE_OF_HOUR, 2);
                hasTime = true;
                i += 2;
            } else if (rest.startsWith("DD")) { //$NON-NLS-1$
                b.appendValue(ChronoField.DAY_OF_MONTH, 1, 2, java.time.format.SignStyle.NOT_NEGATIVE);
                i += 2;
            } else if (rest.startsWith("HH24")) { //$NON-NLS-1$
                b.appendValue(ChronoField.HOUR_OF_DAY, 1, 2, java.time.format.SignStyle.NOT_NEGATIVE);
                hasTime = true;
                i += 4;
            } else if (rest.startsWith("HH12") || rest.startsWith("HH")) { //$NON-NLS-1$ //$NON-NLS-2$
                // HH is read like HH12, as an hour from 1 to 12.
                b.appendValue(ChronoField.CLOCK_HOUR_OF_AMPM, 1, 2, java.time.format.SignStyle.NOT_NEGATIVE);
                hasTime = true;
                i += rest.startsWith("HH12") ? 4 : 2; //$NON-NLS-1$
            } else if (rest.startsWith("SS")) { //$NON-NLS-1$
                b.appendValue(ChronoField.SECOND_OF_MINUTE, 2);
                hasTime = true;
                i += 2;
            } else if (rest.startsWith("FF")) { //$NON-NLS-1$
                // Reads 0 to 9 fraction digits whatever the digit after FF says. No decimal point
                // is added, so the model must supply its own (X or '.').
                b.appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, false);
                // FF3 and FF6 use up three characters; FF alone uses two.
                i += rest.length() > 2 && Character.isDigit(rest.charAt(2)) ? 3 : 2;
            } else if (rest.startsWith("AM") || rest.startsWith("PM")) { //$NON-NLS-1$ //$NON-NLS-2$
                // AM/PM text comes from the formatter's locale.
                b.appendText(ChronoField.AMPM_OF_DAY);
                i += 2;
            } else if (rest.startsWith("TZH:TZM")) { //$NON-NLS-1$
                // "+00:00" is also accepted as the zero offset.
                b.appendOffset("+HH:MM", "+00:00"); //$NON-NLS-1$ //$NON-NLS-2$
                i += 7;
            } else if (rest.startsWith("TZR")) { //$NON-NLS-1$
                // Accepts a region id or an offset.
                b.appendZoneOrOffsetId();
                i += 3;
            } else if (rest.startsWith("X")) { //$NON-NLS-1$
                // The radix character is always '.' here, whatever the locale.
                b.appendLiteral('.');
                i += 1;
            } else {
                // Anything else is matched as it stands: separators such as "-", "/", ":", " ",
                // and letters that start no token above.
                b.appendLiteral(c);
                i += 1;
            }
        }
        // A date-only model gets midnight so a LocalDateTime can be built. Once the model has any
        // time token, the hour must be in the data.
        if (!hasTime) {
            b.parseDefaulting(ChronoField.HOUR_OF_DAY, 0);
        }
        // Minutes and seconds always default to 0, so a model ending at HH24 reads whole hours.
        b.parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0).parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0);
        return b.toFormatter(locale);
    }
}
