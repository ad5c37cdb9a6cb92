// Stand-in for the SQL parser library's SQL and PL/SQL parser.
package oracle.dbtools.parser.plsql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.parser.Spans;
import oracle.dbtools.parser.Token;

/**
 * Shallow SQL and PL/SQL parser. It splits a script into statements (PL/SQL units kept whole)
 * and labels, within each statement, what rules commonly look for:
 * <ul>
 * <li>sql_statements (root), sql_statement, sqlplus_command, and a kind: select, insert, update,
 * delete, merge, create_table, create_view, create_user, create_role, alter_user, alter_table,
 * plsql_unit, block_stmt, create_function, create_procedure, create_package,
 * create_package_body, create_trigger, create_type_body, wrap</li>
 * <li>queries: with_clause, query_block, select_clause, select_list, select_term, c_alias,
 * as_alias, from_clause, table_reference, table_name, t_alias, join_condition, where_clause,
 * condition, group_by_clause, group_by_item, having_clause, order_by_clause, order_by_item,
 * into_clause, into_item, subquery, paren</li>
 * <li>expressions: column, function_call, function_name</li>
 * <li>DDL/DML: column_list, assignment, column_definition, out_of_line_constraint,
 * constraint_clauses, user, role, password_value</li>
 * <li>PL/SQL: parameter_list, parameter_declaration, decl_id, variable_declaration, decl_init,
 * block, exception_handlers_opt, exception_handler, assignment_stmt, assign_target, assign_expr,
 * execute_immediate, dynamic_sql, open_for, return_stmt</li>
 * </ul>
 * Every token is a leaf: names carry identifier and their quoted upper case text ('X'),
 * keywords and operators their quoted text, literals string_literal or digits.
 * Unbalanced parentheses and unterminated strings or comments are syntax errors.
 */
public class SqlEarley extends Earley {
    public int sql_statement = symbolIndex("sql_statement");
    public int select_term = symbolIndex("select_term");
    public int sql_statements = symbolIndex("sql_statements");

    private static SqlEarley instance = null;

    /** Root symbols of a partial recognizer, null for whole scripts. */
    private List<String> partial;
    /** Rules added by grammarExtension. */
    private final Set<RuleTuple> extraRules = new TreeSet<>();

    public SqlEarley() {
        this(null);
    }

    protected SqlEarley(String[] partialRoots) {
        this.partial = partialRoots == null ? null : new ArrayList<>(Arrays.asList(partialRoots));
    }

    /**
     * A parser that also knows the given rules. The stand-in understands list rules of the form
     * X: Y; X: X ',' Y; used as recognized symbol, X splits its input at the commas.
     */
    public SqlEarley grammarExtension(Set<RuleTuple> rules) {
        // Only comma list rules among the added ones are ever consulted (see listSymbol). A rule
        // of any other shape is stored in extraRules but then has no effect on parsing in this
        // stub, whereas the library's parser extends its grammar with it.
        SqlEarley ret = new SqlEarley(partial == null ? null : partial.toArray(new String[0]));
        ret.extraRules.addAll(extraRules);
        ret.extraRules.addAll(rules);
        return ret;
    }

    /** Forget the symbols to recognize, so that only those added afterwards count. */
    public void nullifySymbol2Recognize() {
        partial = new ArrayList<>();
    }

    public void addSymbol2Recognize(String symbol) {
        if (partial == null) {
            partial = new ArrayList<>();
        }
        partial.add(symbol);
    }

    /** Root symbols other than sql_statements select the partial analysis for those symbols. */
    @Override
    public ParseNode parse(List<LexerToken> src, String[] rootSymbols) {
        if (partial == null && rootSymbols != null) {
            List<String> roots = Arrays.asList(rootSymbols);
            // Any root symbol other than these three switches to the partial analysis. That
            // analysis always labels the whole input with the given roots and never checks that
            // the input really forms that symbol. A grammar parser instead reports input that the
            // root does not derive.
            if (!roots.contains("sql_statements") && !roots.contains("parse with errors") && !roots.contains("sql_statement")) {
                return new SqlEarley(rootSymbols).parse(src);
            }
        }
        return super.parse(src, rootSymbols);
    }

    public static synchronized SqlEarley getInstance() {
        if (instance == null) {
            instance = new SqlEarley();
        }
        return instance;
    }

    /** A parser that takes its whole input as one of the given symbols, e.g. "select_term" or "condition". */
    public static SqlEarley newPartialRecognizer(String[] roots) {
        return new SqlEarley(roots);
    }

