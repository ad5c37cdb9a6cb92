/*
 * Turns export filter text into SQL conditions and injects them into DDL queries. `parse` splits a
 * comma-separated filter string into single conditions using a grammar extended for comma lists.
 * `verify` and `apply` check each condition against known views, or against one query's select
 * list and first table. `apply` then inserts the kept conditions after the query's last FROM or
 * WHERE clause and reparses the result. `addSchemas` and `addObjects` build such conditions from
 * schema and object lists. The extended grammar is built once and cached in a static field shared
 * by `parse` and `apply`.
 */
package oracle.dbtools.extension.project.commands.export;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.script.ScriptException;

import oracle.arbori.util.Pair;
import oracle.dbtools.arbori.Program;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.parser.plsql.ParsedSql;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.parser.plsql.SyntaxError;

/**
 * Qualifies query with filter and validates filter against DDL query
 */
public class Filters {
    /**
     * Extended grammar, created on the first call to `getEarley` and reused by every later `parse`
     * and `apply` call.
     */
    private static SqlEarley earley = null;

    /**
     * Builds the cached grammar on first use and returns the cached instance afterwards.
     */
    private static SqlEarley getEarley() {
        if (null != earley) {
            return earley;
        }
        earley = new SqlEarley() {
        };
        Set<RuleTuple> additionalRules = new TreeSet<RuleTuple>();
        // A `comma_separated_conditions` list is one condition or identifier, or a shorter list
        // followed by `','` and another condition or identifier, so `a=1, "b", c>2` parses as one
        // left-recursive list.
        additionalRules.add(new RuleTuple("comma_separated_conditions", new String[] { "condition" }));
        additionalRules.add(new RuleTuple("comma_separated_conditions", new String[] { "identifier" }));
        additionalRules
                .add(new RuleTuple("comma_separated_conditions", new String[] { "comma_separated_conditions", "','", "condition" }));
        additionalRules
                .add(new RuleTuple("comma_separated_conditions", new String[] { "comma_separated_conditions", "','", "identifier" }));
        earley = earley.grammarExtension(additionalRules);
        // The symbols to recognize are reset and only the new list symbol is registered, so a
        // whole filter string can be parsed as that list.
        earley.nullifySymbol2Recognize();
        earley.addSymbol2Recognize("comma_separated_conditions");
        return earley;
    }

    /**
     * @return --list of singular filters. Input filters, separated by , are treated as filters by comma operator
     */
    public static List<String> parse(String filterStr, String fileName) throws Exception {
        // Returned empty when the input is null or holds nothing to split.
        List<String> ret = new LinkedList<>();
        if (null == filterStr) {
            return ret;
        }
        // The Arbori rule below only matches items preceded by a comma, so a dummy condition plus
        // comma is prepended to give the first real filter a comma before it.
        String dummy = "1=1";
        filterStr = dummy + "," + filterStr;
        Parsed target = new Parsed(filterStr, Filters.getEarley(), "comma_separated_conditions");
        // The prefix `1=1,` alone is 4 tokens (`1`, `=`, `1`, `,`), so fewer than 5 means the
        // caller passed no tokens, e.g. an empty or blank string.
        if (target.getSrc().size() < 5) {
            return ret;
        }
        // Syntax errors are reported with the file name so the user can locate the bad filter.
        SyntaxError error = target.getSyntaxError();
        if (error != null) {
            throw new Exception("Parsing " + fileName + ":" + error.getDetailedMessage() + "\n");
        }

        // Matches each outermost condition or identifier, one whose parent is not itself a
        // condition, whose preceding token is a comma, and calls the `conditions` callback for it.
        String prg = "conditions: ([node) condition |  [node) identifier) \n" + "       &  ![node^) condition \n"
                        + "       &  [node-1) ',' \n" + "->";

        // A compile failure is rethrown as a plain `Exception` carrying the script message.
        Program program = new Program(Filters.getEarley());
        try {
            program.compile(prg);
        } catch (ScriptException e) {
            throw new Exception(e.getMessage());
        }

        // Each match is handled by the reflective `conditions` method of this anonymous object,
        // which appends to `ret`.
        program.eval(target, new Object() {
            @SuppressWarnings("unused")
            public void conditions(Parsed target, Map<String, ParseNode> tuple) {
                ParseNode node = tuple.get("node");
                // Cuts the original input from the first token's start to the last token's end, so
                // the filter keeps its own spacing and case.
                String condition =
                        target.getInput().substring(target.getSrc().get(node.from).begin, target.getSrc().get(node.to - 1).end);
                // A bare identifier is dropped unless double-quoted; a quoted one has its quotes
                // stripped, so `"owner='HR'"` yields `owner='HR'`.
                if (node.contains("identifier")) {
                    if (!condition.startsWith("\"")) {
                        return;
                    }
                    condition = condition.substring(1, condition.length() - 1);
                }
                // The dummy prefix is never returned as a filter.
                if (!dummy.equals(condition)) {
                    ret.add(condition);
                }
            }

        });
        return ret;
    }

