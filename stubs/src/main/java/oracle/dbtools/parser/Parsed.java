// Stand-in for the SQL parser library's parse result.
package oracle.dbtools.parser;

import java.util.List;

import oracle.dbtools.parser.plsql.SyntaxError;

/**
 * Input text, its tokens and its parse tree (built on first use).
 */
public class Parsed {
    protected String input;
    protected List<LexerToken> src;
    protected Earley earley;
    protected String[] rootSymbols;
    protected ParseNode root;
    /** Parser work data; callers drop it when the tree is built. */
    public Object matrix;
    /** Character offsets of line starts, see oracle.dbtools.util.Service.lineMap. */
    public int[] lineMap;

    public Parsed(String input, List<LexerToken> src, Earley earley, String rootSymbol) {
        this(input, src, earley, rootSymbol == null ? null : new String[] { rootSymbol });
    }

    public Parsed(String input, List<LexerToken> src, Earley earley, String[] rootSymbols) {
        this.input = input;
        this.src = src != null ? src : Lexer.parse(input);
        this.earley = earley;
        this.rootSymbols = rootSymbols;
        this.lineMap = lineMap(input);
    }

    public Parsed(String input, Earley earley, String rootSymbol) {
        this(input, null, earley, rootSymbol);
    }

    public String getInput() {
        return input;
    }

    public List<LexerToken> getSrc() {
        return src;
    }

    public ParseNode getRoot() {
        if (root == null) {
            root = earley.parse(src, rootSymbols);
        }
        return root;
    }

    /** The first syntax error, or null when the whole input parsed. */
    public SyntaxError getSyntaxError() {
        ParseNode r = getRoot();
        if (r.topLevel == null || r.topLevel.isEmpty() || isLenient()) {
            return null;
        }
        ParseNode bad = r.topLevel.get(r.topLevel.size() - 1);
        return SyntaxError.at(input, src, Math.min(bad.from, src.size() - 1));
    }

    private boolean isLenient() {
        if (rootSymbols != null) {
            for (String s : rootSymbols) {
                if ("parse with errors".equals(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when some node of the parse tree carries the grammar symbol, e.g. 'DROP'. */
    public boolean contains(String symbol) {
        for (ParseNode n : getRoot().descendants()) {
            if (n.contains(symbol)) {
                return true;
            }
        }
        return false;
    }

    /** The input text covered by the node. */
    public String content(ParseNode node) {
        if (node.to <= node.from) {
            return "";
        }
        return input.substring(src.get(node.from).begin, src.get(node.to - 1).end);
    }

    /** The input text from the start of the first node to the end of the last one. */
    public String content(ParseNode first, ParseNode last) {
        if (last.to <= first.from) {
            return "";
        }
        return input.substring(src.get(first.from).begin, src.get(last.to - 1).end);
    }

    static int[] lineMap(String input) {
        if (input == null) {
            return new int[] { 0 };
        }
        int cnt = 1;
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == '\n') {
                cnt++;
            }
        }
        int[] ret = new int[cnt];
        int line = 1;
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == '\n') {
                ret[line++] = i + 1;
            }
        }
        return ret;
    }
}
