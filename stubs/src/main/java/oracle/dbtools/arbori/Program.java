// Stand-in for the rule engine (Arbori): compiles rule programs and evaluates them on parse trees.
package oracle.dbtools.arbori;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.Spans;
import oracle.dbtools.parser.Token;

/**
 * A rule program. Each rule names a relation over the nodes of a parse tree:
 *
 * <pre>
 * name : condition [->] ;
 * </pre>
 *
 * The name is a word or a double quoted text. Conditions combine with {@code &} (and),
 * {@code |} (or), {@code !} (not) and parentheses; the atoms are
 * <ul>
 * <li>{@code [x) symbol} - node x carries the grammar symbol (a word, or a quoted keyword such as 'SELECT')</li>
 * <li>{@code x = y}, {@code x != y} - same node; {@code x < y} - x is a proper ancestor of y;
 * {@code x << y} - x ends before y starts</li>
 * <li>{@code ?x = ?y}, {@code ?x = 'text'}, {@code ?x != ...} - the nodes' texts are equal (ignoring case)</li>
 * <li>another rule's name - its tuples, joined on equal attribute names</li>
 * </ul>
 * A node may be written with suffixes: {@code x^} is the parent, {@code x+1} the next and
 * {@code x-1} the previous sibling. The attributes of a rule are its node variables in order of
 * appearance (variables used only under {@code !} are existential). A rule ending in {@code ->}
 * calls back the method of the same name, with parameters (Parsed, Map&lt;String, ParseNode&gt;),
 * of the callback object once per tuple.
 */
public class Program {
    public static boolean debug = false;

    protected Earley parser;
    protected Object callback;
    private final List<Rule> rules = new ArrayList<>();

    public Program(Earley parser) {
        this(parser, null);
    }

    public Program(Earley parser, Object callback) {
        this.parser = parser;
        this.callback = callback;
    }