    /**
     * Map keys are filter conditions and values describe where each came from; the value is only
     * used in error messages.
     */
    static void verify(Map<String, String> filters) throws Exception {
        for (String filter : filters.keySet()) {
            if (filter.length() == 0) {
                continue;
            }

            // parse filter
            Parsed parsedF = new Parsed(filter, SqlEarley.getInstance(), "condition");
            // Each non-empty key must parse as a single SQL `condition`, otherwise the message
            // names the filter, its source and the parser's detail.
            SyntaxError error = parsedF.getSyntaxError();
            if (error != null) {
                throw new Exception(MessageFormat.format(ExportMessages.getString("FILTER_SYNTAX_ERROR"), filter,
                        filters.get(filter) + "\n" + error.getDetailedMessage()));
            }
            // Subquery branches are skipped, so only columns of the outer condition are checked.
            for (ParseNode node : descendants(parsedF.getRoot(), "subquery")) {
                // A column node of exactly 3 tokens is `prefix . column`; the prefix must name a
                // view known to `isReferenced`, e.g. `all_objects.owner` gives `All_OBJECTS`,
                // which passes.
                if (node.contains("column") && node.from + 3 == node.to) {
                    // alias.column is mentioned in the filter
                    String prefix = parsedF.getSrc().get(node.from).content;
                    if (!isReferenced(prefix)) {
                        throw new Exception(MessageFormat.format(ExportMessages.getString("FILTER_DOESNT_MATCH_ANY_VIEW"), filter,
                                filters.get(filter)));
                    }
                }
            }
        }
    }

