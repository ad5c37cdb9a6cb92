/*
 * Static helpers for a script runner. They probe URLs for content, derive the runner's source
 * reference and directory from an input path, reopen preliminary-auth connections, disconnect
 * sessions, classify JDBC URL prefixes, split off words, strip hyphen line continuations and seed
 * NLS format defaults. Disconnecting runs through disconnectMessage, commitConnection and
 * configureOldConnections, and the last of these closes only through closeOldConnection, which
 * obeys the context's close flag. Closed checks and commits hold a LockManager lock on the
 * connection while they run. The product name and the SQLPATH provider are static fields shared by
 * every caller. setupNLS layers the context's NLS map over environment-derived defaults before
 * handing them to the connection's provider.
 */
package oracle.dbtools.raptor.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.db.ConnectionResolver;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ProviderForSQLPATH;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;
import oracle.dbtools.raptor.newscriptrunner.ScriptUtils;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectProperties;
import oracle.dbtools.raptor.nls.DefaultNLSProvider;
import oracle.dbtools.raptor.nls.NLSProvider;

public class SQLPLUSUtil {
    /**
     * Keys that replaceDefaults treats as managed; they are the same three short keys that
     * buildEnvNlsDefaults fills.
     */
    private static final Set<String> MANAGED_NLS_DEFAULT_KEYS =
        Set.of("NLS_DATE_FORM", "NLS_TS_FORM", "NLS_TS_TZ_FORM");
    
    /**
     * Static and mutable, so a value set through setProductName is seen by every later caller of
     * getProductName.
     */
    private static String productName = "SQL Developer";
    private SQLPLUSUtil() {
    }
    
    public static String getProductName() {
        return productName;
    }
    
    public static void setProductName(String newName) {
        productName = newName;
    }
    
