/*
 * Diffs two CREATE INDEX statements by replacing the index: it drops the index under the first
 * name IndexInfo finds in the old text, then emits the whole statement around the first name in
 * the new text.
 */
package oracle.dbtools.extension.project.diff;

import oracle.dbtools.parser.plsql.ParsedSql;

public class IndexDiff extends ObjectDiff {

	IndexInfo ii1 = null, ii2 = null;

	public IndexDiff(ParsedSql parsed1, ParsedSql parsed2) throws Exception {
		super(parsed1, parsed2);
		ii1 = new IndexInfo(parsed1);
		ii2 = new IndexInfo(parsed2);
	}

	@Override
	public String alters() {
		String ret = "";
		if (ii1 != null)
			ret += "drop index " + ii1.target.content(ii1.names.get(0)) + ";\n";
		if (ii2 != null)
			ret += ii2.target.content(ii2.names.get(0).parent()) + ";\n";
		return ret;
	}
}