    /**
     * Returns `query` with the filters appended as `and (...)` lines, each followed by its map
     * value as an SQL comment; filters that do not fit the query are skipped.
     */
    public static String apply(String query, Map<String, String> filters) throws Exception {
        // parse query, collect table aliases and columns
        Parsed parsedQ = new ParsedSql(query);
        Set<String> columns = new HashSet<>();

        // Program with three callbacks: `lastClause` for WHERE or FROM clause nodes, `columns` for
        // each select term, and `tables` for each table reference that directly follows `FROM`.
        String prg =
                "whereOrFromClauses: [node) where_clause \n" + "        | [node) from_clause \n; \n"
                                + "innerClauses: [*[))node(whereOrFromClauses) \n; \n" + "lastClause: [)[*)node(innerClauses) \n-> \n"

                                + "columns: [node) select_term \n" + "-> \n"

                                + "tables: [node) table_reference \n" + "     &  [node-1) 'FROM'  \n" + "-> \n";

        // One-element arrays let the anonymous callback object write results that the enclosing
        // method reads after `eval`.
        final ParseNode[] lastClause = new ParseNode[1];
        final boolean[] isFrom = { false };
        final String[] table = new String[1];
        Program program = new Program(Filters.getEarley());
        try {
            program.compile(prg);
        } catch (ScriptException e) {
            throw new Exception(e.getMessage() + "\n");
        }
        // Callbacks fill `lastClause`, `isFrom`, `columns` and `table` before the filter loop
        // reads them.
        program.eval(parsedQ, new Object() {
            public void lastClause(Parsed target, Map<String, ParseNode> tuple) {
                ParseNode node = tuple.get("node");
                // Each call overwrites the previous one, so the node seen last is where filters
                // get inserted; `isFrom` records whether it lacks a WHERE.
                isFrom[0] = node.contains("from_clause");
                lastClause[0] = node;
            }

            public void columns(Parsed target, Map<String, ParseNode> tuple) {
                ParseNode node = tuple.get("node");
                // A select term's last token is its name or alias, uppercased; `o.owner` and `x as
                // owner` both add `OWNER`.
                String content = parsedQ.getSrc().get(node.to - 1).content.toUpperCase();
                columns.add(content);
            }

            public void tables(Parsed target, Map<String, ParseNode> tuple) {
                // Only the first table after `FROM` is kept, so later calls return at once.
                if (null != table[0]) {
                    // using only first meaningful table
                    return;
                }
                ParseNode node = tuple.get("node");
                // Normalized like filter prefixes, so `all_objects` and `dba_objects` both become
                // `All_OBJECTS` and compare equal to them.
                table[0] = normalizeViewName(parsedQ.getSrc().get(node.to - 1).content);
            }
        });

        StringBuilder condition = new StringBuilder();
        // When the last clause is FROM there is no WHERE yet; `where 1=1` opens one so every
        // filter can be added with `and`.
        if (isFrom[0]) {
            condition.append("    where 1=1\n");
        }

        // SQL comment line marking where the injected filters begin.
        condition.append("--- filters ---\n");
        // The label lets the inner column check skip to the next filter at once.
        l1: for (String filter : filters.keySet()) {
            if (filter.length() == 0) {
                continue;
            }

            // parse filter
            Parsed parsedF = new Parsed(filter, SqlEarley.getInstance(), "condition");
            for (ParseNode node : descendants(parsedF.getRoot(), "subquery")) {
                // A filter is skipped when an unprefixed column is not in the select list or the
                // prefix is not the first table. It fails when the prefix matches but the column
                // is not selected.
                if (node.contains("column")) {
                    // column is mentioned in the filter
                    if (node.contains("identifier") && !node.contains("table")) {
                        // unprefixed column
                        if (!columns.contains(node.content(parsedF.getSrc()).toUpperCase())) {
                            // unknown unprefixed column, i.e. HEURISTIC, so skip
                            continue l1;
                        }
                    } else if (node.from + 3 == node.to) {
                        // alias.column is mentioned in the filter
                        String prefix = parsedF.getSrc().get(node.from).content;
                        // For example, with the first table `All_OBJECTS`, a filter on
                        // `all_indexes.owner` has a different prefix and is skipped for this
                        // query.
                        prefix = normalizeViewName(prefix);
                        // table is mentioned in the filter
                        if (!prefix.equals(table[0])) {
                            // but not as the only and therefor the default table alias. Just skip this filter
                            continue l1;
                        }
                        // Compared uppercase against select-term names, e.g. `all_objects.owner`
                        // needs `OWNER` among the columns.
                        String suffix = parsedF.getSrc().get(node.to - 1).content.toUpperCase();
                        if (!columns.contains(suffix)) {
                            throw new Exception(MessageFormat.format(ExportMessages.getString("FILTER_DOESNT_MATCH_ANY_COLUMN"),
                                    filter, filters.get(filter)) + "\n" + query);
                        }
                    }
                }
            }
            // The trailing newline ends the `--<--` line comment, so text inserted after it is not
            // commented out.
            condition.append("    and (" + filter + ") --<-- " + filters.get(filter) + "\n");
        }

        // Filters go right after the last token of the last WHERE or FROM clause, before any text
        // that follows it, such as ORDER BY.
        int pos = lastClause[0].to - 1;
        int offset = parsedQ.getSrc().get(pos).end;
        query = query.substring(0, offset) + " " + condition + query.substring(offset);

        // The modified query is reparsed, and any syntax error is thrown as is.
        Parsed target = new ParsedSql(query);
        SyntaxError error = target.getSyntaxError();
        if (error != null) {
            throw error;
        }

        return query;
    }

