/*
 * Holds one script statement with its class, sub type and result kind. It also keeps the text as
 * written and as modified, the terminator, source lines, binds, a property map and the run outcome
 * (failure flag and timing). Most members are plain accessors, and several are aliases over one
 * field. getSql, getModifiedSQL, setSql and setModifiedSQL share modifiedSQL; getSQLOrig and
 * getOrigSQL share origSQL; getStmtClass mirrors getStmtType and getStmtId mirrors getStmtSubType.
 * The logic lies in the derived text forms, the sub-type tests and copy, which gives each copy its
 * own map and bind list so a prototype can be handed out and changed.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.query.Bind;

/**
 * A statement of a script with its classification. The parser creates one per statement from the
 * prototypes in {@link SQLStatementTypes}.
 */
public class SQLCommand implements ISQLCommand, Cloneable {

    /** The class of a statement: who runs it. */
    public enum StmtType {
        G_C_SQL,
        G_C_PLSQL,
        G_C_SQLPLUS,
        G_C_COMMENT,
        G_C_MULTILINECOMMENT,
        G_C_OLDCOMMENT,
        G_C_EMPTYLINE,
        G_C_USERDEFINED,
        G_C_UNKNOWN
    }

    /** What the statement is. */
    public enum StmtSubType {
        // SQL
        G_S_SELECT,
        G_S_WITH,
        G_S_INSERT,
        G_S_UPDATE,
        G_S_DELETE,
        G_S_MERGE,
        G_S_UPSERT,
        G_S_REPLACE,
        G_S_VALUES,
        G_S_TABLE,
        G_S_COMMIT,
        G_S_ROLLBACK_SQL,
        G_S_SAVEPOINT,
        G_S_LOCK,
        G_S_ALTER,
        G_S_DROP,
        G_S_TRUNCATE,
        G_S_RENAME,
        G_S_GRANT,
        G_S_REVOKE,
        G_S_COMMENT,
        G_S_ANALYZE,
        G_S_AUDIT,
        G_S_NOAUDIT,
        G_S_FLASHBACK,
        G_S_PURGE,
        G_S_EXPLAIN,
        G_S_ASSOCIATE,
        G_S_DISASSOCIATE,
        /**
         * SQL SET statements (transaction, role, constraint, constraints) sent to the database, as
         * opposed to the client setting G_S_SET.
         */
        G_S_SET_SQL,
        /**
         * Given to a CREATE whose object word is not recognised; its G_S_CREATE_ prefix still
         * makes isCreateCmd true.
         */
        G_S_CREATE_UNKNOWN,
        G_S_CREATE_TABLE,
        G_S_CREATE_VIEW,
        G_S_CREATE_INDEX,
        G_S_CREATE_SEQUENCE,
        G_S_CREATE_SYNONYM,
        G_S_CREATE_USER,
        G_S_CREATE_ROLE,
        G_S_USE,
        G_S_MYSQL,
        G_S_MYSQL_RW_DISK,
        // PL/SQL
        G_S_BEGIN,
        G_S_DECLARE,
        G_S_PLSQLLABEL,
        G_S_CALL,
        /**
         * These PL/SQL creates share the G_S_CREATE_ prefix, so isCreateCmd is true for them as
         * well; isCreatePLSQLCmd tells them apart through CREATE_PLSQL.
         */
        G_S_CREATE_FUNCTION,
        G_S_CREATE_PROCEDURE,
        G_S_CREATE_PACKAGE_HEADER,
        G_S_CREATE_PACKAGE_BODY,
        G_S_CREATE_TRIGGER,
        G_S_CREATE_TYPE,
        G_S_CREATE_TYPE_BODY,
        G_S_CREATE_LIBRARY,
        G_S_CREATE_JAVA,
        G_S_CREATE_MLE,
        // SQL*Plus and shell commands
        G_S_AT,
        G_S_ATNESTED,
        G_S_START,
        G_S_SLASH,
        G_S_RUN,
        G_S_EXECUTE,
        G_S_CONNECT,
        G_S_DISCONNECT,
        G_S_SET,
        G_S_SET_AUTOCOMMIT,
        G_S_SET_UNKNOWN,
        G_S_SHOW,
        G_S_HELP,
        G_S_DESCRIBE,
        G_S_DEFINE,
        G_S_UNDEFINE,
        G_S_VARIABLE,
        G_S_PRINT,
        G_S_PROMPT,
        G_S_ACCEPT,
        G_S_PAUSE,
        G_S_SPOOL,
        G_S_HOST,
        G_S_EXIT,
        G_S_WHENEVER,
        G_S_REMARK,
        G_S_COMMENT_PLUS,
        G_S_ROLLBACK_PLUS,
        G_S_COLUMN,
        G_S_CLEAR,
        G_S_BREAK,
        G_S_COMPUTE,
        G_S_TTITLE,
        G_S_BTITLE,
        G_S_REPHEADER,
        G_S_REPFOOTER,
        G_S_LIST,
        G_S_EDIT,
        G_S_SAVE,
        G_S_GET,
        G_S_STORE,
        G_S_TIMING,
        G_S_PASSWORD,
        G_S_COPY,
        G_S_ARCHIVE,
        G_S_RECOVER,
        G_S_STARTUP,
        G_S_SHUTDOWN,
        G_S_ATTRIBUTE,
        G_S_XQUERY,
        G_S_TOSUB,
        G_S_DDL,
        G_S_DELIMITER,
        G_S_EMPTYLINE,
        G_S_UNKNOWN
    }

