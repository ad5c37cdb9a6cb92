// Stand-in for the parser library's MySQL parser.
package oracle.dbtools.parser.mysql;

import java.util.List;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Spans;

/**
 * Shallow MySQL parser: splits the input at ';' into nodes "sqlStatement" (the ';' stays
 * outside) and labels each with its statement kind (selectStatement, insertStatement,
 * replaceStatement, loadDataStatement, showStatement, useStatement, transactionStatement, ...).
 * DELIMITER commands and stored routine bodies are not understood: the parse then fails
 * ({@link ParseNode#topLevel} is set) so that callers fall back to line based splitting.
 */
public class MysqlEarley extends Earley {

    public MysqlEarley() {
    }

    @Override
    public ParseNode parse(List<LexerToken> src) {
        Spans spans = new Spans(src);
        int n = src.size();
        spans.add(0, n, "query", "sqlStatements");
        int start = 0;
        int depth = 0;
        // In this stub the input is cut only at semicolons outside parentheses, and a ';' is
        // pretended after the last token to close the final statement. The library's MySQL parser
        // derives statements from its grammar, so its tree has inner structure where this one has
        // only statement nodes and token leaves.
        for (int i = 0; i <= n; i++) {
            String c = i < n ? src.get(i).content : ";";
            if ("(".equals(c)) {
                depth++;
            } else if (")".equals(c)) {
                depth--;
            }
            if (i < n && src.get(i).type == oracle.dbtools.parser.Token.INCOMPLETE) {
                spans.error(i);
            }
            if (";".equals(c) && depth <= 0) {
                if (start < i && !statement(spans, src, start, i)) {
                    spans.error(start);
                }
                start = i + 1;
                depth = 0;
            }
        }
        return spans.build();
    }

    private static String w(List<LexerToken> src, int i, int to) {
        return i < to ? src.get(i).content.toUpperCase() : "";
    }

    private boolean statement(Spans spans, List<LexerToken> src, int from, int to) {
        String a = w(src, from, to);
        String b = w(src, from + 1, to);
        String kind;
        String group = null;
        switch (a) {
        case "SELECT":
        case "WITH":
        case "(":
        case "TABLE":
        case "VALUES":
            kind = "selectStatement";
            group = "simpleStatement";
            break;
        case "INSERT":
            kind = "insertStatement";
            break;
        case "UPDATE":
            kind = "updateStatement";
            break;
        case "DELETE":
            kind = "deleteStatement";
            break;
        case "REPLACE":
            kind = "replaceStatement";
            break;
        case "CALL":
            kind = "callStatement";
            break;
        case "DO":
            kind = "doStatement";
            break;
        case "HANDLER":
            kind = "handlerStatement";
            break;
        case "LOAD":
            kind = "XML".equals(b) ? "loadXmlStatement" : "loadDataStatement";
            break;
        case "SHOW":
            kind = "showStatement";
            group = "administrationStatement";
            break;
        case "USE":
            kind = "useStatement";
            group = "utilityStatement";
            break;
        case "DESC":
        case "DESCRIBE":
        case "EXPLAIN":
            kind = "simpleDescribeStatement";
            group = "utilityStatement";
            break;
        case "HELP":
            kind = "helpCommand";
            group = "utilityStatement";
            break;
        case "DELIMITER":
            return false;
        case "START":
        case "BEGIN":
        case "COMMIT":
        case "ROLLBACK":
        case "SAVEPOINT":
        case "RELEASE":
        case "LOCK":
        case "UNLOCK":
        case "XA":
            if ("BEGIN".equals(a) && !"WORK".equals(b) && !"".equals(b)) {
                return false; // compound statement
            }
            kind = "transactionStatement";
            break;
        case "PREPARE":
        case "EXECUTE":
        case "DEALLOCATE":
            kind = "preparedStatement";
            break;
        case "CHANGE":
        case "PURGE":
        case "RESET":
            kind = "replicationStatement";
            break;
        case "SET":
        case "GRANT":
        case "REVOKE":
        case "FLUSH":
        case "KILL":
        case "ANALYZE":
        case "CHECK":
        case "CHECKSUM":
        case "OPTIMIZE":
        case "REPAIR":
        case "INSTALL":
        case "UNINSTALL":
        case "SHUTDOWN":
        case "RESTART":
        case "CLONE":
        case "BINLOG":
        case "CACHE":
            kind = a.toLowerCase() + "Statement";
            group = "administrationStatement";
            break;
        case "CREATE":
        case "ALTER":
        case "DROP": {
            int k = from + 1;
            while (k < to && ("OR".equals(w(src, k, to)) || "REPLACE".equals(w(src, k, to)) || "DEFINER".equals(w(src, k, to))
                    || "=".equals(w(src, k, to)) || "@".equals(w(src, k, to)) || w(src, k, to).startsWith("`")
                    || "TEMPORARY".equals(w(src, k, to)) || "UNIQUE".equals(w(src, k, to)))) {
                k++;
            }
            String what = w(src, k, to);
            if ("USER".equals(what) || "ROLE".equals(what)) {
                kind = a.toLowerCase() + ("USER".equals(what) ? "User" : "Role");
                group = "administrationStatement";
                break;
            }
            for (int i = k; i < to; i++) {
                if ("BEGIN".equals(w(src, i, to)) && "CREATE".equals(a)) {
                    return false; // routine body with inner ';'
                }
            }
            kind = a.toLowerCase() + what.substring(0, Math.min(1, what.length())) + what.substring(Math.min(1, what.length())).toLowerCase();
            group = "ddlStatement";
            break;
        }
        case "RENAME":
        case "TRUNCATE":
            kind = a.toLowerCase() + "TableStatement";
            group = "ddlStatement";
            break;
        default:
            return false;
        }
        spans.add(from, to, "sqlStatement", kind);
        if (group != null) {
            spans.add(from, to, group);
        }
        return true;
    }
}
