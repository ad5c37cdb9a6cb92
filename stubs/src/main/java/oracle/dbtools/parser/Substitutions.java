// Stand-in for the SQL parser library's text rewriting helper.
package oracle.dbtools.parser;

import java.util.Map;
import java.util.TreeMap;

/**
 * Collects replacements of character ranges of an input and applies them all at once, so that
 * every range refers to the original text.
 */
public class Substitutions {
    private final String input;
    private final Parsed parsed;
    /** begin -> (end, replacement) */
    private final TreeMap<Integer, Map.Entry<Integer, String>> changes = new TreeMap<>();

    public Substitutions(String input) {
        this.input = input;
        this.parsed = null;
    }

    public Substitutions(Parsed parsed) {
        this.input = parsed.getInput();
        this.parsed = parsed;
    }

    /** Replaces the characters [begin, end). */
    public void replace(int begin, int end, String replacement) {
        changes.put(begin, Map.entry(end, replacement));
    }

    /** Replaces the text covered by the node. */
    public void put(ParseNode node, String replacement) {
        if (parsed == null) {
            throw new IllegalStateException("no parse tree for node substitution");
        }
        int begin = parsed.getSrc().get(node.from).begin;
        int end = node.to <= node.from ? begin : parsed.getSrc().get(node.to - 1).end;
        replace(begin, end, replacement);
    }

    /** Replaces the text covered by the node. */
    public void replace(ParseNode node, String replacement) {
        put(node, replacement);
    }

    /** Replaces the characters [begin, end). */
    public void put(int begin, int end, String replacement) {
        replace(begin, end, replacement);
    }

    /** Inserts text before the character position. */
    public void insert(int pos, String text) {
        replace(pos, pos, text);
    }

    /** Number of replacements recorded. */
    public int size() {
        return changes.size();
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    /** The input with all replacements applied; overlapping later ranges are skipped. */
    public String transformInput() {
        StringBuilder ret = new StringBuilder();
        int pos = 0;
        for (Map.Entry<Integer, Map.Entry<Integer, String>> e : changes.entrySet()) {
            int begin = e.getKey();
            if (begin < pos) {
                continue;
            }
            ret.append(input, pos, begin);
            ret.append(e.getValue().getValue());
            pos = Math.max(begin, e.getValue().getKey());
        }
        ret.append(input.substring(Math.min(pos, input.length())));
        return ret.toString();
    }

    @Override
    public String toString() {
        return transformInput();
    }
}
