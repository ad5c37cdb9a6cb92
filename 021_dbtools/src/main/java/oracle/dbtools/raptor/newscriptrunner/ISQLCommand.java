package oracle.dbtools.raptor.newscriptrunner;

import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.query.Bind;

/**
 * One statement of a script as the script parser hands it to the executor and to the command
 * listeners: its text (as typed and after substitution), its classification and its state.
 */
public interface ISQLCommand {

    /** The text to run (after substitution), without the statement terminator. */
    String getSql();

    /**
     * SQL sends this text to the database and scans it for bind names and feedback words.
     */
    void setSql(String sql);

    /** The text as it was read from the script, without the statement terminator. */
    String getSQLOrig();

    /**
     * SQL shows this text, not getSql(), in its error report.
     */
    void setSQLOrig(String sql);

    String getModifiedSQL();

    void setModifiedSQL(String sql);

    /** getSql() trimmed and in lower case. */
    String getLoweredTrimmedSQL();

    /** getSql() in lower case with every whitespace character removed. */
    String getLoweredTrimmedNoWhitespaceSQL();

    /** getSql() followed by its terminator when the terminator is ';'. */
    String getSqlWithTerminator();

    /** The original text followed by the terminator as it was typed. */
    String getSQLOrigWithOrigTerminator();

    String getStatementTerminator();

    void setStatementTerminator(String terminator);

    SQLCommand.StmtType getStmtType();

    void setStmtType(SQLCommand.StmtType type);

    /** Same as getStmtType(). */
    SQLCommand.StmtType getStmtClass();

    SQLCommand.StmtSubType getStmtSubType();

    void setStmtSubType(SQLCommand.StmtSubType subType);

    /** Same as getStmtSubType(). */
    SQLCommand.StmtSubType getStmtId();

    SQLCommand.StmtResultType getResultsType();

    Object getProperty(String key);

    void setProperty(String key, Object value);

    Map<String, Object> getProperties();

    /**
     * SQL reports errors at getStartLine() + 1, so this line counts from zero.
     */
    int getStartLine();

    int getEndLine();

    void setOrigStartLine(int line);

    void setOrigEndLine(int line);

    /**
     * In milliseconds; SQL sets it in a finally block, so failed statements are timed as well.
     */
    void setTiming(long millis);

    long getTiming();

    List<Bind> getBinds();

    void setBinds(List<Bind> binds);

    boolean isComplete();

    void setIsComplete(boolean complete);

    /**
     * SQL calls this both when there is no connection and on a SQLException.
     */
    void setFail();

    void setFail(boolean fail);

    boolean isFail();

    /** False for comments and other text that is never sent to the database. */
    boolean getExecutable();

    void setExecutable(boolean executable);

    Restricted.Level getRestrictedLevel();

    void setRestrictedLevel(Restricted.Level level);

    boolean getReturnRawOutputBinds();

    void setReturnRawOutputBinds(boolean raw);

    /** True for a SQL*Plus SET command. */
    boolean isSqlPlusSetCmd();

    /** True for a SET command that set several options at once ("set echo on feedback off"). */
    boolean isSetCompoundCmd();

    void setSetCompoundCmd(boolean compound);

    String getCompoundSetcmd();

    void setCompoundSetcmd(String text);

    boolean isCreateCmd();

    boolean isCreatePLSQLCmd();
}