    /**
     * Pre-order list of `root` and its descendants, leaving out every subtree whose root has the
     * given payload; if `root` itself has it, the list is empty.
     */
    public static List<ParseNode> descendants(ParseNode root, String excludeBranchWPayload) {
        List<ParseNode> ret = new ArrayList<>();
        if (root.contains(excludeBranchWPayload)) {
            return ret;
        }
        ret.add(root);
        for (ParseNode n : root.children()) {
            ret.addAll(descendants(n, excludeBranchWPayload));
        }
        return ret;
    }

    /**
     * Doubles single quotes for an SQL string literal, e.g. `O'Brien` becomes `O''Brien`.
     */
    private static String escapeLiteral(String value) {
        return value.replace("'", "''");
    }

    /**
     * Uppercases the name and replaces everything up to the first underscore with `All_`.
     * `dba_tables` becomes `All_TABLES`, and a name with no underscore, such as `emp`, becomes
     * `EMP`.
     */
    private static String normalizeViewName(String view) {
        String ret = view.toUpperCase();
        int cut = view.indexOf('_');
        if (0 > cut) {
            return ret;
        }
        return "All_" + ret.substring(cut + 1);
    }

    /**
     * True when `view` is one of the listed names, or normalizes to one of the `All_` names, such
     * as `user_tables` to `All_TABLES`.
     */
    public static boolean isReferenced(String view) {
        // These three are compared before normalization, which would rewrite them to
        // `All_APPLICATIONS`, `All_CHILD` and `All_DML`.
        if ("APEX_APPLICATIONS".equalsIgnoreCase(view)) {
            return true;
        }
        if ("parent_child".equalsIgnoreCase(view)) {
            return true;
        }
        if ("table_dml".equalsIgnoreCase(view)) {
            return true;
        }
        // After this, any prefix before the first underscore is ignored, so `dba_roles`,
        // `user_roles` and `all_roles` all match `All_ROLES`.
        view = normalizeViewName(view);
        if ("All_OBJECTS".equals(view)) {
            return true;
        }
        if ("All_CONTEXT".equals(view)) {
            return true;
        }
        if ("All_INDEXES".equals(view)) {
            return true;
        }
        if ("All_TRIGGERS".equals(view)) {
            return true;
        }
        if ("All_SYNONYMS".equals(view)) {
            return true;
        }
        if ("All_TAB_COMMENTS".equals(view)) {
            return true;
        }
        if ("All_COL_COMMENTS".equals(view)) {
            return true;
        }
        if ("All_TAB_PRIVS".equals(view)) {
            return true;
        }
        if ("All_SYS_PRIVS".equals(view)) {
            return true;
        }
        if ("All_ROLE_PRIVS".equals(view)) {
            return true;
        }
        if ("All_ROLES".equals(view)) {
            return true;
        }
        if ("All_MVIEW_LOGS".equals(view)) {
            return true;
        }
        if ("All_DEPENDENCIES".equals(view)) {
            return true;
        }
        if ("All_QUEUE_TABLES".equals(view)) {
            return true;
        }
        if ("All_QUEUES".equals(view)) {
            return true;
        }
        if ("All_TABLES".equals(view)) {
            return true;
        }
        return "All_CONSTRAINTS".equals(view);
    }

