/*
 * Turns the user clauses chosen by newClauses from the old and new parses into one alter user
 * statement, with each clause's text from the new parse on its own line, under the old parse's
 * user name.
 */
package oracle.dbtools.extension.project.diff;

import java.util.List;

import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.plsql.ParsedSql;

public class UserDiff extends ObjectDiff {
    UserInfo u1 = null;
    UserInfo u2 = null;
    public UserDiff(ParsedSql parsed1, ParsedSql parsed2) throws Exception {
        super(parsed1, parsed2);
        u1 = new UserInfo(parsed1);
        u2 = new UserInfo(parsed2);
    }

    @Override
    public String alters () {
        String ret = "";
        String alterPrefix = "alter user " + u1.name + "\n";
        int i = 0;
        List<ParseNode> clauses = newClauses (u1.clauses, u2.clauses);
        String content = "";
        for (ParseNode n : clauses) {
            content += u2.target.content(n) + "\n";
        }
        if (0 < content.length()) {
            // No clauses gives an empty string, so no statement is emitted.
            ret = alterPrefix + content + ";";
        }
        return ret;
    }
}
