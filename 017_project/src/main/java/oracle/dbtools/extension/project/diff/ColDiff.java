/*
 * Turns a pair of column or out-of-line constraint definitions, old and new, into a list of ALTER
 * TABLE clause fragments that take the table from the first state to the second. A null old side
 * gives an add and a null new side gives a drop. Otherwise name, type, default, inline constraint
 * and collation are compared in that order, and a rename returns at once. Comparisons use
 * ColProperties accessors, which return upper-cased source text, and token-level equality from
 * LexerToken.
 */
package oracle.dbtools.extension.project.diff;

import java.util.LinkedList;
import java.util.List;

import oracle.arbori.util.DbObjNames;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;

public class ColDiff {

	ColProperties col1, col2;

	public ColDiff(ColProperties c1, ColProperties c2) {
		col1 = c1;
		col2 = c2;
	}

	/**
	 * Returns clause text without the leading alter table, and expects at least one side to be
	 * non-null.
	 */
	List<String> modifications() {
		List<String> ret = new LinkedList<String>();
		if (col2 == null) {
			// An out-of-line constraint entry is dropped by its name, while a column is dropped
			// through a parenthesised column list.
			if (col1.definition.contains("out_of_line_constraint")) {
				ret.add("drop constraint " + col1.getName());
			} else {
				ret.add("drop (" + col1.getName() + ")");
			}
			return ret;
		}

		if (col1 == null) {
			// Adds the whole new definition text as written, e.g. add (ename varchar2(30)).
			String col = col2.target.content(col2.definition);
			ret.add("add (" + col + ")");
			return ret;
		}

		// A rename is returned alone, so a type or default change on the same entry in the same
		// call produces no further clause.
		if (!sameName(col1, col2)) {
			String subject = "column";
			if (col1.definition.contains("out_of_line_constraint"))
				subject = "constraint";
			ret.add("rename " + subject + " " + col1.getName() + " to " + col2.getName());
			return ret;
		}

		if (!sameType(col1, col2)) {
			// XML-typed columns are dropped and re-added with the new type instead of being
			// modified in place.
			if (col1.type.contains("XML_types")) {
				ret.add("drop (" + col1.getName() + ")");
				ret.add("add (" + col1.getName() + " " + col2.getType() + ")");

			} else {
				int before = col1.getTypeLen();
				int after = col2.getTypeLen();
				// Shrinking a character column, e.g. from VARCHAR2(30) to VARCHAR2(10), first
				// emits a set clause that cuts values to 10 characters. An unknown new length
				// arrives as -1 and fails the 0 <= after check. For a table owned by SYS the
				// method returns with nothing, and a failure while reading the owner falls through
				// to the truncation.
				if (col1.getType().contains("CHAR") && 0 <= after && after < before) {
					try {
						TableInfo ti = new TableInfo(col1.target);
						if ("SYS".equalsIgnoreCase(ti.owner()))
							return ret;
					} catch (Exception e) {
					}
					ret.add("set " + col1.getName() + "=substr(" + col1.getName() + ",0," + after + ")");
				}
				ret.add("modify (" + col1.getName() + " " + col2.getType() + ")");
			}
		}
		if (!sameDefault(col1, col2)) {
			String aDefault = col2.getDefault();
			// An empty default text is replaced by default null, so the modify clause always names
			// a value.
			if (aDefault.trim().length() == 0)
				aDefault = "default null";
			ret.add("modify (" + col1.getName() + " " + aDefault + ")");
		}
		if (!sameConstraint(col1, col2)) {
			String cons1 = col1.getInlineConstraint();
			String cons2 = col2.getInlineConstraint();
			// Going from no constraint to an explicit NULL changes nothing, so the constraint step
			// stops here.
			if (cons1.length() == 0 && "NULL".equalsIgnoreCase(cons2))
				return ret;
			else {
				List<LexerToken> src1 = Lexer.parse(cons1);
				List<LexerToken> src2 = Lexer.parse(cons2);
				// When the token lists match except at position 1, as matchOneException reports,
				// the first keyword and the two names form a rename clause.
				if (LexerToken.matchOneException(src1, src2, 1)) {
					ret.add("rename " + src1.get(0).content + " " + src1.get(1).content + " to "
							+ src2.get(1).content);
				} else if (col1.definition.contains("out_of_line_constraint")) {
					ret.add("drop constraint " + col1.getName());
					ret.add("add constraint " + col1.getName() + " " + cons2);
				} else if ("".equals(cons2) && 1 < src1.size() && src1.get(0).content.equalsIgnoreCase("NOT")
						&& src1.get(1).content.equalsIgnoreCase("NULL")) {
					cons2 = "NULL";
					ret.add("modify (" + col1.getName() + " " + cons2 + ")");
				} else if (0 < src1.size() && src1.get(0).content.equalsIgnoreCase("CONSTRAINT")) {
					ret.add("drop constraint " + src1.get(1).content);
					if (2 < src2.size() && src2.get(2).content.equalsIgnoreCase("UNIQUE")) {
						cons2 = cons2.substring(0, src2.get(2).end) + "(" + col2.getName() + ")"
								+ cons2.substring(src2.get(2).end);
					}
					if (3 < src2.size() && src2.get(2).content.equalsIgnoreCase("PRIMARY")
							&& src2.get(3).content.equalsIgnoreCase("KEY")) {
						cons2 = cons2.substring(0, src2.get(3).end) + "(" + col2.getName() + ")"
								+ cons2.substring(src2.get(3).end);
					}
					if (2 < src2.size() && src2.get(2).content.equalsIgnoreCase("REFERENCES")) {
						cons2 = cons2.substring(0, src2.get(2).begin) + "foreign key(" + col2.getName() + ") references "
								+ cons2.substring(src2.get(2).end);
					}
					if(0<cons2.length())
					ret.add("add " + cons2);
				} else
					ret.add("modify (" + col1.getName() + " " + cons2 + ")");
			}
		}
		// Only adding or removing a collation triggers a modify with the full new definition, and
		// two different collation names are not compared.
		if ((col1.getCollate() == null && col2.getCollate() != null)
				|| (col1.getCollate() != null && col2.getCollate() == null))
			ret.add("modify (" + col2.target.content(col2.definition) + ")");
		return ret;
	}

