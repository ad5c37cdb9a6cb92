/*
 * Loads one table's rows and indexes them so they can be compared row by row. Rows come either
 * from a live connection, through the data dictionary, or from parsing a script of insert
 * statements. The database constructor finds the usable columns, registers references to other
 * dictionary tables in the shared TableSet based on column names, builds the referenced parent
 * tables first, then selects the rows and passes them to identify. identify fills maps keyed by
 * primary key, by full key and by incoming-reference columns, which lookup and the diff code read
 * afterwards. Most failures are printed and counted in static per-table tallies rather than
 * propagated.
 */
package oracle.dbtools.extension.project.diff.dml;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.arbori.util.DbObjNames;
import oracle.arbori.util.DictionaryViews;
import oracle.arbori.util.Service;
import oracle.dbtools.extension.project.commands.stage.transforms.ObjectTypes;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.jdbc.driver.parser.Lexer;
import oracle.jdbc.driver.parser.LexerToken;
import oracle.jdbc.driver.parser.Token;

/** the kitchen sink view of a table */
public class Table {

	/**
	 * Positions are dense from 0 because the loader only advances the position for kept columns;
	 * selectList relies on this by walking 0..size-1.
	 */
	TreeMap<Integer, String> headerPos2Name  = new TreeMap<>();
	TreeMap<String, Integer> headerName2Pos  = new TreeMap<>();
	/**
	 * Only the database constructor fills the types, so a table parsed from inserts has an empty
	 * type map.
	 */
	TreeMap<Integer, String> headerPos2Type  = new TreeMap<>();

	/** rows indexed by their primary key values */
	Map<ProjectedTuple,Tuple> rawPk2row = new TreeMap<>();
	/** contains entries for rows with duplicate data */
	TreeMap<Tuple,Integer> duplicates                = new TreeMap<>();

	/**
	 * Counts a repeat of an identical row. The first repeat stores 2, for the original plus the
	 * copy. The next stores 3. The shared per-table total in DmlTableDiff.dup grows by the new
	 * count each time, so two repeats add 2 then 3, giving 5.
	 */
	private void incrDupl (Tuple row) {
		Integer cnt = duplicates.get(row);
		if (cnt == null) {
			cnt = 1;
		};
		duplicates.put(row, cnt+1);

		// DmlTableDiff.dup is static and keyed by full table name, so totals add up across every
		// Table built in the process.
		Integer total = DmlTableDiff.dup.get(fullTableName);
		if (total == null) {
			total = 0;
		}
		DmlTableDiff.dup.put(fullTableName, total+cnt+1);

	}

	/** rows indexed by full key; the same map as rawPk2row when the table has no id drift */
	public Map<ProjectedTuple,Tuple> fullKey2row     = new TreeMap<>();

	/** the table key for values of columns that refer to the table in question */
	private Map<ProjectedTuple,Tuple> incomingKeys2row = new TreeMap<>();

	/** owner.name. like sys.obj$ */
	public String fullTableName;
	/**
	 * verbose prints one progress line per table, but only when debug is off; debug prints a line
	 * that also shows the key columns.
	 */
	public static boolean verbose = false;
	public static boolean debug = false;