    /**
     * Returns one condition per export view restricting rows to the given schemas, uppercased and
     * quote-escaped; an empty collection yields an empty list.
     */
    public static List<String> addSchemas(Collection<String> sChemas) {
        List<String> schemas = new LinkedList<String>();
        for (String sChema : sChemas) {
            // Names are uppercased before escaping, so `hr` matches owner `HR`.
            schemas.add(escapeLiteral(sChema.toUpperCase()));
        }

        List<String> ret = new LinkedList<String>();
        // No schemas means no restriction, so no conditions are produced.
        if (schemas.size() == 0) {
            return ret;
        }

        // Left without its closing parenthesis so each use can add `)` or extra values; `[hr,
        // scott]` gives `owner in ('HR','SCOTT'`.
        String ownerIn = "owner in (";
        for (int i = 0; i < schemas.size(); i++) {
            if (0 < i) {
                ownerIn += ",";
            }
            ownerIn += "'" + schemas.get(i) + "'";
        }
        // The column name is swapped by text replacement of the prefix, giving `table_owner in
        // ('HR','SCOTT'` for triggers owned by or defined on the schemas.
        String tableOwnerIn = ownerIn.replace("owner in (", "table_owner in (");
        ret.add("all_objects." + ownerIn + ")");
        ret.add("all_indexes." + ownerIn + ")");
        ret.add("(all_triggers." + ownerIn + ") or all_triggers." + tableOwnerIn + "))");
        // Synonyms also accept the `PUBLIC` owner: `all_synonyms.owner in ('HR','PUBLIC')`.
        ret.add("all_synonyms." + ownerIn + ",'PUBLIC')");
        ret.add("all_tab_comments." + ownerIn + ")");
        ret.add("all_col_comments." + ownerIn + ")");
        ret.add("all_constraints." + ownerIn + ")");
        ret.add("apex_applications." + ownerIn + ")");
        ret.add("all_queue_tables." + ownerIn + ")");
        ret.add("all_queues." + ownerIn + ")");
        ret.add("all_context." + ownerIn.replace("owner in (", "package_schema in (") + ")");
        ret.add("all_tables." + ownerIn + ")");
        ret.add("all_dependencies." + ownerIn + ")");
        // `all_dependencies` gets two separate conditions, one on `owner` and one on
        // `referenced_owner`.
        String refOwnerIn = ownerIn.replace("owner in (", "referenced_owner in (");
        ret.add("all_dependencies." + refOwnerIn + ")");
        String parentOwnerIn = ownerIn.replace("owner in (", "parent_owner in (");
        ret.add("parent_child." + parentOwnerIn + ")");

        // Table privileges match when a schema is either the grantee or the grantor.
        StringBuilder sb = new StringBuilder();
        sb.append("(all_tab_privs.grantee in (");
        for (int i = 0; i < schemas.size(); i++) {
            if (0 < i) {
                sb.append(",");
            }
            sb.append("'" + schemas.get(i) + "'");
        }
        sb.append(") or all_tab_privs.grantor in (");
        for (int i = 0; i < schemas.size(); i++) {
            if (0 < i) {
                sb.append(",");
            }
            sb.append("'" + schemas.get(i) + "'");
        }
        sb.append("))");
        ret.add(sb.toString());

        sb = new StringBuilder();
        // System and role privileges are matched on `grantee_tmp` only.
        sb.append("(all_sys_privs.grantee_tmp in (");
        for (int i = 0; i < schemas.size(); i++) {
            if (0 < i) {
                sb.append(",");
            }
            sb.append("'" + schemas.get(i) + "'");
        }
        sb.append(") )");
        ret.add(sb.toString());

        sb = new StringBuilder();
        sb.append("(all_role_privs.grantee_tmp in (");
        for (int i = 0; i < schemas.size(); i++) {
            if (0 < i) {
                sb.append(",");
            }
            sb.append("'" + schemas.get(i) + "'");
        }
        sb.append(") )");
        ret.add(sb.toString());

        return ret;
    }