    static final Set<String> RESERVED = new HashSet<>(Arrays.asList(("ACCESS ADD ALL ALTER AND ANY AS ASC AUDIT BEGIN BETWEEN BODY BULK BY CASE CHECK CLOSE "
            + "CLUSTER COLLECT COLUMN COMMENT COMMIT COMPRESS CONNECT CONSTANT CONSTRAINT CONTINUE CREATE CROSS CURRENT CURSOR DECLARE DEFAULT DELETE DESC "
            + "DISTINCT DROP ELSE ELSIF END EXCEPTION EXCLUSIVE EXECUTE EXISTS EXIT FETCH FILE FOR FORALL FOREIGN FROM FULL FUNCTION GOTO GRANT GROUP HAVING "
            + "IDENTIFIED IF IMMEDIATE IN INCREMENT INDEX INITIAL INNER INSERT INTERSECT INTO IS JOIN KEY LEFT LEVEL LIKE LOCK LOOP MERGE MINUS MODE "
            + "MODIFY NATURAL NOAUDIT NOCOMPRESS NOT NOWAIT NULL OF OFFLINE ON ONLINE OPEN OPTION OR ORDER OUTER PACKAGE PIPE PRAGMA PRIMARY PRIOR "
            + "PROCEDURE PUBLIC RAISE RANGE RECORD REFERENCES RENAME RESOURCE RETURN RETURNING REVOKE RIGHT ROLLBACK ROW ROWNUM ROWS SAVEPOINT "
            + "SELECT SESSION SET SHARE SIZE START SUBTYPE SYNONYM SYSDATE SYSTIMESTAMP TABLE THEN TO TRIGGER TRUNCATE TYPE UNION UNIQUE UPDATE USING VALUES VIEW "
            + "WHEN WHERE WHILE WITH OTHERS FETCH OFFSET EXCEPT USER TRUE FALSE NULLS FIRST LAST").split(" ")));

    private static final Set<String> SQLPLUS = new HashSet<>(Arrays.asList(("SET PROMPT PRO REM REMARK SPOOL SPO SHOW SHO DEFINE DEF UNDEFINE UNDEF "
            + "COLUMN COL EXEC EXECUTE WHENEVER CONNECT CONN START HOST PAUSE ACCEPT ACC VARIABLE VAR CLEAR TTITLE BTITLE BREAK COMPUTE DESC "
            + "DESCRIBE EXIT QUIT PRINT TIMING @ @@ DISCONNECT DISC").split(" ")));

    private List<LexerToken> src;
    private Spans spans;
    private int[] match;
    /** Parentheses whose content is not an expression list (e.g. table columns). */
    private final Set<Integer> noExpr = new HashSet<>();

    @Override
    public synchronized ParseNode parse(List<LexerToken> src) {
        this.src = src;
        this.spans = new Spans(src);
        int n = src.size();
        matchParens(0, n);
        // Syntax errors in this stub come only from incomplete tokens and from parentheses that
        // matchParens cannot pair. Misplaced or unknown words still give a tree with no error,
        // unlike the library's grammar-driven parser, which rejects input that no rule derives.
        for (int i = 0; i < n; i++) {
            if (src.get(i).type == Token.INCOMPLETE) {
                spans.error(i);
            }
        }
        if (partial != null && !partial.isEmpty()) {
            spans.add(0, n, partial.toArray(new String[0]));
            parens(0, n);
            List<String> roots = partial;
            String list = listSymbol(roots);
            if (list != null) {
                for (int[] part : split(0, n, ",")) {
                    if (part[1] == part[0] + 1 && isIdent(part[0])) {
                        continue; // identifier leaf
                    }
                    spans.add(part[0], part[1], "condition");
                    condition(part[0], part[1]);
                }
            } else if (roots.contains("select_term")) {
                term(0, n);
            } else if (roots.contains("condition") || roots.contains("expr")) {
                condition(0, n);
            } else {
                statements(0, n);
            }
        } else {
            spans.add(0, n, "sql_statements");
            statements(0, n);
        }
        ParseNode root = spans.build();
        this.src = null;
        this.spans = null;
        this.match = null;
        noExpr.clear();
        return root;
    }

