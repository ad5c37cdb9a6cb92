/*
 * Builds three lookup maps of prototype commands once, when the class loads. They come from four
 * tables (client commands with abbreviations and restriction levels, first-word SQL, and the
 * PL/SQL and plain-SQL CREATE kinds) plus fixed PL/SQL, SET and ROLLBACK entries. classify runs a
 * statement's leading words through a fixed order of checks: block labels, a leading parenthesis,
 * CREATE after skipping its modifiers, two-word SET and ROLLBACK forms, first-word SQL and PL/SQL,
 * then client commands through sqlplusCommand. The maps' get lower-cases keys and hands out
 * copies, so a caller can change a result without touching the table.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtResultType;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtSubType;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtType;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

/**
 * The table of statement kinds the script parser recognises by their leading words. Each map
 * hands out a fresh copy of its prototype command, so callers may change what they get.
 * <ul>
 * <li>{@link #multiToken}: the first two words joined without a space, e.g. "createtable";</li>
 * <li>{@link #spaceRequiredTokens}: a first word that is a whole statement kind, e.g. "select";</li>
 * <li>{@link #halfRecognizedMultiToken}: a first word whose second word was not recognised, e.g.
 * "create".</li>
 * </ul>
 * SQL*Plus commands may be abbreviated; {@link #sqlplusCommand(String)} resolves those.
 */
public final class SQLStatementTypes {

    /** A map whose get returns a copy of the stored command. */
    private static final class PrototypeMap extends HashMap<String, SQLCommand> {
        private static final long serialVersionUID = 1L;

        /**
         * Lower-cases String keys before the lookup, so "SELECT" finds "select". A hit comes back
         * as a copy, so changing the result never alters the stored prototype.
         */
        @Override
        public SQLCommand get(Object key) {
            SQLCommand c = super.get(key instanceof String ? ((String) key).toLowerCase(Locale.US) : key);
            return c == null ? null : c.copy();
        }

        /**
         * Stores the key as given while get lower-cases it, so a key is reachable only if it is
         * lower case, as every key added in this class is.
         */
        void add(String key, StmtType type, StmtSubType sub, StmtResultType res, boolean exec,
                Restricted.Level level) {
            put(key, new SQLCommand(type, sub, res, exec, level));
        }
    }

    /**
     * All three are assigned once, at the end of the static block, after every entry is in.
     */
    public static final Map<String, SQLCommand> multiToken;
    public static final Map<String, SQLCommand> spaceRequiredTokens;
    public static final Map<String, SQLCommand> halfRecognizedMultiToken;