    /**
     * Builds conditions restricting the export to the named objects; `objects` is changed in
     * place, losing its `APEX.` entries and its first `ords.` entry. An empty list yields no
     * conditions.
     */
    public static List<String> addObjects(List<String> objects) {
        List<String> ret = new LinkedList<String>();
        if (objects.size() == 0) {
            return ret;
        }
        // filter out APEX stuff
        List<String> apexIds = new LinkedList<String>();
        Set<String> schemas = new HashSet<String>();
        for (String candidate : objects) {
            // Entries starting with `APEX.` in any case name APEX applications and are handled
            // separately at the end.
            if (candidate.toUpperCase().startsWith("APEX.")) {
                apexIds.add(candidate);
            } else {
                int dot = candidate.indexOf('.');
                if (0 < dot) {
                    schemas.add(candidate.substring(0, dot).toUpperCase());
                }
            }
        }
        // Removes the APEX entries from the caller's list before any per-object conditions are
        // built.
        objects.removeAll(apexIds);
        // filter out ORDS stuff
        String ords = null;
        // Only the first entry starting with `ords.` in any case is taken out, and it only affects
        // the ORDS_SCHEMA conditions at the end.
        for (String o : objects) {
            String obj = o.toLowerCase();
            if (obj.startsWith("ords.")) {
                ords = o;
                break;
            }
        }
        if (null != ords) {
            objects.remove(ords);
        }
        // One OR group per view, each item `name [and owner]`; a group is added only when at least
        // one object remains.
        StringBuilder sb = new StringBuilder();
        sb.append("   (");
        int i;
        for (i = 0; i < objects.size(); i++) {
            if (0 < i) {
                sb.append(" or ");
            }
            String object = objects.get(i);
            String owner = null;
            int pos = object.indexOf('.');
            if (0 < pos) {
                owner = object.substring(0, pos);
                object = object.substring(pos + 1);
            }
            object = escapeLiteral(object);
            if (null != owner) {
                // The owner is spliced inside the literal by closing the quote, so `hr.emp` yields
                // `all_objects.object_name = 'emp' and all_objects.owner = 'hr'`. The case is kept
                // as given.
                object += "' and all_objects.owner = '" + escapeLiteral(owner);
            }
            String objectPredicate = " all_objects.object_name = '" + object + "'\n";
            sb.append(objectPredicate);
        }
        sb.append(")");
        // After the loop `i` equals the number of objects, so zero means no group is added.
        if (0 < i) {
            ret.add(sb.toString());
        }

        // Indexes match either by their table (`table_name`/`table_owner`) or by their own name
        // (`object_name`/`object_owner`).
        sb = new StringBuilder();
        sb.append("   (");
        for (i = 0; i < objects.size(); i++) {
            if (0 < i) {
                sb.append(" or ");
            }
            String object = objects.get(i);
            String owner = null;
            int pos = object.indexOf('.');
            if (0 < pos) {
                owner = object.substring(0, pos);
                object = object.substring(pos + 1);
            }
            object = escapeLiteral(object);
            if (null != owner) {
                owner = escapeLiteral(owner);
            }
            String obj = object;
            if (null != owner) {
                obj += "' and all_indexes.table_owner = '" + owner;
            }
            String objectPredicate = " all_indexes.table_name = '" + obj + "'\n";
            sb.append(objectPredicate);
            if (null != owner) {
                obj = object + "' and all_indexes.object_owner = '" + owner;
            }
            objectPredicate = " or all_indexes.object_name = '" + obj + "'\n";
            sb.append(objectPredicate);
        }
        sb.append(")");
        if (0 < i) {
            ret.add(sb.toString());
        }

        // Triggers use the same pattern: on the named table, or named themselves.
        sb = new StringBuilder();
        sb.append("   (");
        for (i = 0; i < objects.size(); i++) {
            if (0 < i) {
                sb.append(" or ");
            }
            String object = objects.get(i);
            String owner = null;
            int pos = object.indexOf('.');
            if (0 < pos) {
                owner = object.substring(0, pos);
                object = object.substring(pos + 1);
            }
            object = escapeLiteral(object);
            if (null != owner) {
                owner = escapeLiteral(owner);
            }
            String obj = object;
            if (null != owner) {
                obj += "' and all_triggers.table_owner = '" + owner;
            }
            String objectPredicate = " all_triggers.table_name = '" + obj + "'\n";
            sb.append(objectPredicate);
            if (null != owner) {
                obj = object + "' and all_triggers.object_owner = '" + owner;
            }
            objectPredicate = " or all_triggers.object_name = '" + obj + "'\n";
            sb.append(objectPredicate);
        }
        sb.append(")");
        if (0 < i) {
            ret.add(sb.toString());
        }

        // Queue tables match either as the table behind a queue of that name or by their own name;
        // the owner clause is appended unqualified after the name.
        sb = new StringBuilder();
        sb.append("   (");
        for (i = 0; i < objects.size(); i++) {
            if (0 < i) {
                sb.append(" or ");
            }
            String object = objects.get(i);
            String owner = null;
            int pos = object.indexOf('.');
            if (0 < pos) {
                owner = object.substring(0, pos);
                object = object.substring(pos + 1);
            }
            object = escapeLiteral(object);
            if (null != owner) {
                object += "' and owner = '" + escapeLiteral(owner);
            }
            // With an owner, `owner = '...'` lands inside this subquery and so applies to
            // `all_queues`.
            String objectPredicate = " all_queue_tables.queue_table in (\n         select queue_table from all_queues where name = '"
                            + object + "')\n";
            sb.append(objectPredicate);
            objectPredicate = " or all_queue_tables.queue_table = '" + object + "'\n";
            sb.append(objectPredicate);
        }
        sb.append(")");
        if (0 < i) {
            ret.add(sb.toString());
        }

        // Each of these views gets a simple OR group on its name column, with an owner test when
        // an owner is given.
        constrainExportType(objects, ret, "all_constraints", "table_name");
        constrainExportType(objects, ret, "all_tab_comments", "name");
        constrainExportType(objects, ret, "all_col_comments", "name");
        constrainExportType(objects, ret, "all_tab_privs", "table_name");
        constrainExportType(objects, ret, "dba_roles", "role");
        constrainExportType(objects, ret, "all_mview_logs", "master");
        constrainExportType(objects, ret, "all_queues", "name");
        constrainExportType(objects, ret, "all_context", "object_name");
        constrainExportType(objects, ret, "all_tables", "table_name");

        // Nothing was added only when no plain objects remain, e.g. only APEX or ORDS entries, so
        // the object-based export types are excluded instead.
        if (ret.size() == 0) {
            ret.add("export_type not in ("
                            + "'ALL_OBJECTS',"
                            + "'ALL_CONTEXT',"
                            + "'ALL_INDEXES',"
                            + "'ALL_TRIGGERS',"
                            + "'ALL_TAB_PRIVS',"
                            + "'ALL_TAB_COMMENTS',"
                            + "'ALL_COL_COMMENTS',"
                            + "'ALL_MVIEW_LOGS',"
                            + "'ALL_QUEUES',"
                            + "'ALL_QUEUE_TABLES',"
                            + "'TABLES_DML')");
        }
        // Builds the APEX condition: numeric ids match `application_id`, other names match the
        // uppercased alias, and `*` means all applications.
        sb = new StringBuilder();
        sb.append("(");
        for (i = 0; i < apexIds.size(); i++) {
            if (0 < i) {
                sb.append(" or ");
            }
            String object = apexIds.get(i);
            int pos = object.indexOf('.');
            if (0 < pos) {
                object = object.substring(pos + 1);
            }
            // `*` clears the builder, so no APEX condition of any kind is added and every
            // application is exported.
            if ("*".equals(object)) {
                sb = null;
                break;
            } else if (object.matches("\\d+")) {
                sb.append("application_id = ").append(object);

            } else {
                sb.append("upper(apex_applications.alias) = '").append(object.replace("'", "''").toUpperCase()).append("'");
            }
        }
        if (null != sb) {
            sb.append(")");
        }
        // With no APEX entries (`i` is 0), APEX applications are excluded entirely.
        if (0 < i && null != sb) {
            ret.add(sb.toString());
        } else if (null != sb) {
            ret.add("export_type != 'APEX_APPLICATIONS'");
        }

        // User-level export types are always excluded once any object condition exists.
        if (0 < ret.size()) {
            ret.add("export_type != 'USER'");
            ret.add("export_type != 'USER_ROLE_PRIVS'");
            ret.add("export_type != 'USER_SYS_PRIVS'");
            // ORDS_SCHEMA is excluded unless an `ords.` entry was given. If that entry was the
            // only non-APEX object, ORDS_SCHEMA is required explicitly instead.
            if (null == ords) {
                ret.add("export_type != 'ORDS_SCHEMA'");
            } else if (0 == objects.size()) {
                // ords is the only object. Need to undo action of exclude ORDS_SCHEMA
                ret.add("export_type = 'ORDS_SCHEMA'");
            }
        }
        return ret;
    }

