/*
 * Gathers facts about a parsed user DDL by evaluating the userDiff.arbori rule program. Only the
 * first userName match sets the name, and later matches are ignored. Each userAux match appends
 * its node to clauses, in the order the handlers are called, and UserDiff compares these clauses.
 */
package oracle.dbtools.extension.project.diff;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.arbori.util.IO;
import oracle.dbtools.arbori.Program;
import oracle.dbtools.arbori.SqlProgram;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;

public class UserInfo {
    Parsed target;
    String name = null;
    List<ParseNode> clauses = new LinkedList<>();

    public UserInfo(final Parsed parsed) throws Exception {
        target = parsed;
        String prg = IO.readFile (UserInfo.class, "userDiff.arbori");
        Program program = new SqlProgram(prg);
        program.eval(target, new Object() {
            public void userName (Parsed target, Map<String, ParseNode> tuple) {
                if (name == null) {
                    name = tuple.get("node").content (target.getSrc ());
                }
            }
            public void userAux (Parsed target, Map<String, ParseNode> tuple) {
                clauses.add(tuple.get("node"));
            }
            
        });
    }
    
}
