package oracle.dbtools.app;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import oracle.dbtools.arbori.MaterializedPredicate;
import oracle.dbtools.arbori.Program;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.Spans;
import oracle.dbtools.parser.Token;

/**
 * Runs an arbori program over XML text, so that the program's rules read XML elements as tuples.
 * <p>
 * The XML tree has the nodes: element, stag (start tag), etag (end tag), tag_name (name in the
 * start tag), attribute with attr_name and attr_value, content (everything between the tags) and
 * text (content without child elements).
 */
public class XML2Table extends Program {

    /** Class path folder of the programs shipped with this package. */
    protected static final String currentDir = "/oracle/dbtools/app/";

    /** Print the XML parse tree before evaluating. */
    protected boolean debug = false;

    public XML2Table(String arboriProgram) throws IOException {
        // xmlParser() is static so it can be called inside super(...).
        super(xmlParser());
        try {
            compile(arboriProgram);
        } catch (ScriptException e) {
            // Compile errors surface as IOException, keeping the original as the cause.
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Parse the XML text and evaluate the program over it, calling back the callback object. */
    public Map<String, MaterializedPredicate> run(String input, List<LexerToken> src, Object callback) throws Exception {
        if (src == null)
            src = Lexer.parse(input);
        // The cast selects the constructor overload whose last parameter is a String.
        Parsed target = new Parsed(input, src, xmlParser(), (String) null);
        if (debug)
            target.getRoot().printTree();
        return eval(target, callback);
    }

    /**
     * One parser shared by all instances. It marks token spans with an exclusive end instead of
     * running a grammar.
     */
    private static final Earley XML = new Earley() {
        @Override
        public ParseNode parse(List<LexerToken> src) {
            Spans spans = new Spans(src);
            int n = src.size();
            // The root span covers every token.
            spans.add(0, n, "xml");
            // open elements: start tag position, position after its '>'
            Deque<int[]> open = new ArrayDeque<>();
            for (int i = 0; i < n; i++) {
                if (!"<".equals(src.get(i).content) || i + 1 >= n) {
                    continue;
                }
                String next = src.get(i + 1).content;
                // Skips to the next '>', or to the end when there is none.
                if ("?".equals(next) || "!".equals(next)) {
                    int e = find(src, i + 1, ">");
                    i = e < 0 ? n : e;
                    continue;
                }
                if ("/".equals(next)) { // end tag
                    int e = find(src, i + 2, ">");
                    // Reports an error and goes on with the next token.
                    if (e < 0 || open.isEmpty()) {
                        spans.error(i);
                        continue;
                    }
                    // The most recent open element is closed. A mismatched name is reported at the
                    // name token, but the element still closes.
                    int[] start = open.pop();
                    String startName = src.get(start[0] + 1).content;
                    if (i + 2 < n && !startName.equals(src.get(i + 2).content)) {
                        spans.error(i + 2);
                    }
                    spans.add(start[0], e + 1, "element");
                    spans.add(i, e + 1, "etag");
                    // <a></a> gets no content span.
                    if (start[1] < i) {
                        spans.add(start[1], i, "content");
                        // Text only when no '<' comes before the end tag, i.e. there is no child
                        // element.
                        if (find(src, start[1], "<") >= i || find(src, start[1], "<") < 0) {
                            spans.add(start[1], i, "text");
                        }
                    }
                    i = e;
                    continue;
                }
                // A '<' not followed by a name, such as a less-than in text, is ignored.
                if (src.get(i + 1).type != Token.IDENTIFIER) {
                    continue;
                }
                int e = find(src, i + 1, ">");
                if (e < 0) {
                    spans.error(i);
                    // An unterminated start tag stops the whole parse.
                    break;
                }
                spans.add(i, e + 1, "stag");
                spans.add(i + 1, i + 2, "tag_name");
                // Attribute is name '=' value. For example, in <a x="1"> with i=0 and e=5, k=2
                // gives attribute 2..5, and k+2 < e keeps the value before '>'.
                for (int k = i + 2; k + 2 < e; k++) {
                    if ("=".equals(src.get(k + 1).content) && src.get(k).type == Token.IDENTIFIER) {
                        spans.add(k, k + 3, "attribute");
                        spans.add(k, k + 1, "attr_name");
                        spans.add(k + 2, k + 3, "attr_value");
                        k += 2;
                    }
                }
                // A '/' just before '>' closes the element at once, so it is never pushed.
                if ("/".equals(src.get(e - 1).content)) {
                    spans.add(i, e + 1, "element"); // empty element
                } else {
                    // start[1] = e+1 is where the content begins.
                    open.push(new int[] { i, e + 1 });
                }
                i = e;
            }
            if (!open.isEmpty()) {
                // Reported at the first element still open, the bottom of the stack.
                spans.error(open.peekLast()[0]);
            }
            return spans.build();
        }

        private int find(List<LexerToken> src, int from, String what) {
            for (int k = from; k < src.size(); k++) {
                if (what.equals(src.get(k).content)) {
                    return k;
                }
            }
            return -1;
        }
    };

    /** The XML parser. */
    public static Earley xmlParser() {
        return XML;
    }
}
