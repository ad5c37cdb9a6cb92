/*
 * Wraps one column or out-of-line constraint definition node from a parsed CREATE TABLE for
 * ColDiff. The constructors locate the name, type, default, inline constraint and collation
 * sub-nodes once, and the getters read their text from the token list on each call. Ordering and
 * equality go by name, then token count, then the lower-cased tokens after the name, so a hashCode
 * built from the name agrees with equals.
 */
package oracle.dbtools.extension.project.diff;

import java.util.TreeSet;

import oracle.arbori.util.DbObjNames;
import oracle.dbtools.arbori.Program;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.plsql.ParsedSql;
import oracle.dbtools.parser.plsql.SqlEarley;

public class ColProperties implements Comparable {
	Parsed target; // required
	ParseNode definition; // required
	int nameIndex;
	ParseNode type; // optional
	private ParseNode inlineConstraint;
	private ParseNode defaultClause;
	private ParseNode collateClause;

	String getType() {
		if (type == null)
			return "";
		return type.content(target.getSrc()).toUpperCase();
	}

	/**
	 * Reads the token two places after the type start, so VARCHAR2 ( 30 ) gives 30. Fewer than
	 * four tokens or a non-numeric token returns -1.
	 */
	int getTypeLen() {
		if (type == null)
			return -1;
		if (type.to < type.from + 4)
			return -1;
		String ret = target.getSrc().get(type.from + 2).content;
		try {
			return Integer.parseInt(ret);
		} catch (Throwable t) {
			return -1;
		}
	}

	String getInlineConstraint() {
		if (inlineConstraint == null)
			return "";
		String c = inlineConstraint.content(target.getSrc()).toUpperCase();
		// A trailing PRECHECK keyword is removed so that it does not count as a constraint change.
		if (c.endsWith("PRECHECK"))
			c = c.substring(0, c.length() - "PRECHECK".length());
		return c;
	}

	String getDefault() {
		// An absent default reads as DEFAULT NULL, so it compares equal to a column that declares
		// default null.
		if (defaultClause == null)
			return "DEFAULT NULL";
		return defaultClause.content(target.getSrc()).toUpperCase();
	}

	String getCollate() {
		if (collateClause == null)
			return null;
		return collateClause.content(target.getSrc()).toUpperCase();
	}

	/**
	 * The name is passed through DbObjNames.handleMixedCase before any comparison or hashing uses
	 * it.
	 */
	String getName() {
		String name = target.getSrc().get(nameIndex).content;
		name = DbObjNames.handleMixedCase(name);
		return name;
	}

	public ColProperties(Parsed target, ParseNode def) {
		this.target = target;
		this.definition = def;
		for (ParseNode candidate : def.children()) {
			if (candidate.contains("datatype")) {
				type = candidate;
				break;
			}
		}
		// With no datatype child the entry is treated as a constraint: the name is the second
		// token and the last child becomes the inline constraint.
		if (type == null) {
			nameIndex = def.from + 1;
			for (ParseNode tmp : def.children())
				inlineConstraint = tmp;
		} else {
			nameIndex = def.from;
			for (ParseNode candidate : def.descendants()) {
				if (candidate.contains("inline_constraint") || candidate.contains("inline_ref_constraint"))
					inlineConstraint = candidate;
				if (candidate.contains("default_clause"))
					defaultClause = candidate;
				// The parent of the COLLATE keyword node is kept so the clause includes the
				// collation name.
				if (candidate.contains("'COLLATE'"))
					collateClause = candidate.parent();
			}
		}
	}
	/**
	 * Parses a bare column definition by wrapping it in a create table statement and taking the
	 * first column_definition node. Its sub-node search then covers direct children only, not all
	 * descendants.
	 */
	public ColProperties(String colDef) {
		Parsed target = new ParsedSql("create table potato ("+colDef+");");
		ParseNode def = null;
		for(ParseNode desc : target.getRoot().descendants()) {
			if(desc.contains("column_definition")) {
				def = desc;
				break;
			}
		}
		this.target = target;
		this.definition = def;
		for (ParseNode candidate : def.children()) {
			if (candidate.contains("datatype")) {
				type = candidate;
				break;
			}
		}
		if (type == null) {
			nameIndex = def.from + 1;
			for (ParseNode tmp : def.children())
				inlineConstraint = tmp;
		} else {
			nameIndex = def.from;
			for (ParseNode candidate : def.children()) {
				if (candidate.contains("inline_constraint"))
					inlineConstraint = candidate;
				if (candidate.contains("default_clause"))
					defaultClause = candidate;
				if (candidate.contains("'COLLATE'"))
					collateClause = candidate.parent();
			}
		}
	}

	private static SqlEarley earley = null;

	/**
	 * Builds one shared parser on first use and limits it to recognising col_properties.
	 */
	private static SqlEarley getEarley() {
		if (earley != null)
			return earley;
		earley = new SqlEarley() {
		};
		new TreeSet<String>();
		earley.nullifySymbol2Recognize();
		earley.addSymbol2Recognize("col_properties");
		return earley;
	}

	/**
	 * Initialised before the static block below, which compiles rules deleting precheck_state and
	 * XML_types nodes and ignores a compile failure.
	 */
	private static Program program = new Program(getEarley());

	static {
		String prg = "" + //
				"delete: [node) precheck_state \n" + "" + //
				"| [node) XML_types -- ? OK for test 31 \n" + //
				"->";
		try {
			program.compile(prg);
		} catch (Exception e) {
			;
		}
	}

	public int hashCode() {
		return getName().hashCode();
	}

	public boolean equals(Object obj) {
		return compareTo(obj) == 0;
	}

	/**
	 * Names are compared first. On equal names and lengths the scan starts at the token after the
	 * name, so two definitions whose tokens differ only in case compare as 0.
	 */
	public int compareTo(Object o) {
		ColProperties cmp = (ColProperties) o;
		int ret = getName().compareTo(cmp.getName());
		if (ret != 0)
			return ret;
		if (this.definition.to - this.definition.from != cmp.definition.to - cmp.definition.from)
			return (this.definition.to - this.definition.from) - (cmp.definition.to - cmp.definition.from);
		for (int i = this.nameIndex + 1 - this.definition.from; i < this.definition.to - this.definition.from; i++) {
			String s1 = this.target.getSrc().get(i + this.definition.from).content.toLowerCase();
			String s2 = cmp.target.getSrc().get(i + cmp.definition.from).content.toLowerCase();
			if (!s1.equals(s2))
				return s1.compareTo(s2);
		}
		return 0;
	}

	public String toString() {
		return target.content(definition);
	}
}
