package oracle.dbtools.raptor.utils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The NLS settings of a database session (read once per connection from
 * NLS_SESSION_PARAMETERS, with the Oracle defaults when they cannot be read) and formatting of
 * date and time values with them.
 */
public final class NLSUtils {
    public static final String DEFAULT_DATE_FORMAT = "DD-MON-RR"; //$NON-NLS-1$
    public static final String DEFAULT_TIMESTAMP_FORMAT = "DD-MON-RR HH.MI.SSXFF AM"; //$NON-NLS-1$
    public static final String DEFAULT_TIMESTAMP_TZ_FORMAT = "DD-MON-RR HH.MI.SSXFF AM TZR"; //$NON-NLS-1$

    /**
     * Weak keys let an entry go once its connection is no longer referenced. params reads outside
     * the lock, so two threads may both run the query; the later put wins.
     */
    private static final Map<Connection, Map<String, String>> PARAMS = Collections.synchronizedMap(new WeakHashMap<>());

    private NLSUtils() {
    }

    private static Map<String, String> params(Connection conn) {
        if (conn == null) {
            // With no connection, every getter returns its default and the locale is the JVM's.
            return Collections.emptyMap();
        }
        Map<String, String> p = PARAMS.get(conn);
        if (p != null) {
            return p;
        }
        p = new HashMap<>();
        try (Statement s = conn.createStatement();
                ResultSet rs = s.executeQuery("select parameter, value from nls_session_parameters")) { //$NON-NLS-1$
            while (rs.next()) {
                p.put(rs.getString(1), rs.getString(2));
            }
        } catch (SQLException | RuntimeException e) {
            // not an Oracle session: defaults apply
        }
        // A failed or partial read is cached as well, so the query is not repeated until clear is
        // called.
        PARAMS.put(conn, p);
        return p;
    }

    /** Forgets what was read for the connection, e.g. after ALTER SESSION. */
    public static void clear(Connection conn) {
        if (conn != null) {
            PARAMS.remove(conn);
        }
    }

    /** One session NLS parameter (e.g. "NLS_DATE_FORMAT"), or null. */
    public static String getNLSParameter(Connection conn, String name) {
        return params(conn).get(name);
    }

    public static String getDateFormat(Connection conn) {
        String f = params(conn).get("NLS_DATE_FORMAT"); //$NON-NLS-1$
        return f != null ? f : DEFAULT_DATE_FORMAT;
    }

    public static String getTimeStampFormat(Connection conn) {
        String f = params(conn).get("NLS_TIMESTAMP_FORMAT"); //$NON-NLS-1$
        return f != null ? f : DEFAULT_TIMESTAMP_FORMAT;
    }

    public static String getTimeStampWithTimeZoneFormat(Connection conn) {
        String f = params(conn).get("NLS_TIMESTAMP_TZ_FORMAT"); //$NON-NLS-1$
        return f != null ? f : DEFAULT_TIMESTAMP_TZ_FORMAT;
    }

