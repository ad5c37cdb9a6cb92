// Stand-in for the rule engine utilities' sorted int array helpers.
package oracle.arbori.util;

import java.util.Arrays;

/** Sorted arrays of distinct ints. */
public class Array {
    private Array() {
    }

    /** The array with the value inserted in order (unchanged when present or null); a null array counts as empty. */
    public static int[] insert(int[] array, Integer value) {
        if (value == null) {
            return array == null ? new int[0] : array;
        }
        if (array == null) {
            return new int[] { value };
        }
        int pos = Arrays.binarySearch(array, value);
        if (0 <= pos) {
            return array;
        }
        pos = -pos - 1;
        int[] ret = new int[array.length + 1];
        System.arraycopy(array, 0, ret, 0, pos);
        ret[pos] = value;
        System.arraycopy(array, pos, ret, pos + 1, array.length - pos);
        return ret;
    }
}
