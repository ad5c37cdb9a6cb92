package oracle.dbtools.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.arbori.util.DbObjNames;
import oracle.arbori.util.Pair;
import oracle.arbori.util.Service;
import oracle.dbtools.arbori.MaterializedPredicate;
import oracle.dbtools.arbori.SqlProgram;
import oracle.dbtools.arbori.Tuple;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.Substitutions;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.plsql.ParsedSql;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.parser.plsql.SyntaxError;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;

/** Wrapper class for specialized sql recognizers (Predicates, Tables, Columns, etc.)
 * This class wraps the underlying SqlProgram.run() to provide specialized methods for typical use cases.
 */
public class SqlRecognizer {
	
	/** Empty recognizer; used by the static helpers */
	public SqlRecognizer(){}

	/** the (massaged) input string */
	String input=null;
	/**
	 * Tokens of the input; they must come from the same string that was recognized, since node
	 * positions index into this list.
	 */
	List<LexerToken> src=null;

	/** "basic" method to lex the input and recognize all interesting tokens for data sources, predicates etc*/
	public SqlRecognizer(String input) {
		// Lexing happens after massage, so every character offset refers to the trimmed,
		// brace-stripped text rather than the caller's string.
		this.input=massage(input);
		this.src=Lexer.parse(this.input);
		recognize(this.input, src, null);
	}
	public Map<String, Set<Long>> recognize(String input, List<LexerToken> src) {
		return recognize(input, src, null);
	}
	/** "basic" arbori-based method to lex the input and recognize all interesting tokens for data sources, predicates etc*/
	public Map<String, Set<Long>> recognize(String input, List<LexerToken> src, String extraSymbol) {
		try {
			this.src=src;
			
			//@todo create only once
			String recognitionPrg;
			recognitionPrg=Service.readFile(Obfuscator.class, path+"recognize.prg");
			
			// An extra symbol is only appended when the program does not already define it as a
			// quoted name followed by ":", so a rule is never declared twice.
			if (extraSymbol!=null) {
				List<LexerToken> src2=Lexer.parse(recognitionPrg);
				boolean found=false;
				LexerToken prior=null;
				for (LexerToken t: src2) {
					if (":".equals(t.content)) {
						if (prior!=null && prior.content.equals("\""+extraSymbol+"\"")) {
							found=true;
							break;
						}
					}
					prior=t;
				}
				if (!found) {
					// extra symbol is not already defined in recognitionPrgram in string input
					recognitionPrg = recognitionPrg 
							+ "\n\"" + extraSymbol + "\": [" + extraSymbol + ") " + extraSymbol + ";";
				}
			}
			
			SqlProgram program = new SqlProgram(
					recognitionPrg, this, null, null, false);
			// Passing this object lets the program call the plugin methods below, which fill
			// tables, owners, dependentObjects and similar fields as a side effect.
			Map<String, MaterializedPredicate> predicateVectors = program.run(input, this);
			
			Map<String, Set<Long>> ret=new TreeMap<>(); 
			// We need not process all symbols (columns, databases, etc.).
			// But because we do not know *where* in input the ranges are, 
			// we have to parse them by non-incremental means, lexically again.
			for (String key: predicateVectors.keySet()) {
				// Only quoted predicate names are outputs; unquoted ones are intermediate and are
				// skipped.
				if (!key.startsWith("\""))
					continue;
				String unquotedPredicateName=key.substring(1, key.length()-1);
				fetch(unquotedPredicateName, src, predicateVectors, ret);
			}
			return ret;
		} catch (SyntaxError e) { 
			throw e;
		} catch (AssertionError e) {
			System.err.println(e.getMessage());
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Adds one entry per quoted predicate whose attribute exists; each span is packed into a long
	 * by Service.lPair as (begin, end) character offsets.
	 */
	private void fetch(String predicate, List<LexerToken> src, Map<String, MaterializedPredicate> predicateVectors,
			Map<String, Set<Long>> ret) {
		MaterializedPredicate symbols=predicateVectors.get("\""+predicate+"\"");
		Set<Long> intervals=new HashSet<>();
		// A predicate without an attribute of its own name adds no key at all, as opposed to an
		// empty set.
		if (null==symbols.getAttribute(predicate))
			return;
		ret.put(predicate, intervals);
		for (Tuple t: symbols.getTuples()) {
			ParseNode pc=symbols.getAttribute(t, predicate);
			LexerToken f=src.get(pc.from);
			// ParseNode.to is exclusive, so the last covered token is to-1; a node over tokens
			// 3..5 has from=3, to=6.
			LexerToken last=src.get(pc.to-1);
			intervals.add(Service.lPair(f.begin, last.end));
		}
	}
	
	/** Fragment the input at the location where 
	 * @param input  the full string wherein this SQL statement's syntax is analyzed
	 * @param targetSymbol  the symbol like "tableFrom, predicateWhere", etc. I.e., the keys of that map.
	 * @return  a Map of lexically first char position in input --> value of that range
	 * 
	 * Caveat: there is a problem with the map of tableNames. Since tableNames contain duplicates, 
	 * the map contains only the last duplicate, whereas getTables will return *all* duplicates. 
	 */
	public static Map<Integer, String> fragmentAtLocation(String input, String targetSymbol) {
		List<LexerToken> src=Lexer.parse(input);
		return fragmentAtLocation(input, src, targetSymbol);
	}

	/**
	 * Empty input tokens or a null input give an empty map without running the program.
	 */
	public static Map<Integer, String> fragmentAtLocation(String input, List<LexerToken> src, String targetSymbol) {
		Map<Integer, String> ret=new TreeMap<>();
		if (null==input || 0 == src.size())
			return ret;
		SqlRecognizer o=new SqlRecognizer();
		// targetSymbol is passed as the extra symbol so that any symbol name can be requested even
		// if the program does not define it.
		Map<String, Set<Long>> output = o.recognize(input, src, targetSymbol);
		for (String symbol: output.keySet()) {
			if (targetSymbol.equals(symbol)) {
				for (Long interval: output.get(symbol)) {
					int from=Service.lX(interval);
					int to=Service.lY(interval);
					// Caveat: problem if different tableNames occur at different locations
					// but have the same content
					ret.put(from, input.substring(from, to));
				}
			}
		}
		return ret;
	}
	/** "basic" call */
	public static List<String> getList(String input, String targetSymbol) {
		Map<Integer, String> tmp=fragmentAtLocation(input, targetSymbol);
		List<String> ret=new LinkedList<>();
		int lastPos=-1;
		for (int pos: tmp.keySet()) {
			// Cannot fire with TreeMap keys, which are strictly ascending; it guards the ordering
			// the callers rely on.
			if (pos <= lastPos)
				throw new AssertionError("pos <= lastPos");
			ret.add(tmp.get(pos));
			lastPos=pos;
		}
		return ret;
	}
	public static List<String> getColumns(String input) {
		return getList(input, "columnSelect");
	}
	/** Return the alias (or the whole term, if there is none) of each select column */
	public static List<String> getColumnNames(String input) {
		List<String> columns=getColumns(input);
		List<String> ret=new LinkedList<>();
		for (String column : columns) {
			// The term is wrapped in "select " so the full parser accepts it; substring offsets
			// below refer to this wrapped text.
			column = "select " + column;
			List<LexerToken> src = Lexer.parse(column);
			ParseNode root = SqlEarley.getInstance().parse(src);
			for (ParseNode child: root.children()) {
				if (child.contains("select_term")) {
					root=child;
					break;
				}
			}
			// Without an alias the whole select term is returned, e.g. "a+b" for "select a+b".
			String alias = column.substring(src.get(root.from).begin, src.get(root.to-1).end);
			for (ParseNode child: root.children()) {
				if (child.contains("c_alias") || child.contains("as_alias")) {
					// The alias runs from the last token of the alias node to the end of the term,
					// so "x as y" yields "y".
					alias = column.substring(src.get(child.to-1).begin, src.get(root.to-1).end);
					break;
				}
			}
			ret.add(alias);
		}
		return ret;
	}
	/** Return map alias
	 * 
	 * @param input, e.g, "select 1 from dual"
	 * @return map[b]="a", e.g., map["DUMMY"]="DUAL.DUMMY"
	 * We do not recognize tableAlias.star, e.g., we do not handle "select a.*, b.* from c b, c a"
	 * We do not handle "select *". Instead, we rely on the caller knowing the tables and aliases explicitly. 
	 */
	public static Map<String, String> getColumnMap(String input) {
		List<String> columns=getColumns(input);
		HashMap<String, String> ret=new HashMap<>();
		// A partial recognizer rooted at select_term parses each term on its own, without a
		// surrounding select.
		SqlEarley earley = SqlEarley.newPartialRecognizer(new String[]{"select_term"});
		for (String column: columns) {
			List<LexerToken> src=Lexer.parse(column);
			ParseNode root = earley.parse(src);
			if (root.contains("column")) {
				ret.put(column, column);
				continue;
			}
			String colexpr=null;
			String alias=null;
			for (ParseNode child: root.children()) {
				if (child.contains("column")) {
					colexpr=column.substring(src.get(child.from).begin, src.get(child.to-1).end);
				}
				if (child.contains("as_alias")) {
					alias=column.substring(src.get(child.to-1).begin, src.get(child.to-1).end);
				}
			}
			if (colexpr==null || alias==null)
				continue;
			ret.put(alias, colexpr);
		}
		return ret;
	}
	public static List<String> getTables(String input) {
		return getList(input, "tableFrom");
	}
	public static List<String> getAllTables(String input) {
		SqlRecognizer o=new SqlRecognizer();
		// Replacing the list tells allTables to collect into a fresh list that is returned after
		// recognition.
		o.tables=new LinkedList<String>();
		List<LexerToken> src=Lexer.parse(input);
		o.recognize(input, src);
		return o.tables;
	}
	public static List<String> getDatabaseNames(String input) {
		SqlRecognizer o=new SqlRecognizer();
		o.databases=new LinkedList<String>();
		List<LexerToken> src=Lexer.parse(input);
		o.recognize(input, src);
		return o.databases;
	}
	public static List<String> getPredicates(String input) {
		return getList(input, "predicateWhere");
	}
	public static List<String> getOrderBy(String input) {
		return getList(input, "orderBy");
	}
	public static List<String> getGroupBy(String input) {
		return getList(input, "groupBy");
	}
	/** 
	 * This function returns the input string as a single statement if the first 200 characters
	 * contain the word "wrapped" (past the very first position), otherwise it splits the input into statements.
	 * 
	 * @param input
	 * @return 
	 */
	public static List<String> getStatements(String input) {
		// The trimmed input is the result kept for wrapped code.
		List<String> ret=new LinkedList<String>();
		ret.add(input.trim());
		int cut=200;
		cut=Integer.min(cut, input.length());
		String prefix=input.toLowerCase().substring(0, cut);
		// A match at index 0 does not count; the word must occur after the first character within
		// the first 200.
		if (0 < prefix.indexOf("wrapped")) {
			return ret;
		}
		input=massage(input);
		ret.clear();
		ParsedSql parsed=new ParsedSql(input);
		List<ParseNode> statements = statements(parsed.getRoot());
		for (ParseNode node: statements) {
			ret.add(input.substring(parsed.getSrc().get(node.from).begin, parsed.getSrc().get(node.to-1).end));
		}
		// When the parse finds no statement, the script parser splits the text instead and keeps
		// each statement's terminator.
		if (ret.size()==0) {
			ScriptParser scriptParser = new ScriptParser(input);
			ISQLCommand command=null;
			try {
				while ((command = scriptParser.next()) != null)  {
					String sql=command.getSqlWithTerminator();
					ret.add(sql);
				}
			} catch (IOException e) {
				System.err.println("SqlRecognizer,IOException: "+e.getMessage());
			}
		}
		return ret;
	}
	/** Get the assigned binds, e.g., the returns clause (Arbori).
	 */
    public static List<String> getAssignedBinds(String input) {
    	// Braces are stripped here before getList lexes the input again.
    	input=massage(input);
    	return getList(input, "assignedBind");
    }
    /** Return all positions of symbols that are problematic in match_recognize
     */
    public static int[] getMatchRecognizeProblematicSymbols(String input) {
		Map<Integer, String> map=fragmentAtLocation(input, "matchRecognizeProblematicSymbols");
    	int[] ret=new int[map.size()];
    	int pos=0;
    	for (int i: map.keySet())
    		ret[pos++]=i;
    	return ret;
    }
    /**
	 * Return the character span of the with clause, or null if there is none
	 */
	public static Pair<Integer, Integer> getWithClauseSpan(String input) {
		// Returns only the first span found; the span set is unordered, so with several with
		// clauses any one may be returned.
		SqlRecognizer o=new SqlRecognizer();
		Map<Integer, String> ret=new TreeMap<>();
		List<LexerToken> src=Lexer.parse(input);
		Map<String, Set<Long>> output = o.recognize(input, src, "withClause");
		for (String symbol: output.keySet()) {
			if ("withClause".equals(symbol)) {
				for (Long interval: output.get(symbol)) {
					int from=Service.lX(interval);
					int to=Service.lY(interval);
					return new Pair<Integer, Integer>(from, to);
				}
			}
		}
		return null;
	}
    
	/**
	 * Trims and removes one pair of enclosing braces; "{}" of length 2 is kept as is.
	 */
	private static String massage(String input) {
		input=input.trim();
		if (2 < input.length() && input.startsWith("{") && input.endsWith("}"))
			input=input.substring(1, input.length()-1);
		return input;
	}
	/**
	 * Constraint Clause primitives need to be identity preserving
	 * and there is no tree node allowing child nodes only within the ConstraintClause primitive
	 * Recursive Descendants also will not work controloverride scenario.
	 * @param input
	 * @return need a list primitives in Constraint Clause without any duplicates.
	 */
	public static LinkedList<String> getConstraintClausePrimitives(String input) {
		List<LexerToken> src = Lexer.parse(input);
		ParseNode root = SqlEarley.getInstance().parse(src);
		LinkedList<String> ret = new LinkedList<String>();
		// Duplicates are dropped across all constraint clauses while the first-seen order is kept.
		for (ParseNode child : root.descendants()) {
			if (child.contains("constraint_clauses")) {
				for (ParseNode column : child.descendants()) {
					if (column.contains("column")) {
						String col = column.content(src);
						if (!ret.contains(col)) {
							ret.add(col);
						}
					}
				}
			}
		}
		return ret;
	}
	/**
	 * Roles take priority; user fragments are returned only when no role is found.
	 */
	public static Map<Integer, String> getUserOrRole(String input) {
		Map<Integer, String> ret=fragmentAtLocation(input, "role");
		if (0 < ret.size())
			return ret;
		return fragmentAtLocation(input, "user");
	}
	public List<String> getObjectNames() {
		return names;
	}
	/* Return only the first object owner (by position).*/
	public List<String> getObjectOwners() {
		List<String> ret=new LinkedList<>();
		for (int begin: char2owner.keySet()) {
			String tmp=char2owner.get(begin);
			ret.add(tmp);
			break;
		}
		return ret;
	}
	/**
	 * Wraps every mention of a known owner, as a qualifier before "." or as the schema part of a
	 * quoted "owner.name" argument after ">" or "(", with prefix and suffix.
	 */
	public String sugarcoatOwners(String prefix, String suffix) {
		Substitutions s=new Substitutions(input);
		Set<String> owners=new LinkedHashSet<>();
		for (int begin: char2owner.keySet()) {
			// Names are compared case-normalized so that quoted and unquoted spellings of the same
			// owner match.
			owners.add(DbObjNames.handleMixedCase(char2owner.get(begin)));
		}
		LexerToken prior=null;
		for (LexerToken token: src) {
			if (".".equals(token.content) && (prior.type==Token.IDENTIFIER || prior.type==Token.DQUOTED_STRING)) {
				String candidate=DbObjNames.handleMixedCase(prior.content);
				if (owners.contains(candidate)) {
					s.replace(prior.begin, prior.end, prefix+candidate+suffix);
				}
			} else
			if (token.type==Token.QUOTED_STRING && (">".equals(prior.content) || "(".equals(prior.content))) {
				String value=token.content.substring(1, token.content.length()-1);
				int pos=value.indexOf('.');
				if (pos<0) 
					continue; // not a schema namespace
				String candidate=value.substring(0, pos);
				candidate=DbObjNames.handleMixedCase(candidate);
				if (owners.contains(candidate)) {
					// token.begin+1 skips the opening quote, so only the schema part inside the
					// literal is replaced.
					s.replace(token.begin+1, token.begin+1+pos, prefix+candidate+suffix);
				}
			}
			prior=token;
		}
		// Substitutions applies all replacements against the original offsets, so earlier
		// replacements do not shift later ones.
		return s.transformInput();
	}
	public String getObjectType(String name) {
		String ret=objects.get(name);
		if (null!=ret)
			return ret;
		// Retry with the case-normalized name
		return objects.get(Service.handleMixedCase(name));
	}
	/**
	 * Matched against the whole name or a name followed by "(", so "VARCHAR2(10)" counts as
	 * built-in.
	 */
	static String[] builtInTypePrefixes=new String[]{
			 "CHAR", "VARCHAR", "NCHAR", "NVARCHAR", "DATE", "TIMESTAMP", "INTERVAL", 
			 "BLOB", "CLOB", "NCLOB", "BFILE", "LONG", "RAW", "NUMBER", "FLOAT", "BINARY", "ROWID", 
			 "UROWID", "VARCHAR2", "MLSLABEL", "UROWID", "DBMS_ID",  "DBMS_QUOTED_ID", "DBMS_ID_30", "DBMS_QUOTED_ID_30", "DBMS_ID_128",
			 // even more datatypes 
			 "VARCHAR", "STRING", "LONG", "RAW", "\"LONG RAW\"", "ROWID", "CHAR", "CHARACTER", "\"CHARACTER VARYING\"", "\"CHAR VARYING\"", "\"NATIONAL CHARACTER\"", "\"NATIONAL CHAR\"", "\"NCHAR\"", 
			 "\"NVARCHAR2\""
	};
	 static String [] standard=new String[]{
			"COALESCE", "COMMIT", "COMMIT_CM", "COMPOSE", "CONCAT", "CONTINUE", "CONVERT", "COS", "COSH", "CUBE", 
			"CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "DBTIMEZONE", "DECODE", 
			"DECOMPOSE", "DEREF", "DUMP", "EMPTY_BLOB", "EMPTY_CLOB", "EXISTS", "EXP", "FLOOR", "FROM_TZ", "GLB", 
			"GREATEST", "GREATEST_LB", "GROUPING", "HEXTORAW", "INITCAP", "INSTR", "INSTR2", "INSTR4", "INSTRB", 
			"INSTRC", "ISNCHAR", "IS_JSON", "IS_NOT_JSON", "JSON_ARRAY", "JSON_EQUAL", "JSON_EXISTS", "JSON_OBJECT", 
			"JSON_QUERY", "JSON_SCALAR", "JSON_SERIALIZE", "JSON_VALUE", "LAST_DAY", "LEAST", "LEAST_UB", "LENGTH", 
			"LENGTH2", "LENGTH4", "LENGTHB", "LENGTHC", "LEVEL", "LN", "LOCALTIME", "LOCALTIMESTAMP", "LOG", "LOWER", 
			"LPAD", "LTRIM", "LUB", "MONTHS_BETWEEN", "NANVL", "NCHARTOROWID", "NCHR", "NEW_TIME", "NEXT_DAY", "NHEXTORAW", 
			"NLSSORT", "NLS_CHARSET_DECL_LEN", "NLS_CHARSET_ID", "NLS_CHARSET_NAME", "NLS_INITCAP", "NLS_LOWER", "NLS_UPPER", 
			"NULLFN", "NULLIF", "NUMTODSINTERVAL", "NUMTOYMINTERVAL", "NVL", "NVL2", "POWER", "RAWTOHEX", "RAWTONHEX", 
			"REF", "REGEXP_COUNT", "REGEXP_INSTR", "REGEXP_LIKE", "REGEXP_REPLACE", "REGEXP_SUBSTR", "REMAINDER", 
			"REPLACE", "ROLLBACK_NR", "ROLLBACK_SV", "ROLLUP", "ROUND", "ROUND_TIES_TO_EVEN", "ROWID ", "ROWIDTOCHAR", 
			"ROWIDTONCHAR", "ROWLABEL", "ROWNUM", "RPAD", "RTRIM", "SAVEPOINT", "SESSIONTIMEZONE", "SET", 
			"SET_TRANSACTION_USE", "SIGN", "SIN", "SINH", "SOUNDEX", "SQLCODE", "SQLERRM", "SQRT", "SUBSTR", "SUBSTR2", 
			"SUBSTR4", "SUBSTRB", "SUBSTRC", "SYS$LOB_REPLICATION", "SYSDATE", "SYSTIMESTAMP", "SYS_AT_TIME_ZONE", 
			"SYS_CONTEXT", "SYS_EXTRACT_UTC", "SYS_GUID", "SYS_LITERALTODATE", "SYS_LITERALTODSINTERVAL", 
			"SYS_LITERALTOTIME", "SYS_LITERALTOTIMESTAMP", "SYS_LITERALTOTZTIME", "SYS_LITERALTOTZTIMESTAMP", 
			"SYS_LITERALTOYMINTERVAL", "TAN", "TANH", "TO_ANYLOB", "TO_BINARY_DOUBLE", "TO_BINARY_FLOAT", "TO_BLOB", 
			"TO_BOOLEAN", "TO_CHAR", "TO_CLOB", "TO_DATE", "TO_DSINTERVAL", "TO_LABEL", 
			"TO_MULTI_BYTE", "TO_NCHAR", "TO_NCLOB", "TO_NUMBER", "TO_RAW", "TO_SINGLE_BYTE", "TO_TIME", "TO_TIMESTAMP", 
			"TO_TIMESTAMP_TZ", "TO_TIME_TZ", "TO_YMINTERVAL", "TRANSLATE", "TRIM", "TRUNC", "TZ_OFFSET", "UID", 
			"UNISTR", "UPPER", "UROWID ", "USER", "USERENV", "VALUE", "VSIZE", "XOR"};
	    static String[] dbms_standard=new String[]{
			"APPLYING_CROSSEDITION_TRIGGER", "INSTANCE_NUM", "ROLLBACK_SV", "CLIENT_IP_ADDRESS", "IS_ALTER_COLUMN", 
			"SAVEPOINT", "COMMIT", "IS_CREATING_NESTED_TABLE", "SERVER_ERROR", "COMMIT_CM", "IS_DROP_COLUMN", 
			"SERVER_ERROR_DEPTH", "DATABASE_NAME", "IS_SERVERERROR", "SERVER_ERROR_MSG", "DELETING", "LOGIN_USER", 
			"SERVER_ERROR_NUM_PARAMS", "DES_ENCRYPTED_PASSWORD", "ORA_MAX_NAME_LEN_SUPPORTED", 
			"SERVER_ERROR_PARAM", "DICTIONARY_OBJ_NAME", "ORIGINAL_SQL_TXT", "SET_TRANSACTION_USE", 
			"DICTIONARY_OBJ_NAME_LIST", "PARTITION_POS", "SQL_TXT", "DICTIONARY_OBJ_OWNER", "PRIVILEGE_LIST", 
			"SYSEVENT", "DICTIONARY_OBJ_OWNER_LIST", "RAISE_APPLICATION_ERROR", "SYS_GETTRIGGERSTATE", 
			"DICTIONARY_OBJ_TYPE", "REVOKEE", "UPDATING", "GRANTEE", "ROLLBACK_NR", "WITH_GRANT_OPTION", 
			"INSERTING"
	};
	public List<String> getReferencedTypes() {
		List<String> ret=new LinkedList<>();
	    // Filters built-in types, standard functions and DUAL, then removes SYS-qualified and
	    // DBMS_SQL references and duplicates.
	    NEXT:for (String t: dependentObjects) {
			for (String b: builtInTypePrefixes)
				if (t.toUpperCase().equals(b) || t.toUpperCase().startsWith(b+"("))
					continue NEXT;
			for (String b: standard)
				if (t.toUpperCase().equals(b))
					continue NEXT;
			for (String b: dbms_standard)
				if (t.toUpperCase().equals(b))
					continue NEXT;
			if (t.toUpperCase().equals("DUAL"))
				continue; // we can live without listing that table
			int dot=t.indexOf('.');
			String prefix=null;
			try {
				 // For a name without a dot, dot is -1, substring throws and prefix stays null, so
				 // only the postfix test applies to the whole name.
				 prefix = t.substring(0, dot);
			} catch (Exception e) {
			}
			String postfix = t.substring(dot+1);
			if (!"SYS".equalsIgnoreCase(prefix) && !"DBMS_SQL".equalsIgnoreCase(postfix)) {
				if (!ret.contains(t))
					ret.add(t);
			}
		}
		return ret;
	}
    /** Return all positions of return clauses
     */
    public static int[] getReturns(String input) {
		Map<Integer, String> map=fragmentAtLocation(input, "return");
    	int[] ret=new int[map.size()];
    	int pos=0;
    	for (int i: map.keySet())
    		ret[pos++]=i;
    	return ret;
    }
    /** Redact "identified by" and Datapump related passwords */
    public static String reductPwd(String stmt) {
   	 String ret = stmt;
   	 try {
    	List<LexerToken> src=Lexer.parse(ret);
    	ParseNode root=null;
    	// Reverse order applies replacements from the end of the string first, so earlier offsets
    	// stay valid as lengths change.
    	Map<Integer, String> map = new TreeMap<Integer, String>(Collections.reverseOrder());
    	boolean sawDP = false, sawMinus = false, sawPwd = false;
    	boolean sawIdentified = false, sawBy = false;
    	boolean sawSlash = false;
    	int pos = -1;
    	for (LexerToken t: src) {
			pos++;
			// After "identified by" or "/", the token is masked only if the parse tree marks it as
			// password_value; the tree is built lazily once.
			if (sawBy | sawSlash) {// we are behind "identified by", or on a slash, i.e., not on begin of a statement
				sawBy = false;
				sawSlash = false;
				if (null==root)
					root=SqlEarley.getInstance().parse(src);
				ParseNode leafAtPos = root.leafAtPos(pos);
				if (null != leafAtPos && leafAtPos.contains("password_value")) {
					map.put(t.begin, t.content);
				}
				continue;
			}
			// The token after "-enp" or "-encryptionpassword" in a data pump command is masked
			// without consulting the parse tree.
			if (sawPwd) {// we see "-enp" or "-encryptionpassword", so the next token is the value of the password to obfuscate
				sawMinus = false;
				sawPwd = false;
				map.put(t.begin, t.content);
				continue;
			}
			if (sawMinus) {
				if ("enp".equalsIgnoreCase(t.content) || "encryptionpassword".equalsIgnoreCase(t.content)) {
					sawPwd = true;
					continue;
				}
				sawMinus = false;
				continue;
			}
			if (sawDP && "-".equalsIgnoreCase(t.content)) {
				sawMinus = true;
				continue;
			}
			if ("dp".equalsIgnoreCase(t.content) || 
					"dpu".equalsIgnoreCase(t.content) || 
					"dpum".equalsIgnoreCase(t.content) || 
					"dpump".equalsIgnoreCase(t.content) ||
					"datapump".equalsIgnoreCase(t.content)) {
				sawDP = true;
				continue;
			}
			if ("identified".equalsIgnoreCase(t.content)) {
				sawIdentified = true;
				sawBy = false;
				continue;
			}
			if ("by".equalsIgnoreCase(t.content)) {
				if (sawIdentified) {
					sawBy = true;
					sawIdentified = false;
					continue;
				}
				sawIdentified = false;
				sawBy = false;
			}
			if ("/".equalsIgnoreCase(t.content)) {
				sawSlash=true;
				continue;
			}
		}
    	for (int key: map.keySet()) {
    		String pwd = map.get(key);
    		// Values starting with "&" are substitution variables and stay visible.
    		if (pwd.startsWith("&"))
    			continue;
    		ret =  ret.substring(0, key) + Service.identln(6,"","*") + ret.substring(key+pwd.length());
    	}
   	 } catch (Exception e) {
   		 
   	 }
   	return ret;
    }
    /** Redact by obfuscating. If we knew AST, we do not need obfuscation. But at this time, we
     * have neither an AST, nor applicable/usable, e.g, processor. Hence, obfuscation on the token level.
     * 
     * @param stmt the statement to be filtered for wallet and private key passwords
     * @return  the statement in obfuscated form 
     */
   public static String reductBTPwd(String stmt) {
	  String ret= stmt;
      try {
    	  	List<LexerToken> src = Lexer.parse(ret);
    		ParseNode root = null;
    		// Reverse key order keeps offsets of earlier tokens valid while replacing.
    		Map<Integer, String> map = new TreeMap<Integer, String>(Collections.reverseOrder());
    		boolean sawWalletPassword = false, sawPrivateKeyPassword = false;
    		boolean sawOrapki = false, sawOrapkiPwd = false;
    		boolean sawOrapkiPvtKeyPwd = false;
    		int pos = -1;
    		for (LexerToken t : src) {
    			pos++;
    			if (sawWalletPassword || sawPrivateKeyPassword || sawOrapkiPwd || sawOrapkiPvtKeyPwd) {
    				sawWalletPassword = false;
    				sawPrivateKeyPassword = false;
    				sawOrapkiPvtKeyPwd = false;
    				sawOrapkiPwd = false;
    				map.put(t.begin, t.content);
    				continue;
    			}
    			if ("walletPw".equalsIgnoreCase(t.content) || "wallet_password".equalsIgnoreCase(t.content)) {// key of walletpassword 
    															// redacted independent of position w.r.t. orapki
    				sawWalletPassword = true;
    				continue;
    			}
    			if ("walletPvtKeyPw".equalsIgnoreCase(t.content)
    					|| "wallet_private_key_password".equalsIgnoreCase(t.content)) { // key of private key password. 
    																						// Redacted independent of position w.r.t. orapki
    				sawPrivateKeyPassword = true;
    				continue;
    			}
    			if ("orapki".equalsIgnoreCase(t.content)) { // find wallet pwd where username/pwd are given in orapki substring
    				sawOrapki = true;
    				continue;
    			}
    			if ("pwd".equalsIgnoreCase(t.content)) { // key of wallet password in orapki substring
    				if (sawOrapki) {// int set sawOrapki to false for later use, so don't reset here.
    					sawOrapkiPwd = true;
    				}
    				continue;
    			}
				if ("pvtkeypwd".equalsIgnoreCase(t.content)) {
					if (sawOrapki) {// int set sawOrapki to false for later use, so don't reset here.
						sawOrapkiPvtKeyPwd = true;
					}
				}
    		}
    		for (int key : map.keySet()) {
    			String pwd = map.get(key);
    			if (pwd.startsWith("&"))
    				continue;
    			ret = ret.substring(0, key) + Service.identln(6, "", "*") + ret.substring(key + pwd.length());
    			sawOrapki = false;
    		}
    	} catch (Exception e) {
      
    	}
    	return ret;
    }
	public Map<Integer, String> getObjectReferences() {
		return referencedObjects;
	}
    /**
     * Collects only outermost sql_statement nodes; a statement nested in another statement is not
     * added separately.
     */
    public static List<ParseNode> statements(ParseNode root) {
    	List<ParseNode> ret=new ArrayList<ParseNode>();
    	if (root.contains(SqlEarley.getInstance().sql_statement)) {
			if (null==root.parent() || !root.parent().contains(SqlEarley.getInstance().sql_statement))
    			ret.add(root);
    	}
    	for (ParseNode child: root.children())
    		ret.addAll(statements(child));
    	return ret;
    }

 	// Plugin: collect table names.
 	private List<String> tables=new LinkedList<>();
 	// Plugin: collect databases.
 	private List<String> databases=new LinkedList<>();
 	private Map<String, String> objects=new HashMap<>();
 	private LinkedList<String> names=new LinkedList<>();
    public void  allTables(Parsed target, Map<String, ParseNode> tuple) {
    	ParseNode node = tuple.get("tableFrom");
		String name = target.getSrc().get(node.from).content;
		if (!tables.contains(name))
			tables.add(name);
    	add(name);
    }
    public void  objects(Parsed target, Map<String, ParseNode> tuple) {
    	ParseNode node = tuple.get("object_name");
		String name=target.content(node);
		// Quoted literal names and types have their enclosing single quotes removed.
		if ('\''==name.charAt(0))
			name=name.substring(1, name.length()-1);
		ParseNode t=tuple.get("object_type");
		String type=target.getSrc().get(t.from).content;
		if ('\''==type.charAt(0))
			type=type.substring(1, type.length()-1);
		// The first type seen for a name wins, and names keep their first-seen order.
		if (!objects.containsKey(name)) {
			objects.put(name, type);
			names.add(name);
		}
	}
    /** One-to-one owner mention to Substitutions, no logic here */
	private Map<Integer, String> char2owner=new TreeMap<>();
    public void  owners(Parsed target, Map<String, ParseNode> tuple) {
    	ParseNode node = tuple.get("owner");
    	int offset=target.getSrc().get(node.from).begin;
		String owner=target.content(node);
    	char2owner.put(offset, owner);
	}
    public void schemasInArguments(Parsed target, Map<String, ParseNode> tuple) {
		ParseNode node = tuple.get("value");
		String value = target.content(node);
		value = value.substring(1,value.length()-1);
		// The +1 skips the opening quote so the offset points at the first character inside the
		// literal.
		int offset = target.getSrc().get(node.from).begin + 1;
		int pos = value.indexOf(".");
		// Without a dot the whole value is recorded; with a dot the entry is overwritten by the
		// schema part.
		char2owner.put(offset, value);
		if (0 > pos){// if the value only contains name of procedure(no schema name)
			return;
		}
		String owner = value.substring(0, pos);
		char2owner.put(offset, owner);
	}
    /*
	 * Names of referenced objects
	 */
	private List<String> dependentObjects=new LinkedList<>();
	/** For now, we call owner.type.name referenced objects */
    public void references(Parsed target, Map<String, ParseNode> tuple) {
		ParseNode node = tuple.get("type");
		String name = node.content(target.getSrc());
		// A single-token name followed by "." gets the next token appended, forming "owner.name".
		if (node.from+1==node.to && node.to<target.getSrc().size()-1) {
			LexerToken dot = target.getSrc().get(node.to);
			if (null!=dot && ".".equals(dot.content))
				name+="."+target.getSrc().get(node.to+1).content;
		}
		add(name);
	}
	/**
	 * Unqualified and qualified forms of one name are treated as the same object; a qualified name
	 * replaces an earlier unqualified one, while an unqualified name after a qualified one is
	 * dropped.
	 */
	private void add(String name) {
		// imprecise heuristics, case-insensitive, no difference between owner.function and function.subfunction
		int iName=name.indexOf('.');
		String delete=null;
		String add = name;
		for (String cmp: dependentObjects) {
			int iCmp=cmp.indexOf('.');
			if (0>iName && 0>iCmp || 0<iName && 0<iCmp) {
				if (Service.handleMixedCase(name).equals(Service.handleMixedCase(cmp))) { 
					add=null;
					break;
				}
			} else {
				if (0>iName && 0<iCmp) {
					String cmp2=cmp.substring(iCmp+1);
					if (Service.handleMixedCase(name).equals(Service.handleMixedCase(cmp2))) {
						add=null;
						break;
					}
				} else
				if (0>iCmp && 0<iName) {
					String name2=name.substring(iName+1);
					if (Service.handleMixedCase(name2).equals(Service.handleMixedCase(cmp))) {
						add=name;
						delete=cmp;
						break;
					}
				}
			}
		}
		if (null!=add)
			dependentObjects.add(add);
		if (null!=delete) {
			dependentObjects.remove(delete);
		}
	}
    private Set<String> localNames=new TreeSet<>();
	public void  local_names(Parsed target, Map<String, ParseNode> tuple) {
		ParseNode node = tuple.get("object");
		String name=node.content(target.getSrc());
		localNames.add(name);
	}
	public void  global_names(Parsed target, Map<String, ParseNode> tuple) {
		ParseNode node = tuple.get("object");
		String name=node.content(target.getSrc());
		for (String cmp:localNames) {
			// Local names and their members, such as "loc" and "loc.x", are not counted as global
			// references.
			if (name.equals(cmp) || name.startsWith(cmp+"."))
				return;
		}
		referencedObjects.put(target.getSrc().get(node.from).begin, name);
		
	}
	private Map<Integer, String> referencedObjects=new TreeMap<>();
	public void  execute_immediate(Parsed target, Map<String, ParseNode> tuple) {
		ParseNode node = tuple.get("node");
		// The dynamic SQL literal is recognized on its own, and positions found there are shifted
		// by the literal's start offset into the outer text.
		String code = target.getSrc().get(node.from).content;
		code = code.substring(1, code.length()-1);
		int offset=target.getSrc().get(node.from).begin;
		SqlRecognizer r=new SqlRecognizer(code);
		Map<Integer, String> objects = r.getObjectReferences();
		for (int pos: objects.keySet()) {
			referencedObjects.put(pos+offset, objects.get(pos));
		}
	}
	public void  database_names(Parsed target, Map<String, ParseNode> tuple) {
		ParseNode node = tuple.get("name");
		String name=node.content(target.getSrc());
		if (!databases.contains(name))
			databases.add(name);
	}
	final static String path="/oracle/dbtools/app/";
}
