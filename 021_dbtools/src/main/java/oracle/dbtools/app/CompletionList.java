/*
 * Collects completion candidates into an ordered list that holds no duplicate entries and
 * serializes them as a JSON array. While adding, candidates that start with the typed prefix are
 * placed ahead of those that do not, and "..." entries are always appended at the end as they
 * arrive.
 */
package oracle.dbtools.app;

import java.util.LinkedList;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.json.Jsonable;

/** A list of completions */

public class CompletionList implements Jsonable {

    public LinkedList<CompletionItem> entries = new LinkedList<>();
    public int pos;
    public LexerToken prefix;
    public String alias = null; // table alias

    public void add(CompletionItem item) {
        if ("...".equals(item.entry)) {
            entries.addLast(item);
            return;
        }
        int index = 0;
        for (CompletionItem cmp : entries) {
            ++index;
            if (cmp.entry.equals(item.entry))
                return; // do not insert duplicates
            // Comparison ignores case. For example, with prefix "em", entries [emp, dept] and a
            // new "email": emp matches too, so the loop goes on; dept does not match, so index
            // drops back to 1 and the result is [emp, email, dept].
            if ((prefix != null) && item.entry.toLowerCase().startsWith(prefix.content.toLowerCase()) && !cmp.entry.toLowerCase().startsWith(prefix.content.toLowerCase())) {
                --index;
                break; // entry that match prefix case should appear first in list
            }
        }
        // When no earlier entry stopped the loop, index equals the size, so the item is appended.
        entries.add(index, item);
    }

    @Override
    public String toString() {
        return entries.toString() + "\npos=" + pos + "\nprefix=" + (prefix == null ? "null" : prefix.content);
    }

    public int size() {
        return entries.size();
    }

    public CompletionItem first() {
        return entries.get(0);
    }

    @Override
    public String toJson() {
        StringBuilder ret = new StringBuilder("[");
        int pos = 0;
        for (CompletionItem entry : entries) {
            // The local pos hides the field. It only puts a comma before every element after the
            // first, so an empty list gives [].
            if (0 < pos++)
                ret.append(',');
            ret.append(entry.toJson());
        }
        ret.append("]");
        return ret.toString();
    }
}
