/*
 * Builds the ALTER and UPDATE script that turns the table defined in one parse into the table in
 * the other. Both parses become TableInfo summaries. alters() diffs their column definitions and
 * out-of-line named constraints with ParseDiff, emits primary-key changes directly and appends
 * extra ALTER clauses taken from the second parse. Finally it runs the whole text through a
 * formatter set to lowercase keywords and identifiers.
 */
package oracle.dbtools.extension.project.diff;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import oracle.arbori.util.DbObjNames;
import oracle.dbtools.app.Format;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.plsql.ParsedSql;

public class TableDiff extends ObjectDiff {
    TableInfo ta1 = null;
    TableInfo ta2 = null;

    public TableDiff(ParsedSql parsed1, ParsedSql parsed2) throws Exception {
        super(parsed1, parsed2);
        // Field initializers run after super() and before this body, so format already exists here
        // even though it is declared further down.
        format.options.put("kwCase", Format.Case.lower);
        format.options.put("idCase", Format.Case.lower);
        this.ta1 = new TableInfo(parsed1);
        this.ta2 = new TableInfo(parsed2);
    }

    private Format    format = new Format();
    static final String separator   = ",\n";
    
    @Override
    public String alters() {
        String ret = "";
        String alter = "alter table " + ta1.tableName + "\n";
        String update = "update " + ta1.tableName + "\n";
        new ParseDiff(
                    ta1.inlineNamedConstraints, parsed1, ta2.inlineNamedConstraints, parsed2
                ) { @Override public int nameIndex() { return 1; } };
        // The name is the first item of a column definition (nameIndex 0), while the constraint
        // diffs use index 1.
        ParseDiff colDiffs = new ParseDiff(
                ta1.columnDefinitions, parsed1, ta2.columnDefinitions, parsed2
             ) { @Override public int nameIndex() { return 0; } };
        LinkedList<String> tmpList = new LinkedList<String>();
        for (ColDiff cd : colDiffs.diffs()) {
            for (String mod : cd.modifications()) {
                // Modifications starting with "set" become UPDATE statements rather than ALTER
                // clauses.
                if (mod.startsWith("set")) {
                    ret += update + mod + ";\n";
                }
                else if (mod.startsWith("drop") && ta1.tableName.toUpperCase().startsWith("SYS.")) {
                    if (!isNullable(cd.col1)) {
                        ret += alter + " modify " + cd.col1.getName() + " null;\n";
                    }
                    // update
                    ret += update + " set " + cd.col1.getName() + "=null;\n";
                } else {
                    // When col2 is null, as for a column found only in the first parse, no nested
                    // table clause is appended.
                    ret += alter + mod + nestedTableProperties(cd.col2) + ";\n";
                }
            }
        }

        // Primary keys are compared by column list and state text. A change drops the old key and
        // adds the new one, except where that key is written as an out-of-line named constraint;
        // that case is left to the constraint diff below.
        if (!ta2.pkColumns.equals(ta1.pkColumns)
                || !ta2.pkState.equals(ta1.pkState)) {
            if (ta1.pkColumns.size() > 0) {
                boolean hasOutOfLinePk;
                hasOutOfLinePk = false;
                for (ParseNode n : ta1.outOfLineNamedConstraints) {
                    for (ParseNode d : n.descendants()) {
                        if (d.contains("'PRIMARY'")) {
                            hasOutOfLinePk = true;
                        }
                    }
                }
                if (!hasOutOfLinePk) {
                    // CASCADE also drops the constraints that depend on the key.
                    ret += alter + " drop primary key cascade;\n";
                }
            }
            if (ta2.pkColumns.size() > 0) {
                boolean hasOutOfLinePk;
                hasOutOfLinePk = false;
                for (ParseNode n : ta2.outOfLineNamedConstraints) {
                    for (ParseNode d : n.descendants()) {
                        if (d.contains("'PRIMARY'")) {
                            hasOutOfLinePk = true;
                        }
                    }
                }
                if (!hasOutOfLinePk) {
                    ret += alter + " add primary key " + parenList(ta2.pkColumns) + ta2.pkState + ";\n";
                }
            }
        }
        ParseDiff outOfLineConstraintDiffs = new ParseDiff(
                ta1.outOfLineNamedConstraints, parsed1, ta2.outOfLineNamedConstraints, parsed2
        ) { @Override public int nameIndex() { return 1; } };
        for (ColDiff cd : outOfLineConstraintDiffs.diffs()) {
            for (String mod : cd.modifications()) {
                ret += alter + mod + "\n;";
            }
        }
        ret += newAlters();
        // If formatting throws, the unformatted script is returned.
        try {
            ret = format.format(ret);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Emits each clause that newClauses returns as its own statement, using the text from the
     * second parse.
     */
    String newAlters() {
        String ret = "\n";
        List<ParseNode> tmp = newClauses(ta1.extraAlters, ta2.extraAlters);
        for (ParseNode n : tmp) {
            String c = ta2.target.content(n);
            ret += c + ";\n";
        }
        return ret + "\n";
    }

    /**
     * Looks up the column's nested table clause in the second table by its mixed-case-handled
     * name. A null column, or a column with no such clause, adds nothing.
     */
    String nestedTableProperties(ColProperties col) {
        if (col == null) {
            return "";
        }
        ParseNode node
                    = ta2.nestedTableProperties.
                              get(DbObjNames.handleMixedCase(col.getName()));
        if (node != null) {
            return ta2.target.content(node) + "\n";
        }
        return "";
    }
    
    /**
     * Joins the names with ",\n" and trims the last separator, so a and b give "(a," with "b)" on
     * the next line. It is only called with a non-empty list, because an empty one would give a
     * substring end of -1 and throw.
     */
    private static String parenList(Collection<String> list) {
        String ret = "(";
        for (String col : list) {
            ret += col + ",\n";
        }
        return ret.substring(0, ret.length() - ",\n".length()) + ")";
    }

    /**
     * A column is nullable unless two consecutive tokens of its inline constraint read NOT NULL in
     * any case. For example, "not null" gives false, while "default 0" or an empty constraint
     * gives true.
     */
    private static boolean isNullable(ColProperties column) {
        List<LexerToken> tokens = Lexer.parse(column.getInlineConstraint());
        for (int i = 0; i < tokens.size() - 1; i++) {
           if ("NOT".equalsIgnoreCase(tokens.get(i).content) && "NULL".equalsIgnoreCase(tokens.get(i + 1).content)) {
               return false;
           }
        }

        return true;
    }
}
