// Stand-in for the SQL parser library's parse tree node.
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A node of the parse tree. It covers the tokens [from, to) of the significant token list and
 * carries one or more grammar symbols (labels); keyword and operator leaves carry their quoted
 * upper case text, e.g. 'SELECT' or ';'.
 */
public class ParseNode implements Comparable<ParseNode> {
    /** Labels whose name contains this marker are ignored by {@link #contains(String)}. */
    public static String ignoreMarkers = null;

    public int from;
    public int to;
    /** Null for a complete parse; otherwise the top level fragments, the last one where parsing failed. */
    public List<ParseNode> topLevel = null;

    private final Set<String> labels = new LinkedHashSet<>();
    private final List<ParseNode> children = new ArrayList<>();
    private ParseNode parent;

    public ParseNode(int from, int to, String... labels) {
        this.from = from;
        this.to = to;
        for (String l : labels) {
            addContent(l);
        }
    }

    public void addContent(String label) {
        if (label != null) {
            labels.add(label);
        }
    }

    public void addContent(int symbol) {
        addContent(Earley.symbolName(symbol));
    }

    public Set<String> content() {
        return Collections.unmodifiableSet(labels);
    }

    public boolean contains(String label) {
        if (ignoreMarkers != null && label != null && label.contains(ignoreMarkers)) {
            return false;
        }
        return labels.contains(label);
    }

    public boolean contains(int symbol) {
        return contains(Earley.symbolName(symbol));
    }

    public void addChild(ParseNode child) {
        child.parent = this;
        children.add(child);
    }

    public List<ParseNode> children() {
        return Collections.unmodifiableList(children);
    }

    public ParseNode parent() {
        return parent;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /** This node and all nodes below it, parents before children. */
    public List<ParseNode> descendants() {
        List<ParseNode> ret = new ArrayList<>();
        collect(ret);
        return ret;
    }

    private void collect(List<ParseNode> ret) {
        ret.add(this);
        for (ParseNode c : children) {
            c.collect(ret);
        }
    }

    /** True when this node lies strictly below the other one. */
    public boolean isDescendantOf(ParseNode other) {
        for (ParseNode p = parent; p != null; p = p.parent) {
            if (p == other) {
                return true;
            }
        }
        return false;
    }

    /** The deepest node covering exactly the token at position pos, or null. */
    public ParseNode leafAtPos(int pos) {
        if (pos < from || to <= pos) {
            return null;
        }
        for (ParseNode c : children) {
            ParseNode ret = c.leafAtPos(pos);
            if (ret != null) {
                return ret;
            }
        }
        return (from == pos && to == pos + 1) ? this : null;
    }

    /** The text of the covered tokens of a parse result (see content(List)). */
    public String content(Parsed target) {
        return content(target.getSrc());
    }

    /** The text of the covered tokens, separated by one space between adjacent words. */
    public String content(List<LexerToken> src) {
        StringBuilder ret = new StringBuilder();
        LexerToken prior = null;
        for (int i = from; i < to && i < src.size(); i++) {
            LexerToken t = src.get(i);
            if (prior != null && isWord(prior) && isWord(t)) {
                ret.append(' ');
            }
            ret.append(t.content);
            prior = t;
        }
        return ret.toString();
    }

    private static boolean isWord(LexerToken t) {
        return t.type != Token.OPERATION;
    }

    public void printTree() {
        printTree("");
    }

    private void printTree(String indent) {
        System.out.println(indent + this);
        for (ParseNode c : children) {
            c.printTree(indent + "  ");
        }
    }

    @Override
    public String toString() {
        return "[" + from + "," + to + ") " + String.join(" ", labels);
    }

    /** Document order: by start, then the wider (outer) node first. */
    @Override
    public int compareTo(ParseNode o) {
        if (from != o.from) {
            return Integer.compare(from, o.from);
        }
        if (to != o.to) {
            return Integer.compare(o.to, to);
        }
        return Integer.compare(depth(), o.depth());
    }

    private int depth() {
        int d = 0;
        for (ParseNode p = parent; p != null; p = p.parent) {
            d++;
        }
        return d;
    }
}