    /** The recognized symbol defined by a comma list rule of the grammar extension, or null. */
    private String listSymbol(List<String> roots) {
        for (RuleTuple r : extraRules) {
            if (roots.contains(r.head) && r.rhs.length == 3 && r.head.equals(r.rhs[0]) && "','".equals(r.rhs[1])) {
                return r.head;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ helpers

    private String up(int i) {
        return i < src.size() && 0 <= i ? src.get(i).content.toUpperCase() : "";
    }

    private boolean is(int i, String word) {
        return i < src.size() && 0 <= i && src.get(i).type != Token.QUOTED_STRING
                && src.get(i).type != Token.DQUOTED_STRING && src.get(i).content.equalsIgnoreCase(word);
    }

    private boolean isName(int i) {
        if (i < 0 || src.size() <= i) {
            return false;
        }
        LexerToken t = src.get(i);
        if (t.type == Token.DQUOTED_STRING || t.type == Token.BQUOTED_STRING) {
            return true;
        }
        return t.type == Token.IDENTIFIER && !RESERVED.contains(t.content.toUpperCase());
    }

    private boolean isIdent(int i) {
        return 0 <= i && i < src.size() && (src.get(i).type == Token.IDENTIFIER || src.get(i).type == Token.DQUOTED_STRING
                || src.get(i).type == Token.BQUOTED_STRING);
    }

    private void matchParens(int from, int to) {
        match = new int[src.size()];
        Arrays.fill(match, -1);
        List<Integer> stack = new ArrayList<>();
        for (int i = from; i < to; i++) {
            if (is(i, "(")) {
                stack.add(i);
            } else if (is(i, ")")) {
                if (stack.isEmpty()) {
                    spans.error(i);
                } else {
                    int open = stack.remove(stack.size() - 1);
                    match[open] = i;
                    match[i] = open;
                }
            }
        }
        if (!stack.isEmpty()) {
            spans.error(stack.get(0));
        }
    }

    /** Positions of the tokens outside parentheses within [from, to). */
    private List<Integer> d0(int from, int to) {
        List<Integer> ret = new ArrayList<>();
        for (int i = from; i < to; i++) {
            ret.add(i);
            if (is(i, "(") && 0 <= match[i] && match[i] < to) {
                i = match[i] - 1; // the closing paren is added next round
            }
        }
        return ret;
    }

    /** End (exclusive) of the dotted name starting at i, or i when there is none. */
    private int nameEnd(int i, int to) {
        if (!isIdent(i) || to <= i) {
            return i;
        }
        int e = i + 1;
        while (e + 1 < to && is(e, ".") && (isIdent(e + 1) || is(e + 1, "*"))) {
            e += 2;
        }
        if (e + 1 < to && is(e, "@") && isIdent(e + 1)) {
            e += 2;
            while (e + 1 < to && is(e, ".") && isIdent(e + 1)) {
                e += 2;
            }
        }
        return e;
    }

    private boolean lineStart(int i) {
        return i == 0 || src.get(i - 1).line < src.get(i).line;
    }

    private boolean lineEnd(int i) {
        return i + 1 >= src.size() || src.get(i + 1).line > src.get(i).line;
    }

    // ------------------------------------------------------------------ statements

    private void statements(int from, int to) {
        int i = from;
        while (i < to) {
            if (is(i, ";") || (is(i, "/") && lineStart(i))) {
                i++;
                continue;
            }
            int end = statement(i, to);
            i = Math.max(end, i + 1);
        }
    }

    /** Labels the statement starting at i; returns the position after it (and its terminator). */
    private int statement(int i, int to) {
        String first = up(i);
        if (SQLPLUS.contains(first) && isSqlplus(i)) {
            int e = i;
            while (e + 1 < to && src.get(e + 1).line == src.get(i).line) {
                e++;
            }
            spans.add(i, e + 1, "sqlplus_command");
            if (first.startsWith("CONN")) {
                for (int j = i + 1; j + 1 <= e; j++) {
                    if (is(j, "/")) {
                        spans.add(j + 1, j + 2, "password_value");
                        break;
                    }
                }
            }
            return e + 1;
        }
        String unit = plsqlUnit(i);
        if (unit != null) {
            int end = plsqlEnd(i, to, !"block_stmt".equals(unit) && (unit.contains("package") || unit.contains("type_body")));
            int stmtTo = end < to && is(end, ";") ? end + 1 : end;
            spans.add(i, stmtTo, "sql_statement", "plsql_unit", unit);
            if ("block_stmt".equals(unit)) {
                spans.add(i, stmtTo, "anonymous_block");
            }
            for (int j = i; j < Math.min(stmtTo, i + 14); j++) {
                if (is(j, "WRAPPED")) {
                    spans.add(i, stmtTo, "wrap");
                    return stmtTo;
                }
            }
            parens(i, stmtTo);
            plsql(i, stmtTo);
            return stmtTo;
        }
        int end = i;
        while (end < to) {
            if (is(end, ";")) {
                break;
            }
            if (is(end, "/") && lineStart(end) && lineEnd(end) && end > i) {
                break;
            }
            if (is(end, "(") && 0 <= match[end]) {
                end = match[end];
            }
            end++;
        }
        end = Math.min(end, to);
        spans.add(i, end, "sql_statement");
        sql(i, end);
        parens(i, end);
        int stmtTo = end < to && is(end, ";") ? end + 1 : end;
        spans.extend(i, end, stmtTo); // the statement's node keeps its terminator, as a PL/SQL unit's does
        return stmtTo;
    }

    private boolean isSqlplus(int i) {
        String first = up(i);
        if (first.equals("SET")) {
            return !(is(i + 1, "TRANSACTION") || is(i + 1, "ROLE") || is(i + 1, "CONSTRAINT") || is(i + 1, "CONSTRAINTS"));
        }
        if (first.equals("START")) {
            return !is(i + 1, "WITH");
        }
        if (first.equals("COMMENT")) {
            return false;
        }
        return true;
    }

    private String plsqlUnit(int i) {
        if (is(i, "DECLARE") || is(i, "BEGIN") || is(i, "<<")) {
            return "block_stmt";
        }
        if (!is(i, "CREATE")) {
            return null;
        }
        int j = i + 1;
        if (is(j, "OR") && is(j + 1, "REPLACE")) {
            j += 2;
        }
        if (is(j, "EDITIONABLE") || is(j, "NONEDITIONABLE") || is(j, "EDITIONING")) {
            j++;
        }
        if (is(j, "FUNCTION")) {
            return "create_function";
        }
        if (is(j, "PROCEDURE")) {
            return "create_procedure";
        }
        if (is(j, "PACKAGE")) {
            return is(j + 1, "BODY") ? "create_package_body" : "create_package";
        }
        if (is(j, "TRIGGER")) {
            return "create_trigger";
        }
        if (is(j, "TYPE") && is(j + 1, "BODY")) {
            return "create_type_body";
        }
        return null;
    }

    /** Position of the ';' closing the PL/SQL unit starting at i (or of the end of input). */
    private int plsqlEnd(int i, int to, boolean isOpensAtFirstIs) {
        // In this stub the end of a unit is guessed by counting BEGIN, CASE, IF, LOOP and IS
        // against END, not by parsing. A unit whose ENDs never balance therefore runs to the end
        // of the input and still gives a node, with no syntax error.
        int depth = 0;
        boolean opened = false;
        boolean external = false;
        for (int j = i; j < to; j++) {
            if (is(j, "(") && 0 <= match[j] && match[j] < to) {
                j = match[j];
                continue;
            }
            String w = up(j);
            boolean afterEnd = is(j - 1, "END");
            if (is(j, "/") && lineStart(j) && lineEnd(j) && j > i) {
                return j;
            }
            if (isOpensAtFirstIs && !opened && (w.equals("IS") || w.equals("AS")) && src.get(j).type == Token.IDENTIFIER) {
                depth++;
                opened = true;
            } else if (w.equals("COMPOUND") && is(j + 1, "TRIGGER")) {
                depth++;
                opened = true;
            } else if (src.get(j).type == Token.IDENTIFIER && (w.equals("BEGIN")
                    || (!afterEnd && (w.equals("CASE") || w.equals("IF") || w.equals("LOOP"))))) {
                depth++;
                opened = true;
            } else if (w.equals("END") && src.get(j).type == Token.IDENTIFIER) {
                depth--;
            } else if (w.equals("LANGUAGE") || w.equals("EXTERNAL")) {
                external = true;
            } else if (is(j, ";") && depth <= 0) {
                if (opened || external || is(j + 1, "/")) {
                    return j;
                }
            }
        }
        return to;
    }

    /** Labels the parenthesised groups of [from, to) and analyses their insides. */
    private void parens(int from, int to) {
        for (int i = from; i < to; i++) {
            if (is(i, "(") && 0 <= match[i] && match[i] < to) {
                int close = match[i];
                if (is(i + 1, "SELECT") || is(i + 1, "WITH")) {
                    spans.add(i, close + 1, "paren", "subquery");
                    query(i + 1, close);
                } else {
                    spans.add(i, close + 1, "paren");
                    if (noExpr.contains(i)) {
                        continue;
                    }
                    for (int[] part : split(i + 1, close, ",")) {
                        condition(part[0], part[1]);
                    }
                }
            }
        }
    }

    /** [from, to) split at the depth-0 occurrences of the separator. */
    private List<int[]> split(int from, int to, String sep) {
        List<int[]> ret = new ArrayList<>();
        int start = from;
        for (int i : d0(from, to)) {
            if (is(i, sep)) {
                ret.add(new int[] { start, i });
                start = i + 1;
            }
        }
        ret.add(new int[] { start, to });
        return ret;
    }

    private int findD0(int from, int to, String... words) {
        for (int i : d0(from, to)) {
            for (String w : words) {
                if (is(i, w)) {
                    return i;
                }
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------ SQL

    private void sql(int from, int to) {
        String first = up(from);
        if (first.equals("SELECT") || first.equals("WITH") || first.equals("(")) {
            spans.add(from, to, "select");
            if (!first.equals("(")) {
                query(from, to);
            }
            return;
        }
        int j = from + 1;
        switch (first) {
        case "INSERT": {
            spans.add(from, to, "insert");
            int into = findD0(from, to, "INTO");
            if (0 <= into) {
                dmlTable(into + 1, to);
            }
            break;
        }
        case "UPDATE": {
            spans.add(from, to, "update");
            int e = dmlTable(from + 1, to);
            int where = findD0(e, to, "WHERE");
            assignments(e, where < 0 ? to : where);
            if (0 <= where) {
                spans.add(where, to, "where_clause");
                spans.add(where + 1, to, "condition");
                condition(where + 1, to);
            }
            return;
        }
        case "DELETE": {
            spans.add(from, to, "delete");
            int k = is(j, "FROM") ? j + 1 : j;
            int e = dmlTable(k, to);
            int where = findD0(e, to, "WHERE");
            if (0 <= where) {
                spans.add(where, to, "where_clause");
                spans.add(where + 1, to, "condition");
                condition(where + 1, to);
            }
            return;
        }
        case "MERGE": {
            spans.add(from, to, "merge");
            int into = findD0(from, to, "INTO");
            if (0 <= into) {
                dmlTable(into + 1, to);
            }
            int using = findD0(from, to, "USING");
            if (0 <= using) {
                dmlTable(using + 1, to);
            }
            int set = findD0(from, to, "SET");
            if (0 <= set) {
                int end = to;
                for (int k : d0(set, to)) {
                    if (is(k, "WHERE") || is(k, "DELETE") || is(k, "WHEN")) {
                        end = k;
                        break;
                    }
                }
                assignments(set, end);
            }
            break;
        }
        case "CREATE":
        case "ALTER":
        case "DROP": {
            while (is(j, "OR") || is(j, "REPLACE") || is(j, "GLOBAL") || is(j, "PRIVATE") || is(j, "TEMPORARY") || is(j, "FORCE")
                    || is(j, "NO") || is(j, "EDITIONABLE") || is(j, "NONEDITIONABLE") || is(j, "SHARDED") || is(j, "DUPLICATED")
                    || is(j, "IMMUTABLE") || is(j, "BLOCKCHAIN") || is(j, "MATERIALIZED") || is(j, "UNIQUE") || is(j, "BITMAP")
                    || is(j, "PUBLIC")) {
                j++;
            }
            String what = up(j);
            String verb = first.toLowerCase();
            // The object kind is taken from the word after the modifiers as it stands. For
            // example, CREATE FOO x gives a node labelled create_foo and no error in this stub.
            spans.add(from, to, verb + "_" + what.toLowerCase());
            int ne = nameEnd(j + 1, to);
            if (is(j + 1, "IF") && is(j + 2, "NOT") && is(j + 3, "EXISTS")) {
                ne = nameEnd(j + 4, to);
                j += 3;
            }
            if (ne > j + 1) {
                spans.add(j + 1, ne, "object_name");
                if (what.equals("TABLE")) {
                    spans.add(j + 1, ne, "table_name");
                }
                if (what.equals("USER")) {
                    spans.add(j + 1, ne, "user");
                }
                if (what.equals("ROLE")) {
                    spans.add(j + 1, ne, "role");
                }
            }
            if (what.equals("TABLE") && first.equals("CREATE") && is(ne, "(") && 0 <= match[ne]) {
                noExpr.add(ne);
                relationalProperties(ne + 1, match[ne]);
            }
            if (what.equals("TABLE") && first.equals("ALTER")) {
                int add = findD0(ne, to, "ADD", "MODIFY");
                if (0 <= add && 0 <= findD0(add, to, "CONSTRAINT", "PRIMARY", "FOREIGN", "UNIQUE", "CHECK")) {
                    spans.add(add + 1, to, "constraint_clauses");
                    constraintColumns(add + 1, to);
                }
            }
            for (int k = ne; k + 2 < to; k++) {
                if (is(k, "IDENTIFIED") && is(k + 1, "BY")) {
                    spans.add(k + 2, k + 3, "password_value");
                }
            }
            break;
        }
        case "GRANT":
        case "REVOKE":
            spans.add(from, to, first.toLowerCase());
            break;
        default:
            // Any other first word becomes the label as it stands, lowercased, so FOO x; yields a
            // node labelled foo and no syntax error. A grammar-driven parser reports such a
            // statement.
            spans.add(from, to, first.toLowerCase());
        }
        int sel = findD0(from, to, "SELECT", "WITH");
        if (0 <= sel) {
            query(sel, to);
        }
    }

    /** Labels the "column = expression" items of the SET clause found in [from, to). */
    private void assignments(int from, int to) {
        int set = findD0(from, to, "SET");
        if (set < 0) {
            return;
        }
        for (int[] part : split(set + 1, to, ",")) {
            spans.add(part[0], part[1], "assignment");
            int ne = nameEnd(part[0], part[1]);
            if (ne > part[0]) {
                spans.add(part[0], ne, "column");
            }
            condition(ne, part[1]);
        }
    }

    /** Labels the table (or subquery) reference at i; returns the position after its alias. */
    private int dmlTable(int i, int to) {
        int ne = nameEnd(i, to);
        if (ne > i) {
            spans.add(i, ne, "table_name", "dml_table_expression_clause");
        } else if (is(i, "(")) {
            ne = match[i] + 1;
        } else {
            return i;
        }
        if (isName(ne) && !is(ne, "SET") && !is(ne, "USING")) {
            spans.add(ne, ne + 1, "t_alias");
            ne++;
        }
        if (is(ne, "(") && 0 <= match[ne] && !is(ne + 1, "SELECT") && !is(ne + 1, "WITH")) {
            spans.add(ne, match[ne] + 1, "column_list");
        }
        return ne;
    }

    private void relationalProperties(int from, int to) {
        for (int[] part : split(from, to, ",")) {
            int a = part[0];
            int b = part[1];
            if (b <= a) {
                continue;
            }
            if (is(a, "CONSTRAINT") || is(a, "PRIMARY") || is(a, "FOREIGN") || is(a, "UNIQUE") || is(a, "CHECK")) {
                spans.add(a, b, "out_of_line_constraint", "constraint_clauses");
                constraintColumns(a, b);
            } else {
                spans.add(a, b, "column_definition");
                spans.add(a, a + 1, "column", "column_name");
                int c = findD0(a + 1, b, "CONSTRAINT", "PRIMARY", "REFERENCES", "UNIQUE", "CHECK", "NOT", "NULL");
                if (0 <= c) {
                    spans.add(c, b, "inline_constraint");
                }
                int d = findD0(a + 1, b, "DEFAULT");
                if (0 <= d) {
                    spans.add(d, c < d ? b : c, "default_clause");
                }
                if (a + 1 < b) {
                    int typeEnd = b;
                    for (int k : d0(a + 1, b)) {
                        if (k > a + 1 && (is(k, "DEFAULT") || k == c || is(k, "COLLATE") || is(k, "ENCRYPT") || is(k, "INVISIBLE") || is(k, "VISIBLE") || is(k, "GENERATED"))) {
                            typeEnd = k;
                            break;
                        }
                    }
                    spans.add(a + 1, typeEnd, "datatype");
                }
            }
        }
    }

    private void constraintColumns(int from, int to) {
        for (int i = from; i < to; i++) {
            if (is(i, "(") && 0 <= match[i] && !is(i - 1, "CHECK")) {
                for (int[] part : split(i + 1, match[i], ",")) {
                    if (part[1] == part[0] + 1 && isIdent(part[0])) {
                        spans.add(part[0], part[1], "column");
                    }
                }
                i = match[i];
            }
        }
    }

    /** A query (with clause, blocks joined by set operators, clauses) over [from, to). */
    private void query(int from, int to) {
        if (to <= from) {
            return;
        }
        List<Integer> level = d0(from, to);
        int start = from;
        if (is(from, "WITH")) {
            int sel = -1;
            for (int i : level) {
                if (is(i, "SELECT")) {
                    sel = i;
                    break;
                }
            }
            if (sel < 0) {
                return;
            }
            spans.add(from, sel, "with_clause");
            start = sel;
        }
        int blockStart = start;
        for (int i : level) {
            if (i < start) {
                continue;
            }
            if (is(i, "UNION") || is(i, "INTERSECT") || is(i, "MINUS") || (is(i, "EXCEPT") && !is(i - 1, "("))) {
                block(blockStart, i);
                blockStart = is(i + 1, "ALL") || is(i + 1, "DISTINCT") ? i + 2 : i + 1;
            }
        }
        block(blockStart, to);
    }

    private static final String[] CLAUSES = { "SELECT", "FROM", "WHERE", "GROUP", "HAVING", "ORDER", "CONNECT", "START", "INTO", "BULK",
            "FETCH", "OFFSET", "FOR", "MODEL", "WINDOW", "RETURNING", "LIMIT" };

    private void block(int from, int to) {
        if (to <= from) {
            return;
        }
        if (is(from, "(") && 0 <= match[from]) {
            return; // parenthesised block, handled by parens()
        }
        spans.add(from, to, "query_block");
        List<Integer> starts = new ArrayList<>();
        for (int i : d0(from, to)) {
            for (String c : CLAUSES) {
                if (is(i, c) && clauseStart(i, c)) {
                    starts.add(i);
                    break;
                }
            }
        }
        for (int k = 0; k < starts.size(); k++) {
            int s = starts.get(k);
            int e = k + 1 < starts.size() ? starts.get(k + 1) : to;
            clause(s, e);
        }
    }

    private boolean clauseStart(int i, String c) {
        switch (c) {
        case "GROUP":
        case "ORDER":
        case "CONNECT":
            return is(i + 1, "BY") || (c.equals("ORDER") && is(i + 1, "SIBLINGS"));
        case "START":
            return is(i + 1, "WITH");
        case "FOR":
            return is(i + 1, "UPDATE");
        case "BULK":
            return is(i + 1, "COLLECT");
        case "INTO":
            return !is(i - 1, "BULK") && !is(i - 1, "COLLECT");
        default:
            return true;
        }
    }

    private void clause(int from, int to) {
        String w = up(from);
        switch (w) {
        case "SELECT": {
            spans.add(from, to, "select_clause");
            int k = from + 1;
            while (is(k, "DISTINCT") || is(k, "UNIQUE") || is(k, "ALL")) {
                k++;
            }
            spans.add(k, to, "select_list");
            for (int[] part : split(k, to, ",")) {
                term(part[0], part[1]);
            }
            break;
        }
        case "FROM":
            spans.add(from, to, "from_clause");
            fromList(from + 1, to);
            break;
        case "WHERE":
            spans.add(from, to, "where_clause");
            spans.add(from + 1, to, "condition");
            condition(from + 1, to);
            break;
        case "HAVING":
            spans.add(from, to, "having_clause");
            spans.add(from + 1, to, "condition");
            condition(from + 1, to);
            break;
        case "GROUP":
            spans.add(from, to, "group_by_clause");
            for (int[] part : split(from + 2, to, ",")) {
                spans.add(part[0], part[1], "group_by_item");
                condition(part[0], part[1]);
            }
            break;
        case "ORDER": {
            spans.add(from, to, "order_by_clause");
            int k = is(from + 1, "SIBLINGS") ? from + 3 : from + 2;
            for (int[] part : split(k, to, ",")) {
                spans.add(part[0], part[1], "order_by_item");
                condition(part[0], part[1]);
            }
            break;
        }
        case "CONNECT":
        case "START":
            spans.add(from, to, "hierarchical_query_clause");
            condition(from + 2, to);
            break;
        case "INTO":
        case "BULK": {
            spans.add(from, to, "into_clause");
            int k = w.equals("BULK") ? from + 3 : from + 1;
            for (int[] part : split(k, to, ",")) {
                spans.add(part[0], part[1], "into_item");
            }
            break;
        }
        default:
            spans.add(from, to, w.toLowerCase() + "_clause");
            condition(from + 1, to);
        }
    }

    private void term(int from, int to) {
        if (to <= from) {
            return;
        }
        spans.add(from, to, "select_term");
        int exprEnd = to;
        int last = to - 1;
        if (last > from && isName(last)) {
            if (is(last - 1, "AS")) {
                spans.add(last - 1, to, "as_alias");
                spans.add(last, to, "c_alias");
                exprEnd = last - 1;
            } else if (!is(last - 1, ".") && (src.get(last - 1).type != Token.OPERATION || is(last - 1, ")"))
                    && !RESERVED.contains(up(last - 1)) || is(last - 1, "NULL")) {
                spans.add(last, to, "c_alias");
                exprEnd = last;
            }
        }
        condition(from, exprEnd);
    }

    private void fromList(int from, int to) {
        List<Integer> level = d0(from, to);
        int segStart = from;
        List<int[]> segments = new ArrayList<>();
        for (int idx = 0; idx < level.size(); idx++) {
            int i = level.get(idx);
            if (is(i, ",")) {
                segments.add(new int[] { segStart, i });
                segStart = i + 1;
            } else if (is(i, "NATURAL") || is(i, "INNER") || is(i, "LEFT") || is(i, "RIGHT") || is(i, "FULL") || is(i, "CROSS")
                    || (is(i, "JOIN") && !isJoinWord(i - 1))) {
                if (segStart < i) {
                    segments.add(new int[] { segStart, i });
                }
                int k = i;
                while (isJoinWord(k)) {
                    k++;
                }
                segStart = k;
                while (idx + 1 < level.size() && level.get(idx + 1) < k) {
                    idx++;
                }
            }
        }
        segments.add(new int[] { segStart, to });
        for (int[] seg : segments) {
            int on = findD0(seg[0], seg[1], "ON", "USING");
            int refEnd = on < 0 ? seg[1] : on;
            tableReference(seg[0], refEnd);
            if (0 <= on) {
                spans.add(on + 1, seg[1], "join_condition", "condition");
                condition(on + 1, seg[1]);
            }
        }
    }

    private boolean isJoinWord(int i) {
        return is(i, "NATURAL") || is(i, "INNER") || is(i, "LEFT") || is(i, "RIGHT") || is(i, "FULL") || is(i, "OUTER")
                || is(i, "CROSS") || is(i, "JOIN");
    }

    private void tableReference(int from, int to) {
        if (to <= from) {
            return;
        }
        spans.add(from, to, "table_reference");
        int ne = nameEnd(from, to);
        int after;
        if (ne > from && !is(ne, "(")) {
            spans.add(from, ne, "table_name", "query_table_expression");
            after = ne;
        } else if (is(from, "(") && 0 <= match[from]) {
            after = match[from] + 1;
        } else if (ne > from) {
            spans.add(from, match[ne] + 1, "function_call", "query_table_expression");
            after = match[ne] + 1;
        } else {
            return;
        }
        if (is(after, "AS") && isName(after + 1)) {
            after++;
        }
        if (after < to && isName(after)) {
            spans.add(after, after + 1, "t_alias");
        }
    }

    /** Expression or condition: labels names as column or function_name. */
    private void condition(int from, int to) {
        // Only names are labelled here, as column or function_name, besides the subqueries handed
        // to query. Operators, comparisons and literals get no expression nodes, so rules that
        // look for such symbols find nothing in this stub's tree, unlike the library's full parse
        // tree.
        if (to <= from) {
            return;
        }
        if (is(from, "SELECT") || is(from, "WITH")) {
            query(from, to);
            return;
        }
        for (int i = from; i < to; i++) {
            if (is(i, "(") && 0 <= match[i]) {
                i = match[i];
                continue;
            }
            if (isIdent(i) && !is(i - 1, ".")) {
                int ne = nameEnd(i, to);
                if (is(ne, "(") && 0 <= match[ne] && match[ne] < to && (isName(i) || ne > i + 1)) {
                    spans.add(i, match[ne] + 1, "function_call");
                    spans.add(i, ne, "function_name");
                    i = match[ne];
                    continue;
                }
                if (isName(i) && !is(ne, "=>") && !is(i - 1, "=>")) {
                    spans.add(i, ne, "column");
                }
                i = ne - 1;
            }
        }
    }

    // ------------------------------------------------------------------ PL/SQL

    private static final Set<String> STMT_START_PRED = new HashSet<>(Arrays.asList(";", "BEGIN", "THEN", "ELSE", "LOOP", "IS", "AS", "DECLARE", ">>"));

    private void plsql(int from, int to) {
        List<Integer> level = d0(from, to);
        for (int idx = 0; idx < level.size(); idx++) {
            int i = level.get(idx);
            int prev = idx == 0 ? -1 : level.get(idx - 1);
            String w = up(i);
            // parameter lists
            if ((w.equals("FUNCTION") || w.equals("PROCEDURE")) && src.get(i).type == Token.IDENTIFIER) {
                int ne = nameEnd(i + 1, to);
                if (ne > i + 1) {
                    spans.add(i + 1, ne, "subprg_name");
                }
                if (is(ne, "(") && 0 <= match[ne]) {
                    spans.add(ne, match[ne] + 1, "parameter_list");
                    for (int[] part : split(ne + 1, match[ne], ",")) {
                        if (part[1] > part[0]) {
                            spans.add(part[0], part[1], "parameter_declaration");
                            if (isName(part[0])) {
                                spans.add(part[0], part[0] + 1, "decl_id", "param_id");
                            }
                            int def = findD0(part[0], part[1], ":=", "DEFAULT");
                            int typeFrom = part[0] + 1;
                            while (is(typeFrom, "IN") || is(typeFrom, "OUT") || is(typeFrom, "NOCOPY")) {
                                typeFrom++;
                            }
                            spans.add(typeFrom, def < 0 ? part[1] : def, "datatype");
                        }
                    }
                }
                continue;
            }
            boolean stmtStart = prev < 0 ? false : STMT_START_PRED.contains(up(prev)) && src.get(prev).type != Token.QUOTED_STRING;
            if (!stmtStart) {
                continue;
            }
            int semi = nextSemi(i, to);
            // declarations: name [CONSTANT] type ...;
            if (isName(i) && (isIdent(i + 1) && !is(i + 1, "IN")) && !is(prev, "BEGIN") && !is(prev, "THEN") && !is(prev, "ELSE")
                    && !is(prev, "LOOP")) {
                spans.add(i, semi, "variable_declaration");
                spans.add(i, i + 1, "decl_id");
                int init = findD0(i, semi, ":=", "DEFAULT");
                int typeFrom = is(i + 1, "CONSTANT") ? i + 2 : i + 1;
                spans.add(typeFrom, init < 0 ? semi : init, "datatype");
                if (0 <= init) {
                    spans.add(init + 1, semi, "decl_init");
                    condition(init + 1, semi);
                }
                continue;
            }
            if (is(i, "EXCEPTION") && is(i + 1, "WHEN")) {
                int end = blockEnd(i + 1, to);
                spans.add(i, end, "exception_handlers_opt");
                handlers(i + 1, end);
                continue;
            }
            if (is(i, "BEGIN")) {
                int end = blockEnd(i + 1, to);
                spans.add(i, Math.min(to, end < to && is(end, "END") ? nextSemi(end, to) + 1 : end), "block");
                continue;
            }
            if (is(i, "EXECUTE") && is(i + 1, "IMMEDIATE")) {
                spans.add(i, semi, "execute_immediate");
                int e = findD0(i + 2, semi, "INTO", "USING", "RETURNING", "RETURN", "BULK");
                spans.add(i + 2, e < 0 ? semi : e, "dynamic_sql");
                condition(i + 2, e < 0 ? semi : e);
                continue;
            }
            if (is(i, "OPEN") && 0 <= findD0(i, semi, "FOR")) {
                int f = findD0(i, semi, "FOR");
                spans.add(i, semi, "open_for");
                if (!is(f + 1, "SELECT") && !is(f + 1, "WITH")) {
                    int e = findD0(f + 1, semi, "USING");
                    spans.add(f + 1, e < 0 ? semi : e, "dynamic_sql");
                    condition(f + 1, e < 0 ? semi : e);
                } else {
                    query(f + 1, semi);
                }
                continue;
            }
            if (is(i, "RETURN")) {
                spans.add(i, semi, "return_stmt");
                condition(i + 1, semi);
                continue;
            }
            if (is(i, "SELECT") || is(i, "WITH")) {
                spans.add(i, semi, "sql_stmt");
                query(i, semi);
                continue;
            }
            if (is(i, "INSERT") || is(i, "UPDATE") || is(i, "DELETE") || is(i, "MERGE")) {
                spans.add(i, semi, "sql_stmt");
                sql(i, semi);
                continue;
            }
            int ne = nameEnd(i, to);
            if (ne > i && is(ne, ":=")) {
                spans.add(i, semi, "assignment_stmt");
                spans.add(i, ne, "assign_target");
                spans.add(ne + 1, semi, "assign_expr");
                condition(ne + 1, semi);
                continue;
            }
            if (ne > i && isName(i)) {
                spans.add(i, semi, "call_stmt");
                condition(i, semi);
            }
        }
        // cursors: CURSOR c IS select
        for (int i = from; i + 3 < to; i++) {
            if (is(i, "CURSOR") && isName(i + 1)) {
                int isPos = findD0(i, to, "IS");
                if (0 <= isPos && (is(isPos + 1, "SELECT") || is(isPos + 1, "WITH"))) {
                    int semi = nextSemi(isPos, to);
                    spans.add(i, semi, "cursor_declaration");
                    query(isPos + 1, semi);
                }
            }
        }
    }

    private int nextSemi(int i, int to) {
        for (int k : d0(i, to)) {
            if (is(k, ";")) {
                return k;
            }
        }
        return to;
    }

    /** Position of the END that closes the block whose body starts at i. */
    private int blockEnd(int i, int to) {
        int depth = 0;
        for (int j = i; j < to; j++) {
            if (is(j, "(") && 0 <= match[j]) {
                j = match[j];
                continue;
            }
            if (src.get(j).type != Token.IDENTIFIER) {
                continue;
            }
            String w = up(j);
            boolean afterEnd = is(j - 1, "END");
            if (w.equals("BEGIN") || (!afterEnd && (w.equals("CASE") || w.equals("IF") || w.equals("LOOP")))) {
                depth++;
            } else if (w.equals("END")) {
                if (depth == 0) {
                    return j;
                }
                depth--;
            }
        }
        return to;
    }

    private void handlers(int from, int to) {
        int start = -1;
        int depth = 0;
        for (int j = from; j < to; j++) {
            if (src.get(j).type != Token.IDENTIFIER) {
                continue;
            }
            String w = up(j);
            boolean afterEnd = is(j - 1, "END");
            if (w.equals("BEGIN") || (!afterEnd && (w.equals("CASE") || w.equals("IF") || w.equals("LOOP")))) {
                depth++;
            } else if (w.equals("END")) {
                depth--;
            } else if (w.equals("WHEN") && depth == 0) {
                if (0 <= start) {
                    spans.add(start, j, "exception_handler");
                }
                start = j;
            }
        }
        if (0 <= start) {
            spans.add(start, to, "exception_handler");
        }
    }
}