    /** What running the statement gives back. */
    public enum StmtResultType {
        G_R_NONE,
        G_R_QUERY,
        G_R_DML,
        G_R_DDL,
        G_R_PLSQL,
        G_R_UNKNOWN
    }

    /**
     * Holds every constant from G_S_CREATE_FUNCTION to G_S_CREATE_MLE; a new PL/SQL create
     * constant needs an entry here or isCreatePLSQLCmd will not report it.
     */
    private static final List<StmtSubType> CREATE_PLSQL = List.of(StmtSubType.G_S_CREATE_FUNCTION,
            StmtSubType.G_S_CREATE_PROCEDURE, StmtSubType.G_S_CREATE_PACKAGE_HEADER,
            StmtSubType.G_S_CREATE_PACKAGE_BODY, StmtSubType.G_S_CREATE_TRIGGER, StmtSubType.G_S_CREATE_TYPE,
            StmtSubType.G_S_CREATE_TYPE_BODY, StmtSubType.G_S_CREATE_LIBRARY, StmtSubType.G_S_CREATE_JAVA,
            StmtSubType.G_S_CREATE_MLE);

    private StmtType stmtType;
    private StmtSubType stmtSubType;
    private StmtResultType resultType;
    private boolean executable;
    private Restricted.Level restrictedLevel;

    /**
     * The text as written, kept apart from modifiedSQL, which getSql returns. Both start empty,
     * and the one-argument constructor sets only modifiedSQL.
     */
    private String origSQL = "";
    private String modifiedSQL = "";
    /**
     * Null until set; both terminator methods then return the text unchanged.
     */
    private String statementTerminator;
    private int startLine;
    private int endLine;
    private boolean complete = true;
    private boolean fail;
    private long timing;
    private boolean returnRawOutputBinds;
    private boolean setCompoundCmd;
    private String compoundSetcmd;
    /**
     * Never null: setBinds replaces null with an empty list.
     */
    private List<Bind> binds = new ArrayList<Bind>();
    private Map<String, Object> properties = new HashMap<String, Object>();

    /** A command for the given text, its kind not yet known. */
    public SQLCommand(String sql) {
        // Starts unclassified (G_C_UNKNOWN, G_S_UNKNOWN, no result, executable, restriction NONE)
        // and stores the text only as modified SQL, leaving the original text empty.
        this(StmtType.G_C_UNKNOWN, StmtSubType.G_S_UNKNOWN, StmtResultType.G_R_NONE, true);
        setSql(sql);
    }

    public SQLCommand(StmtType type, StmtSubType subType, StmtResultType resultType, boolean executable) {
        this(type, subType, resultType, executable, Restricted.Level.NONE);
    }