    /** The locale matching the session's NLS_LANGUAGE and NLS_TERRITORY, else the JVM's. */
    public static Locale getNLSSessionLocale(Connection conn) {
        Map<String, String> p = params(conn);
        String lang = p.get("NLS_LANGUAGE"); //$NON-NLS-1$
        if (lang == null) {
            return Locale.getDefault();
        }
        String territory = p.get("NLS_TERRITORY"); //$NON-NLS-1$
        String code;
        switch (lang.toUpperCase(Locale.US)) {
            // AMERICAN without a territory still maps to en_US.
            case "AMERICAN": code = "en"; territory = territory == null ? "AMERICA" : territory; break; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            case "ENGLISH": code = "en"; break; //$NON-NLS-1$ //$NON-NLS-2$
            case "GERMAN": code = "de"; break; //$NON-NLS-1$ //$NON-NLS-2$
            case "FRENCH": code = "fr"; break; //$NON-NLS-1$ //$NON-NLS-2$
            case "SPANISH": code = "es"; break; //$NON-NLS-1$ //$NON-NLS-2$
            case "ITALIAN": code = "it"; break; //$NON-NLS-1$ //$NON-NLS-2$
            case "JAPANESE": code = "ja"; break; //$NON-NLS-1$ //$NON-NLS-2$
            case "KOREAN": code = "ko"; break; //$NON-NLS-1$ //$NON-NLS-2$
            // These languages fix the country whatever NLS_TERRITORY says.
            case "BRAZILIAN PORTUGUESE": code = "pt"; territory = "BRAZIL"; break; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            case "SIMPLIFIED CHINESE": code = "zh"; territory = "CHINA"; break; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            case "TRADITIONAL CHINESE": code = "zh"; territory = "TAIWAN"; break; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // An unlisted language gives the JVM's locale, and the territory is ignored.
            default: return Locale.getDefault();
        }
        String country = ""; //$NON-NLS-1$
        if (territory != null) {
            switch (territory.toUpperCase(Locale.US)) {
                case "AMERICA": country = "US"; break; //$NON-NLS-1$ //$NON-NLS-2$
                case "UNITED KINGDOM": country = "GB"; break; //$NON-NLS-1$ //$NON-NLS-2$
                case "GERMANY": country = "DE"; break; //$NON-NLS-1$ //$NON-NLS-2$
                case "FRANCE": country = "FR"; break; //$NON-NLS-1$ //$NON-NLS-2$
                case "SPAIN": country = "ES"; break; //$NON-NLS-1$ //$NON-NLS-2$
                case "ITALY": country = "IT"; break; //$NON-NLS-1$ //$NON-NLS-2$
                case "JAPAN": country = "JP"; break; //$NON-NLS-1$ //$NON-NLS-2$
                case "KOREA": country = "KR"; break; //$NON-NLS-1$ //$NON-NLS-2$
                case "BRAZIL": country = "BR"; break; //$NON-NLS-1$ //$NON-NLS-2$
                case "CHINA": country = "CN"; break; //$NON-NLS-1$ //$NON-NLS-2$
                case "TAIWAN": country = "TW"; break; //$NON-NLS-1$ //$NON-NLS-2$
                default: break;
            }
        }
        // An unlisted territory gives a language-only locale; for example, GERMAN with SWITZERLAND
        // gives "de".
        return new Locale(code, country);
    }