    /** SQL*Plus commands: "name" with ' marking the shortest abbreviation, and their sub type. */
    private static final Object[][] SQLPLUS = {
            { "@", StmtSubType.G_S_AT, Restricted.Level.R4 },
            { "@@", StmtSubType.G_S_ATNESTED, Restricted.Level.R4 },
            { "sta'rt", StmtSubType.G_S_START, Restricted.Level.R4 },
            { "/", StmtSubType.G_S_SLASH, Restricted.Level.NONE },
            { "r'un", StmtSubType.G_S_RUN, Restricted.Level.NONE },
            { "exec'ute", StmtSubType.G_S_EXECUTE, Restricted.Level.NONE },
            { "conn'ect", StmtSubType.G_S_CONNECT, Restricted.Level.NONE },
            { "disc'onnect", StmtSubType.G_S_DISCONNECT, Restricted.Level.NONE },
            { "set", StmtSubType.G_S_SET, Restricted.Level.NONE },
            { "sho'w", StmtSubType.G_S_SHOW, Restricted.Level.NONE },
            { "help", StmtSubType.G_S_HELP, Restricted.Level.NONE },
            { "?", StmtSubType.G_S_HELP, Restricted.Level.NONE },
            { "desc'ribe", StmtSubType.G_S_DESCRIBE, Restricted.Level.NONE },
            { "def'ine", StmtSubType.G_S_DEFINE, Restricted.Level.NONE },
            { "undef'ine", StmtSubType.G_S_UNDEFINE, Restricted.Level.NONE },
            { "var'iable", StmtSubType.G_S_VARIABLE, Restricted.Level.NONE },
            { "pri'nt", StmtSubType.G_S_PRINT, Restricted.Level.NONE },
            { "pro'mpt", StmtSubType.G_S_PROMPT, Restricted.Level.NONE },
            { "acc'ept", StmtSubType.G_S_ACCEPT, Restricted.Level.NONE },
            { "pau'se", StmtSubType.G_S_PAUSE, Restricted.Level.NONE },
            { "spo'ol", StmtSubType.G_S_SPOOL, Restricted.Level.R2 },
            { "ho'st", StmtSubType.G_S_HOST, Restricted.Level.R1 },
            { "!", StmtSubType.G_S_HOST, Restricted.Level.R1 },
            { "$", StmtSubType.G_S_HOST, Restricted.Level.R1 },
            { "exit", StmtSubType.G_S_EXIT, Restricted.Level.NONE },
            { "quit", StmtSubType.G_S_EXIT, Restricted.Level.NONE },
            { "whenever", StmtSubType.G_S_WHENEVER, Restricted.Level.NONE },
            { "rem'ark", StmtSubType.G_S_REMARK, Restricted.Level.NONE },
            { "col'umn", StmtSubType.G_S_COLUMN, Restricted.Level.NONE },
            { "cl'ear", StmtSubType.G_S_CLEAR, Restricted.Level.NONE },
            { "bre'ak", StmtSubType.G_S_BREAK, Restricted.Level.NONE },
            { "comp'ute", StmtSubType.G_S_COMPUTE, Restricted.Level.NONE },
            { "tti'tle", StmtSubType.G_S_TTITLE, Restricted.Level.NONE },
            { "bti'tle", StmtSubType.G_S_BTITLE, Restricted.Level.NONE },
            { "rephe'ader", StmtSubType.G_S_REPHEADER, Restricted.Level.NONE },
            { "repfo'oter", StmtSubType.G_S_REPFOOTER, Restricted.Level.NONE },
            { "l'ist", StmtSubType.G_S_LIST, Restricted.Level.NONE },
            { "ed'it", StmtSubType.G_S_EDIT, Restricted.Level.R1 },
            { "sav'e", StmtSubType.G_S_SAVE, Restricted.Level.R3 },
            { "get", StmtSubType.G_S_GET, Restricted.Level.R3 },
            { "store", StmtSubType.G_S_STORE, Restricted.Level.R3 },
            { "timi'ng", StmtSubType.G_S_TIMING, Restricted.Level.NONE },
            { "passw'ord", StmtSubType.G_S_PASSWORD, Restricted.Level.NONE },
            { "copy", StmtSubType.G_S_COPY, Restricted.Level.NONE },
            { "archive", StmtSubType.G_S_ARCHIVE, Restricted.Level.NONE },
            { "recover", StmtSubType.G_S_RECOVER, Restricted.Level.NONE },
            { "startup", StmtSubType.G_S_STARTUP, Restricted.Level.NONE },
            { "shutdown", StmtSubType.G_S_SHUTDOWN, Restricted.Level.NONE },
            { "attr'ibute", StmtSubType.G_S_ATTRIBUTE, Restricted.Level.NONE },
            { "xquery", StmtSubType.G_S_XQUERY, Restricted.Level.NONE },
            { "tosub", StmtSubType.G_S_TOSUB, Restricted.Level.NONE },
            { "ddl", StmtSubType.G_S_DDL, Restricted.Level.NONE },
            { "delimiter", StmtSubType.G_S_DELIMITER, Restricted.Level.NONE }, };

