/*
 * Builds one FlowGraph for each plsql_unit node in the parse tree: the unit's parameters become
 * sources, its dynamic SQL texts become sinks, and declarations with initialisers and assignments
 * link usages between them. The unit's descendants are walked in order while a map from
 * upper-cased name to the latest usage is kept, so each reference links to the most recent
 * definition seen before it. References under a DBMS_ASSERT call are skipped when linking.
 * getInjections then collects chains from every graph, using line() for positions, and
 * getEditorWarningText formats one chain for display.
 */
package oracle.dbtools.app.injection0;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.plsql.ParsedSql;

/**
 * Data flow from the character parameters of PL/SQL units into dynamic SQL (EXECUTE IMMEDIATE,
 * OPEN .. FOR). Assignments and variable initialisations carry values along; a value passed
 * through DBMS_ASSERT is considered sanitised. Bind variables (USING) are not dynamic SQL text.
 */
public class SqlInjectionGraph {
    private final String text;
    private final List<LexerToken> src;
    private final ParseNode root;
    final List<FlowGraph> graphs = new ArrayList<>();
    /** All usages created, in document order. */
    final List<Usage> usages = new ArrayList<>();
    /** Scope node of each usage. */
    final Map<Usage, ParseNode> scopes = new HashMap<>();

    public SqlInjectionGraph(String text) {
        this(text, null, null);
    }

    public SqlInjectionGraph(String text, List<LexerToken> src, ParseNode root) {
        this.text = text;
        // Parses only when the token list or the tree is missing; text() reads node content from
        // src, so both must come from the same text.
        if (src == null || root == null) {
            ParsedSql parsed = new ParsedSql(text);
            src = parsed.getSrc();
            root = parsed.getRoot();
        }
        this.src = src;
        this.root = root;
        // build runs in the constructor, so graphs, usages and scopes are complete once the object
        // exists.
        build();
    }

    /**
     * Matched as prefixes of the upper-cased datatype text, so VARCHAR2(100) matches VARCHAR2.
     */
    private static final String[] CHAR_TYPES = { "VARCHAR2", "VARCHAR", "NVARCHAR2", "CHAR", "NCHAR", "CLOB", "NCLOB", "STRING", "LONG" };

    private void build() {
        for (ParseNode unit : root.descendants()) {
            if (!unit.contains("plsql_unit")) {
                continue;
            }
            FlowGraph g = new FlowGraph();
            graphs.add(g);
            // Per-unit map from name to the latest usage; a later declaration or assignment of the
            // same name replaces the earlier entry.
            Map<String, Usage> current = new HashMap<>();
            for (ParseNode n : unit.descendants()) {
                if (n.contains("parameter_declaration")) {
                    ParseNode id = child(n, "decl_id");
                    if (id == null) {
                        continue;
                    }
                    // A missing datatype child gives empty text, which matches no prefix, so the
                    // parameter counts as non-character and safe.
                    String type = text(child(n, "datatype")).toUpperCase();
                    boolean charType = false;
                    for (String t : CHAR_TYPES) {
                        charType |= type.startsWith(t);
                    }
                    // OUT must be the second word: 'P_X OUT VARCHAR2' matches, 'P_X IN VARCHAR2'
                    // does not.
                    boolean out = text(n).toUpperCase().matches("\\S+\\s+OUT\\b.*");
                    // Safe parameters are still added as sources; SqlInjection skips them when
                    // listing parameters.
                    Usage u = add(new Usage(text(id).toUpperCase(), id, !charType || out), unit);
                    g.addSource(u);
                    current.put(u.getName(), u);
                } else if (n.contains("variable_declaration")) {
                    ParseNode id = child(n, "decl_id");
                    ParseNode init = child(n, "decl_init");
                    // A declaration without an initialiser creates no usage, so later references
                    // find an earlier same-named entry or nothing.
                    if (id != null && init != null) {
                        Usage u = add(new Usage(text(id).toUpperCase(), id, false), unit);
                        // Linking before the put means an initialiser naming the same variable
                        // links from its previous definition, not from the new usage.
                        link(init, u, current);
                        current.put(u.getName(), u);
                    }
                } else if (n.contains("assignment_stmt")) {
                    ParseNode target = child(n, "assign_target");
                    ParseNode expr = child(n, "assign_expr");
                    if (target != null && expr != null) {
                        Usage u = add(new Usage(text(target).toUpperCase(), target, false), unit);
                        // For V_SQL := V_SQL || P_TAB, both the old V_SQL and P_TAB flow into the
                        // new V_SQL usage, which then replaces the old one in the map.
                        link(expr, u, current);
                        current.put(u.getName(), u);
                    }
                } else if (n.contains("dynamic_sql")) {
                    ParseNode stmt = n.parent();
                    // A parent labelled open_for names the sink OPEN FOR; any other parent, or
                    // none, gives EXECUTE IMMEDIATE.
                    String what = stmt != null && stmt.contains("open_for") ? "OPEN FOR" : "EXECUTE IMMEDIATE";
                    Usage sink = add(new Usage(what, n, false), unit);
                    // The whole dynamic_sql node is scanned, so every unsanitised reference inside
                    // it becomes a source of the sink.
                    link(n, sink, current);
                    g.addSink(sink);
                }
            }
        }
    }

