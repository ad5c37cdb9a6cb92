// Stand-in for the parser library's parser of APEX application exports.
package oracle.dbtools.parser.apex;

import java.util.List;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Spans;

/**
 * Shallow parser of APEX export text: the root is "apex"; each "name: value" or
 * "name = value" entry is a node "property" with its name labelled "property_name" and its
 * value "property_value"; brace or parenthesis groups are nodes "group".
 */
public class ApexEarley extends Earley {
    private static ApexEarley instance = null;

    public static synchronized ApexEarley getInstance() {
        if (instance == null) {
            instance = new ApexEarley();
        }
        return instance;
    }

    @Override
    public ParseNode parse(List<LexerToken> src) {
        Spans spans = new Spans(src);
        int n = src.size();
        spans.add(0, n, "apex");
        java.util.Deque<Integer> open = new java.util.ArrayDeque<>();
        for (int i = 0; i < n; i++) {
            String c = src.get(i).content;
            if ("{".equals(c) || "(".equals(c) || "[".equals(c)) {
                open.push(i);
            } else if ("}".equals(c) || ")".equals(c) || "]".equals(c)) {
                if (open.isEmpty()) {
                    spans.error(i);
                } else {
                    spans.add(open.pop(), i + 1, "group");
                }
            } else if ((":".equals(c) || "=".equals(c) || "=>".equals(c)) && 0 < i && i + 1 < n) {
                int e = i + 1;
                while (e < n && src.get(e).line == src.get(i + 1).line && !",".equals(src.get(e).content)
                        && !"{".equals(src.get(e).content) && !"}".equals(src.get(e).content)) {
                    e++;
                }
                if (e > i + 1) {
                    spans.add(i - 1, e, "property");
                    spans.add(i - 1, i, "property_name");
                    spans.add(i + 1, e, "property_value");
                }
            }
        }
        if (!open.isEmpty()) {
            spans.error(open.peekLast());
        }
        return spans.build();
    }
}
