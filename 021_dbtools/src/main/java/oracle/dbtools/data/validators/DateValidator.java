// Stand-in for the maker's date text validator (oracle.dbtools.data.validators.DateValidator); kept in 021 because it reads the project's Column.
package oracle.dbtools.data.validators;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.data.model.Column;

/**
 * Checks whether text is a date or timestamp in the Oracle format mask of a column (e.g.
 * {@code YYYY-MM-DD}, {@code RR-MON-DD}, {@code YYYY-MM-DD HH24:MI:SS.FF TZH:TZM}). Matching is
 * case-insensitive; month names and abbreviations are those of the locale (English by default).
 */
public class DateValidator {
    private Locale locale = Locale.ENGLISH;

    public void setLocale(Locale locale) {
        // A null locale falls back to English rather than being stored, so monthIndex always has a
        // locale to look names up in.
        this.locale = locale == null ? Locale.ENGLISH : locale;
    }

    public Locale getLocale() {
        return locale;
    }

    /** Whether the data matches the column's format; false for a column without a format. */
    public boolean validateData(Column column, String data) {
        if (column == null || data == null) {
            return false;
        }
        // The column's format may be null or blank; validate then answers false.
        return validate(column.getFormat(), data);
    }

    /** Whether the data is a valid date in the Oracle format mask. */
    public boolean validate(String format, String data) {
        if (format == null || format.isBlank() || data == null || data.isBlank()) {
            return false;
        }
        List<String> fields = new ArrayList<>();
        // compile appends one token to fields for each capturing group it writes, so group g+1 of
        // the matcher belongs to fields.get(g).
        Pattern p = compile(format, fields);
        if (p == null) {
            return false;
        }
        // The trimmed text must match the whole pattern, not just a part of it.
        Matcher m = p.matcher(data.trim());
        if (!m.matches()) {
            return false;
        }
        // -1 marks a part the mask does not contain, so the range checks below skip it.
        int year = -1;
        int month = -1;
        int day = -1;
        for (int g = 0; g < fields.size(); g++) {
            String token = fields.get(g);
            String value = m.group(g + 1);
            switch (token) {
            case "YYYY": case "RRRR": case "YY": case "RR": case "Y": case "YYY":
                year = Integer.parseInt(value);
                // Only a two-letter token with a value of at most two digits is moved into the
                // 2000s: RR with "07" gives 2007. YYYY with "07" stays year 7.
                if (token.length() <= 2 && value.length() <= 2) {
                    year += 2000;
                }
                break;
            case "MM":
                month = Integer.parseInt(value);
                break;
            case "MON":
                // An unknown name gives 0, which the month range check below rejects.
                month = monthIndex(value, true);
                break;
            case "MONTH":
                month = monthIndex(value, false);
                break;
            case "DD":
                day = Integer.parseInt(value);
                break;
            case "HH24":
                if (Integer.parseInt(value) > 23) {
                    return false;
                }
                break;
            case "HH": case "HH12":
                int h = Integer.parseInt(value);
                if (h < 1 || h > 12) {
                    return false;
                }
                break;
            case "MI": case "SS":
                if (Integer.parseInt(value) > 59) {
                    return false;
                }
                break;
            case "TZH":
                // The plus sign is removed before parsing: "+05" gives 5 and "-13" gives 13.
                // Anything past 14 hours fails.
                if (Math.abs(Integer.parseInt(value.replace("+", ""))) > 14) {
                    return false;
                }
                break;
            case "TZM":
                if (Integer.parseInt(value) > 59) {
                    return false;
                }
                break;
            // Other tokens, such as AM, DY, FF and TZR, are checked only by the shape of their
            // regex group.
            default:
                break;
            }
        }
        if (month != -1 && (month < 1 || month > 12)) {
            return false;
        }
        // Without a month in the mask, a day is only held to 31. With one, 2024-02-30 fails
        // because daysIn(2, 2024) is 29.
        if (day != -1) {
            int max = 31;
            if (month != -1) {
                max = daysIn(month, year);
            }
            if (day < 1 || day > max) {
                return false;
            }
        }
        return true;
    }

