package oracle.dbtools.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dotted version number such as "12.1" or "19.3.0.0.0". Only the leading digits of each part
 * count, so "23.4.0.24.05" and "23ai" compare by their numbers; missing parts count as zero,
 * so "12.1" equals "12.1.0".
 */
public final class Version implements Comparable<Version> {
    private final String text;
    private final int[] parts;

    public Version(String version) {
        // Null becomes "", which parses to no parts: isEmpty is true and the version compares
        // equal to "0".
        this.text = version == null ? "" : version.trim(); //$NON-NLS-1$
        this.parts = parse(this.text);
    }

    private static int[] parse(String s) {
        List<Integer> nums = new ArrayList<>();
        int i = 0;
        int n = s.length();
        // skip any leading text such as "Release " or "v"
        while (i < n && !Character.isDigit(s.charAt(i))) {
            i++;
        }
        while (i < n) {
            int start = i;
            while (i < n && Character.isDigit(s.charAt(i))) {
                i++;
            }
            // Something other than a digit after a dot ends the version, e.g. "12.x" gives [12].
            if (start == i) {
                break;
            }
            try {
                nums.add(Integer.parseInt(s.substring(start, i)));
            } catch (NumberFormatException e) {
                // Digits too long for an int still sort above any ordinary part.
                nums.add(Integer.MAX_VALUE);
            }
            // the rest of this part ("ai", "-beta") is ignored; a dot starts the next part
            while (i < n && s.charAt(i) != '.' && !Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            // Only a dot continues. A space or the end stops, so "19.3 beta" gives [19, 3] and
            // "23.4.0.24.05" gives [23, 4, 0, 24, 5].
            if (i < n && s.charAt(i) == '.') {
                i++;
            } else {
                break;
            }
        }
        int[] out = new int[nums.size()];
        for (int k = 0; k < out.length; k++) {
            out[k] = nums.get(k);
        }
        return out;
    }

    /** True when no number could be read from the text. */
    public boolean isEmpty() {
        return parts.length == 0;
    }

    /** The numeric parts, in order. */
    public int[] toIntArray() {
        // A copy, so callers cannot change this version's parts.
        return parts.clone();
    }

    /** The numeric parts joined with dots, e.g. "4.1.0". */
    public String toCanonicalString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    @Override
    public int compareTo(Version other) {
        // Null compares like an empty version, that is like "0".
        int[] o = other == null ? new int[0] : other.parts;
        int len = Math.max(parts.length, o.length);
        for (int i = 0; i < len; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < o.length ? o[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Version && compareTo((Version) obj) == 0;
    }

    @Override
    public int hashCode() {
        int len = parts.length;
        // Trailing zeros are dropped so that "12.1" and "12.1.0" hash alike, as equals treats them
        // as equal.
        while (len > 0 && parts[len - 1] == 0) {
            len--;
        }
        return Arrays.hashCode(Arrays.copyOf(parts, len));
    }

    @Override
    public String toString() {
        // The trimmed text as given, not the canonical form.
        return text;
    }
}
