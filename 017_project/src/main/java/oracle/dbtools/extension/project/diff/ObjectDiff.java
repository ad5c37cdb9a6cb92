/*
 * Base for per-kind diffs of two SQL texts that produce ALTER script text through alters. The
 * instantiate method parses both texts and picks the subclass from the first matching node while
 * walking the descendants of the first text only. It returns null when nothing matches. Subclasses
 * can use newClauses and lexMatches to find clauses in the new text that have no case-insensitive
 * token-for-token twin in the old one.
 */
package oracle.dbtools.extension.project.diff;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.plsql.ParsedSql;

public abstract class ObjectDiff {

	ParsedSql parsed1 = null;
	ParsedSql parsed2 = null;

	public ObjectDiff(ParsedSql parsed1, ParsedSql parsed2) {
		this.parsed1 = parsed1;
		this.parsed2 = parsed2;
	}

	abstract public String alters();

	public static ObjectDiff instantiate(String input1, String input2) throws Exception {
		ParsedSql parsed1 = new ParsedSql(input1);
		ParsedSql parsed2 = new ParsedSql(input2);
		boolean isTable = false;
		// The first descendant that passes any test wins, so the order of the tests only matters
		// for a single node.
		for (ParseNode node : parsed1.getRoot().descendants()) {
			if (node.contains("create_table"))
				return new TableDiff(parsed1, parsed2);
			if (node.contains("adt_definition") //
					|| node.contains("table_type_definition"))
				return new TypeDiff(parsed1, parsed2);
			if (node.contains("create_index"))
				return new IndexDiff(parsed1, parsed2);
			// A dotted call counts as a scheduler change only when its grandparent is a plain
			// statement and its first token is DBMS_SCHEDULER.
			if (node.contains("dotted_expr")) {
				if (node.parent().parent().contains("unlabeled_nonblock_stmt")
						&& parsed1.getSrc().get(node.from).content.equalsIgnoreCase("DBMS_SCHEDULER"))
					return new SchedulerDiff(parsed1, parsed2);
			}
			if (node.contains("create_user")) {
				return new UserDiff(parsed1, parsed2);
			}
		}
		return null;
	}

	/**
	 * Keeps the nodes of p2 in their order when no node of p1 matches them, so an empty p1 returns
	 * all of p2.
	 */
	List<ParseNode> newClauses(Collection<ParseNode> p1, Collection<ParseNode> p2) {
		List<ParseNode> ret = new LinkedList<ParseNode>();
		l1: for (ParseNode node2 : p2) {
			for (ParseNode node1 : p1) {
				if (lexMatches(node1, parsed1, node2, parsed2))
					continue l1;
			}
			ret.add(node2);
		}
		return ret;
	}

	/**
	 * The from and to offsets index the token list, with to exclusive as in subList, so
	 * varchar2(10) and VARCHAR2(10) match token by token.
	 */
	static boolean lexMatches(ParseNode node1, ParsedSql parsed1, ParseNode node2, ParsedSql parsed2) {
		List<LexerToken> src1 = parsed1.getSrc().subList(node1.from, node1.to);
		List<LexerToken> src2 = parsed2.getSrc().subList(node2.from, node2.to);
		if (src1.size() != src2.size())
			return false;
		for (int i = 0; i < src1.size(); i++)
			if (!src1.get(i).content.equalsIgnoreCase(src2.get(i).content))
				return false;
		return true;
	}

	/**
	 * Runs instantiate on two scheduler blocks that differ only in their timestamp arguments and
	 * prints the resulting alter text.
	 */
	public static void main(String args[]) throws Exception {
		String before = "BEGIN\n" + //
				"       DBMS_SCHEDULER.create_schedule (\n" + //
				"          schedule_name => 'BSLN_MAINTAIN_STATS_SCHED'\n" + //
				"  ,start_date=>timestamp '2024-10-13 00:00:00.0'\n" + //
				" ,end_date=>timestamp '2024-10-13 00:00:00.0'\n" + //
				" ,repeat_interval=>'FREQ=WEEKLY'\n" + //
				" ,comments=>'Pre-defined schedule for computing moving window baseline statistics'\n" + //
				" );\n" + //
				"     END;\n /";
		String after = "BEGIN\n" + //
				"       DBMS_SCHEDULER.create_schedule (\n" + //
				"          schedule_name => 'BSLN_MAINTAIN_STATS_SCHED'\n" + //
				"  ,start_date=>timestamp '2025-01-19 00:00:00.0'\n" + //
				" ,end_date=>timestamp '2025-01-19 00:00:00.0'\n" + //
				" ,repeat_interval=>'FREQ=WEEKLY'\n" + //
				" ,comments=>'Pre-defined schedule for computing moving window baseline statistics'\n" + //
				" );\n" + //
				"     END;\n/";
		String alter = ObjectDiff.instantiate(before, after).alters();
		System.out.println(alter);
	}
}
