/*
 * Builds a summary of one parsed table DDL for diffing. The constructor evaluates the rule program
 * read from the tableDiff.arbori resource against the parse, and the anonymous handler methods
 * fill the fields from the named nodes in each tuple they receive. Lists keep matches in the order
 * the handlers are called. inline2outofline rewrites a named column constraint into table-level
 * form by placing the column list after its keyword, and owner derives the schema part of the
 * collected table name.
 */
package oracle.dbtools.extension.project.diff;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.arbori.util.DbObjNames;
import oracle.arbori.util.IO;
import oracle.dbtools.arbori.Program;
import oracle.dbtools.arbori.SqlProgram;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;

public class TableInfo {
    Parsed target;
    String tableName;
    List<String> pkColumns = new LinkedList<>();
    /**
     * Stays the empty string when the pkState handler is never invoked.
     */
    String pkState = "";
    List<ParseNode> columnDefinitions = new LinkedList<>();
    List<ParseNode> inlineNamedConstraints = new LinkedList<>();
    List<ParseNode> outOfLineNamedConstraints = new LinkedList<>();
    List<ParseNode> extraAlters = new LinkedList<>();
    /**
     * Keys are identifier texts normalized by handleMixedCase, so a repeated identifier keeps only
     * the node from its last match.
     */
    Map<String, ParseNode> nestedTableProperties = new TreeMap<>();

    public TableInfo(final Parsed parsed) throws Exception {
        target = parsed;
        String prg = IO.readFile (TableInfo.class, "tableDiff.arbori");
        Program program = new SqlProgram(prg);
        program.eval(target, new Object() {
            public void columns (Parsed target, Map<String, ParseNode> tuple) {
                ParseNode def = tuple.get("def");
                columnDefinitions.add(def);
            }
            public void table (Parsed target, Map<String, ParseNode> tuple) {
                // The name is the text from the "from" node through the "to" node, so a qualified
                // name like hr.emp stays whole, which owner depends on.
                tableName = target.content(tuple.get("from"), tuple.get("to"));
            }
            public void notInlinedPkColumns (Parsed target, Map<String, ParseNode> tuple) {
                pkColumns.add(target.content(tuple.get("id")));
            }
            public void inlineNamedConstraints (Parsed target, Map<String, ParseNode> tuple) {
                ParseNode constraint = tuple.get("constraint");
                inlineNamedConstraints.add(constraint);
            }
            public void outOfLineNamedConstraints (Parsed target, Map<String, ParseNode> tuple) {
                ParseNode constraint = tuple.get("constraint");
                outOfLineNamedConstraints.add(constraint);
            }
            public void pkState (Parsed target, Map<String, ParseNode> tuple) {
                pkState = target.content(tuple.get("node"));
            }
            public void extraAlters (Parsed target, Map<String, ParseNode> tuple) {
                extraAlters.add(tuple.get("stmt"));
            }
            public void nestedTableProperties (Parsed target, Map<String, ParseNode> tuple) {
                // The stored value is the "id^" node from the tuple, not the identifier itself.
                nestedTableProperties.put(DbObjNames.handleMixedCase(target.content(tuple.get("id"))), tuple.get("id^"));
            }
        });
    }
    
    enum ConstraintType {
        PK, UK, FK
    }
    // Used for converting different types of column contraints into out-of-line ones
    public static String inline2outofline (String inlineConstraint, Collection<String> columns) {
        // The keyword checks fall through from references (FK) to unique (UK) to primary key (PK),
        // and text with none of them is returned unchanged.
        List<LexerToken> src = Lexer.parse(inlineConstraint);
        ConstraintType type = ConstraintType.FK;
        // Find the keyword
        int pos = LexerToken.indexOf (src, "references");
        if (pos < 0) {
            type = ConstraintType.UK;
            pos = LexerToken.indexOf (src, "unique");
            if (pos < 0) {
                type = ConstraintType.PK;
                pos = LexerToken.indexOf(src, "primary", "key");
                if (pos < 0) {
                    return inlineConstraint;
                }
                // pos is stepped past each keyword token so that pos-1 points at the keyword's
                // last token for UK and PK; for FK, pos-1 is the token just before references.
                pos++;
            }
            pos++;
        }
        // Assumes the text starts with constraint followed by its name, so token 1 is that name.
        String conName = src.get(1).content;
        
        // Find the column name
        for (String col : columns) {
            List<LexerToken> src1 = Lexer.parse(col);
            // The first column definition that carries the same constraint name supplies the
            // column, taken from its first token.
            if (LexerToken.contains(src1, "constraint", conName )) {
                String colName = src1.get(0).content;
                
                // Insert the column list next to the keyword
                String insert = "(" + colName + ")";
                if (type == ConstraintType.FK) {
                    insert = "\n    foreign key (" + colName + ")\n";
                }
                // For column c1, "constraint uk1 unique" becomes "constraint uk1 unique(c1)",
                // while "constraint fk1 references t(id)" gets foreign key (c1) placed between fk1
                // and references.
                return inlineConstraint.substring(0, src.get(pos-1).end) + 
                        insert + inlineConstraint.substring(src.get(pos-1).end);
            }
        }
        // Reached when no column definition carries this constraint name.
        throw new AssertionError("no fk in columns");
    }

    public String owner () {
        // For tableName hr.emp, pos is 2 and the schema is hr; a name without a dot yields null.
        int pos = tableName.indexOf('.');
        if (pos < 0) {
            return null;
        }
        String schema = tableName.substring(0, pos);
        return DbObjNames.handleMixedCase(schema);
    }
}
