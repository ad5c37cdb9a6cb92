/*
 * Collects index name nodes from a parsed statement by running the indexDiff.arbori query, read
 * from the resources next to this class. The node binding of each result tuple is appended to
 * names in the order the callback receives them.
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

public class IndexInfo {

	Parsed target;
	List<ParseNode> names = new LinkedList<ParseNode>();

	public IndexInfo(final Parsed parsed) throws Exception {
		target = parsed;
		// The query is read and compiled again on every construction.
		String prg = IO.readFile(IndexInfo.class, "indexDiff.arbori");
		Program program = new SqlProgram(prg);
		program.eval(target, new Object() { // java callback for each tuple the program returns
			public void indexName(Parsed target, Map<String, ParseNode> tuple) {
				names.add(tuple.get("node"));
			}
		});
	}
}