    /** SQL statements recognised by their first word. */
    private static final Object[][] SQL = {
            { "select", StmtSubType.G_S_SELECT, StmtResultType.G_R_QUERY },
            { "with", StmtSubType.G_S_WITH, StmtResultType.G_R_QUERY },
            { "values", StmtSubType.G_S_VALUES, StmtResultType.G_R_QUERY },
            { "table", StmtSubType.G_S_TABLE, StmtResultType.G_R_QUERY },
            { "insert", StmtSubType.G_S_INSERT, StmtResultType.G_R_DML },
            { "update", StmtSubType.G_S_UPDATE, StmtResultType.G_R_DML },
            { "delete", StmtSubType.G_S_DELETE, StmtResultType.G_R_DML },
            { "merge", StmtSubType.G_S_MERGE, StmtResultType.G_R_DML },
            { "upsert", StmtSubType.G_S_UPSERT, StmtResultType.G_R_DML },
            { "replace", StmtSubType.G_S_REPLACE, StmtResultType.G_R_DML },
            { "commit", StmtSubType.G_S_COMMIT, StmtResultType.G_R_NONE },
            { "rollback", StmtSubType.G_S_ROLLBACK_SQL, StmtResultType.G_R_NONE },
            { "savepoint", StmtSubType.G_S_SAVEPOINT, StmtResultType.G_R_NONE },
            { "lock", StmtSubType.G_S_LOCK, StmtResultType.G_R_NONE },
            { "alter", StmtSubType.G_S_ALTER, StmtResultType.G_R_DDL },
            { "drop", StmtSubType.G_S_DROP, StmtResultType.G_R_DDL },
            { "truncate", StmtSubType.G_S_TRUNCATE, StmtResultType.G_R_DDL },
            { "rename", StmtSubType.G_S_RENAME, StmtResultType.G_R_DDL },
            { "grant", StmtSubType.G_S_GRANT, StmtResultType.G_R_DDL },
            { "revoke", StmtSubType.G_S_REVOKE, StmtResultType.G_R_DDL },
            { "comment", StmtSubType.G_S_COMMENT, StmtResultType.G_R_DDL },
            { "analyze", StmtSubType.G_S_ANALYZE, StmtResultType.G_R_DDL },
            { "audit", StmtSubType.G_S_AUDIT, StmtResultType.G_R_DDL },
            { "noaudit", StmtSubType.G_S_NOAUDIT, StmtResultType.G_R_DDL },
            { "flashback", StmtSubType.G_S_FLASHBACK, StmtResultType.G_R_DDL },
            { "purge", StmtSubType.G_S_PURGE, StmtResultType.G_R_DDL },
            { "explain", StmtSubType.G_S_EXPLAIN, StmtResultType.G_R_NONE },
            { "associate", StmtSubType.G_S_ASSOCIATE, StmtResultType.G_R_DDL },
            { "disassociate", StmtSubType.G_S_DISASSOCIATE, StmtResultType.G_R_DDL },
            { "use", StmtSubType.G_S_USE, StmtResultType.G_R_NONE }, };

    /** CREATE of a stored PL/SQL unit (terminated by '/'). */
    private static final Object[][] CREATE_PLSQL = {
            { "function", StmtSubType.G_S_CREATE_FUNCTION },
            { "procedure", StmtSubType.G_S_CREATE_PROCEDURE },
            { "package", StmtSubType.G_S_CREATE_PACKAGE_HEADER },
            { "trigger", StmtSubType.G_S_CREATE_TRIGGER },
            { "type", StmtSubType.G_S_CREATE_TYPE },
            { "library", StmtSubType.G_S_CREATE_LIBRARY },
            { "java", StmtSubType.G_S_CREATE_JAVA },
            { "mle", StmtSubType.G_S_CREATE_MLE }, };