	/**
	 * Builds the table from the database connection held by the TableSet and registers itself in
	 * schema.name2table once its rows are indexed.
	 */
	public Table (String tableName, TableSet schema) throws SQLException {

		this.fullTableName = tableName;
		this.schema = schema;

		String ownerClause = "";

		// With no owner prefix in the name, the column query is not restricted by owner.
		String owner = getOwner();
		if (owner != null) {
			ownerClause = "and owner = '" + owner + "'";
		}
		String table = getName();
		String cols = "";

		String colQuery = "select column_name,data_type from dba_tab_columns \n" +
				"where table_name = '" + table + "'" + ownerClause + " \n" +
				"order by column_id";
		// The dictionary query is rewritten by DictionaryViews against the same connection before
		// it runs.
		colQuery = new DictionaryViews(schema.conn).translate(colQuery);

		List<Object> params = new LinkedList<Object>();
		boolean toid = false;
		boolean version = false;

		try (Statement stmt = schema.conn.createStatement();
			 ResultSet rs = stmt.executeQuery(colQuery);) {
			// The position counter only advances for kept columns, so skipped types and names
			// leave no gaps in the header maps.
			for (int i = 0; rs.next(); ) {
				String type = rs.getString("data_type");
				// LONG columns are read only from SYS.CDEF$
				if (   !("NUMBER".equals(type)
						|| "VARCHAR2".equals(type)
						|| "NCHAR".equals(type)
						|| "NVARCHAR2".equals(type)
						|| "CHAR".equals(type)
						|| "DATE".equals(type)
						|| "BOOLEAN".equals(type)
						|| "BINARY_DOUBLE".equals(type)
						|| "BINARY_FLOAT".equals(type)
						|| "FLOAT".equals(type)
						|| "NUMBER_LIST".equals(type)
						|| "STRING_LIST".equals(type)
						|| "VECTOR".equals(type)
						|| "LONG".equals(type)
						|| "RAW".equals(type)
						|| type.startsWith("TIMESTAMP")
						|| "JSON".equals(type))
						|| (!"SYS.CDEF$".equals(fullTableName) && "LONG".equals(type))
				) {
					// LONG passes the first type test but is then rejected by the second clause
					// for every table except SYS.CDEF$. Columns of any type not listed are
					// skipped.
					continue;
				}
				String columnName = rs.getString("column_name");
				// A column name seen a second time is skipped, which keeps names-to-positions
				// one-to-one.
				if ("D_TIMESTAMP".equals(columnName) || "P_TIMESTAMP".equals(columnName) || headerName2Pos.containsKey(columnName)) {
					continue;
				}

				headerPos2Name.put(i, columnName);
				headerName2Pos.put(columnName, i);
				headerPos2Type.put(i, type);
				i++;
				// Reference rules are picked by column name. For example, D_OBJ# points at
				// SYS.OBJ$.OBJ#, a RAW TVOID points at SYS.OID$.OID$, and GRANTEE# points at
				// SYS.USER$.USER#. A column already used by one of this table's outgoing
				// references is not registered again.
				if(columnName.endsWith("OBJ#")) {
					// don't add the ref to itself...
					Collection<String> columns = refOutColumns();
					if (!columns.contains(columnName)) {
						schema.addReference(fullTableName, columnName, "SYS.OBJ$", "OBJ#");
					}
				} else if(columnName.equals("TOID")) {
					Collection<String> columns = refOutColumns();
					if (!columns.contains(columnName)) {
						// don't add the ref to itself...
						toid = true;
					}
				} else if(columnName.equals("VERSION#")) {
					// VERSION# is flagged whatever its type; only together with an unreferenced
					// TOID does it produce the two-column reference to SYS.TYPE$.
					version = true;
				} else if(columnName.endsWith("OID") && !columnName.endsWith("TOID") && "RAW".equals(type)) {
					Collection<String> columns = refOutColumns();
					if (!columns.contains(columnName)) {
						// don't add the ref to itself...
						schema.addReference(fullTableName, columnName, "SYS.OID$", "OID$");
					}
				} else if(("CON#".equals(columnName) || "RCON#".equals(columnName)) && !"SYS.CDEF$".equals(tableName) && !"SYS.CON$".equals(tableName)) {
					Collection<String> columns = refOutColumns();
					if (!columns.contains(columnName)) {
					// don't add the ref to itself...
						schema.addReference(fullTableName, columnName, "SYS.CDEF$", "CON#");
					}
				} else if("OWNER#".equals(columnName)
						|| (("USER#".equals(columnName)) && !"SYS.USER$".equals(tableName))
						|| "GRANTOR#".equals(columnName)
						|| "GRANTEE#".equals(columnName)
						) {
					schema.addReference(fullTableName, columnName, "SYS.USER$", "USER#");
				} else if("TS#".equals(columnName)) {
					schema.addReference(fullTableName, columnName, "SYS.TS$", "TS#");
				}
			}
			if(version && toid) {
				schema.addReference(fullTableName, new String[] {"TOID", "VERSION#"}, "SYS.TYPE$", new String[] {"TOID", "VERSION#"});
			}
		}

		// With no usable column the table is taken out of name2table and never indexed, although
		// the caller still receives the empty object.
		if (headerPos2Name.size() == 0) {
			System.err.println(fullTableName + " headerPos2Name.size() == 0");
			schema.name2table.remove(fullTableName);
			return;
		}

		// load the referenced parent tables first
		for (Key parent : schema.refsOut4table(tableName)) {
			if (!schema.name2table.containsKey(parent.fullTableName) && !parent.fullTableName.equals(tableName)) {
				schema.name2table.put(parent.fullTableName, new Table(parent.fullTableName, schema));
			}
		}
		// depth indents the progress line by nesting level and is decremented again before the
		// method returns; getTable restores it when construction throws.
		schema.depth++;

		String selectList = selectList();

		// CONDITION is a LONG column, so in SYS.CDEF$ it is read through the getlong call on the
		// row's rowid instead of being selected directly.
		if ("SYS.CDEF$".equals(tableName)) {
			// CONDITION is a LONG column
			selectList = selectList.replace("\"CONDITION\"", "getlong(2, tbl.rowid) \"CONDITION\"");
		}

		// The constant condition lets every clause from appendSubq start with "and", and the query
		// still works when there are none.
		String sql = "select " + selectList + " from " + tableName + " tbl\n where 1=1";
		sql += "\n" + appendSubq();
		PreparedStatement ps = schema.conn.prepareStatement(sql);
		// Rows are fetched in batches of 1000 per round trip.
		ps.setFetchSize(1000);
		long t = System.currentTimeMillis();
		int cnt = 0;

		// The set relies on Tuple ordering, so a row equal to one already held is counted as a
		// duplicate and kept only once.
		Set<Tuple> grid = new TreeSet<>();
		try (ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				Tuple row = new Tuple(this, rs);
				if (!grid.contains(row)) {
					grid.add(row);
				} else {
					incrDupl(row);
				}
			};
		} finally {
			ps.close();
		}