    /**
     * A value as the session shows it: dates with NLS_DATE_FORMAT, timestamps with
     * NLS_TIMESTAMP[_TZ]_FORMAT, numbers in plain notation, anything else by toString. Null
     * stays null.
     */
    public static String format(Connection conn, Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof BigDecimal) {
            BigDecimal bd = (BigDecimal) obj;
            // Zero is returned as "0" whatever its scale. Otherwise 12.500 gives "12.5" and 1E+3
            // gives "1000".
            return bd.signum() == 0 ? "0" : bd.stripTrailingZeros().toPlainString(); //$NON-NLS-1$
        }
        if (obj instanceof Double || obj instanceof Float) {
            double d = ((Number) obj).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return obj.toString();
            }
            // Going through toString keeps the short decimal. 0.1 gives "0.1", not the long binary
            // expansion that new BigDecimal(double) would produce.
            return format(conn, new BigDecimal(obj.toString()));
        }
        if (obj instanceof Number) {
            return obj.toString();
        }
        // Without a connection, month and day names are US English rather than the JVM's locale.
        Locale locale = conn == null ? Locale.US : getNLSSessionLocale(conn);
        // Timestamp, sql.Date and sql.Time are subclasses of java.util.Date, so they must be
        // tested before it.
        if (obj instanceof java.sql.Timestamp) {
            return format(((java.sql.Timestamp) obj).toLocalDateTime(), null, getTimeStampFormat(conn), locale);
        }
        if (obj instanceof java.sql.Date) {
            return format(((java.sql.Date) obj).toLocalDate().atStartOfDay(), null, getDateFormat(conn), locale);
        }
        if (obj instanceof java.sql.Time) {
            // A time of day is placed on 1970-01-01 and shown with the timestamp format, so any
            // date elements show that day.
            return format(LocalDate.of(1970, 1, 1).atTime(((java.sql.Time) obj).toLocalTime()), null,
                    getTimeStampFormat(conn), locale);
        }
        if (obj instanceof java.util.Date) {
            // The value is converted in the JVM's default time zone and shown with the date
            // format, not the timestamp format.
            return format(new java.sql.Timestamp(((java.util.Date) obj).getTime()).toLocalDateTime(), null,
                    getDateFormat(conn), locale);
        }
        if (obj instanceof LocalDateTime) {
            return format((LocalDateTime) obj, null, getTimeStampFormat(conn), locale);
        }
        if (obj instanceof LocalDate) {
            return format(((LocalDate) obj).atStartOfDay(), null, getDateFormat(conn), locale);
        }
        if (obj instanceof LocalTime) {
            return format(LocalDate.of(1970, 1, 1).atTime((LocalTime) obj), null, getTimeStampFormat(conn), locale);
        }
        if (obj instanceof OffsetDateTime) {
            OffsetDateTime o = (OffsetDateTime) obj;
            // The offset id, e.g. "+02:00", or "Z" for UTC, becomes the TZR text and the source
            // for TZH and TZM.
            return format(o.toLocalDateTime(), o.getOffset().getId(), getTimeStampWithTimeZoneFormat(conn), locale);
        }
        if (obj instanceof ZonedDateTime) {
            ZonedDateTime z = (ZonedDateTime) obj;
            // A region id such as "Europe/Paris" is kept for TZR; TZH and TZM use its offset at
            // this local time.
            return format(z.toLocalDateTime(), z.getZone().getId(), getTimeStampWithTimeZoneFormat(conn), locale);
        }
        return obj.toString();
    }

    /**
     * A value of an Oracle DATE column (which drivers hand over as a timestamp) in
     * NLS_DATE_FORMAT, time of day included when the format shows it; other values as
     * {@link #format(Connection, Object)}.
     */
    public static String formatAsDate(Connection conn, Object obj) {
        LocalDateTime t = null;
        if (obj instanceof java.sql.Timestamp) {
            t = ((java.sql.Timestamp) obj).toLocalDateTime();
        } else if (obj instanceof LocalDateTime) {
            t = (LocalDateTime) obj;
        } else if (obj instanceof java.sql.Date) {
            t = ((java.sql.Date) obj).toLocalDate().atStartOfDay();
        }
        // Other values, including zoned ones, take the general path with the format for their
        // type.
        if (t == null) {
            return format(conn, obj);
        }
        // The date format is applied even to a timestamp, so fractional seconds appear only when
        // that format has FF.
        return format(t, null, getDateFormat(conn), conn == null ? Locale.US : getNLSSessionLocale(conn));
    }

    /**
     * Formats with an Oracle datetime format model (DD, MON, MONTH, MM, YYYY, RR, YY, DY, DAY,
     * HH, HH12, HH24, MI, SS, FF[n], AM/PM, X, TZR, TZH, TZM, quoted text and punctuation).
     */
    public static String format(LocalDateTime t, String zone, String model, Locale locale) {
        StringBuilder sb = new StringBuilder();
        String m = model;
        int i = 0;
        while (i < m.length()) {
            // Elements match in any case. The original model is kept for quoted text, copied
            // characters and caseLike.
            String rest = m.substring(i).toUpperCase(Locale.US);
            char c = m.charAt(i);
            if (c == '"') {
                int end = m.indexOf('"', i + 1);
                // An unclosed quote copies the rest of the model.
                if (end < 0) {
                    end = m.length();
                }
                sb.append(m, i + 1, end);
                i = end + 1;
            } else if (rest.startsWith("YYYY") || rest.startsWith("RRRR") || rest.startsWith("SYYYY")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                int len = rest.startsWith("S") ? 5 : 4; //$NON-NLS-1$
                sb.append(String.format("%04d", t.getYear())); //$NON-NLS-1$
                i += len;
            } else if (rest.startsWith("YY") || rest.startsWith("RR")) { //$NON-NLS-1$ //$NON-NLS-2$
                // Only the last two digits are kept: 2024 gives "24", and 2005 gives "05".
                sb.append(String.format("%02d", t.getYear() % 100)); //$NON-NLS-1$
                i += 2;
            } else if (rest.startsWith("MONTH")) { //$NON-NLS-1$
                sb.append(caseLike(m.substring(i, i + 5), t.getMonth().getDisplayName(TextStyle.FULL, locale)));
                i += 5;
            } else if (rest.startsWith("MON")) { //$NON-NLS-1$
                // Periods that some locales put in short names are dropped, so only the letters
                // are printed.
                sb.append(caseLike(m.substring(i, i + 3), t.getMonth().getDisplayName(TextStyle.SHORT, locale).replace(".", ""))); //$NON-NLS-1$ //$NON-NLS-2$
                i += 3;
            } else if (rest.startsWith("MM")) { //$NON-NLS-1$
                sb.append(String.format("%02d", t.getMonthValue())); //$NON-NLS-1$
                i += 2;
            } else if (rest.startsWith("MI")) { //$NON-NLS-1$
                sb.append(String.format("%02d", t.getMinute())); //$NON-NLS-1$
                i += 2;
            } else if (rest.startsWith("DAY")) { //$NON-NLS-1$
                sb.append(caseLike(m.substring(i, i + 3), t.getDayOfWeek().getDisplayName(TextStyle.FULL, locale)));
                i += 3;
            } else if (rest.startsWith("DY")) { //$NON-NLS-1$
                sb.append(caseLike(m.substring(i, i + 2), t.getDayOfWeek().getDisplayName(TextStyle.SHORT, locale).replace(".", ""))); //$NON-NLS-1$ //$NON-NLS-2$
                i += 2;
            } else if (rest.startsWith("DD")) { //$NON-NLS-1$
                sb.append(String.format("%02d", t.getDayOfMonth())); //$NON-NLS-1$
                i += 2;
            } else if (rest.startsWith("HH24")) { //$NON-NLS-1$
                sb.append(String.format("%02d", t.getHour())); //$NON-NLS-1$
                i += 4;
            } else if (rest.startsWith("HH12") || rest.startsWith("HH")) { //$NON-NLS-1$ //$NON-NLS-2$
                // On the 12-hour clock, hour 0 shows as 12 and hour 13 as 01.
                int h = t.getHour() % 12;
                sb.append(String.format("%02d", h == 0 ? 12 : h)); //$NON-NLS-1$
                i += rest.startsWith("HH12") ? 4 : 2; //$NON-NLS-1$
            } else if (rest.startsWith("SS")) { //$NON-NLS-1$
                sb.append(String.format("%02d", t.getSecond())); //$NON-NLS-1$
                i += 2;
            } else if (rest.startsWith("FF")) { //$NON-NLS-1$
                // FF alone gives 6 digits, and FFn gives n, truncated rather than rounded.
                // 123456789 ns with FF3 gives "123". FF0 still prints one digit.
                int digits = 6;
                int len = 2;
                if (rest.length() > 2 && Character.isDigit(rest.charAt(2))) {
                    digits = rest.charAt(2) - '0';
                    len = 3;
                }
                String nanos = String.format("%09d", t.getNano()); //$NON-NLS-1$
                sb.append(nanos, 0, Math.max(1, Math.min(9, digits)));
                i += len;
            } else if (rest.startsWith("AM") || rest.startsWith("PM")) { //$NON-NLS-1$ //$NON-NLS-2$
                sb.append(t.getHour() < 12 ? "AM" : "PM"); //$NON-NLS-1$ //$NON-NLS-2$
                i += 2;
            } else if (rest.startsWith("A.M.") || rest.startsWith("P.M.")) { //$NON-NLS-1$ //$NON-NLS-2$
                sb.append(t.getHour() < 12 ? "A.M." : "P.M."); //$NON-NLS-1$ //$NON-NLS-2$
                i += 4;
            } else if (rest.startsWith("TZR")) { //$NON-NLS-1$
                sb.append(zone == null ? "" : zone); //$NON-NLS-1$
                i += 3;
            } else if (rest.startsWith("TZH")) { //$NON-NLS-1$
                // From an offset id such as "+05:30", TZH takes "+05" and TZM takes "30". "Z" or
                // shorter text gives "+00" and "00".
                String off = offsetOf(t, zone);
                sb.append(off == null || off.length() < 3 ? "+00" : off.substring(0, 3)); //$NON-NLS-1$
                i += 3;
            } else if (rest.startsWith("TZM")) { //$NON-NLS-1$
                String off = offsetOf(t, zone);
                sb.append(off == null || off.length() < 6 ? "00" : off.substring(4, 6)); //$NON-NLS-1$
                i += 3;
            } else if (rest.startsWith("X")) { //$NON-NLS-1$
                sb.append('.');
                i += 1;
            } else {
                sb.append(c);
                i += 1;
            }
        }
        return sb.toString();
    }

    /** The numeric offset id of the zone at the given time, or the zone text when it is not a zone id. */
    private static String offsetOf(LocalDateTime t, String zone) {
        if (zone == null) {
            return null;
        }
        try {
            return ZoneId.of(zone).getRules().getOffset(t).getId();
        } catch (DateTimeException e) {
            // Text that is not a zone id is returned unchanged for TZH and TZM to cut.
            return zone;
        }
    }

    /** Upper, lower or capitalised like the format element that asked for the text. */
    private static String caseLike(String element, String text) {
        // "MON" gives upper case and "mon" lower case. Mixed case such as "Mon" gives a
        // capitalised word.
        if (element.equals(element.toUpperCase(Locale.US))) {
            return text.toUpperCase(Locale.US);
        }
        if (element.equals(element.toLowerCase(Locale.US))) {
            return text.toLowerCase(Locale.US);
        }
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1).toLowerCase(Locale.US);
    }
}