    /**
     * Appends to `ret` one OR group testing `view.column` against each object name; adds nothing
     * when `objects` is empty.
     */
    private static void constrainExportType(List<String> objects, List<String> ret, String view, String column) {
        StringBuilder sb;
        sb = new StringBuilder();
        sb.append("   (");
        int i;
        for (i = 0; i < objects.size(); i++) {
            if (0 < i) {
                sb.append(" or ");
            }
            String object = objects.get(i);
            String owner = null;
            int pos = object.indexOf('.');
            if (0 < pos) {
                owner = object.substring(0, pos);
                object = object.substring(pos + 1);
            }
            object = escapeLiteral(object);
            if (null != owner) {
                owner = escapeLiteral(owner);
            }
            // `dba_roles` is never qualified by owner, so only the bare name is compared.
            if (null != owner && !"dba_roles".equalsIgnoreCase(view)) {
                // Privilege views match the owner as grantor or as `OWNER_TMP`, e.g.
                // `(all_tab_privs.grantor = 'hr' or all_tab_privs.OWNER_TMP = 'hr') and
                // all_tab_privs.table_name = 'emp'`.
                if (view.toLowerCase().contains("_privs")) {
                    sb.append("(" + view + ".grantor = '" + owner + "' or " + view + ".OWNER_TMP = '" + owner + "') and " + view + "." + column
                                    + " = '" + object + "'");
                } else {
                    sb.append(view + ".owner = '" + owner + "' and " + view + "." + column + " = '" + object + "'");
                }
            } else {
                sb.append(view + "." + column + " = '" + object + "'");
            }
        }
        sb.append(")");
        if (0 < i) {
            ret.add(sb.toString());
        }
    }

