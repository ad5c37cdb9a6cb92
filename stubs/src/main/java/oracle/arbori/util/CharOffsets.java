// Stand-in for the rule engine utilities' character offset helpers.
package oracle.arbori.util;

/** Line maps: the character offset where each line starts. */
public class CharOffsets {
    private CharOffsets() {
    }

    /** Offsets of the line starts; element i is where (zero-based) line i begins. */
    public static int[] lineMap(String text) {
        int cnt = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                cnt++;
            }
        }
        int[] ret = new int[cnt];
        int line = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                ret[line++] = i + 1;
            }
        }
        return ret;
    }

    /** Start offset of the zero-based line; past the last line, the start of the last line. */
    public static int lineNo2CharPos0(int[] lineMap, int line) {
        if (line < 0) {
            return 0;
        }
        return lineMap[Math.min(line, lineMap.length - 1)];
    }

    /** Zero-based line holding the character offset. */
    public static int charPos2LineNo0(int[] lineMap, int pos) {
        int lo = 0;
        int hi = lineMap.length - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (lineMap[mid] <= pos) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    /**
     * Zero-based number of the first line where the texts differ (line ends compared
     * without carriage returns and trailing blanks), or -1 when they are equal.
     */
    public static int lineDiff(String text1, String text2) {
        String[] l1 = text1.split("\n", -1);
        String[] l2 = text2.split("\n", -1);
        int n = Math.max(l1.length, l2.length);
        for (int i = 0; i < n; i++) {
            String a = i < l1.length ? l1[i].stripTrailing() : null;
            String b = i < l2.length ? l2[i].stripTrailing() : null;
            if (a == null || b == null || !a.equals(b)) {
                if ((a == null && b != null && b.isEmpty() && i == n - 1) || (b == null && a != null && a.isEmpty() && i == n - 1)) {
                    continue;
                }
                return i;
            }
        }
        return -1;
    }
}