    public SQLCommand(StmtType type, StmtSubType subType, StmtResultType resultType, boolean executable,
            Restricted.Level restrictedLevel) {
        this.stmtType = type;
        this.stmtSubType = subType;
        this.resultType = resultType;
        this.executable = executable;
        // Only the constructors map a null level to NONE; setRestrictedLevel stores whatever it is
        // given.
        this.restrictedLevel = restrictedLevel == null ? Restricted.Level.NONE : restrictedLevel;
    }

    /** A fresh copy of this command (the property map and binds are copied too). */
    public SQLCommand copy() {
        // super.clone copies every field by reference, which is harmless for strings and enum
        // values. The map and bind list are rebuilt, so adding or removing entries on the copy
        // leaves this command untouched, though the Bind objects and property values themselves
        // are shared.
        try {
            SQLCommand c = (SQLCommand) super.clone();
            c.properties = new HashMap<String, Object>(properties);
            c.binds = new ArrayList<Bind>(binds);
            return c;
        } catch (CloneNotSupportedException e) {
            // Cannot arise while the class implements Cloneable; wrapping keeps copy free of
            // checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getSql() {
        return modifiedSQL;
    }

    @Override
    public void setSql(String sql) {
        this.modifiedSQL = sql;
    }

    @Override
    public String getSQLOrig() {
        return origSQL;
    }

    @Override
    public void setSQLOrig(String sql) {
        this.origSQL = sql;
    }

    public void setOrigSQL(String sql) {
        this.origSQL = sql;
    }

    public String getOrigSQL() {
        return origSQL;
    }

    @Override
    public String getModifiedSQL() {
        return modifiedSQL;
    }

    @Override
    public void setModifiedSQL(String sql) {
        this.modifiedSQL = sql;
    }

    @Override
    public String getLoweredTrimmedSQL() {
        // Locale.US makes lower-casing the same under every default locale (no dotless i); null
        // text gives an empty string.
        return getSql() == null ? "" : getSql().trim().toLowerCase(Locale.US);
    }

    @Override
    public String getLoweredTrimmedNoWhitespaceSQL() {
        // Removes every whitespace run, not only the ends: "Create  Table", a newline and "T" give
        // "createtablet".
        return getSql() == null ? "" : getSql().replaceAll("\\s+", "").toLowerCase(Locale.US);
    }

    @Override
    public String getSqlWithTerminator() {
        String sql = getSql() == null ? "" : getSql();
        // Only a semicolon is appended: "select 1" with ";" gives "select 1;", while "/" or any
        // other terminator returns the text unchanged.
        if (";".equals(statementTerminator)) {
            return sql + statementTerminator;
        }
        return sql;
    }

    @Override
    public String getSQLOrigWithOrigTerminator() {
        // Gives the original text in echo form. A null or empty terminator adds nothing, and "/"
        // goes on its own line, so "end;" becomes "end;" plus a newline and "/". Any other
        // terminator is appended only when the text does not already end with it, so "drop t" and
        // "drop t;" both give "drop t;".
        String sql = origSQL == null ? "" : origSQL;
        if (statementTerminator == null || statementTerminator.isEmpty()) {
            return sql;
        }
        if ("/".equals(statementTerminator)) {
            return sql + "\n/";
        }
        Object ws = getProperty("ECHOABLE_STATEMENT_TERMINATOR");
        if (ws instanceof String && !((String) ws).isEmpty() && !sql.endsWith(statementTerminator)) {
            return sql + statementTerminator;
        }
        return sql.endsWith(statementTerminator) ? sql : sql + statementTerminator;
    }

    @Override
    public String getStatementTerminator() {
        return statementTerminator;
    }

    @Override
    public void setStatementTerminator(String terminator) {
        this.statementTerminator = terminator;
    }

    @Override
    public StmtType getStmtType() {
        return stmtType;
    }

    @Override
    public void setStmtType(StmtType type) {
        this.stmtType = type;
    }

    @Override
    public StmtType getStmtClass() {
        return stmtType;
    }

    @Override
    public StmtSubType getStmtSubType() {
        return stmtSubType;
    }

    @Override
    public void setStmtSubType(StmtSubType subType) {
        this.stmtSubType = subType;
    }

    @Override
    public StmtSubType getStmtId() {
        return stmtSubType;
    }

    @Override
    public StmtResultType getResultsType() {
        return resultType;
    }

    public void setResultsType(StmtResultType resultType) {
        this.resultType = resultType;
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public void setProperty(String key, Object value) {
        // A null value removes the key, so the map never holds null values and getProperty gives
        // null both for cleared keys and for keys never set.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    @Override
    public Map<String, Object> getProperties() {
        // The live map, not a copy; changes made through it bypass setProperty's null handling.
        return properties;
    }

    @Override
    public int getStartLine() {
        return startLine;
    }

    @Override
    public int getEndLine() {
        return endLine;
    }

    /**
     * Stored as given; SQL.handleException adds one when it reports the line.
     */
    @Override
    public void setOrigStartLine(int line) {
        this.startLine = line;
    }

    @Override
    public void setOrigEndLine(int line) {
        this.endLine = line;
    }

    @Override
    public void setTiming(long millis) {
        this.timing = millis;
    }

    @Override
    public long getTiming() {
        return timing;
    }

    @Override
    public List<Bind> getBinds() {
        return binds;
    }

    @Override
    public void setBinds(List<Bind> binds) {
        // Stored without copying; null becomes a new empty list, so getBinds never returns null.
        this.binds = binds == null ? new ArrayList<Bind>() : binds;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public void setIsComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * Only sets the flag; clearing it needs setFail(false).
     */
    @Override
    public void setFail() {
        this.fail = true;
    }

    @Override
    public void setFail(boolean fail) {
        this.fail = fail;
    }

    @Override
    public boolean isFail() {
        return fail;
    }

    @Override
    public boolean getExecutable() {
        return executable;
    }

    @Override
    public void setExecutable(boolean executable) {
        this.executable = executable;
    }

    @Override
    public Restricted.Level getRestrictedLevel() {
        return restrictedLevel;
    }

    @Override
    public void setRestrictedLevel(Restricted.Level level) {
        this.restrictedLevel = level;
    }

    @Override
    public boolean getReturnRawOutputBinds() {
        return returnRawOutputBinds;
    }

    @Override
    public void setReturnRawOutputBinds(boolean raw) {
        this.returnRawOutputBinds = raw;
    }

    @Override
    public boolean isSqlPlusSetCmd() {
        // True only for client-class SET commands: "set serveroutput on" (G_S_SET) and "set
        // autocommit on" qualify, while "set transaction" is classed as SQL with G_S_SET_SQL and
        // does not.
        return stmtType == StmtType.G_C_SQLPLUS && (stmtSubType == StmtSubType.G_S_SET
                || stmtSubType == StmtSubType.G_S_SET_AUTOCOMMIT || stmtSubType == StmtSubType.G_S_SET_UNKNOWN);
    }

    @Override
    public boolean isSetCompoundCmd() {
        return setCompoundCmd;
    }

    @Override
    public void setSetCompoundCmd(boolean compound) {
        this.setCompoundCmd = compound;
    }

    @Override
    public String getCompoundSetcmd() {
        return compoundSetcmd;
    }

    @Override
    public void setCompoundSetcmd(String text) {
        this.compoundSetcmd = text;
    }

    @Override
    public boolean isCreateCmd() {
        // Tested by enum name prefix, so renaming a constant changes the result.
        // G_S_CREATE_UNKNOWN and the PL/SQL creates count, and a null sub type gives false.
        return stmtSubType != null && stmtSubType.name().startsWith("G_S_CREATE_");
    }

    @Override
    public boolean isCreatePLSQLCmd() {
        // True only for the ten sub types in CREATE_PLSQL; G_S_CREATE_TABLE, for example, gives
        // false.
        return CREATE_PLSQL.contains(stmtSubType);
    }

    @Override
    public String toString() {
        // Shows the modified text, not the original.
        return stmtType + "/" + stmtSubType + ": " + getSql();
    }
}