    /** Text of a rule file given by file system path or class path resource name. */
    public static String getContent(String file) throws IOException {
        if (Files.exists(Paths.get(file))) {
            return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        }
        String res = file.startsWith("/") ? file : "/" + file;
        try (InputStream is = Program.class.getResourceAsStream(res)) {
            if (is == null) {
                throw new IOException("Rule file not found: " + file);
            }
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Parser of rule programs: the root is "program", each rule a node "rule" starting at its name. */
    public static Earley getArboriParser() {
        return ARBORI;
    }

    /**
     * In this stub the rule parser only cuts the token list at each semicolon into "rule" spans
     * under one "program" span, and marks an error where such a span's second token is not a colon
     * or where tokens are left after the last semicolon. The real Arbori parser, unlike this one,
     * builds its tree from the full rule grammar.
     */
    private static final Earley ARBORI = new Earley() {
        @Override
        public ParseNode parse(List<LexerToken> src) {
            Spans spans = new Spans(src);
            spans.add(0, src.size(), "program");
            int start = 0;
            for (int i = 0; i < src.size(); i++) {
                if (";".equals(src.get(i).content)) {
                    spans.add(start, i + 1, "rule");
                    if (i > start && (start + 1 >= src.size() || !":".equals(src.get(start + 1).content))) {
                        spans.error(start);
                    }
                    start = i + 1;
                }
            }
            if (start < src.size()) {
                spans.error(start);
            }
            return spans.build();
        }
    };

    public void compile(String program) throws ScriptException {
        compile(program, callback);
    }

    public void compile(String program, Object callback) throws ScriptException {
        if (callback != null) {
            this.callback = callback;
        }
        rules.clear();
        List<LexerToken> src = Lexer.parse(program);
        Compiler c = new Compiler(src);
        while (c.pos < src.size()) {
            rules.add(c.rule());
        }
    }

    /** Rule names in program order (quoted names keep their quotes). */
    public List<String> ruleNames() {
        List<String> ret = new ArrayList<>();
        for (Rule r : rules) {
            ret.add(r.name);
        }
        return ret;
    }

    /** Evaluates every rule on the parse tree and runs the callbacks. */
    public Map<String, MaterializedPredicate> eval(Parsed target, Object callback) {
        Evaluator ev = new Evaluator(target);
        Map<String, MaterializedPredicate> ret = new LinkedHashMap<>();
        for (Rule r : rules) {
            ret.put(r.name, ev.predicate(r.name));
        }
        Object cb = callback != null ? callback : this.callback;
        for (Rule r : rules) {
            if (r.callback && cb != null) {
                callback(cb, r, ret.get(r.name), target);
            }
        }
        if (debug) {
            for (MaterializedPredicate p : ret.values()) {
                System.out.println(p);
            }
        }
        return ret;
    }

    private static void callback(Object cb, Rule r, MaterializedPredicate p, Parsed target) {
        String name = r.name.startsWith("\"") ? r.name.substring(1, r.name.length() - 1) : r.name;
        Method m = null;
        for (Class<?> c = cb.getClass(); c != null && m == null; c = c.getSuperclass()) {
            for (Method cand : c.getDeclaredMethods()) {
                if (cand.getName().equals(name) && cand.getParameterCount() == 2
                        && cand.getParameterTypes()[0].isAssignableFrom(target.getClass())
                        && cand.getParameterTypes()[1].isAssignableFrom(HashMap.class)) {
                    m = cand;
                    break;
                }
            }
        }
        if (m == null) {
            if (debug) {
                System.err.println("No callback " + name + " in " + cb.getClass().getName());
            }
            return;
        }
        m.setAccessible(true);
        for (Tuple t : p.getTuples()) {
            Map<String, ParseNode> tuple = new HashMap<>();
            for (int i = 0; i < p.arity(); i++) {
                tuple.put(p.getAttribute(i), t.values[i]);
            }
            try {
                m.invoke(cb, target, tuple);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // ------------------------------------------------------------------ syntax

    static final class Rule {
        String name;
        Expr body;
        boolean callback;
        List<String> attributes;
        /** Computed attributes (node expressions with suffixes) by name. */
        Map<String, NodeRef> computed = new HashMap<>();
    }

    abstract static class Expr {
    }

    static final class And extends Expr {
        List<Expr> parts = new ArrayList<>();
    }

    static final class Or extends Expr {
        List<Expr> parts = new ArrayList<>();
    }

    static final class Not extends Expr {
        Expr inner;
    }

    /** A node: variable and suffixes ('^' parent, '+' next, '-' previous sibling). */
    static final class NodeRef {
        String var;
        String path = "";

        /** As written: x^, x+1, x-2, x^-1 ... */
        @Override
        public String toString() {
            StringBuilder ret = new StringBuilder(var);
            for (int i = 0; i < path.length(); i++) {
                char c = path.charAt(i);
                if (c == '^') {
                    ret.append(c);
                    continue;
                }
                int k = i;
                while (k < path.length() && path.charAt(k) == c) {
                    k++;
                }
                ret.append(c).append(k - i);
                i = k - 1;
            }
            return ret.toString();
        }
    }

    static final class Label extends Expr {
        NodeRef node;
        String label;
    }

    static final class Rel extends Expr {
        NodeRef left;
        NodeRef right;
        String op;
    }

    static final class Text extends Expr {
        NodeRef left;
        NodeRef right; // or literal
        String literal;
        boolean negated;
    }

    static final class PredRef extends Expr {
        String name;
    }

    /** {@code [*[)) x(P)}: P's tuples whose x is not inside another's x; {@code [)[*) x(P)}: the one whose x starts last. */
    static final class Aggregate extends Expr {
        NodeRef node;
        String pred;
        boolean last;
    }

    private static final class Compiler {
        final List<LexerToken> src;
        int pos = 0;
        /** Split tokens such as '^=' are queued here. */
        String pushed = null;

        Compiler(List<LexerToken> src) {
            this.src = src;
        }

        String peek() {
            if (pushed != null) {
                return pushed;
            }
            return pos < src.size() ? src.get(pos).content : "";
        }

        String peek(int k) {
            return pos + k < src.size() ? src.get(pos + k).content : "";
        }

        Token peekType() {
            return pos < src.size() && pushed == null ? src.get(pos).type : Token.OPERATION;
        }

        String next() {
            if (pushed != null) {
                String ret = pushed;
                pushed = null;
                return ret;
            }
            if (pos >= src.size()) {
                return "";
            }
            return src.get(pos++).content;
        }

        ScriptException error(String what) {
            LexerToken t = pos < src.size() ? src.get(pos) : (src.isEmpty() ? null : src.get(src.size() - 1));
            return new ScriptException("Arbori: " + what + (t == null ? "" : " at \"" + t.content + "\" (char " + t.begin + ")"));
        }

        void expect(String s) throws ScriptException {
            if (!s.equals(peek())) {
                throw error("expected " + s);
            }
            next();
        }

        Rule rule() throws ScriptException {
            Rule r = new Rule();
            Token t = peekType();
            if (t != Token.IDENTIFIER && t != Token.DQUOTED_STRING) {
                throw error("rule name expected");
            }
            r.name = next();
            expect(":");
            r.body = disj();
            if ("-".equals(peek()) && ">".equals(peek(1))) {
                next();
                next();
                r.callback = true;
                if (";".equals(peek())) {
                    next();
                }
            } else {
                expect(";");
            }
            LinkedHashSet<String> attrs = new LinkedHashSet<>();
            vars(r.body, attrs, true);
            collectRefs(r.body, r.computed);
            r.attributes = new ArrayList<>(attrs);
            return r;
        }

        Expr disj() throws ScriptException {
            Expr first = conj();
            if (!"|".equals(peek())) {
                return first;
            }
            Or or = new Or();
            or.parts.add(first);
            while ("|".equals(peek())) {
                next();
                or.parts.add(conj());
            }
            return or;
        }

        Expr conj() throws ScriptException {
            Expr first = unary();
            if (!"&".equals(peek())) {
                return first;
            }
            And and = new And();
            and.parts.add(first);
            while ("&".equals(peek())) {
                next();
                and.parts.add(unary());
            }
            return and;
        }

        Expr unary() throws ScriptException {
            String s = peek();
            if ("!".equals(s)) {
                next();
                Not not = new Not();
                not.inner = unary();
                return not;
            }
            if ("(".equals(s)) {
                next();
                Expr e = disj();
                expect(")");
                return e;
            }
            if ("[".equals(s) && ("*".equals(peek(1)) || ")".equals(peek(1)))) {
                Aggregate a = new Aggregate();
                a.last = ")".equals(peek(1));
                for (String part : a.last ? new String[] {"[", ")", "[", "*", ")"} : new String[] {"[", "*", "[", ")", ")"}) {
                    expect(part);
                }
                a.node = node();
                expect("(");
                a.pred = next();
                expect(")");
                return a;
            }
            if ("[".equals(s)) {
                next();
                Label l = new Label();
                l.node = node();
                expect(")");
                Token t = peekType();
                if (t != Token.IDENTIFIER && t != Token.QUOTED_STRING && t != Token.DQUOTED_STRING) {
                    throw error("grammar symbol expected");
                }
                l.label = next();
                return l;
            }
            if ("?".equals(s)) {
                next();
                Text tx = new Text();
                tx.left = node();
                String op = next();
                if (!"=".equals(op) && !"!=".equals(op)) {
                    throw error("= expected");
                }
                tx.negated = "!=".equals(op);
                if ("?".equals(peek())) {
                    next();
                    tx.right = node();
                } else if (peekType() == Token.QUOTED_STRING) {
                    String lit = next();
                    tx.literal = lit.substring(1, lit.length() - 1).replace("''", "'");
                } else {
                    throw error("?node or 'text' expected");
                }
                return tx;
            }
            if (peekType() == Token.DQUOTED_STRING) {
                PredRef p = new PredRef();
                p.name = next();
                return p;
            }
            if (peekType() == Token.IDENTIFIER) {
                String op1 = peek(1);
                boolean relation = "^".equals(op1) || "^=".equals(op1) || "=".equals(op1) || "<".equals(op1) || "<<".equals(op1)
                        || "!=".equals(op1) || (("+".equals(op1) || "-".equals(op1)) && !">".equals(peek(2)));
                if (!relation) {
                    PredRef p = new PredRef();
                    p.name = next();
                    return p;
                }
                Rel r = new Rel();
                r.left = node();
                String op = next();
                if (!"=".equals(op) && !"<".equals(op) && !"<<".equals(op) && !"!=".equals(op)) {
                    throw error("relation expected");
                }
                r.op = op;
                r.right = node();
                return r;
            }
            throw error("condition expected");
        }

        NodeRef node() throws ScriptException {
            if (peekType() != Token.IDENTIFIER) {
                throw error("node variable expected");
            }
            NodeRef n = new NodeRef();
            n.var = next();
            while (true) {
                String s = peek();
                if ("^".equals(s)) {
                    next();
                    n.path += "^";
                } else if ("^=".equals(s) && pushed == null) {
                    pos++;
                    pushed = "=";
                    n.path += "^";
                } else if (("+".equals(s) || "-".equals(s)) && pushed == null && pos + 1 < src.size()
                        && src.get(pos + 1).type == Token.DIGITS) {
                    next();
                    int k = Integer.parseInt(next());
                    for (int i = 0; i < k; i++) {
                        n.path += s;
                    }
                } else {
                    return n;
                }
            }
        }

        static void collectRefs(Expr e, Map<String, NodeRef> out) {
            if (e instanceof And) {
                for (Expr p : ((And) e).parts) {
                    collectRefs(p, out);
                }
            } else if (e instanceof Or) {
                for (Expr p : ((Or) e).parts) {
                    collectRefs(p, out);
                }
            } else if (e instanceof Label) {
                ref(((Label) e).node, out);
            } else if (e instanceof Rel) {
                ref(((Rel) e).left, out);
                ref(((Rel) e).right, out);
            } else if (e instanceof Text) {
                ref(((Text) e).left, out);
                if (((Text) e).right != null) {
                    ref(((Text) e).right, out);
                }
            }
        }

        private static void ref(NodeRef n, Map<String, NodeRef> out) {
            if (!n.path.isEmpty()) {
                out.put(n.toString(), n);
            }
        }

        static void vars(Expr e, Set<String> out, boolean withPaths) {
            if (e instanceof And) {
                for (Expr p : ((And) e).parts) {
                    vars(p, out, withPaths);
                }
            } else if (e instanceof Or) {
                for (Expr p : ((Or) e).parts) {
                    vars(p, out, withPaths);
                }
            } else if (e instanceof Not) {
                // existential
            } else if (e instanceof Label) {
                add(out, ((Label) e).node, withPaths);
            } else if (e instanceof Aggregate) {
                add(out, ((Aggregate) e).node, false);
            } else if (e instanceof Rel) {
                add(out, ((Rel) e).left, withPaths);
                add(out, ((Rel) e).right, withPaths);
            } else if (e instanceof Text) {
                add(out, ((Text) e).left, withPaths);
                if (((Text) e).right != null) {
                    add(out, ((Text) e).right, withPaths);
                }
            }
        }

        /** The variable, and for rule attributes also the node expression with its suffixes, e.g. "x^". */
        private static void add(Set<String> out, NodeRef n, boolean withPaths) {
            out.add(n.var);
            if (withPaths && !n.path.isEmpty()) {
                out.add(n.toString());
            }
        }
    }

    /** All variables of an expression, negated parts included. */
    static void allVars(Expr e, Set<String> out, Map<String, Rule> rules) {
        if (e instanceof And) {
            for (Expr p : ((And) e).parts) {
                allVars(p, out, rules);
            }
        } else if (e instanceof Or) {
            for (Expr p : ((Or) e).parts) {
                allVars(p, out, rules);
            }
        } else if (e instanceof Not) {
            allVars(((Not) e).inner, out, rules);
        } else if (e instanceof PredRef) {
            Rule r = rules.get(((PredRef) e).name);
            if (r != null) {
                out.addAll(r.attributes);
            }
        } else {
            Compiler.vars(e, out, false);
        }
    }

    // ------------------------------------------------------------------ evaluation

    private final class Evaluator {
        final Parsed target;
        final List<ParseNode> nodes;
        final Map<String, List<ParseNode>> index = new HashMap<>();
        final Map<String, MaterializedPredicate> done = new HashMap<>();
        final Set<String> inProgress = new HashSet<>();
        final Map<String, Rule> byName = new HashMap<>();
        final Map<ParseNode, String> text = new HashMap<>();

        Evaluator(Parsed target) {
            this.target = target;
            this.nodes = target.getRoot().descendants();
            for (ParseNode n : nodes) {
                for (String l : n.content()) {
                    index.computeIfAbsent(l, k -> new ArrayList<>()).add(n);
                }
            }
            for (Rule r : rules) {
                byName.put(r.name, r);
            }
        }

        MaterializedPredicate predicate(String name) {
            MaterializedPredicate ret = done.get(name);
            if (ret != null) {
                return ret;
            }
            Rule r = byName.get(name);
            if (r == null || inProgress.contains(name)) {
                return new MaterializedPredicate(name, List.of());
            }
            inProgress.add(name);
            ret = new MaterializedPredicate(name, r.attributes);
            List<Map<String, ParseNode>> in = new ArrayList<>();
            in.add(new HashMap<>());
            for (Map<String, ParseNode> b : eval(r.body, in)) {
                ParseNode[] row = new ParseNode[r.attributes.size()];
                boolean complete = true;
                for (int i = 0; i < row.length; i++) {
                    String a = r.attributes.get(i);
                    NodeRef ref = r.computed.get(a);
                    if (ref != null) {
                        row[i] = value(ref, b);
                    } else {
                        row[i] = b.get(a);
                        complete &= row[i] != null;
                    }
                }
                if (complete) {
                    ret.add(new Tuple(row));
                }
            }
            inProgress.remove(name);
            done.put(name, ret);
            return ret;
        }

        List<Map<String, ParseNode>> eval(Expr e, List<Map<String, ParseNode>> in) {
            if (in.isEmpty()) {
                return in;
            }
            if (e instanceof And) {
                List<Expr> todo = new ArrayList<>(((And) e).parts);
                List<Map<String, ParseNode>> cur = in;
                while (!todo.isEmpty() && !cur.isEmpty()) {
                    Expr best = pick(todo, cur.get(0).keySet());
                    todo.remove(best);
                    cur = eval(best, cur);
                }
                return cur;
            }
            if (e instanceof Or) {
                List<Map<String, ParseNode>> ret = new ArrayList<>();
                for (Expr p : ((Or) e).parts) {
                    ret.addAll(eval(p, in));
                }
                return ret;
            }
            if (e instanceof Not) {
                List<Map<String, ParseNode>> ret = new ArrayList<>();
                for (Map<String, ParseNode> b : in) {
                    List<Map<String, ParseNode>> one = new ArrayList<>();
                    one.add(b);
                    if (eval(((Not) e).inner, one).isEmpty()) {
                        ret.add(b);
                    }
                }
                return ret;
            }
            List<Map<String, ParseNode>> ret = new ArrayList<>();
            for (Map<String, ParseNode> b : in) {
                atom(e, b, ret);
            }
            return ret;
        }

        /** The conjunct to evaluate next: filters first, then cheap generators, negations last. */
        Expr pick(List<Expr> todo, Set<String> bound) {
            Expr best = null;
            int bestScore = Integer.MAX_VALUE;
            for (Expr e : todo) {
                int score = score(e, bound, todo);
                if (score < bestScore) {
                    best = e;
                    bestScore = score;
                }
            }
            return best;
        }

        int score(Expr e, Set<String> bound, List<Expr> todo) {
            Set<String> vars = new LinkedHashSet<>();
            allVars(e, vars, byName);
            boolean allBound = bound.containsAll(vars);
            if (e instanceof Not) {
                // wait until no other conjunct can still bind one of its variables
                for (Expr o : todo) {
                    if (o != e && !(o instanceof Not)) {
                        Set<String> ov = new HashSet<>();
                        allVars(o, ov, byName);
                        for (String v : vars) {
                            if (!bound.contains(v) && ov.contains(v)) {
                                return 100;
                            }
                        }
                    }
                }
                return allBound ? 1 : 50;
            }
            if (allBound) {
                return 0;
            }
            if (e instanceof Rel) {
                Rel r = (Rel) e;
                boolean lb = bound.contains(r.left.var);
                boolean rb = bound.contains(r.right.var);
                if (lb || rb) {
                    NodeRef free = lb ? r.right : r.left;
                    if (r.op.equals("=")) {
                        return 2;
                    }
                    if (free.path.isEmpty() && r.op.equals("<") && !lb) {
                        return 3; // ancestors
                    }
                    return free.path.isEmpty() && r.op.equals("<") ? 6 : 20;
                }
                return 90;
            }
            if (e instanceof Label) {
                Label l = (Label) e;
                List<ParseNode> cand = index.get(l.label);
                return l.node.path.isEmpty() ? (cand == null || cand.size() < 50 ? 4 : 7) : 30;
            }
            if (e instanceof PredRef) {
                return 5;
            }
            if (e instanceof Text) {
                Text t = (Text) e;
                boolean oneBound = t.right == null || bound.contains(t.left.var) || bound.contains(t.right.var);
                return oneBound && !t.negated ? 5 : 40;
            }
            return 60; // nested or
        }

        ParseNode walk(ParseNode n, String path) {
            for (int i = 0; i < path.length() && n != null; i++) {
                char c = path.charAt(i);
                if (c == '^') {
                    n = n.parent();
                } else {
                    ParseNode p = n.parent();
                    if (p == null) {
                        return null;
                    }
                    List<ParseNode> sib = p.children();
                    int k = sib.indexOf(n) + (c == '+' ? 1 : -1);
                    n = 0 <= k && k < sib.size() ? sib.get(k) : null;
                }
            }
            return n;
        }

        ParseNode value(NodeRef r, Map<String, ParseNode> b) {
            ParseNode n = b.get(r.var);
            return n == null ? null : walk(n, r.path);
        }

        void bindEach(Map<String, ParseNode> b, NodeRef free, Iterable<ParseNode> candidates, java.util.function.Predicate<Map<String, ParseNode>> test,
                List<Map<String, ParseNode>> out) {
            for (ParseNode c : candidates) {
                Map<String, ParseNode> nb = new HashMap<>(b);
                nb.put(free.var, c);
                if (test.test(nb)) {
                    out.add(nb);
                }
            }
        }

        void atom(Expr e, Map<String, ParseNode> b, List<Map<String, ParseNode>> out) {
            if (e instanceof Label) {
                Label l = (Label) e;
                if (b.containsKey(l.node.var)) {
                    ParseNode n = value(l.node, b);
                    if (n != null && n.contains(l.label)) {
                        out.add(b);
                    }
                    return;
                }
                Iterable<ParseNode> cand = l.node.path.isEmpty() ? index.getOrDefault(l.label, List.of())
                        : inverse(index.getOrDefault(l.label, List.of()), l.node.path);
                bindEach(b, l.node, cand, nb -> {
                    ParseNode n = value(l.node, nb);
                    return n != null && n.contains(l.label);
                }, out);
                return;
            }
            if (e instanceof Rel) {
                Rel r = (Rel) e;
                boolean lb = b.containsKey(r.left.var);
                boolean rb = b.containsKey(r.right.var);
                if (lb && rb) {
                    if (test(r, b)) {
                        out.add(b);
                    }
                    return;
                }
                if (!lb && !rb) {
                    for (ParseNode c : nodes) {
                        Map<String, ParseNode> nb = new HashMap<>(b);
                        nb.put(r.left.var, c);
                        atom(e, nb, out);
                    }
                    return;
                }
                NodeRef free = lb ? r.right : r.left;
                ParseNode known = value(lb ? r.left : r.right, b);
                if (known == null) {
                    return;
                }
                Iterable<ParseNode> cand = nodes;
                if (r.op.equals("=") && !free.path.isEmpty()) {
                    cand = inverse(List.of(known), free.path);
                } else if (free.path.isEmpty()) {
                    if (r.op.equals("=")) {
                        cand = List.of(known);
                    } else if (r.op.equals("<") && !lb) {
                        List<ParseNode> anc = new ArrayList<>();
                        for (ParseNode p = known.parent(); p != null; p = p.parent()) {
                            anc.add(p);
                        }
                        cand = anc;
                    } else if (r.op.equals("<") && lb) {
                        List<ParseNode> desc = known.descendants();
                        cand = desc.subList(1, desc.size());
                    }
                }
                bindEach(b, free, cand, nb -> test(r, nb), out);
                return;
            }
            if (e instanceof Text) {
                Text t = (Text) e;
                List<NodeRef> free = new ArrayList<>();
                if (!b.containsKey(t.left.var)) {
                    free.add(t.left);
                }
                if (t.right != null && !b.containsKey(t.right.var) && !t.right.var.equals(t.left.var)) {
                    free.add(t.right);
                }
                if (free.isEmpty()) {
                    if (textTest(t, b)) {
                        out.add(b);
                    }
                    return;
                }
                NodeRef f = free.get(0);
                Iterable<ParseNode> cand = nodes;
                if (free.size() == 1 && !t.negated) {
                    String key;
                    if (t.right == null) {
                        key = t.literal;
                    } else {
                        ParseNode other = value(f == t.left ? t.right : t.left, b);
                        key = other == null ? null : text(other);
                    }
                    if (key == null) {
                        return;
                    }
                    List<ParseNode> same = textIndex().get(key.toLowerCase());
                    List<ParseNode> c = new ArrayList<>(same == null ? List.of() : same);
                    c.addAll(large);
                    cand = f.path.isEmpty() ? c : inverse(c, f.path);
                }
                for (ParseNode c : cand) {
                    Map<String, ParseNode> nb = new HashMap<>(b);
                    nb.put(f.var, c);
                    atom(e, nb, out);
                }
                return;
            }
            if (e instanceof Aggregate) {
                Aggregate a = (Aggregate) e;
                MaterializedPredicate p = predicate(a.pred);
                int col = p.getAttributes().indexOf(a.node.var);
                List<ParseNode> all = new ArrayList<>();
                for (Tuple tu : p.getTuples()) {
                    if (col >= 0 && tu.values[col] != null && !all.contains(tu.values[col])) {
                        all.add(tu.values[col]);
                    }
                }
                List<ParseNode> keep = new ArrayList<>();
                for (ParseNode n : all) {
                    boolean inside = false;
                    for (ParseNode o : all) {
                        inside |= o != n && (a.last ? o.from > n.from : n.isDescendantOf(o));
                    }
                    if (!inside) {
                        keep.add(n);
                    }
                }
                ParseNode bound = b.get(a.node.var);
                for (ParseNode n : keep) {
                    if (bound == null || bound == n) {
                        Map<String, ParseNode> nb = new HashMap<>(b);
                        nb.put(a.node.var, n);
                        out.add(nb);
                    }
                }
                return;
            }
            if (e instanceof PredRef) {
                MaterializedPredicate p = predicate(((PredRef) e).name);
                for (Tuple tu : p.getTuples()) {
                    Map<String, ParseNode> nb = new HashMap<>(b);
                    boolean ok = true;
                    for (int i = 0; i < p.arity() && ok; i++) {
                        ParseNode prior = nb.put(p.getAttribute(i), tu.values[i]);
                        ok = prior == null || prior == tu.values[i];
                    }
                    if (ok) {
                        out.add(nb);
                    }
                }
                return;
            }
            out.addAll(eval(e, List.of(b)));
        }

        /** Nodes of up to INDEXED tokens by lower case text; larger nodes are always candidates. */
        private Map<String, List<ParseNode>> textIndex = null;
        private final List<ParseNode> large = new ArrayList<>();
        private static final int INDEXED = 16;

        Map<String, List<ParseNode>> textIndex() {
            if (textIndex == null) {
                textIndex = new HashMap<>();
                for (ParseNode n : nodes) {
                    if (n.to - n.from <= INDEXED) {
                        textIndex.computeIfAbsent(text(n).toLowerCase(), k -> new ArrayList<>()).add(n);
                    } else {
                        large.add(n);
                    }
                }
            }
            return textIndex;
        }

        /** The nodes n for which walk(n, path) may be one of the targets. */
        List<ParseNode> inverse(List<ParseNode> targets, String path) {
            List<ParseNode> cur = new ArrayList<>(targets);
            for (int i = path.length() - 1; 0 <= i; i--) {
                char c = path.charAt(i);
                List<ParseNode> next = new ArrayList<>();
                for (ParseNode n : cur) {
                    if (c == '^') {
                        next.addAll(n.children());
                    } else {
                        ParseNode p = n.parent();
                        if (p == null) {
                            continue;
                        }
                        List<ParseNode> sib = p.children();
                        int k = sib.indexOf(n) + (c == '+' ? -1 : 1);
                        if (0 <= k && k < sib.size()) {
                            next.add(sib.get(k));
                        }
                    }
                }
                cur = next;
            }
            return cur;
        }

        boolean test(Rel r, Map<String, ParseNode> b) {
            ParseNode x = value(r.left, b);
            ParseNode y = value(r.right, b);
            if (x == null || y == null) {
                return false;
            }
            switch (r.op) {
            case "=":
                return x == y;
            case "!=":
                return x != y;
            case "<":
                return y.isDescendantOf(x);
            case "<<":
                return x.to <= y.from;
            default:
                return false;
            }
        }

        String text(ParseNode n) {
            return text.computeIfAbsent(n, k -> k.content(target.getSrc()));
        }

        boolean textTest(Text t, Map<String, ParseNode> b) {
            ParseNode x = value(t.left, b);
            if (x == null) {
                return false;
            }
            String other;
            if (t.right != null) {
                ParseNode y = value(t.right, b);
                if (y == null) {
                    return false;
                }
                other = text(y);
            } else {
                other = t.literal;
            }
            return text(x).equalsIgnoreCase(other) != t.negated;
        }
    }
}