    /** CREATE of other objects (plain SQL). */
    private static final Object[][] CREATE_SQL = {
            { "table", StmtSubType.G_S_CREATE_TABLE },
            { "view", StmtSubType.G_S_CREATE_VIEW },
            { "index", StmtSubType.G_S_CREATE_INDEX },
            { "unique", StmtSubType.G_S_CREATE_INDEX },
            { "bitmap", StmtSubType.G_S_CREATE_INDEX },
            { "sequence", StmtSubType.G_S_CREATE_SEQUENCE },
            { "synonym", StmtSubType.G_S_CREATE_SYNONYM },
            { "user", StmtSubType.G_S_CREATE_USER },
            { "role", StmtSubType.G_S_CREATE_ROLE }, };

    static {
        // multi holds two- and three-word keys written without spaces, single holds first words,
        // and half holds the CREATE and SET fallbacks.
        PrototypeMap multi = new PrototypeMap();
        PrototypeMap single = new PrototypeMap();
        PrototypeMap half = new PrototypeMap();
        // Every first-word SQL statement is SQL class, executable and unrestricted; the third
        // column sets the result kind, so "values" and "table" count as queries.
        for (Object[] s : SQL) {
            single.add((String) s[0], StmtType.G_C_SQL, (StmtSubType) s[1], (StmtResultType) s[2], true,
                    Restricted.Level.NONE);
        }
        // declare, begin and call are the first-word PL/SQL statements.
        single.add("declare", StmtType.G_C_PLSQL, StmtSubType.G_S_DECLARE, StmtResultType.G_R_PLSQL, true,
                Restricted.Level.NONE);
        single.add("begin", StmtType.G_C_PLSQL, StmtSubType.G_S_BEGIN, StmtResultType.G_R_PLSQL, true,
                Restricted.Level.NONE);
        single.add("call", StmtType.G_C_PLSQL, StmtSubType.G_S_CALL, StmtResultType.G_R_PLSQL, true,
                Restricted.Level.NONE);
        // Client commands are keyed by their full name with the abbreviation mark removed, so
        // "sta'rt" is stored as "start" and a lookup of "sta" finds nothing; only sqlplusCommand
        // resolves abbreviations. No key repeats across the SQL, PL/SQL and client entries, so no
        // put replaces another.
        for (Object[] s : SQLPLUS) {
            String name = ((String) s[0]).replace("'", "");
            single.add(name, StmtType.G_C_SQLPLUS, (StmtSubType) s[1], StmtResultType.G_R_NONE, true,
                    (Restricted.Level) s[2]);
        }
        // Each stored PL/SQL unit becomes "create" plus its word, such as "createfunction";
        // "createpackage" is the package header.
        for (Object[] s : CREATE_PLSQL) {
            multi.add("create" + s[0], StmtType.G_C_PLSQL, (StmtSubType) s[1], StmtResultType.G_R_PLSQL, true,
                    Restricted.Level.NONE);
        }
        // Bodies need a third word; classify builds "createpackagebody" or "createtypebody" when
        // the word after package or type is body.
        multi.add("createpackagebody", StmtType.G_C_PLSQL, StmtSubType.G_S_CREATE_PACKAGE_BODY,
                StmtResultType.G_R_PLSQL, true, Restricted.Level.NONE);
        multi.add("createtypebody", StmtType.G_C_PLSQL, StmtSubType.G_S_CREATE_TYPE_BODY,
                StmtResultType.G_R_PLSQL, true, Restricted.Level.NONE);
        // Other creates are SQL DDL. "unique" and "bitmap" map to CREATE_INDEX because in "create
        // unique index" they take the place of the object word.
        for (Object[] s : CREATE_SQL) {
            multi.add("create" + s[0], StmtType.G_C_SQL, (StmtSubType) s[1], StmtResultType.G_R_DDL, true,
                    Restricted.Level.NONE);
        }
        // SET AUTOCOMMIT stays a client command with its own sub type, while the four SET forms
        // that follow are SQL with G_S_SET_SQL.
        multi.add("setautocommit", StmtType.G_C_SQLPLUS, StmtSubType.G_S_SET_AUTOCOMMIT, StmtResultType.G_R_NONE,
                true, Restricted.Level.NONE);
        multi.add("settransaction", StmtType.G_C_SQL, StmtSubType.G_S_SET_SQL, StmtResultType.G_R_NONE, true,
                Restricted.Level.NONE);
        multi.add("setrole", StmtType.G_C_SQL, StmtSubType.G_S_SET_SQL, StmtResultType.G_R_NONE, true,
                Restricted.Level.NONE);
        multi.add("setconstraint", StmtType.G_C_SQL, StmtSubType.G_S_SET_SQL, StmtResultType.G_R_NONE, true,
                Restricted.Level.NONE);
        multi.add("setconstraints", StmtType.G_C_SQL, StmtSubType.G_S_SET_SQL, StmtResultType.G_R_NONE, true,
                Restricted.Level.NONE);
        // ROLLBACK TO and ROLLBACK WORK keep the SQL rollback sub type of a plain "rollback".
        multi.add("rollbackto", StmtType.G_C_SQL, StmtSubType.G_S_ROLLBACK_SQL, StmtResultType.G_R_NONE, true,
                Restricted.Level.NONE);
        multi.add("rollbackwork", StmtType.G_C_SQL, StmtSubType.G_S_ROLLBACK_SQL, StmtResultType.G_R_NONE, true,
                Restricted.Level.NONE);
        // Fallbacks: an unrecognised CREATE kind is SQL DDL of unknown type, and a plain SET is a
        // client command.
        half.add("create", StmtType.G_C_SQL, StmtSubType.G_S_CREATE_UNKNOWN, StmtResultType.G_R_DDL, true,
                Restricted.Level.NONE);
        half.add("set", StmtType.G_C_SQLPLUS, StmtSubType.G_S_SET, StmtResultType.G_R_NONE, true,
                Restricted.Level.NONE);
        // The maps are published only after every entry has been added.
        multiToken = multi;
        spaceRequiredTokens = single;
        halfRecognizedMultiToken = half;
    }

