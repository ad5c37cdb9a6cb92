// Stand-in for the maker's modeling engine (oracle.dbtools.crest): orders objects by their text.
package oracle.dbtools.crest.util.string;

import java.util.Comparator;

/**
 * Orders objects by their toString() text, ignoring case; null first.
 */
public class ToStringComparator implements Comparator<Object> {
    @Override
    public int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        int c = a.toString().compareToIgnoreCase(b.toString());
        return c != 0 ? c : a.toString().compareTo(b.toString());
    }
}
