// Stand-in for the SQL parser library's Earley parser base class.
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the parsers: turns a list of significant tokens into a parse tree. The stand-in
 * parsers build a shallow tree (statements, clauses, lists, names) rather than a full grammar
 * derivation. Grammar symbols are numbered in one table shared by all parsers.
 */
public abstract class Earley {
    private static final Map<String, Integer> SYMBOLS = new HashMap<>();
    private static final List<String> NAMES = new ArrayList<>();

    /** The number of a grammar symbol, allocated on first use. */
    public static synchronized int symbolIndex(String name) {
        Integer ret = SYMBOLS.get(name);
        if (ret == null) {
            ret = NAMES.size();
            NAMES.add(name);
            SYMBOLS.put(name, ret);
        }
        return ret;
    }

    public static synchronized String symbolName(int symbol) {
        return 0 <= symbol && symbol < NAMES.size() ? NAMES.get(symbol) : null;
    }

    /** Parses the tokens; the root covers all of them. */
    public abstract ParseNode parse(List<LexerToken> src);

    /** Parses the tokens and adds the requested root symbols to the root node. */
    public ParseNode parse(List<LexerToken> src, String[] rootSymbols) {
        ParseNode root = parse(src);
        if (rootSymbols != null) {
            for (String s : rootSymbols) {
                root.addContent(s);
            }
        }
        return root;
    }

    /** A leaf for one token, labelled with its kind and its quoted upper case text. */
    public static ParseNode leaf(List<LexerToken> src, int pos) {
        LexerToken t = src.get(pos);
        ParseNode ret = new ParseNode(pos, pos + 1);
        switch (t.type) {
        case IDENTIFIER:
            ret.addContent("'" + t.content.toUpperCase() + "'");
            ret.addContent("identifier");
            break;
        case DQUOTED_STRING:
        case BQUOTED_STRING:
            ret.addContent("identifier");
            break;
        case QUOTED_STRING:
            ret.addContent("string_literal");
            ret.addContent("literal");
            break;
        case DIGITS:
            ret.addContent("digits");
            ret.addContent("numeric_literal");
            ret.addContent("literal");
            break;
        default:
            ret.addContent("'" + t.content.toUpperCase() + "'");
            break;
        }
        return ret;
    }
}