    /**
     * @param objectName May provide owner
     * @return Owner might be null
     */
    public static Pair<String, String> qualifiedObject(String objectName) {
        // Splits at the first dot only when it is not the first character; a name without one
        // returns a null owner.
        int pos = objectName.indexOf('.');
        String owner = null;
        if (0 < pos) {
            owner = objectName.substring(0, pos);
            objectName = objectName.substring(pos + 1);
            // A quoted part loses its quotes and keeps its case, and an unquoted part is
            // uppercased. `"Hr".emp` gives owner `Hr` and name `EMP`.
            if ('"' == owner.charAt(0)) {
                owner = owner.substring(1, owner.length() - 1);
            } else {
                owner = owner.toUpperCase();
            }
        }
        // Same quoting rule as for the owner.
        if ('"' == objectName.charAt(0)) {
            objectName = objectName.substring(1, objectName.length() - 1);
        } else {
            objectName = objectName.toUpperCase();
        }
        return new Pair<String, String>(owner, objectName);
    }

    /**
     * True when a filter built by the `all_objects` group of `addObjects` contains the escaped
     * name as a quoted literal.
     */
    public static boolean containsObject(Map<String, String> filters, String objectName) {
        for (String filter : filters.keySet()) {
            // Only keys holding the `( all_objects.object_name = ` text produced by `addObjects`
            // are examined.
            if (!filter.contains("( all_objects.object_name = ")) {
                continue;
            }
            // The match is case-sensitive and may hit any quoted literal in the key, including an
            // owner literal.
            if (filter.contains("'" + escapeLiteral(objectName) + "'")) {
                return true;
            }
        }
        return false;
    }
}