    private SQLStatementTypes() {
    }

    /**
     * The SQL*Plus command a (possibly abbreviated) first word names, or null. "desc" and
     * "describe" both give DESCRIBE; "de" gives null.
     */
    public static SQLCommand sqlplusCommand(String word) {
        // Null or empty gives null.
        if (word == null || word.isEmpty()) {
            return null;
        }
        // Matching ignores case, so "DESC" works like "desc".
        String w = word.toLowerCase(Locale.US);
        for (Object[] s : SQLPLUS) {
            String spec = (String) s[0];
            int q = spec.indexOf('\'');
            String full = spec.replace("'", "");
            // The mark's position is the shortest accepted length, and a row without a mark needs
            // the full word. For "sta'rt" the minimum is 3, so sta, star and start match but st
            // does not.
            int min = q < 0 ? full.length() : q;
            // The word must lie between the minimum and the full length and be a prefix of the
            // full name, and the first fitting row in table order wins. "describes" has 9 letters,
            // more than "describe", so it fails. "@@" is too long for the "@" row and matches the
            // "@@" row.
            if (w.length() >= min && w.length() <= full.length() && full.startsWith(w)) {
                // Looked up by full name, so the result is a copy carrying that row's sub type and
                // restriction level.
                return spaceRequiredTokens.get(full);
            }
        }
        return null;
    }