	public static boolean sameName(ColProperties c1, ColProperties c2) {
		return c1.getName().equals(c2.getName());
	}

	public static boolean sameType(ColProperties c1, ColProperties c2) {
		return LexerToken.equals(c1.getType(), c2.getType());
	}

	public static boolean sameConstraint(ColProperties c1, ColProperties c2) {
		return LexerToken.equals(c1.getInlineConstraint(), c2.getInlineConstraint());
	}

	public static boolean sameDefault(ColProperties c1, ColProperties c2) {
		return LexerToken.equals(c1.getDefault(), c2.getDefault());
	}

	/**
	 * True when both definitions have the same token count and each token matches after
	 * handleMixedCase. The one exception is the token at c1's name position, which is skipped on
	 * both sides, so only the name may differ.
	 */
	public static boolean isRenamed(ColProperties c1, ColProperties c2) {
		if (c1.definition.to - c1.definition.from != c2.definition.to - c2.definition.from)
			return false;
		for (int j = 0; j < c1.definition.to - c1.definition.from; j++) {
			if (j + c1.definition.from != c1.nameIndex) {
				String content1 = c1.target.getSrc().get(j + c1.definition.from).content;
				String content2 = c2.target.getSrc().get(j + c2.definition.from).content;
				content1 = DbObjNames.handleMixedCase(content1);
				content2 = DbObjNames.handleMixedCase(content2);
				if (!content1.equals(content2))
					return false;
			}
		}
		return true;
	}

	/**
	 * Two diffs are equal when their null sides line up and each non-null side equals its
	 * counterpart under ColProperties.equals.
	 */
	public boolean equals(Object obj) {
		ColDiff cmp = (ColDiff) obj;
		if (col1 == null && cmp.col1 != null)
			return false;
		if (col1 != null && cmp.col1 == null)
			return false;
		if (col2 == null && cmp.col2 != null)
			return false;
		if (col2 != null && cmp.col2 == null)
			return false;
		if (col1 == null)
			return col2.equals(cmp.col2);
		if (col2 == null)
			return col1.equals(cmp.col1);
		return col1.equals(cmp.col1) && col2.equals(cmp.col2);
	}

}