    private Usage add(Usage u, ParseNode scope) {
        usages.add(u);
        scopes.put(u, scope);
        return u;
    }

    /** Links the variables mentioned in the expression (outside DBMS_ASSERT calls) to the target. */
    private void link(ParseNode expr, Usage target, Map<String, Usage> current) {
        for (ParseNode n : expr.descendants()) {
            if (!n.contains("column") || sanitized(n, expr)) {
                continue;
            }
            Usage from = current.get(text(n).toUpperCase());
            // Names with no earlier definition in the unit are ignored.
            if (from != null && from != target) {
                from.flowsTo(target);
            }
        }
    }

    private boolean sanitized(ParseNode n, ParseNode upTo) {
        // The walk stops at expr's parent, so a DBMS_ASSERT call that is expr itself still counts,
        // but one outside expr does not.
        for (ParseNode p = n.parent(); p != null && p != upTo.parent(); p = p.parent()) {
            if (p.contains("function_call")) {
                ParseNode name = child(p, "function_name");
                // The function name must start with DBMS_ASSERT.; e.g.
                // DBMS_ASSERT.ENQUOTE_NAME(P_TAB) hides P_TAB from the link.
                if (name != null && text(name).toUpperCase().startsWith("DBMS_ASSERT.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first direct child that carries the label, or null for a null node or no match;
     * callers treat null as absent.
     */
    private static ParseNode child(ParseNode n, String label) {
        if (n == null) {
            return null;
        }
        for (ParseNode c : n.children()) {
            if (c.contains(label)) {
                return c;
            }
        }
        return null;
    }

    private String text(ParseNode n) {
        return n == null ? "" : n.content(src);
    }

    /** Zero-based line of the usage's first token. */
    int line(Usage u) {
        // The first-token index is clamped to the last token, so an index past the end still
        // yields a line; with no tokens the line is 0.
        return src.isEmpty() ? 0 : src.get(Math.min(u.getPos().from, src.size() - 1)).line;
    }

    /**
     * Dependency chains from unsafe parameters to dynamic SQL, one per reached sink.
     *
     * @param text the analysed text (line numbers refer to it)
     */
    public List<List<DependencyLink>> getInjections(String text) {
        List<List<DependencyLink>> ret = new ArrayList<>();
        for (FlowGraph g : graphs) {
            // Chains are appended graph by graph, in the order the units were found.
            ret.addAll(g.getInjections(this::line));
        }
        return ret;
    }

    public static String getEditorWarningText(List<DependencyLink> injection) {
        return getEditorWarningText(injection, true);
    }

    /**
     * @param injection chain from the parameter to the dynamic SQL
     * @param withLines show line numbers (one based)
     * @return e.g. "Possible SQL injection: parameter P_TAB flows into EXECUTE IMMEDIATE (P_TAB:1 -> V_SQL:4 -> EXECUTE IMMEDIATE:5)"
     */
    public static String getEditorWarningText(List<DependencyLink> injection, boolean withLines) {
        // A null or empty chain gives empty text.
        if (injection == null || injection.isEmpty()) {
            return "";
        }
        DependencyLink first = injection.get(0);
        DependencyLink last = injection.get(injection.size() - 1);
        StringBuilder chain = new StringBuilder();
        for (DependencyLink l : injection) {
            if (0 < chain.length()) {
                chain.append(" -> ");
            }
            chain.append(l.getName());
            if (withLines && l.getLine() != null) {
                chain.append(':').append(l.getLine() + 1);
            }
        }
        // The sink's line, when known, is added one based after its name.
        String at = last.getLine() == null ? "" : " at line " + (last.getLine() + 1);
        return "Possible SQL injection: parameter " + first.getName() + " flows into " + last.getName() + at
                + " (" + chain + ")";
    }
}
