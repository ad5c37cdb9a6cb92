package oracle.dbtools.sqlcl.commands.dg;

/**
 * Small text helpers of the DG command: quotes, indentation, null defaults, broker yes/no values,
 * lag and rate formatting, and the parts of a broker object id.
 */
public class DgUtils {

    /** Indentation per level. */
    private static final String INDENT = "  ";

    private DgUtils() {
    }

    /** The text without one pair of surrounding double or single quotes; null stays null. */
    public static String trimQuotes(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        if (t.length() >= 2) {
            char first = t.charAt(0);
            char last = t.charAt(t.length() - 1);
            if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
                return t.substring(1, t.length() - 1);
            }
        }
        return t;
    }

    public static String indent(int level) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < level; i++) {
            sb.append(INDENT);
        }
        return sb.toString();
    }

    public static String nvl(String s) {
        return s == null ? "" : s;
    }

    public static String nvl(String s, String dflt) {
        return s == null ? dflt : s;
    }

    /** True for the broker's affirmative values: YES, TRUE, ON, ENABLED, 1. */
    public static boolean parseYes(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        return v.equalsIgnoreCase("YES") || v.equalsIgnoreCase("TRUE") || v.equalsIgnoreCase("ON")
                || v.equalsIgnoreCase("ENABLED") || v.equals("1");
    }

    /**
     * A rate in KByte/s as the broker reports it, e.g. "11" -> "11.00 KByte/s", "2048" ->
     * "2.00 MByte/s"; null when the text is not a number.
     */
    public static String toRate(String kbytesPerSecond) {
        double v;
        try {
            v = Double.parseDouble(kbytesPerSecond.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
        if (v >= 1024 * 1024) {
            return String.format("%.2f GByte/s", v / (1024 * 1024));
        }
        if (v >= 1024) {
            return String.format("%.2f MByte/s", v / 1024);
        }
        return String.format("%.2f KByte/s", v);
    }

    /**
     * A gap in seconds as text, e.g. "0" -> "0 seconds", "65" -> "1 minute 5 seconds",
     * "90061" -> "1 day 1 hour 1 minute 1 second"; null when the text is not a number.
     */
    public static String toGapString(String seconds) {
        long s;
        try {
            s = Long.parseLong(seconds.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
        if (s < 0) {
            return null;
        }
        long days = s / 86400;
        long hours = (s % 86400) / 3600;
        long minutes = (s % 3600) / 60;
        long secs = s % 60;
        StringBuilder sb = new StringBuilder();
        unit(sb, days, "day");
        unit(sb, hours, "hour");
        unit(sb, minutes, "minute");
        if (secs > 0 || sb.length() == 0) {
            unit(sb, secs, "second");
        }
        return sb.toString();
    }

    private static void unit(StringBuilder sb, long n, String name) {
        if (n == 0 && !"second".equals(name)) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(' ');
        }
        sb.append(n).append(' ').append(name).append(n == 1 ? "" : "s");
    }

    /** The member part of a broker object id (its top byte); 0 for the configuration. */
    public static int extractMemberId(int objectId) {
        return (objectId >>> 24) & 0xFF;
    }

    /** The instance part of a broker object id (its low byte); 0 for a member itself. */
    public static int extractInstanceId(int objectId) {
        return objectId & 0xFF;
    }
}
