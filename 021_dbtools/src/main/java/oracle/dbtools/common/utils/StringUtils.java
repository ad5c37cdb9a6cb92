/*
 * Small text helpers for one-sided whitespace trimming, capitalising words, fixing the case of MLE
 * keywords before the first double quote, substituting environment variables, splitting on one
 * character and stripping surrounding double quotes. The methods are independent and keep no
 * state. Only correctCapMLE and unQuote check for null, so the others throw NullPointerException
 * on a null argument.
 */
package oracle.dbtools.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {


    private static final String DQ = "\"";

    public static void main(String[] args) {
        String s = "           This is a #weird String         ";
        System.out.println(s);
        System.out.println("ltrim >" + ltrim(s) + "<");
        System.out.println("rtrim >" + rtrim(s) + "<");
        System.out.println("nonalpha >" + getFirstNonAlpha(s) + "<");
        System.out.println(initCapSingle("tYPE bODY"));
        System.out.println(initCap("tYPE bODY"));
        System.out.println(initCapSingle("tYPE bODY"));


    }

    /**
     * Skips leading characters while Character.isWhitespace holds; an all-blank string gives "".
     */
    public static String ltrim(String s) {
        int i = 0;
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return s.substring(i);
    }

    /**
     * Walks back from the end; for an all-blank string i ends at -1 and substring(0, 0) gives "".
     */
    public static String rtrim(String s) {
        int i = s.length() - 1;
        while (i >= 0 && Character.isWhitespace(s.charAt(i))) {
            i--;
        }
        return s.substring(0, i + 1);
    }

    public static String getFirstNonAlpha(String str) {
        int n = str.length();
        for (int i = 0; i < n; i++) {
            char c = str.charAt(i);
            // Space characters count as ordinary, but a tab is not a space char and is returned;
            // the demo string yields "#", and null means nothing matched.
            if (!Character.isAlphabetic(c) && !Character.isDigit(c) && !Character.isSpaceChar(c))
                return Character.toString(c);
        }
        return null;
    }

    /**
     * e.g. "tYPE bODY" gives "Type Body". The first character of each word is upper-cased and
     * the rest lowered. The trailing space is trimmed at the end.
     */
    public static String initCap(String line) {
        // Splitting on one space keeps empty words between double spaces; initCapSingle leaves
        // them empty, so inner spacing survives and trim removes only the ends.
        String[] arr = line.split(" ");
        StringBuilder sb = new StringBuilder();

        for (String word : arr) {
            word = initCapSingle(word);
            sb.append(word + " ");
        }
        return sb.toString().trim();
    }


    public static String initCapSingle(String objectType) {
        // Strings of zero or one character are only upper-cased, e.g. "a" gives "A".
        if (objectType.length() > 1) {
            return objectType.toUpperCase().substring(0, 1) + objectType.toLowerCase().substring(1);
        } else {
            return objectType.toUpperCase();
        }
    }


    public static String correctCapMLE(String raw) {
        if (raw == null || raw.equals("")) return raw;

        int oldIndex = 0;
        // Only text up to the first double quote is changed; with no quote the limit is
        // effectively unbounded.
        int stopAt = raw.indexOf('"');
        if (stopAt == -1) stopAt = Integer.MAX_VALUE;
        String rawLower = raw.toLowerCase();

        // Handle "MLE module"
        {
            int index = 0;
            oldIndex = 0;
            while (index != -1) {
                // Matches are found in the lower-cased copy but spliced into raw at the same
                // index, which works because each replacement has the length of the text it
                // replaces; e.g. "create Mle Module m" becomes "create MLE module m".
                index = rawLower.indexOf("mle module", oldIndex);
                if (index > stopAt) {
                    index = -1;
                }
                if (index != -1) {
                    raw = raw.substring(0, index) + "MLE module" + raw.substring(index + "mle module".length());
                }
                oldIndex = index + 1;
            }
        }

        // Handle "MLE env"
        {
            int index = 0;
            oldIndex = 0;
            while (index != -1) {
                index = rawLower.indexOf("mle env", oldIndex);
                if (index > stopAt) {
                    index = -1;
                }
                if (index != -1) {
                    raw = raw.substring(0, index) + "MLE env" + raw.substring(index + "MLE env".length());
                }
                oldIndex = index + 1;
            }
        }

        return raw;
    }

    /**
     * Replace environment variables from input string
     * Examples of variable names: $a, $A1s, ${xyz92}, %XYZTEMP%
     */
    public static String replaceEnvironmentVariables(String text) {
        Map<String, String> envMap = System.getenv();
        String pattern = "\\$([A-za-z0-9]+)|\\$\\{([A-Za-z0-9_]+)\\}|\\%([A-Za-z0-9_]+)\\%";

        // The matcher scans the original text, so replacements made to text inside the loop never
        // shift later matches.
        Pattern expr = Pattern.compile(pattern);
        Matcher matcher = expr.matcher(text);
        while (matcher.find()) {
            // Get variable name from input, trying each regex group
            String checker = null;
            for (int i = 1; i <= matcher.groupCount(); i++) {
                checker = matcher.group(i);
                if (checker != null) {
                    break;
                }
            }
            // Find corresponding environment variable. If it does not exist, the text is left unchanged
            String envValue = null;
            if (checker != null) {
                // Names are looked up upper-cased, so $home and %HOME% both read HOME; e.g.
                // "$home/x" with HOME=/u gives "/u/x", and every copy of the same token is
                // replaced at once, while unknown names are left as written.
                envValue = envMap.get(checker.toUpperCase());
            }
            if (envValue == null) {
                envValue = "";
            } else {
                // replace environment value with actual value
                text = text.replace(matcher.group(0), envValue);
            }
        }
        return text;
    }

    /**
     * @param text String that is to be split.
     * @param delimiter Character to split on.
     * @return the parts between the delimiters
     */
    public static Iterable<String> split(String text, char delimiter) {
        List<String> result = new ArrayList<>();
        int startIndex = 0;

        // Unlike String.split, empty parts are kept: "a,,b," gives "a", "", "b", "", and an empty
        // text gives one empty part.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == delimiter) {
                result.add(text.substring(startIndex, i));
                startIndex = i + 1;
            }
        }
        // Add the last part
        result.add(text.substring(startIndex));
        return result;
    }

    public static String unQuote(String s) {
        // Quotes are removed only when the string starts and ends with one and has at least two
        // characters, so two quotes alone give an empty string but a lone quote stays.
        if ((s != null) &&
                !s.isEmpty() &&
                s.startsWith(DQ) &&
                s.endsWith(DQ) &&
                (s.length() > 1)) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }
}