    private static int daysIn(int month, int year) {
        switch (month) {
        case 2:
            // A negative year means the mask has no year, so February gets 29 days. Otherwise the
            // Gregorian rule applies: 2000 is a leap year, 2100 is not.
            boolean leap = year < 0 || (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0));
            return leap ? 29 : 28;
        case 4: case 6: case 9: case 11:
            return 30;
        default:
            return 31;
        }
    }

    private int monthIndex(String value, boolean abbreviated) {
        DateFormatSymbols s = DateFormatSymbols.getInstance(locale);
        String[] names = abbreviated ? s.getShortMonths() : s.getMonths();
        for (int i = 0; i < 12; i++) {
            // Dots are dropped on both sides and case is ignored, so "sep." matches a short name
            // "Sep".
            if (names[i].replace(".", "").equalsIgnoreCase(value.replace(".", "").trim())) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * The scan takes the first entry that matches at a position, so each longer token must come
     * before the shorter token it starts with. YYYY comes before YYY, YY and Y, HH24 before HH,
     * MONTH before MON, and FF9 before FF.
     */
    private static final String[] TOKENS = { "YYYY", "RRRR", "HH24", "HH12", "MONTH", "YYY", "MON", "TZH", "TZM",
            "TZR", "TZD", "FF9", "FF8", "FF7", "FF6", "FF5", "FF4", "FF3", "FF2", "FF1", "FF", "YY", "RR", "MM", "DD",
            "HH", "MI", "SS", "AM", "PM", "A.M.", "P.M.", "DY", "DAY", "Y" };

    /** The regular expression for the mask; each field token adds a group, recorded in fields. */
    private Pattern compile(String format, List<String> fields) {
        StringBuilder re = new StringBuilder();
        String f = format.trim();
        int i = 0;
        while (i < f.length()) {
            char c = f.charAt(i);
            // Quoted text is matched literally. An unclosed quote takes the rest of the mask.
            if (c == '"') {
                int close = f.indexOf('"', i + 1);
                String lit = close < 0 ? f.substring(i + 1) : f.substring(i + 1, close);
                re.append(Pattern.quote(lit));
                i = close < 0 ? f.length() : close + 1;
                continue;
            }
            if (c == 'F' || c == 'f') {
                // The FX and FM modifiers are skipped and add nothing to the pattern.
                if (f.regionMatches(true, i, "FX", 0, 2) || f.regionMatches(true, i, "FM", 0, 2)) {
                    i += 2;
                    continue;
                }
            }
            String token = null;
            for (String t : TOKENS) {
                if (f.regionMatches(true, i, t, 0, t.length())) {
                    token = t;
                    break;
                }
            }
            if (token == null) {
                // A letter or digit that starts no known token makes the whole mask unsupported,
                // and validate answers false.
                if (Character.isLetterOrDigit(c)) {
                    return null;
                }
                // A space in the mask matches one or more blanks. Other punctuation may have
                // blanks on either side, so YYYY-MM-DD accepts "2024 - 01 - 05".
                re.append(Character.isWhitespace(c) ? "\\s+" : "\\s*" + Pattern.quote(String.valueOf(c)) + "\\s*");
                i++;
                continue;
            }
            i += token.length();
            String group;
            switch (token) {
            // Four-letter year tokens also accept two digits, and YY/RR also accept four.
            case "YYYY": case "RRRR": group = "(\\d{4}|\\d{2})"; break;
            case "YYY": group = "(\\d{3})"; break;
            case "YY": case "RR": group = "(\\d{2}|\\d{4})"; break;
            case "Y": group = "(\\d)"; break;
            case "MM": case "DD": case "HH24": case "HH12": case "HH": case "MI": case "SS": group = "(\\d{1,2})"; break;
            case "MON": case "MONTH": group = "(\\p{L}+\\.?)"; break;
            case "DY": case "DAY": group = "(\\p{L}+\\.?)"; break;
            case "AM": case "PM": case "A.M.": case "P.M.": group = "((?i)[AP]\\.?M\\.?)"; break;
            case "TZH": group = "([+-]?\\d{1,2})"; break;
            case "TZM": group = "(\\d{2})"; break;
            case "TZR": group = "([A-Za-z_]+(?:/[A-Za-z_]+)*|[+-]\\d{1,2}:\\d{2}|UTC|GMT|Z)"; break;
            case "TZD": group = "([A-Za-z]{2,5})"; break;
            default:
                if (token.startsWith("FF")) {
                    // The digit after FF bounds the fraction length: FF3 allows one to three
                    // digits, while plain FF allows up to nine.
                    int digits = token.length() > 2 ? token.charAt(2) - '0' : 9;
                    group = "(\\d{1," + digits + "})";
                } else {
                    return null;
                }
            }
            // The token is recorded only here, after its group is chosen, which keeps fields in
            // step with the groups.
            fields.add(token);
            re.append(group);
        }
        try {
            // A mask whose built expression will not compile gives null, the same as an
            // unsupported mask.
            return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
