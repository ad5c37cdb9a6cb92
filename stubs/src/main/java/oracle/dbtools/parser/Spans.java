// Stand-in for the SQL parser library: assembles the shallow parse trees of the stand-in parsers.
package oracle.dbtools.parser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects labelled token ranges [from, to) and builds them into a tree: ranges nest by
 * containment, ranges with the same extent become one node with all their labels, and a range
 * that crosses an earlier one is dropped. Every token becomes a leaf (see {@link Earley#leaf}).
 */
public class Spans {
    private final List<LexerToken> src;
    private final Map<Long, Set<String>> spans = new LinkedHashMap<>();
    /** Token position of the first syntax error, or -1. */
    public int errorPos = -1;

    public Spans(List<LexerToken> src) {
        this.src = src;
    }

    public void add(int from, int to, String... labels) {
        if (to <= from || from < 0 || src.size() < to) {
            return;
        }
        Set<String> set = spans.computeIfAbsent(((long) from << 32) | to, k -> new LinkedHashSet<>());
        for (String l : labels) {
            set.add(l);
        }
    }

    /** Moves the labels of [from, to) to [from, newTo). */
    public void extend(int from, int to, int newTo) {
        Set<String> labels = spans.remove(((long) from << 32) | to);
        if (labels != null) {
            add(from, newTo, labels.toArray(new String[0]));
        }
    }

    public void error(int pos) {
        if (errorPos < 0 || pos < errorPos) {
            errorPos = pos;
        }
    }

    public ParseNode build() {
        int n = src.size();
        ParseNode root = new ParseNode(0, n);
        Set<String> rootLabels = spans.remove((long) n);
        if (rootLabels != null) {
            for (String l : rootLabels) {
                root.addContent(l);
            }
        }
        List<long[]> order = new ArrayList<>();
        int idx = 0;
        for (Long key : spans.keySet()) {
            order.add(new long[] { key >>> 32, key & 0xffffffffL, idx++ });
        }
        for (int i = 0; i < n; i++) {
            long key = ((long) i << 32) | (i + 1);
            if (!spans.containsKey(key)) {
                spans.put(key, new LinkedHashSet<>());
                order.add(new long[] { i, i + 1, idx++ });
            }
        }
        order.sort((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0])
                : a[1] != b[1] ? Long.compare(b[1], a[1]) : Long.compare(a[2], b[2]));
        Deque<ParseNode> stack = new ArrayDeque<>();
        stack.push(root);
        for (long[] s : order) {
            int from = (int) s[0];
            int to = (int) s[1];
            while (stack.peek() != root && stack.peek().to <= from) {
                stack.pop();
            }
            ParseNode top = stack.peek();
            if (to > top.to) {
                continue; // crosses an enclosing range
            }
            ParseNode node;
            if (to == from + 1) {
                node = Earley.leaf(src, from);
            } else {
                node = new ParseNode(from, to);
            }
            for (String l : spans.get(((long) from << 32) | to)) {
                node.addContent(l);
            }
            top.addChild(node);
            stack.push(node);
        }
        if (0 <= errorPos) {
            root.topLevel = new ArrayList<>();
            for (ParseNode c : root.children()) {
                if (c.to <= errorPos) {
                    root.topLevel.add(c);
                }
            }
            ParseNode bad = root.leafAtPos(Math.min(errorPos, Math.max(0, n - 1)));
            root.topLevel.add(bad != null ? bad : new ParseNode(errorPos, errorPos));
        }
        return root;
    }
}
