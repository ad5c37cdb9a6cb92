package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.ParsingCancelled;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.mysql.MysqlEarley;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.util.Service;

public class MySQLScriptParser extends ScriptParser implements IScriptParser {
    private static final int MYSQL_LEXER_FLAGS = 305;

    /**
     * Creates a MySQL parser over a reader.
     *
     * @param rdr input reader
     */
    public MySQLScriptParser(Reader rdr) {
        super(rdr);
        try {
            earley = new MysqlEarley();
        } catch (Exception e) {}
        current_delimiter = DEFAULT_DELIMITER;
    }

    /**
     * Collects top-level SQL statement nodes recursively.
     *
     * @param root parser root node
     * @return statement nodes
     */
    @Override
    List<ParseNode> statements(ParseNode root) {
        List<ParseNode> ret = new ArrayList<ParseNode>();
        if (root.contains("sqlStatement")) {
            ret.add(root);
        } else {
            for (ParseNode child : root.children()) {
                ret.addAll(statements(child));
            }
        }
        return ret;
    }

    /**
     * Parses the whole raw SQL input on demand.
     *
     * @return true when Earley parsing should be attempted
     */
    @Override
    boolean lazyLex() {
        String rawSQL = getRawSQL();
        if (1000000 < rawSQL.length()) {
            return false;
        }
        if (src == null) {
            src = new ArrayList<LexerToken>();
            fullSrc = new ArrayList<LexerToken>();
            try {
                new Lexer().doParse(rawSQL, MYSQL_LEXER_FLAGS, "", (ArrayList<LexerToken>) src,
                        (ArrayList<LexerToken>) fullSrc, null);
            } catch (ParsingCancelled e) {
                return false;
            }
        }
        if (lineMap == null) {
            lineMap = Service.lineMap(rawSQL);
        }
        return true;
    }

    private LinkedList<Integer> splits = new LinkedList<Integer>();
    private int offset = 0;
    private MysqlEarley earley;
    static final String DELIMITER = "DELIMITER";
    static final String DEFAULT_DELIMITER = ";";
    String current_delimiter;