    /**
     * Returns true only when the URL opens and yields at least one byte; a null URL, an empty
     * stream or any exception gives false.
     */
    public static boolean haveIBytes(URL tryNextURL) {
        if (tryNextURL != null) {
            InputStream is = null;
            URLConnection c = null;
            try {
                c = tryNextURL.openConnection();
                is = c.getInputStream();
                // Only one byte is read, enough to prove the resource is non-empty without
                // downloading it.
                if (is.read() == -1) {
                    return false;
                }
                return true;
            } catch (MalformedURLException e1) {
                return false;
            } catch (IOException e1) {
                return false;
            } catch (Exception e2) {
                return false;
            } finally {
                // The stream is closed on every path, and close failures are ignored so they
                // cannot change the result.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return false;
    }
    
    public static void setExecutorPath(ScriptExecutor runner, String inputFileOrUrl, ScriptRunnerContext ctx) throws IOException {
        // search for a match with a / in it Unix or windows
        String inputFile = inputFileOrUrl;
        // A readable local path is tried before any URL handling, so an existing file always wins.
        if (new File(inputFile).exists()) {
            String pathval = new File(inputFile).getCanonicalPath();
            // Takes whichever separator occurs later so both Unix and Windows paths work, e.g.
            // "/home/u/a.sql" gives directory "/home/u".
            int ii = pathval.lastIndexOf("/");
            int iislash = pathval.lastIndexOf("\\");
            if (iislash > ii) {
                ii = iislash;
            }
            runner.getScriptRunnerContext().setSourceRef(pathval);
            pathval = pathval.substring(0, ii);
            runner.setDirectory(pathval);
        } else if (FileUtils.startsWithHttpOrFtp(inputFile)
                && (FileUtils.haveIBytes(inputFile, ctx) || FileUtils.haveIBytesRaw(inputFile))) {
            // The raw check is tried when the connection through the context fails. Backslashes are
            // normalised to forward slashes before the directory is derived.
            String localInputFile = inputFile.replace("\\", "/");
            runner.getScriptRunnerContext().setSourceRef(localInputFile);
            int ii = localInputFile.lastIndexOf("/");
            localInputFile = localInputFile.substring(0, ii);
            runner.setDirectory(localInputFile);
        } else {
            // Neither a file nor a reachable URL: both values are reset to empty so no stale
            // directory from an earlier script remains.
            runner.getScriptRunnerContext().setSourceRef("");
            runner.setDirectory("");
        }
    }
    
    /**
     * Reconnects only when preconn is non-null and closed, the PRELIM_AUTH property is TRUE and a
     * PRELIM_AUTHPREERROR value is present; otherwise it returns null.
     */
    public static Connection prelimAuthTryReopen(Connection preconn, ScriptRunnerContext ctx) {
        Connection conn=null;
        try {
            Boolean prelim=(Boolean)ctx.getProperty("script.runner.PRELIM_AUTH");
            Integer preLimError=(Integer)ctx.getProperty("script.runner.PRELIM_AUTHPREERROR");
            if(preconn!=null && preconn.isClosed() && prelim != null && prelim.equals(Boolean.TRUE) && preLimError !=null) {
                // A fresh property set carries over only user, password and internal_logon, with
                // prelim_auth forced to "true".
                Properties duplicateProperties = new Properties();
                ConnectProperties cp = (ConnectProperties) ctx.getProperty("cli.conn.props");
                Properties props=cp.toProperties();
                String internalLogin = props.getProperty("internal_logon");
                String userName =	props.getProperty("user");
                if (userName != null) {
                    duplicateProperties.setProperty("user", userName);
                }
                String password =	props.getProperty("password");
                if (password != null) {
                    duplicateProperties.setProperty("password", password);
                }
                
                duplicateProperties.setProperty("prelim_auth","true");
                duplicateProperties.setProperty("internal_logon", internalLogin);
                
                try{
                    // The URL comes from the context property cli.conn.url, the same session the
                    // original connection used.
                    conn=DriverManager.getConnection((String)ctx.getProperty("cli.conn.url"),duplicateProperties);
                    try {
                        Logger.getLogger("SQLPLUS").log(Level.INFO, "(prelim auth) conn.isClosed()=" +conn.isClosed());
                    } catch (SQLException ee) {
                        Logger.getLogger("SQLPLUS").log(Level.INFO, "(prelim auth) conn.isClosed()_exception",ee);
                    }
                } catch (Throwable t2) {
                    // Driver failures are reported to the context output instead of being thrown,
                    // and the method then returns null.
                    ctx.write(t2.getLocalizedMessage()+"\n");
                }
            }
        } catch (Exception e) {
            ctx.write(e.getLocalizedMessage()+"\n");
        }
        return conn;
    }
    
    /**
     * Prints the disconnect banner for an open connection, subject to the silent and -x settings.
     */
    public static void disconnectMessage(Connection conn, ScriptRunnerContext ctx, BufferedOutputStream out) {
        
        if (conn != null && !isConnectionClosed(conn)) {
            // If the variable is undefined, the call returns its own name, so that name is treated
            // as no version.
            String localOVersion = ctx.doPromptReplaceSqlplusVar(ScriptRunnerContext.SqlplusVariable._O_VERSION.toString(), ScriptRunnerContext.SqlplusVariable._O_VERSION);
            if ("_O_VERSION".equals(localOVersion)) {
                localOVersion = null;
            }
            // print only when silent mode and option -x are both set or both unset
            if (
                    ((ctx.getProperty("script.runner.sqlplus.silent")==null) ^ 
                     (ctx.getProperty("script.runner.sqlcl.optionx")!=null))) {
                // With a version, the localized DISCONNECTED_FROM message includes it; otherwise
                // the plain word is written.
                if (localOVersion != null && !localOVersion.isEmpty()) {
                    
                    ctx.write(ScriptRunnerDbArb.format("DISCONNECTED_FROM", localOVersion)+"\n");
                } else {
                    ctx.write("Disconnected"+"\n");
                }
                try {
                    // Flushing makes the message appear before any later output; flush errors are
                    // ignored.
                    ctx.getOutputStream().flush();
                } catch (Exception e) {}
            }
        }
    }
    
    /**
     * Tears down the current session and always leaves the context in no-log state with its
     * connection variables cleared, even when conn is null or already closed.
     */
    public static void disconnect(Connection conn, ScriptRunnerContext ctx, BufferedOutputStream out) {
        if (conn != null && !isConnectionClosed(conn)) {
            // Preliminary-auth sessions skip both the banner and the commit, because such sessions
            // cannot run normal work.
            if (ctx.getProperty("script.runner.PRELIM_AUTH") == null || ((Boolean) ctx.getProperty("script.runner.PRELIM_AUTH")).equals(Boolean.FALSE)) {
                disconnectMessage(conn, ctx, ctx.getOutputStream());
                // Pending work is committed before configureOldConnections may close the
                // connection.
                commitConnection(conn);
            }
            configureOldConnections(conn,ctx);
        }
        // This clears only the local parameter; the context's connection is cleared by
        // setCurrentConnection below.
        conn = null;
        ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._CONNECT_IDENTIFIER.toString(), "");
        ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._USER.toString(), "");
        ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._SQL_ID.toString(), "");
        ctx.setCurrentConnection(conn);
        ctx.putProperty("script.runner.sqlplus.nolog",true);
    }
    
    /**
     * How the old connection is closed depends on whether the script.runner.jline property is
     * present.
     */
    public static void configureOldConnections(Connection conn,ScriptRunnerContext ctx) {
        Object jline = ctx.getProperty("script.runner.jline");
        if (jline == null) {
            // In this branch the close depends on the flag's earlier value, because the flag is
            // set to true only afterwards and then left true.
            if (!isConnectionClosed(conn)) {
                closeOldConnection(conn,ctx);
            }
            ctx.setCloseConnection(true);
        } else {
            Boolean doNullBase = false;
            // The match with the base connection is recorded before closing, so the base can be
            // dropped afterwards.
            if (ctx.getBaseConnection() != null && conn != null && ctx.getBaseConnection().equals(conn)) {
                doNullBase = true;
            }
            // set to true to have old connections closed
            ctx.setCloseConnection(true);
            if (!isConnectionClosed(conn)) {
                closeOldConnection(conn,ctx);
            }
            if (doNullBase) {
                ctx.setBaseConnection(null);
            }
            //reset in false
            ctx.setCloseConnection(false);
        }
    }
    
    /**
     * Closes only when the context's close flag is true. Failures are logged with the first stack
     * frame as the message and are not rethrown.
     */
    public static void closeOldConnection(Connection conn,ScriptRunnerContext ctx) {
        if (ctx.getCloseConnection()) {
            try {
                conn.close();
            } catch (Exception e) {
                Logger.getLogger(SQLPLUSUtil.class.getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
            }
        }
    }
    
    /**
     * The commit runs only if the LockManager lock is obtained; otherwise it is skipped silently.
     * The unlock sits in finally so a failing commit still releases it.
     */
    public static void commitConnection(Connection conn) {
        try {
            if (conn != null && !isConnectionClosed(conn)) {
                if (LockManager.lock(conn)) {
                    try {
                        conn.commit();
                    } finally {
                        LockManager.unlock(conn);
                    }
                }
            }
        } catch (SQLException e) {
            Logger.getLogger(SQLPLUSUtil.class.getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
        }
    }
    
    /**
     * Reports false for a null connection, when the lock is not obtained, or on SQLException, so
     * callers must test for null themselves.
     */
    public static boolean isConnectionClosed(Connection conn) {
        boolean closed = false;
        try {
            if (conn != null && LockManager.lock(conn)) {
                try {
                    closed = conn.isClosed();
                } finally {
                    LockManager.unlock(conn);
                }
            }
        } catch (SQLException e) {
            Logger.getLogger(SQLPLUSUtil.class.getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
        }
        return closed;
    }
    
    public static String resolveConnectionName(ScriptRunnerContext ctx) {
        return ConnectionResolver.getConnectionName(ctx.getBaseConnection());
    }
    
    /**
     * True for any Oracle database or REST prefix; null gives false.
     */
    public static boolean hasUrlStub(String url) {
        return hasOracleDBStub(url) || hasOracleRestStub(url);
    }
    
    /**
     * Case-sensitive prefix test, so "JDBC:x" returns false.
     */
    public static boolean hasAnyStub(String url) {
    	return url.startsWith("jdbc:") || url.startsWith("http:") || url.startsWith("https:");
    }
    
    public static boolean hasOracleDBStub(String url) {
        if (url != null) {
            for (String prefix : new String[] { "jdbc:oracle:thin", "jdbc:oracle:oci", "jdbc:oracle:nucleo",
                    "jdbc:oracle:kprb", "jdbc:default:connection", "jdbc:timesten:direct", "jdbc:timesten:client" }) {
                if (url.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public static boolean hasOracleRestStub(String url) {
        if (url != null) {
            for (String prefix : new String[] { "jdbc:oracle:orest", "http:", "https:" }) {
                if (url.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Any other jdbc: URL counts, e.g. "jdbc:foo:bar" is true while "jdbc:oracle:oci:@" is false.
     */
    public static boolean hasNonOracleStub(String url) {
        return (url != null && url.startsWith("jdbc:") && !hasOracleDBStub(url) && !hasOracleRestStub(url));
    }
    
    /**
     * A non-reset call clears the script.setecho flag and applies newValue. A reset leaves echo
     * untouched when that flag is TRUE.
     */
    public static void forceEcho(ScriptRunnerContext ctx, boolean newValue, boolean isReset) {
    	if (!isReset) {
              ctx.putProperty("script.setecho", Boolean.FALSE);
        } else {
          Boolean prop = (Boolean) ctx.getProperty("script.setecho");
          if (prop != null && prop.equals(Boolean.TRUE)) {
            return;
          } 
        } 
        ctx.setEcho(newValue);
    }

    /**
     * Return an array of Strings, where index 0 is the next word in the input string and index 1 is the remaining chars in the string
     * @param in the input string
     * @return the word and the rest, or null if the input is blank
     */
    public static String[] nextWordAndRest(String in) {
        // Passing null means only whitespace ends the first word.
        return nextWordAndRestOrString(in,null);
    }

    /**
     * Splits off the first word, ending it at whitespace or at any character of extraOne that lies
     * outside double quotes. The delimiter itself starts the rest.
     */
    public static String[] nextWordAndRestOrString(String in, String extraOne) {
        in = in.trim();
        if (in.length() == 0) {
            return null;
        }
        boolean inQuote = false;
        boolean found = false;
        String rest = "";
        int i;
        for (i = 0; i < in.length(); i++) {
            // Each quote toggles quoted state, so '"a b" c' yields '"a b"' and 'c' with the quotes
            // kept.
            if (in.charAt(i) == '"') {
                if (inQuote) {
                    inQuote = false;
                } else {
                    inQuote = true;
                }
            }
            if ((Character.isWhitespace(in.charAt(i)) || (extraOne != null && extraOne.indexOf(in.charAt(i))!=-1)) && !inQuote) {
                found = true;
                break;
            }
        }
        String firstWord;
        if (found) {
            // The rest keeps the delimiter but is trimmed, e.g. "x=1" with extraOne "=" gives "x"
            // and "=1".
            rest = in.substring(i).trim();
            firstWord = in.substring(0, i);
        } else {
            // No delimiter found: the whole trimmed input is the word and the rest is "".
            firstWord = in;
        }
        String[] stringArray = {firstWord, rest};
        return stringArray;
    }

    public static void report(ScriptRunnerContext ctx, String s) {
		ScriptUtils.report(ctx, s);
	}
    
    public static void doWhenever(ScriptRunnerContext ctx, ISQLCommand cmd, Connection conn, boolean SqlError) {
    	ScriptUtils.doWhenever(ctx, cmd, conn, SqlError);
    }

    /**
     * Slots 0 to 2 of the list are reserved for special cases, and every call also appends one
     * general message.
     */
    public static void classicUrlMessageAdd(List<String> urlMessage,String user, String URLString, String feedback) {
        // On first use the three slots are created as empty strings and slot 2 is filled.
        if (urlMessage.isEmpty()) {
            urlMessage.add("");
            urlMessage.add("");
            urlMessage.add("");
            urlMessage.set(2, ScriptRunnerDbArb.format("URL_MESSAGE_CLASSIC",feedback));
        }
        
        // the first 3 spots in the list are reserved
        if (urlMessage.get(1).equals("") && URLString.startsWith("jdbc:oracle:thin")) {
            // straight classic
            urlMessage.set(1, ScriptRunnerDbArb.format("URL_MESSAGE_CLASSIC", feedback));
        }
        // Lowercasing and removing whitespace make "(PROTOCOL = IPC)" match "protocol=ipc".
        String urlLower=URLString.toLowerCase(Locale.US).replaceAll("\\s+", "");

        if (
            (urlLower.startsWith("jdbc:oracle:oci") && urlLower.endsWith("@"))
            || urlLower.contains("protocol=ipc")) {
            // A bequeath-style URL such as "jdbc:oracle:oci:@" fills slot 0.
            urlMessage.set(0, ScriptRunnerDbArb.format("URL_MESSAGE_CLASSIC", feedback));
        }
        urlMessage.add(ScriptRunnerDbArb.format("URL_MESSAGE_CLASSIC", feedback));
    }
    
	/**
	 * Uses the sqlcl.environment.overrides map when one is set, otherwise the process environment.
	 */
	public static void setupNLS(Connection myconn, ScriptRunnerContext src) {
		setupNLS(myconn, src, resolveEnvironment(src));
	}

	/**
	 * Does nothing for a null connection. Otherwise the merged defaults replace the provider's
	 * managed keys, and initConnection runs after replaceDefaults so the new formats apply.
	 */
	static void setupNLS(Connection myconn, ScriptRunnerContext src, Map<String, String> environment) {
		if (myconn != null) {
			DefaultNLSProvider provider = NLSProvider.getProvider(myconn);
			Map<String, String> nlsDefaults =
					mergeNlsDefaults(src.getNLSMap(), buildEnvNlsDefaults(environment));
			provider.replaceDefaults(nlsDefaults, MANAGED_NLS_DEFAULT_KEYS);
			provider.initConnection();
		}
	}

	/**
	 * Environment values go in first and context values second, so the context wins on a shared
	 * key. For example, env NLS_DATE_FORM "YYYY" with context "DD" gives "DD".
	 */
	static Map<String, String> mergeNlsDefaults(Map<String, String> contextDefaults,
			Map<String, String> envDefaults) {
		// A new map is returned and neither input is changed; null or empty inputs add nothing.
		Map<String, String> merged = new HashMap<String, String>();
		if (envDefaults != null && !envDefaults.isEmpty()) {
			merged.putAll(envDefaults);
		}
		if (contextDefaults != null && !contextDefaults.isEmpty()) {
			merged.putAll(contextDefaults);
		}
		return merged;
	}

	/**
	 * Reads the real process environment, ignoring any context override.
	 */
	private static Map<String, String> buildEnvNlsDefaults() {
		return buildEnvNlsDefaults(System.getenv());
	}

	/**
	 * Any Map stored under the property is accepted, and its entries are assumed to be Strings
	 * without checking.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, String> resolveEnvironment(ScriptRunnerContext src) {
		Object environmentOverrides = src.getProperty("sqlcl.environment.overrides");
		if (environmentOverrides instanceof Map) {
			return (Map<String, String>) environmentOverrides;
		}
		return System.getenv();
	}

	/**
	 * Maps environment names to the short keys, e.g. NLS_DATE_FORMAT=" DD-MON " becomes
	 * NLS_DATE_FORM "DD-MON".
	 */
	static Map<String, String> buildEnvNlsDefaults(Map<String, String> environment) {
		Map<String, String> nlsDefaults = new HashMap<String, String>();
		addEnvDefault(environment, nlsDefaults, "NLS_DATE_FORM", "NLS_DATE_FORMAT");
		addEnvDefault(environment, nlsDefaults, "NLS_TS_FORM", "NLS_TIMESTAMP_FORMAT");
		addEnvDefault(environment, nlsDefaults, "NLS_TS_TZ_FORM", "NLS_TIMESTAMP_TZ_FORMAT");
		return nlsDefaults;
	}

	/**
	 * A null environment, a missing variable or a value that is blank after trimming adds nothing,
	 * so blanks never override defaults.
	 */
	private static void addEnvDefault(Map<String, String> environment, Map<String, String> defaults,
			String defaultKey, String envKey) {
		String value = environment == null ? null : environment.get(envKey);
		if (value != null) {
			value = value.trim();
		}
		if (value != null && !value.isEmpty()) {
			defaults.put(defaultKey, value);
		}
	}

    /**
     * Modifies cmd in place and returns it. One trailing semicolon is removed, so "x;;" becomes
     * "x;", while a lone ";" is kept.
     */
    public static ISQLCommand cleanCommand(ISQLCommand cmd) {
        String sql=cmd.getSql().trim();
        if (sql.endsWith(";") && sql.length()>1) { 
            sql = sql.substring(0, sql.length()-1); 
        }
        // Continuation characters are handled after the semicolon is removed, on the
        // already-trimmed text.
        cmd.setSql(ScriptUtils.checkforContinuationChars(sql));

        return cmd;
    }

    public static String removeDashNewline(ISQLCommand cmd,String in) {
        // A command already marked STRIPPED_CONTINUATION is returned unchanged, so its text is not
        // processed twice.
        if (cmd.getProperty("STRIPPED_CONTINUATION") != null) {
            return in;
        } else {
            return SQLPLUSUtil.removeDashNewline(in);
        }
    }

    /**
     * Joins lines ended by a hyphen, dropping the hyphen, any spaces or tabs after it, and the
     * line break. For example, "select -\nx" becomes "select x".
     */
    public static String removeDashNewline(String in) {
        
        StringBuffer op = new StringBuffer();
        int currentlyAt = 0;
        int lastnewlineMatch = -1;
        int newlineMatch = -1;
        while (true) {
            int match = in.indexOf("-", currentlyAt);
            if (match == -1) {
                // With no hyphen anywhere, the original string is returned as is.
                if (currentlyAt == 0) {
                    return in;
                }
                op.append(in.substring(currentlyAt));
                break;
            } else {
                // eat white space
                int eatWhite = match + 1;
                for (eatWhite = match + 1; 
                     eatWhite < in.length() && (in.substring(eatWhite, eatWhite + 1).equals(" ") 
                                                || in.substring(eatWhite, eatWhite + 1).equals("\t")); 
                     eatWhite++) {
                }
                // A hyphen followed only by blanks up to the end is dropped together with those
                // blanks, unless it completes a "--" comment marker.
                if (eatWhite == in.length()) {
                    if (SQLPLUSUtil.specialNoContinuation(in,match)) {
                        op.append(in.substring(currentlyAt, eatWhite));
                        currentlyAt = eatWhite;
                    } else {
                        op.append(in.substring(currentlyAt, match));
                        break;
                    }
                } else {
                    if ((eatWhite < in.length() && (in.substring(eatWhite, eatWhite + 1).equals("\r") || in.substring(eatWhite, eatWhite + 1).equals("\n")) )
                        && !SQLPLUSUtil.specialNoContinuation(in,match)) {
                        // continuation: drop the hyphen and the line break
                        op.append(in.substring(currentlyAt, match));
                        // Skips the first line-break character.
                        eatWhite++;
                        //could be 2
                        if (eatWhite < in.length() && (in.substring(eatWhite, eatWhite + 1).equals("\r") || in.substring(eatWhite, eatWhite + 1).equals("\n"))) {
                            // Also takes a second CR or LF, so a "\r\n" pair is removed together.
                            eatWhite++;
                        }
                        currentlyAt = eatWhite;
                        if (eatWhite == in.length()) {
                            break;
                        }
                    } else {
                        // A hyphen not at the end of a line, e.g. in "a - b", is copied through
                        // unchanged.
                        op.append(in.substring(currentlyAt, eatWhite));
                        currentlyAt = eatWhite;
                    }
                }
            }
        }
        return op.toString();
    }

    /**
     * Returns true when the text from just after the preceding newline up to and including this
     * hyphen is optional whitespace followed by "--". It returns false when no newline precedes
     * the hyphen.
     */
    public static boolean specialNoContinuation(String s, int match) {
        int index = s.lastIndexOf('\n', match);
        if (index != -1) {
            // a hyphen completing a leading "--" comment marker is not a continuation
            return (s.substring(index + 1, match+1).matches("^\\s*--"));
        }
        return false;
    }
    
    /**
     * Shared by every caller and null until setSqlpathProvider is called, so getSqlpathProvider
     * can return null.
     */
    private static ProviderForSQLPATH sqlpathProvider=null;
    
    public static ProviderForSQLPATH getSqlpathProvider() {
        return sqlpathProvider;
    }
    
    /**
     * Sets the provider used to search the SQLPATH.
     * @param sqlpathProvder the new provider
     */
    public static void setSqlpathProvider(ProviderForSQLPATH sqlpathProvder) {
        SQLPLUSUtil.sqlpathProvider = sqlpathProvder;
    }
    
}