		// If identify fails, the row set is reset so the progress line reports zero rows. The
		// error is counted, and whatever maps identify had already filled are kept.
		try {
			identify(grid);
		} catch (Exception e) {
			grid = new TreeSet<>();
			System.err.println(e.toString());
			incrErrCount();
		}
		String tName = tableName;
		// Only when the first entry of schema.owners() is 0 does the progress line get nesting
		// indentation and row and key counts.
		if (schema.owners()[0] == 0) {
			tName = "   ".repeat(schema.depth) + tName
					+ "    rows=" + grid.size()
					+ ", pks=" + rawPk2row.size()
					+ ", fullKeys=" + fullKey2row.size()
			;
		}

		if (verbose && !debug) {
			GeneralMessages.verboseMessage(tName);
		}
		if (debug && schema.cmd != null) {
			// Debug output is serialized on schema.cmd so lines from concurrent loads do not
			// interleave.
			synchronized (schema.cmd) {
				GeneralMessages.verboseMessage(Service.padln(tName, 30) + "   key: " + pkColumns());
			}
		}
		schema.depth--;

		// Registration comes last, after the rows are indexed.
		schema.name2table.put(fullTableName, this);
	}

	/** parses from a SQL18 insert statement
	 * DOESN'T EXPECT WHERE CLAUSE
	 * GIVEN
	 * insert into SYS.CDEF$ (OWNER#,OBJ#,CON#,COLS,TYPE#,ROBJ#,RCON#,RUL#,ENABLED,DEFER,MTIME,INTCOLS,MARK,NAME,CONDLENGTH,CONDITION,"ROWID",CTIME)
	values
	('72', '136', '136', '0', '7', '0', '0', '0', '1', '0', '2013:01:01:00:00:00', '0', '0', 'SYS_C003854', '2', NULL, AAAGbgAAQAAAA59AAA, '2013:01:01:00:00:00'),
	...
	order by OBJ#
	 * */
	public Table(String schema, String inserts) {
		// Parses a script of insert statements without a connection. schema stays null, so refsIn
		// and refsOut are empty and incomingKeys2row is never filled. Rows go only into
		// fullKey2row.
		List<LexerToken> src = Lexer.parse(inserts);

		// Only text before the first token is searched for an "order by" list. Its identifiers
		// become the key columns, and a match at offset 0 is ignored.
		String leadingComments = inserts.substring(0, src.get(0).begin);
		String orderBy = "order by";
		int pos = leadingComments.indexOf(orderBy);
		List<String> key = null;
		if (0 < pos) {
			String orderByList = leadingComments.substring(pos + orderBy.length());
			List<LexerToken> src1 = Lexer.parse(orderByList);
			key = new LinkedList<String>();
			for (LexerToken t : src1) {
				if(t.type == Token.IDENTIFIER) {
					key.add(t.content);
				}
			}
		}
		if (key != null) {
			pkCols = key;
		}

		int col = 0;
		boolean isHeader = false;
		String toDate = null;
		String number = null;
		Map<String,String> name2value = null;
		Map<String,String> key2value = null;
		pos = -1;

		// A token-driven state machine. The first "(" opens the column header. Each later "("
		// starts a row. A to_date call or a run of digits is collected across several tokens. Any
		// other non-operation token is one column value.
		for (LexerToken t : src) {
			pos++;
			if ("into".equalsIgnoreCase(t.content)) {
				// Assumes at least three tokens follow "into"; an owner prefix is joined with a
				// dot.
				List<LexerToken> cut = src.subList(pos + 1, pos + 4);
				this.fullTableName = cut.get(0).content; /* assume unquoted names */
				if (".".equals(cut.get(1).content)) {
					this.fullTableName += "." + cut.get(2).content;
				}
			} else if (this.headerPos2Name.size() == 0 && "(".equals(t.content)) {
				isHeader = true;
				col = 0;
			} else if (isHeader && t.type == Token.IDENTIFIER) {
				headerPos2Name.put(col, t.content);
				headerName2Pos.put(t.content, col);
				col++;
			} else if (isHeader && ")".equals(t.content)) {
				// Without an "order by" list every header column becomes part of the key.
				if (pkCols == null) {
					pkCols = headerName2Pos.keySet();
				}

				isHeader = false;
				col = 0;
			} else if (0 < this.headerPos2Name.size() && toDate == null && "(".equals(t.content)) {
				col = 0;
				key2value = new TreeMap<>();
				name2value = new TreeMap<>();



			} else if(key2value != null && t.content.equalsIgnoreCase("to_date")) {
				// The to_date text is gathered token by token until the first ")", so its
				// arguments stay in one value.
				toDate = t.content;
			} else if (toDate != null && ! t.content.equals(")")) {
				toDate += t.content;
			} else if (toDate != null && t.content.equals(")")) {
				toDate += t.content;
				String colName = this.headerPos2Name.get(col);
				name2value.put(colName, toDate);
				if (pkCols.contains(colName)) {
					key2value.put(colName, toDate);
				}

				col++;
				toDate = null;
			} else if(key2value != null && t.type == Token.DIGITS ) {
				// Digits and the tokens that follow them are joined until a "," or ")", so a value
				// split across several tokens, such as a signed or decimal number, is stored as
				// one.
				number = t.content;
			} else if(number != null){
				if(t.content.equals(",") || t.content.equals(")")){
					String colName = this.headerPos2Name.get(col);
					name2value.put(colName, number);
					if (pkCols.contains(colName)) {
						key2value.put(colName, number);
					}
					col++;
					number = null;
					// When a number fills the last column, the row is finished here, because its
					// closing ")" has already been consumed.
					if (this.headerName2Pos.size() <= col) {
						col = finishRow(name2value, key2value);
					}
				}else {
					number += t.content;
				}
			} else	if(key2value != null && t.type != Token.OPERATION ) {
				String colName = this.headerPos2Name.get(col);
				name2value.put(colName, t.content);
				if (pkCols.contains(colName)) {
					key2value.put(colName, t.content);
				}
				col++;
			} else if(key2value != null && ")".equals(t.content)) {
				col = finishRow(name2value, key2value);
			}
		}
	}

	/**
	 * Keys the row by its key-column values, or by all its values when none of the key columns
	 * were present. A later row with the same key replaces the earlier one. The -1 it returns
	 * marks the column counter as outside a row until the next "(" resets it to 0.
	 */
	private int finishRow(Map<String, String> name2value, Map<String, String> key2value) {
		int col;
		Tuple tmp = new Tuple(this, name2value);
		ProjectedTuple pt = new ProjectedTuple(key2value);
		if (key2value.size() == 0) {
			pt = new ProjectedTuple(name2value);
		}
		this.fullKey2row.put(
				pt,
				tmp
		);
		col = -1;
		return col;
	}

	public String getOwner() {
		return getOwner(fullTableName);
	}

	public String getName() {
		return getName(fullTableName);
	}

	/**
	 * Returns the text before the first dot, or null for an unqualified name.
	 */
	public static String getOwner(String fullTableName) {
		int dot = fullTableName.indexOf(".");
		if (dot < 0) {
			return null;
		}
		return fullTableName.substring(0, dot);
	}
	/**
	 * The part after the first dot, or the whole name, goes through DbObjNames.handleMixedCase
	 * before use in dictionary queries.
	 */
	public static String getName(String fullTableName) {
		int dot = fullTableName.indexOf(".");
		if (dot < 0) {
			return DbObjNames.handleMixedCase(fullTableName);
		}
		return DbObjNames.handleMixedCase(fullTableName.substring(dot + 1));
	}

	String nameSingular() {
		return singular(getName());
	}

	static String singular(String name) {
		return ObjectTypes.singular(name);
	}

	/**
	 * A table parsed from inserts has no schema, so it has no references in either direction.
	 */
	Collection<Key> refsOut () {
		if (schema == null) {
			return new HashSet<Key>();
		}
		return schema.refsOut4table(fullTableName);
	}

	Collection<Key> refsIn () {
		if (schema == null) {
			return new HashSet<Key>();
		}
		return schema.refsIn4table(fullTableName);
	}

	/**
	 * Flattens the columns of every outgoing reference into one set; the constructor uses it to
	 * avoid registering a column twice.
	 */
	Collection refOutColumns () {
		Set<String> ret = new HashSet<String>();

		Collection<Key> tmp = refsOut();
		for (Key key : tmp) {
			for (String s : key.columns) {
				ret.add(s);
			}
		}

		return ret;
	}

	Collection refInColumns () {
		Set<String> ret = new HashSet<String>();

		Collection<Key> tmp = refsIn();
		for (Key key : tmp) {
			for (String s : key.columns) {
				ret.add(s);
			}
		}

		return ret;
	}

	/**
	 * True when any column is one of the listed identifier columns, whose values can differ
	 * between databases for the same logical row. Such tables are matched by full key instead of
	 * by raw key.
	 */
	boolean isIdDrift () {
		for (String col : headerName2Pos.keySet()) {
			if ("ATTR_NUM".equals(col)
					|| "USER#".equals(col)
					|| "OWNER#".equals(col)
					|| "GRANTEE#".equals(col)
					|| "OBJ#".equals(col)
					|| "OID$".equals(col)
					|| "TOID".equals(col)
					|| "TVOID".equals(col)
					|| "D_OBJ#".equals(col)
					|| "P_OBJ#".equals(col)
					|| "CON#".equals(col)
					|| "RCON#".equals(col)
					|| "TS#".equals(col)
			) {
				return true;
			}
		}
		return false;
	}

	Collection<String> pkCols = null;

	/**
	 * Computed once and cached in pkCols. A key set by the parsing constructor short-circuits all
	 * of this.
	 */
	Collection<String> pkColumns () {
		/* 1. unique key columns for the table diff
		 * 2. semantically unique columns to match up rows cross schema
		 * Use semantic unique columns to match up rows across the two schemas.
		 */
		if (pkCols != null) {
			return pkCols;
		}
		if ("SYS.ACCESS$".equals(fullTableName)) {
			pkCols = new HashSet<>();
			pkCols.addAll(headerName2Pos.keySet());
			return pkCols;
		}
		else if ("SYS.ANNOTATIONS_USAGE$".equals(fullTableName)) {
			pkCols = new HashSet<>();
			pkCols.add("OBJ#");
			pkCols.add("ANNOTATION_NAME");
			return pkCols;
		}
		else if ("SYS.CON$".equals(fullTableName)) {
			pkCols = new HashSet<>();
			pkCols.add("CON#");
			return pkCols;
		}
		else if ("SYS.COL$".equals(fullTableName)) {
			pkCols = new HashSet<>();
			pkCols.add("OBJ#");
			pkCols.add("INTCOL#");
			return pkCols;
		}
		else if ("SYS.DEPENDENCY$".equals(fullTableName)) {
			pkCols = new HashSet<>();
			pkCols.add("D_OBJ#");
			pkCols.add("P_OBJ#");
			pkCols.add("ORDER#");
			return pkCols;
		}
		else if (fullTableName.startsWith("SYS.FGD_")) {
			pkCols = new HashSet<>();
			pkCols.add("OBJ#");
			pkCols.add("OLD_SIGNATURE");
			pkCols.add("OLD_POSITION");
			return pkCols;
		}
		else if ("SYS.OBJ$".equals(fullTableName)) {
			pkCols = new HashSet<>();
			pkCols.add("OBJ#");
			return pkCols;
		}
		else if ("SYS.OID$".equals(fullTableName)) {
			pkCols = new HashSet<>();
			pkCols.add("OID$");
			return pkCols;
		}
		else if ("SYS.SETTINGS$".equals(fullTableName)) {
			pkCols = new HashSet<>();
			pkCols.add("OBJ#");
			pkCols.add("PARAM");
			return pkCols;
		}
		else if ("SYS.SYSAUTH$".equals(fullTableName)) {
			pkCols = new HashSet<>();
			pkCols.add("GRANTEE#");
			pkCols.add("PRIVILEGE#");
			return pkCols;
		}
		else if ("SYS.SEG$".equals(fullTableName)) {
			pkCols = new HashSet<>();
			pkCols.add("FILE#");
			pkCols.add("BLOCK#");
			return pkCols;
		}
		else if ("SYS.TAB$".equals(fullTableName)) {
			pkCols = new HashSet<>();
			pkCols.add("OBJ#");
			return pkCols;
		}
		else if ("SYS.TYPE$".equals(fullTableName)) {
			pkCols = new HashSet<>();
			pkCols.add("TVOID");
			return pkCols;
		}
		else if ("SYS.UET$".equals(fullTableName)) {
			pkCols = new HashSet<>();
			pkCols.add("TS#");
			pkCols.add("SEGFILE#");
			pkCols.add("SEGBLOCK#");
			pkCols.add("EXT#");
			return pkCols;
		}
		else if ("SYS.USER$".equals(fullTableName)) {
			pkCols = new HashSet<>();
			pkCols.add("USER#");
			return pkCols;
		}
		else if ("SYS.VTABLE$".equals(fullTableName)) {
			pkCols = new HashSet<>();
			pkCols.add("OBJ#");
			pkCols.add("IMETHOD#");
			pkCols.add("ITYPENAME");
			pkCols.add("VINDEX");
			return pkCols;
		}

		// The fallback order is primary key, then unique constraint, then unique index. Each step
		// replaces pkCols only while the result so far is empty.
		pkCols = queryConstraints("P");

		if (0 < pkCols.size()) {
			return pkCols;
		}

		pkCols = queryConstraints("U");
		if (0 < pkCols.size()) {
			return pkCols;
		}

		pkCols = queryUniqueIndexes();
		if (0 < pkCols.size()) {
			return pkCols;
		}

		// no key found: use every column except LONG, date/time and SPARE columns
		for (int i : headerPos2Name.keySet()) {
			String col = headerPos2Name.get(i);
			if ("LONG".equals(headerPos2Type.get(i))
					|| "DATE".equals(headerPos2Type.get(i))
					|| headerPos2Type.get(i).startsWith("TIMESTAMP")
					|| headerPos2Name.get(i).startsWith("SPARE")
			) {
				continue;
			}
			pkCols.add(col);
		}

		return pkCols;
	}

	private Collection<String> semCols = null;
	TableSet schema;

	/**
	 * Limits object numbers to objects the database maintains itself, leaving out Java, temporary,
	 * generated and secondary objects and names starting with SYS_YOID.
	 */
	final static String objSubq = "select object_id from all_objects where 1=1\n" +
			"and oracle_maintained = 'Y'\n" +
			"and object_type not like 'JAVA%'\n" +
			" and temporary = 'N' and generated = 'N' and secondary = 'N' \n" +
			"and object_name not like 'SYS_YOID%'";

	/** columns semantically unique - generally all "name" columns so that the vast
	 * string differencing code doesn't have to crunch though loads of nums.
	 */
	Collection<String> thisTableSemanticColumns() {
		if (semCols != null) {
			return semCols;
		}
		if ("SYS.CDEF$".equals(fullTableName)) {
			semCols = new HashSet<>();
			semCols.add("CONDITION");
			semCols.add("TYPE#");
			return semCols;
		} else if ("SYS.CON$".equals(fullTableName)) {
			semCols = new HashSet<>();
			semCols.add("NAME");
			return semCols;
		} else if (fullTableName.startsWith("SYS.FGD_")) {
			semCols = pkColumns();
			return semCols;
		} else if ("SYS.OID$".equals(fullTableName)) {
			semCols = new HashSet<>();
			semCols.add("OBJ#");
			semCols.add("INDEX#");
			return semCols;
		} else if ("SYS.OBJ$".equals(fullTableName)) {
			semCols = new HashSet<>();
			semCols.add("NAME");
			semCols.add("TYPE#");
			semCols.add("NAMESPACE");
			return semCols;
		} else if ("SYS.SESSION_TEMPLATE_ATTRS$".equals(fullTableName)) {
			semCols = new HashSet<>();
			semCols.add("DESCRIPTION");
			return semCols;
		} else if ("SYS.USER$".equals(fullTableName)) {
			semCols = new HashSet<>();
			semCols.add("NAME");
			return semCols;
		} else if ("SYS.VTABLE$".equals(fullTableName)) {
			semCols = new HashSet<>();
			semCols.add("OBJ#");
			semCols.add("IMETHOD#");
			semCols.add("VINDEX");
			semCols.add("ITYPEOWNER");
			semCols.add("ITYPENAME");
			return semCols;
		}

		if (!isIdDrift()) {
			return pkColumns();
		}

		// With id drift the key is widened with name-like columns and TYPE#. For example,
		// OBJECT_NAME is added but NAME_ID is not.
		semCols = new HashSet<>(pkColumns());
		for (int i : headerPos2Name.keySet()) {
			String col = headerPos2Name.get(i);
			if ((col.contains("NAME") && ! col.contains("_ID")) ||
					col.equals("TYPE#")) {
				semCols.add(col);
			}
		}
		return semCols;
	}
	/**
	 * Returns the columns of only the first constraint of the given type in constraint-name order;
	 * the loop stops when the name changes. A query error is counted, and the columns gathered so
	 * far are returned.
	 */
	private Collection<String> queryConstraints(String keyType) {
		Set<String> ret = new HashSet<>();
		String ownerClause = "";

		String owner = getOwner();
		if (owner != null) {
			ownerClause = "and cols.owner = '" + owner + "'\n ";
		}
		String query = "SELECT cols.column_name column_name, cols.constraint_name constraint_name\n" +
				"FROM all_constraints cons, all_cons_columns cols\n" +
				"WHERE cons.constraint_type in ('" + keyType + "') AND \n" +
				"cons.constraint_name = cols.constraint_name\n" +
				"AND cons.owner = cols.owner\n" +
				"and cols.table_name = '" + getName() + "'\n" + ownerClause +
				"ORDER BY cons.constraint_name,cols.position";
		query = new DictionaryViews(schema.conn).translate(query);

		String constraintName = null;

		try(   Statement stmt = schema.conn.createStatement();
			   ResultSet rs = stmt.executeQuery(query);) {
			while (rs.next()) {
				String cmp = rs.getString("constraint_name");
				if (constraintName != null && ! cmp.equals(constraintName)) {
					break;
				}

				ret.add(rs.getString("column_name"));
				constraintName = cmp;
			}
		} catch (Throwable e) {
			System.err.println(e.getMessage());
			incrErrCount();
		}

		return ret;
	}

	/**
	 * Columns are grouped by index name. When the name changes, the collected set is kept if it
	 * contains NAME, and otherwise discarded. For indexes A(OBJ#) and B(NAME, OWNER#) the result
	 * is B; for A(NAME) and B(X) it is A; if no index has NAME, the last index wins.
	 */
	private Collection<String> queryUniqueIndexes() {
		Set<String> ret = new HashSet<>();
		String ownerClause = "";

		String owner = getOwner();
		if (owner != null) {
			ownerClause = "and inds.table_owner = '" + owner + "'\n ";
		}

		String query = "select index_owner, inds.index_name, column_name  \n" +
				"from all_indexes inds, all_ind_columns cols\n" +
				"where inds.table_name = '" + getName() + "'\n" + ownerClause +
				"and INDS.INDEX_NAME = COLS.INDEX_NAME\n" +
				"and INDS.OWNER = COLS.INDEX_OWNER\n" +
				"and uniqueness = 'UNIQUE'\n" +
				"order by index_name";
		query = new DictionaryViews(schema.conn).translate(query);

		String indexName = null;

		try(   Statement stmt = schema.conn.createStatement();
			   ResultSet rs = stmt.executeQuery(query);) {
			while (rs.next()) {
				String cmp = rs.getString("index_name");
				if (indexName != null && ! cmp.equals(indexName)) {
					if (ret.contains("NAME")) {
						/* stop at the first index with a NAME */
						break;
					}
					ret = new HashSet<>();
				}

				ret.add(rs.getString("column_name"));
				indexName = cmp;
			}
		} catch (Throwable e) {
			System.err.println(e.getMessage());
			incrErrCount();
		}

		return ret;
	}

	/** restricts object number columns to Oracle maintained objects */
	String appendSubq() throws SQLException {
		String ret = "";
		for (String col : headerName2Pos.keySet()) {
			if (!"SYS.OBJ$".equals(fullTableName) && col.endsWith("OBJ#")) {
				ret += "and (" + col + " in (" + objSubq + ") or " + col + " is null)\n";
			} else if (col.equals("OBJ#")) {
				ret += "and " + col + " in (" + objSubq + ")\n";
			}
		}
		return ret;
	}

	/**
	 * Returns the cached table or builds it, then appends the name to parentChildOrder if it is
	 * missing. Parents built inside the constructor are not appended by this path. On any failure
	 * it restores the nesting depth, counts the error and returns null.
	 */
	public static Table getTable (String tableName, TableSet schema) throws SQLException {

		int depth = schema.depth;
		try {
			Table ret = schema.name2table.get(tableName);
			if (ret == null) {
				ret = new Table(tableName, schema);
			}
			if (! schema.parentChildOrder.contains(tableName)) {
				schema.parentChildOrder.add(tableName);
			}
			return ret;
		} catch (Throwable e) {
			System.err.println(tableName + " : " + e.getMessage());
			incrErrCount(tableName);
			e.printStackTrace();
			schema.depth = depth;
			return null;
		}
	}

	private String cols = null;
	/**
	 * Cached after the first call. Columns are quoted and comma separated, with a line break
	 * before every fifth one. For seven columns the output is a break, then A to E, then a break
	 * after the comma, then F and G.
	 */
	public String selectList() {
		if (cols != null) {
			return cols;
		}
		cols = "";
		StringBuilder ret = new StringBuilder();
		for (int i = 0 ; i < headerPos2Name.size() ; i++) {
			if (i != 0) {
				ret.append(",");
			}
			if ((i % 5) == 0) {
				ret.append("\n");
			}
			ret.append("\"" + headerPos2Name.get(i) + "\"");
		}

		cols = ret.toString();
		return cols;
	}

	/**
	 * Three passes over the same rows. The first keys rows by pkValue, keeping the first row on a
	 * collision. The second keys them by fullKey when the table has id drift. The third keys them
	 * by each incoming reference's columns.
	 */
	void identify (Collection<Tuple> grid) throws SQLException {
		/*
		gather pk values along with content
		 */
		Map<ProjectedTuple,Tuple> seen = new TreeMap<>();
		for (Tuple row : grid) {
			ProjectedTuple pk = row.pkValue();
			Tuple prev = seen.put(pk, row);
			// For CTXSYS.DR$ABBREV_TOKENS a collision is not reported, and the later row replaces
			// the earlier one.
			if (prev != null && ! "CTXSYS.DR$ABBREV_TOKENS".equals(fullTableName)) {
				System.err.println("full-key collision:");
				System.err.println("key=\n" + pk.condition());
				System.err.println("prev pk=\n" + prev.pkValue().condition());
				System.err.println("prev row=\n" + prev.values());
				System.err.println("curr pk=\n" + row.pkValue().condition());
				System.err.println("curr row=\n" + row.values());
				incrErrCount();
				continue;
			}
			rawPk2row.put(pk, row);
		}

		seen = new TreeMap<>();
		if (! isIdDrift()) {
			/* no need to re-compute anything! */
			fullKey2row = rawPk2row;
		} else {
			for (Tuple row : grid) {
				ProjectedTuple fk = row.fullKey();
				if ("SYS.TYPE$".equals(fullTableName)) {

				}
				if (fk == null) {
					continue;
				}
				Tuple prev = seen.put(fk, row);
				if (prev != null && ! "CTXSYS.DR$ABBREV_TOKENS".equals(fullTableName)) {
					System.err.println("full-key collision:");
					System.err.println("key=\n" + fk.condition());
					System.err.println("prev pk=\n" + prev.pkValue().condition());
					System.err.println("prev row=\n" + prev.values());
					System.err.println("curr pk=\n" + row.pkValue().condition());
					System.err.println("curr row=\n" + row.values());
					incrErrCount();
					continue;
				}
				fullKey2row.put(fk, row);
			}
		}

		// Differing sizes trigger a cross-check in both directions. Each loop reports only its
		// first mismatch.
		if (rawPk2row.size() != fullKey2row.size()) {
			for (Tuple t : rawPk2row.values()) {
				ProjectedTuple key = t.fullKey();
				if (key == null) {
					System.err.println("t.fullKey() == null for " + t.pkValue());
					key = t.fullKey();
					incrErrCount();
					break;
				}
				boolean match = fullKey2row.containsKey(key);
				if (! match) {
					System.err.println("no match for " + key);
					incrErrCount();
					break;
				}
			}
			for (Tuple t : fullKey2row.values()) {
				boolean match = rawPk2row.containsKey(t.pkValue());
				if (! match) {
					System.err.println("no match for " + t.fullKey());
					incrErrCount();
					break;
				}
			}
		}

		// holds keys from columns whose values match those of other tables rows pks
		boolean logged = false;
		// Each row is stored once for every incoming reference, keyed by the referenced columns. A
		// repeated key keeps the first row, and every repeat is counted, but only the first is
		// printed.
		for (Tuple row : grid) {
			for (Key value : refsIn()) {
				ProjectedTuple t = row.project(Arrays.asList(value.columns));
				if (incomingKeys2row.containsKey(t)) {
					if (! logged) {
						System.err.println("incomingKeys2row: duplicate key " + t.condition());
					}
					incrErrCount();
					logged = true;
					continue;
				}
				incomingKeys2row.put(t, row);
			}
		}
	}

	public void incrErrCount() {
		incrErrCount(fullTableName);
	}
	/**
	 * Counts are kept in the static TableSet.errors4table map, keyed by full table name, starting
	 * from 1.
	 */
	public static void incrErrCount(String fullTableName) {
		Integer cnt = TableSet.errors4table.get(fullTableName);
		if (cnt == null) {
			cnt = 0;
		}
		TableSet.errors4table.put(fullTableName, ++cnt);
	}

	/** whether differences in the given date column are ignored */
	public boolean ignoreDate (String col) {
		if ("CTIME".equals(col) || "MTIME".equals(col) || "STIME".equals(col) || "LTIME".equals(col) ||  "PTIME".equals(col)) {
			return true;
		} else if ("HIRED".equals(col)) {
			return false;
		}
		if (this.isIdDrift()) {
			return true;
		}
		return false;
	}

	/**
	 * looks up a row by the values of the columns that other tables refer to
	 */
	public Tuple lookup(ProjectedTuple lookup) {
		return incomingKeys2row.get(lookup);
	}


}