    /**
     * Returns the next parsed MySQL command, falling back to the base parser when MySQL parsing is not possible.
     *
     * @return next command or null at end of input
     * @throws IOException when reader access fails
     */
    @Override
    public ISQLCommand next() throws IOException {
        // The Earley path runs only while lexing succeeded and no earlier call gave up; once
        // bailOut is set, every later call uses the line-based fallback, which tracks DELIMITER
        // changes itself.
        if (lazyLex() && (bailOut == null || !bailOut)) {
            try {
                if (root == null) {
                    root = earley.parse(src);
                }
                // A non-null topLevel means the whole input did not parse as one tree, so the
                // AssertionError moves this and all later calls to the fallback parser.
                if (root.topLevel != null)
                    throw new AssertionError("Parse Error");
                if (stmts == null) {
                    stmts = statements(root);
                    // Tokens with no statement nodes means the grammar did not recognize the
                    // input, so this is treated as a parse failure; input with no tokens simply
                    // yields no statements.
                    if (0 == stmts.size() && 0 < src.size()) {
                        throw new AssertionError("Parse Error");
                    }
                }
                // Each returned command records its end offset in splits, so scanning resumes just
                // past the previous command. Offset is not kept from the inner loop, since that
                // loop may have advanced it past skipped characters.
                if (0 < splits.size()) {
                    offset = splits.getLast() + 1;
                }
                SQLCommand ret = null;
                while (true) {
                    try {
                        // all the comments and whitespace got eaten so we are done.
                        if (getRawSQL().length() <= offset)
                            return null;
                        // Offset moves one character at a time; whitespace, incomplete tokens and
                        // offsets inside no statement are skipped by falling through to offset++.
                        LexerToken t = Lexer.getTokenAtCharOffset(fullSrc, offset);
                        if (t.type != Token.WS && t.type != Token.INCOMPLETE) {
                            if (t.type == Token.COMMENT || t.type == Token.LINE_COMMENT) {
                                SQLCommand.StmtType stmtType = t.type == Token.COMMENT
                                        ? SQLCommand.StmtType.G_C_MULTILINECOMMENT
                                        : SQLCommand.StmtType.G_C_COMMENT;
                                ret = new SQLCommand(stmtType, SQLCommand.StmtSubType.G_S_COMMENT_PLUS,
                                        SQLCommand.StmtResultType.G_R_NONE, false, Restricted.Level.NONE);
                                ret.setOrigSQL(t.content);
                                ret.setModifiedSQL(t.content);
                                ret.setOrigStartLine(Service.charPos2LineNo0(lineMap, t.begin));
                                ret.setOrigEndLine(Service.charPos2LineNo0(lineMap, t.end));
                                splits.add(t.end);
                                return ret;
                            } else {
                                ParseNode stmt = null;
                                // find the range in the next statement
                                for (ParseNode tmp : stmts) {
                                    // if offset is in the range of this statement we are good
                                    if (src.get(tmp.from).begin <= offset && offset < src.get(tmp.to - 1).end) {
                                        stmt = tmp;
                                        break;
                                    }
                                }
                                if (stmt != null) {
                                    String rawSql = getRawSQL();
                                    String sql = rawSql.substring(src.get(stmt.from).begin,
                                            src.get(stmt.to - 1).end);
                                    // A routine body or DELIMITER command is followed by its own
                                    // terminator node; the text is widened to include it so the
                                    // echoed command keeps that terminator.
                                    ParseNode next = root.leafAtPos(stmt.to);
                                    if ((isMySQLRoutineCreate(stmt) && next != null && next.contains("';'"))
                                            || (stmt.contains("utilityStatement")
                                                    && src.get(stmt.from).content.equalsIgnoreCase(DELIMITER)
                                                    && next != null && next.contains("delimiter"))) {
                                        sql = rawSql.substring(src.get(stmt.from).begin,
                                                src.get(next.to - 1).end);
                                    }
                                    ret = parsedMySQLCommand(stmt, src);
                                    if (ret.getStmtType() == SQLCommand.StmtType.G_C_SQL
                                            && ret.getStmtSubType() == SQLCommand.StmtSubType.G_S_EXECUTE) {
                                        ret.setStmtType(SQLCommand.StmtType.G_C_PLSQL);
                                        ret.setStmtSubType(SQLCommand.StmtSubType.G_S_CALL);
                                    } else if (ret.getStmtSubType() == SQLCommand.StmtSubType.G_S_USE) {
                                        ret.setStmtType(SQLCommand.StmtType.G_C_SQL);
                                    }
                                    ret.setOrigSQL(sql);
                                    ret.setModifiedSQL(sql);
                                    ret.setOrigStartLine(
                                            Service.charPos2LineNo0(lineMap, src.get(stmt.from).begin));
                                    ret.setOrigEndLine(
                                            Service.charPos2LineNo0(lineMap, src.get(stmt.to - 1).begin));
                                    splits.add(src.get(stmt.to - 1).end);
                                    return ret;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    // move along we get lost and just dance around looking for end of comment or end of string
                    offset++;
                }
            } catch (AssertionError e) {
                bailOut = true;
            }
        }
        ISQLCommand cmd = null;
        boolean custom_parsing = false;
        // The base parser splits on ";" unless a DELIMITER command has set another terminator;
        // then customFindEndOfStatement does the splitting.
        if (current_delimiter.equals(DEFAULT_DELIMITER)) {
            custom_parsing = false;
            customParsing(false);
            cmd = super.next();
        } else {
            custom_parsing = true;
            customParsing(true);
            cmd = super.next();
        }
        if (cmd == null)
            return null;

        trimLeadingFallbackWhitespace(cmd);
        cmd = normalizeFallbackMySQLCommand(cmd);

        if (cmd.getStmtType() == SQLCommand.StmtType.G_C_SQL
                && cmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_EXECUTE) {
            cmd.setStmtType(SQLCommand.StmtType.G_C_PLSQL);
            cmd.setStmtSubType(SQLCommand.StmtSubType.G_S_CALL);
        } else if (cmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_DELIMITER && !custom_parsing) {
            String delimiter = getDelimiter(cmd.getSQLOrig());
            if (delimiter != null && delimiter.length() > 0) {
                current_delimiter = delimiter;
            }
        } else if (cmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_USE) {
            cmd.setStmtType(SQLCommand.StmtType.G_C_SQL);
        }
        return cmd;
    }

    /**
     * Reparses fallback commands when MySQL syntax can be recognized from the original command text.
     *
     * @param cmd command returned by the fallback parser
     * @return MySQL command when recognized, otherwise the original command
     */
    private ISQLCommand normalizeFallbackMySQLCommand(ISQLCommand cmd) {
        if (!isFallbackUnknownCommand(cmd)) {
            return cmd;
        }
        SQLCommand parsed = parseFallbackMySQLCommand(cmd);
        // Only a result classified as SQL replaces the fallback command; anything else keeps the
        // fallback classification.
        if (parsed != null && parsed.getStmtType() == SQLCommand.StmtType.G_C_SQL) {
            copyFallbackCommandState(cmd, parsed);
            return parsed;
        }
        return cmd;
    }

    /**
     * Recognizes the delegated command cases that the MySQL parser may actually understand.
     *
     * @param cmd command returned by the fallback parser
     * @return true when cmd should be retried as MySQL syntax
     */
    private boolean isFallbackUnknownCommand(ISQLCommand cmd) {
        return cmd.getStmtType() == SQLCommand.StmtType.G_C_SQLPLUS
                && cmd.getRestrictedLevel() == Restricted.Level.UNKNOWN && (cmd
                        .getStmtSubType() == SQLCommand.StmtSubType.G_S_UNKNOWN
                        || cmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_SET_UNKNOWN);
    }

    /**
     * Reparses the original command text as an isolated MySQL statement.
     *
     * @param cmd command returned by the fallback parser
     * @return MySQL command, or null when syntax is not recognized
     */
    private SQLCommand parseFallbackMySQLCommand(ISQLCommand cmd) {
        String sql = mysqlParseText(cmd);
        if (sql == null || sql.trim().isEmpty() || earley == null) {
            return null;
        }
        ArrayList<LexerToken> commandSrc = new ArrayList<LexerToken>();
        ArrayList<LexerToken> commandFullSrc = new ArrayList<LexerToken>();
        try {
            new Lexer().doParse(sql, MYSQL_LEXER_FLAGS, "", commandSrc, commandFullSrc, null);
            if (commandSrc.isEmpty()) {
                return null;
            }
            ParseNode commandRoot = earley.parse(commandSrc);
            if (commandRoot.topLevel != null) {
                return null;
            }
            List<ParseNode> commandStatements = statements(commandRoot);
            // Exactly one statement is needed so the reparsed command maps one-to-one onto the
            // fallback command.
            if (commandStatements.size() != 1) {
                return null;
            }
            return parsedMySQLCommand(commandStatements.get(0), commandSrc);
        } catch (ParsingCancelled | AssertionError | RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns command text with terminator shape that MySQL parsing can consume.
     *
     * @param cmd command returned by the fallback parser
     * @return SQL text suitable for isolated MySQL parsing
     */
    private String mysqlParseText(ISQLCommand cmd) {
        String sql = cmd.getSQLOrig();
        String terminator = cmd.getStatementTerminator();
        // The fallback parser strips the terminator from the text, and the grammar expects it, so
        // it is appended unless already there. For "SET x=1" with terminator ";", the parsed text
        // is "SET x=1;".
        if (terminator != null && !terminator.isEmpty() && sql != null && !sql.trim().endsWith(terminator)) {
            return sql + terminator;
        }
        return sql;
    }

    /**
     * Copies user-visible metadata from the original fallback command to the MySQL command.
     *
     * @param source command returned by the fallback parser
     * @param target parsed MySQL command
     */
    private void copyFallbackCommandState(ISQLCommand source, SQLCommand target) {
        target.setOrigSQL(source.getSQLOrig());
        target.setModifiedSQL(source.getSql());
        target.setOrigStartLine(source.getStartLine());
        target.setOrigEndLine(source.getEndLine());
        target.setStatementTerminator(source.getStatementTerminator());
        target.setProperty("ECHOABLE_STATEMENT_TERMINATOR", source.getProperty("ECHOABLE_STATEMENT_TERMINATOR"));
        target.setIsComplete(source.isComplete());
    }

    /**
     * Removes leading whitespace from parsed command text.
     *
     * @param cmd command whose original text should start at the query
     */
    private void trimLeadingFallbackWhitespace(ISQLCommand cmd) {
        String sqlOrig = cmd.getSQLOrig();
        // Comments and whitespace are not tokens, so the first token's begin is where the query
        // starts. Text with no tokens is left as it is.
        List<LexerToken> src = Lexer.parse(sqlOrig);
        if (src.isEmpty()) {
            return;
        }
        String trimmed = sqlOrig.substring(src.get(0).begin);
        cmd.setSQLOrig(trimmed);
        cmd.setModifiedSQL(trimmed);
    }

    /**
     * Converts a parse tree statement node into SQL command metadata.
     *
     * @param stmt statement parse node
     * @param tokens source token list
     * @return parsed SQL command
     */
    private SQLCommand parsedMySQLCommand(ParseNode stmt, List<LexerToken> tokens) {
        SQLCommand ret = null;
        String firstToken = tokens.get(stmt.from).content.toLowerCase();
        try {
            // A statement of one token makes stmt.from + 1 out of range; then, as when no
            // multi-token entry matches, the single-token tables are consulted.
            String multitoken = firstToken + tokens.get(stmt.from + 1).content.toLowerCase();
            ret = SQLStatementTypes.multiToken.get(multitoken);
        } catch (Exception e) {
        }
        if (ret == null) {
            try {
                ret = SQLStatementTypes.spaceRequiredTokens.get(firstToken);
            } catch (Exception f) {
            }
            if (ret == null) {
                try {
                    ret = SQLStatementTypes.halfRecognizedMultiToken.get(firstToken);
                } catch (Exception f) {
                }
            }
        }
        // Grammar-based MySQL classification wins over the generic tables whenever the statement
        // is MySQL-specific or no table entry matched.
        if (ret == null || classifyAsMySQL(stmt, ret, tokens)) {
            ret = mysqlCommand(stmt, tokens);
        }
        return ret;
    }

    /**
     * Creates command metadata for a recognized MySQL-specific statement.
     *
     * @param stmt statement parse node
     * @param tokens source token list
     * @return MySQL SQL command
     */
    private SQLCommand mysqlCommand(ParseNode stmt, List<LexerToken> tokens) {
        boolean readsClientDisk = readsClientDisk(stmt, tokens);
        SQLCommand.StmtSubType subType = mysqlSubType(stmt, readsClientDisk);
        // Reading a local client file gets restriction level R4; every other MySQL statement is
        // unrestricted.
        Restricted.Level restrictedLevel = readsClientDisk ? Restricted.Level.R4
                : Restricted.Level.NONE;
        return new SQLCommand(SQLCommand.StmtType.G_C_SQL, subType, mysqlResultType(stmt), true,
                restrictedLevel);
    }

    /**
     * Picks the MySQL command subtype for a parse tree statement node.
     *
     * @param stmt statement parse node
     * @param readsClientDisk whether the statement imports client file data
     * @return MySQL command subtype
     */
    private SQLCommand.StmtSubType mysqlSubType(ParseNode stmt, boolean readsClientDisk) {
        if (readsClientDisk) {
            return SQLCommand.StmtSubType.G_S_MYSQL_RW_DISK;
        }
        if (stmt.contains("replaceStatement")) {
            return SQLCommand.StmtSubType.G_S_REPLACE;
        }
        return SQLCommand.StmtSubType.G_S_MYSQL;
    }

    /**
     * Picks the MySQL command result type for a parse tree statement node.
     *
     * @param stmt statement parse node
     * @return MySQL command result type
     */
    private SQLCommand.StmtResultType mysqlResultType(ParseNode stmt) {
        if (stmt.contains("replaceStatement")) {
            return SQLCommand.StmtResultType.G_R_DML;
        }
        return null;
    }

    /**
     * Determines whether a statement should be classified as MySQL-specific instead of by its initial
     * classification.
     *
     * @param stmt statement parse node
     * @param cmd initial classification
     * @param tokens source token list
     * @return true when the statement is MySQL-specific
     */
    private boolean classifyAsMySQL(ParseNode stmt, SQLCommand cmd, List<LexerToken> tokens) {
        if (isMySQLStoredObjectStatement(stmt, tokens)) {
            return true;
        }
        if (readsClientDisk(stmt, tokens) || stmt.contains("loadDataStatement")
                || stmt.contains("loadXmlStatement")) {
            return true;
        }
        if (stmt.contains("administrationStatement") && !stmt.contains("showStatement")) {
            return true;
        }
        if (stmt.contains("replicationStatement") || stmt.contains("preparedStatement")) {
            return true;
        }
        if (stmt.contains("transactionStatement")) {
            return true;
        }
        if (stmt.contains("utilityStatement") && !stmt.contains("simpleDescribeStatement")
                && !stmt.contains("fullDescribeStatement") && !stmt.contains("useStatement")) {
            return true;
        }
        // A statement the generic tables restrict at a known level is reclassified too, so it gets
        // the MySQL restriction and subtype rather than the generic one.
        return cmd.getRestrictedLevel() != Restricted.Level.NONE
                && cmd.getRestrictedLevel() != Restricted.Level.UNKNOWN;
    }

    /**
     * Determines whether a parse tree statement is a MySQL stored object definition.
     *
     * @param stmt statement parse node
     * @param tokens source token list
     * @return true when the statement defines or manages stored routines, triggers, or events
     */
    private boolean isMySQLStoredObjectStatement(ParseNode stmt, List<LexerToken> tokens) {
        return isMySQLRoutineCreate(stmt) || stmt.contains("createTrigger") || stmt.contains("createEvent")
                || stmt.contains("alterProcedure") || stmt.contains("alterFunction")
                || stmt.contains("alterEvent") || stmt.contains("dropProcedure")
                || stmt.contains("dropFunction") || stmt.contains("dropTrigger")
                || stmt.contains("dropEvent") || isMySQLStoredObjectShow(stmt, tokens);
    }

    /**
     * Determines whether a statement creates a MySQL routine.
     *
     * @param stmt statement parse node
     * @return true when the statement creates a procedure or function
     */
    private boolean isMySQLRoutineCreate(ParseNode stmt) {
        return stmt.contains("createProcedure") || stmt.contains("createFunction");
    }

    /**
     * Determines whether a statement shows a MySQL stored object definition.
     *
     * @param stmt statement parse node
     * @param tokens source token list
     * @return true when the statement is SHOW CREATE EVENT/FUNCTION/PROCEDURE/TRIGGER
     */
    private boolean isMySQLStoredObjectShow(ParseNode stmt, List<LexerToken> tokens) {
        boolean showSeen = false;
        boolean createSeen = false;
        for (int i = stmt.from; i < stmt.to; ++i) {
            String content = tokens.get(i).content;
            // Tokens must appear in the order SHOW, then CREATE, then an object keyword. Other
            // tokens between them are allowed, but CREATE must come right after SHOW.
            if (!showSeen) {
                showSeen = "show".equalsIgnoreCase(content);
            } else if (!createSeen) {
                createSeen = "create".equalsIgnoreCase(content);
            } else if ("event".equalsIgnoreCase(content) || "function".equalsIgnoreCase(content)
                    || "procedure".equalsIgnoreCase(content) || "trigger".equalsIgnoreCase(content)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines whether a load statement reads from client disk.
     *
     * @param stmt statement parse node
     * @param tokens source token list
     * @return true only for LOAD ... LOCAL INFILE
     */
    private boolean readsClientDisk(ParseNode stmt, List<LexerToken> tokens) {
        if (!stmt.contains("loadDataStatement") && !stmt.contains("loadXmlStatement")) {
            return false;
        }
        boolean localSeen = false;
        for (int i = stmt.from; i < stmt.to; ++i) {
            String content = tokens.get(i).content;
            if ("local".equalsIgnoreCase(content)) {
                localSeen = true;
            } else if ("infile".equalsIgnoreCase(content)) {
                // Only a LOCAL before INFILE counts; "LOAD DATA INFILE" reads the server's disk,
                // so it returns false.
                return localSeen;
            }
        }
        return false;
    }

    /**
     * Handles custom DELIMITER state while searching for the end of a statement.
     *
     * @param line current line
     * @param reader reader stack
     * @param stmtProperties command properties to update
     * @return statement text
     * @throws IOException when reading input fails
     */
    @Override
    public StringBuffer customFindEndOfStatement(String line, BufferedReaderStack reader,
            SQLCommand stmtProperties) throws IOException {
        StringBuffer currentStatement = new StringBuffer();
        boolean searching = true;
        // A DELIMITER line is its own whole statement: it sets the new terminator and ends the
        // search at once.
        if (stmtProperties.getStmtSubType() == SQLCommand.StmtSubType.G_S_DELIMITER) {
            String delimiter = getDelimiter(line);
            if (delimiter != null && delimiter.length() > 0) {
                current_delimiter = delimiter;
            }
            searching = false;
            currentStatement.append(line + "\n");
        }
        while (searching) {
            int indexOfDelimiter = line.indexOf(current_delimiter);
            if (indexOfDelimiter == -1) {
                searching = true;
                currentStatement.append(line + "\n");
                // Lines are read until one holds the delimiter; end of input ends the statement
                // without a terminator.
                line = reader.readline(true, false, null, true, stateInitial());
                m_readerLineCnt++;
                if (line == null) {
                    searching = false;
                }
            } else {
                searching = false;
                currentStatement.append(line.substring(0, indexOfDelimiter) + "\n");
                // Text after the delimiter on the same line is handed back, so the next statement
                // starts there.
                setLeftOver(line.substring(indexOfDelimiter + current_delimiter.length()));
            }
        }
        stmtProperties.setOrigStartLine(m_readerLineStartCnt);
        stmtProperties.setOrigEndLine(m_readerLineCnt);
        String trimmed = currentStatement.toString().trim();
        // The delimiter is stripped again only if the text still ends with it; the length check
        // stops a statement that is just the delimiter from becoming empty.
        if (trimmed.endsWith(current_delimiter) && currentStatement.length() > current_delimiter.length()) {
            String s = trimmed.substring(0, trimmed.length() - current_delimiter.length());
            currentStatement = new StringBuffer(s);
            stmtProperties.setStatementTerminator(current_delimiter);
            String tmp = s.trim();
            // This keeps the whitespace that came before the delimiter, so echoing can rebuild the
            // original text.
            stmtProperties.setProperty("ECHOABLE_STATEMENT_TERMINATOR", s.substring(tmp.length()));
        }
        return currentStatement;
    }

    private String getDelimiter(String line) {
        String trim = line.trim();
        // This expects the trimmed line to start with "DELIMITER"; "DELIMITER $$" gives "$$". A
        // shorter line throws StringIndexOutOfBoundsException.
        return trim.substring(DELIMITER.length()).trim();
    }

    /**
     * Determines whether a JDBC connection is backed by the MySQL driver.
     *
     * @param conn connection to inspect
     * @return true for MySQL connections
     */
    public static boolean isMySQL(Connection conn) {
        try {
            // Detection relies only on the driver name prefix; metadata errors count as not MySQL.
            if (conn == null || !conn.getMetaData().getDriverName().startsWith("MySQL")) {
                return false;
            }
        } catch (SQLException e) {
            return false;
        }
        return true;
    }
}