    /**
     * Classifies a statement by its leading words (lower case, comments already skipped).
     *
     * @return a fresh command, never null: unknown words give a SQL*Plus command of sub type
     *         G_S_UNKNOWN with restriction level UNKNOWN
     */
    public static SQLCommand classify(String[] words) {
        // Null or no words still gives a command: an unknown client command with restriction
        // UNKNOWN.
        if (words == null || words.length == 0) {
            return new SQLCommand(StmtType.G_C_SQLPLUS, StmtSubType.G_S_UNKNOWN, StmtResultType.G_R_NONE, true,
                    Restricted.Level.UNKNOWN);
        }
        String first = words[0];
        // A one-word statement has an empty second word, so "set" plus "" looks up just "set".
        String second = words.length > 1 ? words[1] : "";
        // A leading <<label>> makes the statement a PL/SQL block; it is built fresh with
        // restriction NONE rather than taken from the maps.
        if (first.startsWith("<<")) {
            return new SQLCommand(StmtType.G_C_PLSQL, StmtSubType.G_S_PLSQLLABEL, StmtResultType.G_R_PLSQL, true);
        }
        // A leading parenthesis is treated as a query, as in "(select 1 from dual) union select 2
        // from dual".
        if (first.startsWith("(")) {
            return spaceRequiredTokens.get("select");
        }
        if (first.equals("create")) {
            int i = 1;
            // Skips the modifiers between CREATE and the object word. "create or replace
            // editionable package body p" reaches kind package with next word body, and "create
            // global temporary table t" reaches table.
            while (i < words.length && (words[i].equals("or") || words[i].equals("replace")
                    || words[i].equals("editionable") || words[i].equals("noneditionable")
                    || words[i].equals("editioning") || words[i].equals("force") || words[i].equals("noforce")
                    || words[i].equals("no") || words[i].equals("and") || words[i].equals("resolve")
                    || words[i].equals("compile") || words[i].equals("public") || words[i].equals("shared")
                    || words[i].equals("global") || words[i].equals("private") || words[i].equals("temporary")
                    || words[i].equals("if") || words[i].equals("not") || words[i].equals("exists"))) {
                i++;
            }
            if (i < words.length) {
                String kind = words[i];
                String next = i + 1 < words.length ? words[i + 1] : "";
                if ((kind.equals("package") || kind.equals("type")) && next.equals("body")) {
                    return multiToken.get("create" + kind + "body");
                }
                // Only "create mle module" is the PL/SQL MLE create; any other word after mle
                // gives a fresh SQL command of unknown CREATE kind.
                if (kind.equals("mle") && !next.equals("module")) {
                    return new SQLCommand(StmtType.G_C_SQL, StmtSubType.G_S_CREATE_UNKNOWN,
                            StmtResultType.G_R_DDL, true);
                }
                // "create unique index" looks up "createunique" and gets CREATE_INDEX.
                SQLCommand c = multiToken.get("create" + kind);
                if (c != null) {
                    return c;
                }
            }
            // An unknown object word, or nothing left after the modifiers, gives CREATE_UNKNOWN;
            // "create database link l" finds no "createdatabase" entry.
            return halfRecognizedMultiToken.get("create");
        }
        // Two-word forms come first: "set transaction" and "rollback to" match multi keys. "set
        // serveroutput on" matches none and becomes the client SET. A bare "rollback" misses multi
        // and falls through to the first-word SQL entry.
        if (first.equals("set") || first.equals("rollback")) {
            SQLCommand c = multiToken.get(first + second);
            if (c != null) {
                return c;
            }
            if (first.equals("set")) {
                return spaceRequiredTokens.get("set");
            }
        }
        SQLCommand c = spaceRequiredTokens.get(first);
        // Client entries are skipped here so that full names and abbreviations both go through
        // sqlplusCommand.
        if (c != null && c.getStmtType() != StmtType.G_C_SQLPLUS) {
            return c;
        }
        // "sho" resolves to SHOW and "desc" to DESCRIBE.
        SQLCommand plus = sqlplusCommand(first);
        if (plus != null) {
            return plus;
        }
        // Anything else, such as "foo", gives a fresh unknown client command with restriction
        // UNKNOWN, so classify never returns null.
        return new SQLCommand(StmtType.G_C_SQLPLUS, StmtSubType.G_S_UNKNOWN, StmtResultType.G_R_NONE, true,
                Restricted.Level.UNKNOWN);
    }
}
