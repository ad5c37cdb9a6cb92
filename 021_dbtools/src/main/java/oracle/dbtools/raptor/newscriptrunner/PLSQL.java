/*
 * Runs one PL/SQL command (a CREATE of a stored unit, an anonymous block or a CALL) over the
 * runner's connection. It prints feedback, compile errors and warnings, and on failure points at
 * the offending source position. run holds the LockManager lock for the whole call and dispatches
 * to runCreatePLSQL, followed by reportfinish, or to runNonCreatePLSQL, which prepares, binds,
 * executes, reads out parameters back into bind variables and prints implicit result sets. When
 * the block contains binds and the command has none of its own, doubleBindPrepareOracleSql wraps
 * it so each bind is read once into a local and copied back once, recording every text change in
 * doubleBindAdjustmentsOffsets, returnList and doubleBindPrepareErrorOffset. handleException later
 * uses those records, through adjustColError, calcAdjValue and adjustmentdiff, to map ORA-06550
 * columns back onto the user's text.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.app.BestPractice;
import oracle.dbtools.app.Issue;
import oracle.dbtools.app.SqlRecognizer;
import oracle.dbtools.app.injection0.DependencyLink;
import oracle.dbtools.app.injection0.SqlInjectionGraph;
import oracle.dbtools.common.utils.StringUtils;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.ConnectionResolver;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.DefaultConnectionIdentifier;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.db.VersionTracker;
import oracle.dbtools.logging.Timer;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Substitutions;
import oracle.dbtools.parser.plsql.ParsedSql;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.dbtools.raptor.newscriptrunner.commands.ShowErrors;
import oracle.dbtools.raptor.newscriptrunner.settings.namespaces.feedback.FeedbackNamespace;
import oracle.dbtools.raptor.newscriptrunner.settings.namespaces.serveroutput.ServerOutputRuntimeSupport;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.raptor.query.Parser;
import oracle.dbtools.raptor.utils.DataTypesUtil;
import oracle.dbtools.raptor.utils.ExceptionHandler;
import oracle.dbtools.util.Debug;
import oracle.dbtools.util.Service;
import oracle.dbtools.util.SqlId;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.sql.CLOB;

/**
 * Command runner for PL/SQL text; results of a run (warn, type, name, owner, offsets) live in
 * instance fields and feed the reporting methods after execution.
 */
public class PLSQL extends SQLCommandRunner {


	/**
	 * Warnings of the last executed statement; the create path sets it before reportfinish, which
	 * picks its classic-mode message by whether it is set and prints it when no compile errors
	 * were listed.
	 */
	SQLWarning warn = null;

	/**
	 * Reset to false at the start of every run and set true only after wrapped source has gone
	 * through the DBMS_SQL route in runCreatePLSQL.
	 */
	public boolean errorToWorksheet = false;

	public PLSQL(ISQLCommand cmd, BufferedOutputStream out) {
		super(cmd, out);
	}

	
	/**
	 * If the connection lock cannot be taken the command is skipped silently, with no failure flag
	 * and no output. A SQLException from either path marks the command failed and is rendered by
	 * handleException; timing is recorded only when execution completes normally.
	 */
	public void run() {
		if (!LockManager.lock(conn)) {
			return;
		}
		Debug.debug(Messages.getString("PLSQL.0") + cmd.getSql()); //$NON-NLS-1$
		// Cleared up front so a message left by an earlier command is never read as this command's
		// error.
		getScriptRunnerContext().putProperty("sqldev.last.err.message.forsqlcode", null);
		try {
			Timer timer = new Timer();
			timer.start();
			errorToWorksheet = false;

			// Best-practice warnings are written before execution, so they appear even when the
			// statement then fails.
			bestPracticeCheck(this);
			
			if (cmd.isCreatePLSQLCmd()) {

				runCreatePLSQL();
				// Only the create path reports here; runNonCreatePLSQL calls reportfinish itself
				// after it executes.
				reportfinish();
			} else {

				runNonCreatePLSQL();
			}

			Debug.debug(Messages.getString("PLSQL.1")); //$NON-NLS-1$
			timer.end();
			cmd.setTiming(timer.duration());

		} catch (SQLException e) {
			cmd.setFail();
			handleException(e);
		} finally {
			// Each statement is closed in its own try so a failure closing one does not stop the
			// others from closing or the lock from being released.
			if (cstmt != null) {
				try {
					cstmt.close();
				} catch (SQLException e) {
					/*
					 * Statement may already be closed, don't bother
					 * reporting
					 */
				}
			}
			if (callStmt != null) {
				try {
					callStmt.close();
				} catch (SQLException e) {
					/* ditto */
				}
			}
			if (outVariableStatement != null) {
				try {
					outVariableStatement.close();
				} catch (SQLException e) {
					/* ditto */
				}
				// Nulled because runNonCreatePLSQL treats a non-null outVariableStatement as
				// already executed and skips preparing callStmt; a leftover value would make a
				// later run on this instance skip its own statement.
				outVariableStatement = null;
			}
			LockManager.unlock(conn);
		}

	}

	/**
	 * Stores the failure flags and raw JDBC message, runs WHENEVER handling, then rewrites the
	 * message's columns with adjustColError and ErrorDetailsPolicy and replaces the stored message
	 * with that display form. It prints the source line, a line with an asterisk under the failing
	 * column and a line-numbered message. If building that output throws, it falls back to
	 * ScriptRunnerContext.lineErr over the whole text. The raw message is written to the error log
	 * last.
	 */
	private void handleException(SQLException e) {
		cmd.setFail();
		
		// save msg before adjustColError is called
		String jdbcErrorMessage = e.getMessage();
		ExceptionHandler.handleException(e, connName, true, false);
		
		// Both failure flags are set ahead of doWhenever, which runs a few steps later.
		getScriptRunnerContext().putProperty("sqldev.error", Boolean.TRUE); //$NON-NLS-1$
		getScriptRunnerContext().putProperty("script.runner.autocommit.errorFlag", Boolean.TRUE);
		
		// Holds the unadjusted JDBC text while doWhenever runs and is overwritten with the display
		// form once columns have been corrected.
		getScriptRunnerContext().putProperty("sqldev.last.err.message.forsqlcode", jdbcErrorMessage);     
		getScriptRunnerContext().putProperty("sqldev.last.err.sqlcode", e.getErrorCode());       
		// do stuff like exit
		doWhenever(true);

		String adjustedErrorMessage = adjustColError(jdbcErrorMessage);
		String displayErrorMessage = ErrorDetailsPolicy.format(adjustedErrorMessage, getScriptRunnerContext());
		getScriptRunnerContext().putProperty("sqldev.last.err.message.forsqlcode", displayErrorMessage);  
	
		// Positions are matched against the post-substitution text when the command carries one,
		// otherwise against the original text.
		String origSub = cmd.getSQLOrig();
		final String afterSubstitution = (String)cmd.getProperty("prop_post_substitution");
		if (afterSubstitution != null)
			origSub=afterSubstitution;
		try {
			// The limit of -1 keeps trailing empty lines, so array indexes stay aligned with the
			// server's one-based line numbers.
			String[] lines = origSub.split("\n",-1);
			String line=null;
			
			int lineNo = getLineNo(displayErrorMessage);
			int colNo = getColNo(displayErrorMessage);

			
			// is there an execute statement (then we will get the content of the modified statement)
			boolean isExecStmt = false;
			// For EXEC or EXECUTE commands the text actually sent differs from what was typed, so
			// the modified SQL is split and its line is shown instead.
			if (checkForExecuteStmt(lines)){
				line = cmd.getModifiedSQL();
				lines = cmd.getModifiedSQL().split("\n",-1);
				isExecStmt = true;
			}else
				line = origSub;

			// An out-of-range line number leaves line holding the whole text rather than a single
			// line.
			if (lines.length > 0 && lineNo > 0 && lineNo <= lines.length)
				line = lines[lineNo - 1];
		
			String asterix = "";
			// Column 1 or less gives a lone asterisk; otherwise colNo-1 spaces precede it.
			// Example: colNo 5 builds five NUL chars, turns them into five spaces, drops one and
			// appends the asterisk, so it sits in the fifth position.
			if (colNo <= 1) {
				asterix = "*";
			} else {
				asterix = new String(new char[colNo]).replace('\0', ' ');
				asterix = asterix.substring(0, asterix.length() - 1) + "*";
			}

			asterix = "\n" + asterix + "\n";
			String msg = Messages.getString("PLSQL.9") + lineNo + ":\n" + displayErrorMessage + "\n";
			
			// Must follow the putProperty above, because addExtraInfo reads the stored sqlcode and
			// display message from the context.
			addExtraInfo(lineNo, colNo);

			// EXEC output gets one extra newline, leaving an empty line between the statement and
			// the asterisk line.
			if (!isExecStmt)
				report(getScriptRunnerContext(), line + asterix + msg);
			else
				report(getScriptRunnerContext(), line + "\n" + asterix + msg);

		} catch (Throwable ee) {
			// Any exception while rendering, for example a null origSub failing at split, lands
			// here, and the whole text is reported with the command's start line plus one.
			report(getScriptRunnerContext(), ScriptRunnerContext.lineErr(Integer.valueOf(cmd.getStartLine() + 1), origSub, displayErrorMessage, getScriptRunnerContext()));
		}
		// The error log receives the raw exception message, not the column-adjusted one.
		getScriptRunnerContext().errorLog(getScriptRunnerContext().getSourceRef(),e.getMessage(),cmd.getSql()); 
	}

	/**
	 * JSON output on error has extra information: the sql code, position and message
	 * are added to the statement info of the JSON output stream.
	 * 
	 * @param errorStartLine
	 * @param errorColNumber
	 */
	private void addExtraInfo(int errorStartLine, int errorColNumber) {
		// Adds output only when the context writes JSON. A missing message becomes the quoted
		// literal "unknown" and a missing sqlcode becomes 0, so the format always receives four
		// values; the message used is the display form stored by handleException.
		ScriptRunnerContext scriptRunnerContext = getScriptRunnerContext();
		if (scriptRunnerContext.getOutputStream() instanceof JSONWrapBufferedOutputStream) {
			Integer sqlcode = (Integer)scriptRunnerContext.getProperty("sqldev.last.err.sqlcode");
			String jdbcErrorMessage = (String)scriptRunnerContext.getProperty("sqldev.last.err.message.forsqlcode");
			if(jdbcErrorMessage != null) {
				jdbcErrorMessage = JSONWrapBufferedOutputStream.quote(jdbcErrorMessage.trim(), true);
			}
			jdbcErrorMessage = jdbcErrorMessage == null ? "\"unknown\"" : jdbcErrorMessage;
			
			if (sqlcode == null) {
				sqlcode = 0;
			}
			String errorInfo = MessageFormat.format
					(ScriptRunnerDbArb.getString("JSON_COMMAND_ERR"),
					sqlcode, errorStartLine, errorColNumber, jdbcErrorMessage);
			((JSONWrapBufferedOutputStream)scriptRunnerContext.getOutputStream()).addStmtInfo(errorInfo);
		}
	}

	/**
	 * Tests only the trimmed, lower-cased first line, so a block whose first line starts with
	 * those letters counts as an EXEC command; split always yields at least one element, so
	 * lines[0] exists.
	 */
	private boolean checkForExecuteStmt(String[] lines) {
		String exec = lines[0];
		if (exec.trim().toLowerCase().startsWith("exec") || exec.trim().toLowerCase().startsWith("execute"))
			return true;
		return false;
	}


	private String adjustColError(String msg){
		String sqlOrig = cmd.getSQLOrig();
		final String afterSubstitution = (String)cmd.getProperty("prop_post_substitution");
		if (afterSubstitution != null)
			sqlOrig=afterSubstitution;
		String[] linesOrig = sqlOrig.split("\n",-1);
		String origLine = sqlOrig;
		
		String sqlMod = cmd.getModifiedSQL();
		String[] linesMod = sqlMod.split("\n",-1);
		String modLine = sqlMod;
		
		// True only for the first position handled; adjustmentdiff lowers its correction by one
		// for a wrapped bind only on that first call.
		boolean firstTime=true;
	// there could be more than one error in the message
		List<Long> lineCols = getLineCols(msg);
	
		// If a line number is out of range, the lines chosen for the previous pair stay in use, or
		// the whole texts on the first pass.
		for (Long l :lineCols) {
		long lineCol = l;
		int lineNo = Service.lX(lineCol);
		int colNo = Service.lY(lineCol);
		if (linesOrig.length > 0 && lineNo > 0 && lineNo <= linesOrig.length)
			origLine = linesOrig[lineNo - 1];
		if (linesMod.length > 0 && lineNo > 0 && lineNo <= linesMod.length)
			modLine = linesMod[lineNo - 1];
		
		int adjust=0;
		int colNoZero = colNo;
		// Column 1 becomes 0; a column of 0 stays 0 rather than going negative.
		if (colNo > 0)
			colNoZero--;
		// need to adjust for call to internal procedure used to make binds work in double calls
		if (lineNo==1 && doubleBindPrepareErrorOffset > 0 && colNoZero >= doubleBindPrepareErrorOffset)
				colNoZero= colNoZero - doubleBindPrepareErrorOffset;
		//get everything up to the column for the mod, cut off the rest
		if (colNoZero < modLine.length()){
			// Example: column 10 gives colNoZero 9, so calcAdjValue compares the modified tokens
			// that begin at index 9 or earlier, and modLine is cut to its first 10 characters,
			// which later bounds the clamp.
			adjust = calcAdjValue(origLine, modLine, colNoZero +1);
			modLine = modLine.substring(0, colNoZero + 1);
		}else
			adjust = calcAdjValue(origLine, modLine, modLine.length()+1);
		// A positive adjust means the user's token was longer than the text that replaced it,
		// moving the column right in the original.
		int fixedCol = colNoZero + adjust;
		// need to adjust for the double call to internal procedure used to make binds work
		if (doubleBindPrepareErrorOffset > 0){
			int startLine=0;
			// work out the position of the start of that line
			for (int i=0; i<lineNo-1; i++){
				startLine += linesMod[i].length() + 1;
			
			}
			
			// The corrected column is clamped to 0 through modLine.length()-1; with an empty
			// modLine the column is left as computed.
			int doubleBindAdjust = adjustmentdiff(startLine, fixedCol, firstTime);
				// if the double bind length was overset check
			if (modLine.length() > 0 && fixedCol -doubleBindAdjust < 0)
				fixedCol = 0;
			else if (modLine.length() > 0 && (fixedCol - doubleBindAdjust ) >= modLine.length())
				fixedCol = modLine.length() - 1;
			else if ((fixedCol - doubleBindAdjust ) >= 0 && (fixedCol - doubleBindAdjust ) < modLine.length())
				fixedCol = fixedCol - doubleBindAdjust;
			firstTime=false;
		}
			// Back to one-based numbering for the rewritten message.
			fixedCol = fixedCol + 1;
			// String.replace rewrites every identical occurrence, so a position repeated in the
			// message is fixed entirely on its first pass.
			msg=msg.replace("line " + lineNo +", column " + colNo, "line " + lineNo +", column " + fixedCol);
		}
		return msg;
	}
	
	//return amount to adjust the column by
	private static int calcAdjValue( String origLine, String modLine, int cutMod ){
		List<LexerToken> orig = Lexer.parse(origLine);
		List<LexerToken> modUncut = Lexer.parse(modLine);
		List<LexerToken> mod = new ArrayList<LexerToken>();
		for (LexerToken t: modUncut){
			if ((t.begin +1) > cutMod)
				break;
			mod.add(t);
		}
		int mpos=0;
		int opos=-1;
		int adjust=0;
		for (LexerToken ot: orig) {
			opos++;
			if (mod.size()<=mpos)
				break;
			LexerToken mt = mod.get(mpos);
			if (mt.content.equals(ot.content)){
				mpos++;
				continue;
			}
			//we hit a mismatch, skip the next 4 tokens
			int start  = mt.begin;
			mpos=mpos+4;
			if (mod.size()<=mpos)
				break;
			mt = mod.get(mpos);
			adjust = ot.content.length() - (mt.end-start);
			mpos++;
		}
		return adjust;
	}

	
	private int getLineNo(String message) {
		String [] lines = message.split("\n");
		if (lines.length > 0 && lines[0].contains("ORA-06550")&&lines[0].contains("line")) {
			String [] bits = lines[0].split("\\s+"); //split on white space
			if (bits.length>3 && bits[2].endsWith(",")) {
				String lineString = bits[2].substring(0,bits[2].length()-1);
				try {
					return Integer.parseInt(lineString);
				} catch (NumberFormatException e) {
					return 1; //if error return first line as the default
				}
			}
		}
		return 1; //if error return first line as the default
	}
	
	/**
	 * Same split as getLineNo, but takes bits[4] and drops its last character, so "7:" gives 7.
	 */
	private int getColNo(String message) {
		String [] lines = message.split("\n");
		if (lines.length > 0 && lines[0].contains("ORA-06550")&&lines[0].contains("column")) {
			String [] bits = lines[0].split("\\s+"); //split on white space
			if (bits.length>4 && bits[2].endsWith(",")) {
				String lineString = bits[4].substring(0,bits[4].length()-1);
				try {
					return Integer.parseInt(lineString);
				} catch (NumberFormatException e) {
					return 1; //if error return first column as the default
				}
			}
		}
		return 1; //if error return first column as the default
	}
	
	/**
	 * Unlike getLineNo, scans every line of the message and keeps each parsable line/column pair
	 * in message order; lines whose numbers do not parse are dropped, and an empty result leaves
	 * adjustColError's message unchanged.
	 */
	private List<Long> getLineCols(String message) {
		List<Long> ret = new LinkedList<Long>();
		String [] lines = message.split("\n");
		for (String line: lines){
			if (line.contains("ORA-06550")&&line.contains("column")&&line.contains("line")) {
				String [] bits = line.split("\\s+"); //split on white space
				if (bits.length>4 && bits[2].endsWith(",")) {
					String lineString = bits[2].substring(0,bits[2].length()-1);
					String colString = bits[4].substring(0,bits[4].length()-1);
					try {
						int x = Integer.parseInt(lineString);
						int y = Integer.parseInt(colString);
					
							ret.add(Service.lPair(x, y));
					} catch (NumberFormatException e) {
						// just skip it 
					}
				}
			}
		}
		return ret;
	}
	
	
	/**
	 * Prints completion feedback. Anonymous text gets a fixed message, with a separate one when it
	 * starts with call. Named units get a created message, then compile errors through
	 * reportErrors except on HTTP or MySQL connections. In classicmode the message key depends on
	 * warn and the method returns early, so the warning and SQL_ID lines are not printed. With
	 * feedback off, compile errors are still listed.
	 */
	private void reportfinish() {
		String objectType = "anon"; //$NON-NLS-1$ 
		String objectName = null;
		
		// Also fills the type, name and owner fields that reportErrors and reportWarning read, so
		// it must run before them.
		String[] parseArray = parseNameAndType(cmd.getSql());
		String explicitObjectOwner = parseArray[0];
		// A missing parsed type is treated as an anonymous block.
		objectType=(type != null ? type : objectType);
		objectName = name;
		// In classic mode any type starting with java is shown simply as Java.
		if(getScriptRunnerContext().isSQLPlusClassic()){
			if (objectType.toLowerCase().startsWith("java")) {
				objectType = "Java";
			}
		}
		boolean errors = false;
		if (objectType.equals("anon") && getScriptRunnerContext().getFeedback() != FeedbackNamespace.FEEDBACK_OFF) { //$NON-NLS-1$
			if (cmd.getLoweredTrimmedSQL().startsWith("call")) {
				report(getScriptRunnerContext(),Messages.getString("CALL.4"));
			} else {
				report(getScriptRunnerContext(),Messages.getString("PLSQL.4"));
			}
		} else if (getScriptRunnerContext().getFeedback() != FeedbackNamespace.FEEDBACK_OFF) {
			// The classicmode property is parsed from its string form, so only a value reading
			// "true" in any case selects this branch.
			if(getScriptRunnerContext().getProperty("classicmode")!=null && Boolean.parseBoolean(getScriptRunnerContext().getProperty("classicmode").toString())){
			
				if (warn != null) {
					report(getScriptRunnerContext(), MessageFormat.format(Messages.getString("PLSQL.101"), StringUtils.correctCapMLE(StringUtils.initCap(objectType))));
				}else {
					report(getScriptRunnerContext(), MessageFormat.format(Messages.getString("PLSQL.102"), StringUtils.correctCapMLE(StringUtils.initCapSingle(objectType))));
				}
				if (objectName != null && !objectName.equals("")) {
					// Check connection is not HTTP 
					if (!ScriptUtils.isHttpCon(getConn(),getScriptRunnerContext()) && !MySQLScriptParser.isMySQL(getConn()) ) {
						errors = reportErrors(objectName, true);
					} else {
						errors = false;
					}
				}
				return;
			
			}
			
			
			// Java sources use the bare name; other types are prefixed with the owner written in
			// the statement when present. Example: owner APP and name PKG1 give APP.PKG1.
			if (objectType.toUpperCase().equals("JAVA SOURCE")) {
				report(getScriptRunnerContext(), MessageFormat.format(Messages.getString("PLSQL.5Created"), StringUtils.correctCapMLE(StringUtils.initCap(objectType)), objectName));
			}else{
				String both=objectName;
				if (explicitObjectOwner != null && !explicitObjectOwner.equals(""))
					both=explicitObjectOwner+"."+both;
				report(getScriptRunnerContext(), MessageFormat.format(Messages.getString("PLSQL.5"), StringUtils.correctCapMLE(StringUtils.initCap(objectType)), both));
			}
			if (objectName != null && !objectName.equals("") && !ScriptUtils.isHttpCon(getConn(),getScriptRunnerContext()) && !MySQLScriptParser.isMySQL(getConn()) ) {
				errors = reportErrors(objectName, true);
			}
		} else { 
			if (objectName != null && !objectName.equals("") ) {
				errors = reportErrors(objectName, false);
			}
		}
		
		// Warnings show only when no compile errors were listed, and on Oracle connections never
		// for error code 17110.
		if (!errors &&  warn != null && (!ConnectionResolver.isOracle(conn) || warn.getErrorCode() != 17110) &&warn.getMessage() != null)
			reportWarning(warn);
			// SQL_ID feedback is computed from the command text and also stored in the _SQL_ID
			// script variable; any exception here is swallowed.
			try {
            if ( getScriptRunnerContext().getFeedbackSQLID() ) {
              String sqlid = SqlId.stmt2sqlid(cmd.getSql());
              report(getScriptRunnerContext(), "SQL_ID: " + sqlid);
              getScriptRunnerContext().getMap().put(ScriptRunnerContext.SqlplusVariable._SQL_ID.toString(), sqlid);
            }
		} catch (Exception e) {
			// ignore -- cmd may not have sql etc.
		}
		
	}

	/**
	 * Upper-cases every bind name found in text with Locale.US and stores the set in doubleBinds.
	 * If the command already carries its own binds, doubleBinds is set to null so the plain
	 * preparation is used; if the text has no binds, doubleBinds keeps whatever value it had.
	 */
	void checkForDoubleBind(String text) {
		DBUtil.getInstance(conn);
		List<String> binds = DBUtil.getBindNames(text, true);
		
		HashSet<String> doubleBindsLocal = new HashSet<String>();
		boolean doubleBindFound = false;
		if (cmd.getBinds() != null && cmd.getBinds().size() > 0) {
			doubleBinds=null;
			return;
		}

		for (String bind : binds){
			doubleBindFound = true;
			doubleBindsLocal.add(bind.toUpperCase(Locale.US));
		}
		if (doubleBindFound)
			doubleBinds = doubleBindsLocal;
	}
	/**
	 * Looks the bind up in the popup map, then the script map by upper-cased name, then BINDMAP by
	 * exact name, and uses the first hit. Popup binds are always VARCHAR2; others take their
	 * bracketed type when set. Returns null for an unknown name, which makes
	 * doubleBindPrepareOracleSql give up on wrapping.
	 */
	protected String getBindType(String bindName) throws SQLException {
		boolean setBind = true;
		String type = null;
		String typeBracket = null;
		boolean bindSetInCommand = false;
		int bindIdx = 1;
		
		// popupVars is null when the "f9.popup.binds" property is not set.
		Map<String, Object> popupVars = (Map) getScriptRunnerContext().getProperty("f9.popup.binds");
		Map<String, Bind> vars = getScriptRunnerContext().getVarMap();		
        Map<String, Bind> externalVars =  (Map<String, Bind>) getScriptRunnerContext().getProperty("BINDMAP");
        if (externalVars == null) externalVars = new HashMap<String, Bind>();
		boolean external = false;
		boolean local = false;
		boolean popup = false;
		
		if (popupVars != null && popupVars.containsKey(bindName))
			popup = true;
		if (vars.containsKey(bindName.toUpperCase()))
			local = true;
		if (externalVars.containsKey(bindName))
			external = true;
	
		if (popup || local || external ) {
			Bind bind = null;
			String value = null;
			if (popup) {
				if (popupVars.get(bindName).equals(DBUtil.NULL_VALUE))
					value = null;
				else
					value = (String) popupVars.get(bindName);
				type = "VARCHAR2";
			} else if (local) {
				bind = vars.get(bindName.toUpperCase());
				type = bind.getType();
				typeBracket = bind.getBracket();// we need to append data length
												// or size
				if (typeBracket != null) {
					type = typeBracket;
				}
				value = bind.getValue();
			} else {
				bind = externalVars.get(bindName);
				type = bind.getType();
				typeBracket = bind.getBracket();// we need to append data length
												// or size
				if (typeBracket != null) {
					type = typeBracket;
				}
				value = bind.getValue();
			}
		
			//add a size to unsized char types
			if ( type != null && type.indexOf("(") == -1){
				if ( type.toUpperCase().indexOf("NCHAR") > -1 ){
					type ="NVARCHAR2(32767)";
				} else if ( type.toUpperCase().indexOf("CHAR") > -1 && type.toUpperCase().indexOf("CHAR2") == -1){
					type ="VARCHAR2(32767)";
				} else if (type.toUpperCase().indexOf("NCHAR") > -1 || type.toUpperCase().indexOf("NVARCHAR") > -1 || type.toUpperCase().indexOf("CHAR") > -1|| type.toUpperCase().indexOf("VARCHAR") > -1 ){
					type = type + "(32767)";
				} else if ( type.toUpperCase().equals("REFCURSOR") ) {
					type ="SYS_REFCURSOR";
				}

			}
		}
		
		return type;
		
	}
	
	/**
	 * Appends the smallest count from 1 up such that prefix+count+Z does not occur in the block,
	 * ignoring case, so generated names cannot collide with user text. Example: prefix TMP with
	 * TMP1Z already present becomes TMP2Z. The field grows on every call.
	 */
	public void setMyUniq(String anonPLSQL) {
		String localMyUniq = myUniq.toUpperCase(Locale.US);
		String anonUpper = anonPLSQL.toUpperCase(Locale.US);
		int count = 1;
		while (anonUpper.contains(localMyUniq + count + "Z")) {
			count = count + 1;
		}
		myUniq = myUniq + count + "Z";
	}
	
	/**
	 * Same suffix search as setMyUniq, applied to the generated exception name.
	 */
	public void setMyUniqEx(String anonPLSQL) {
		String localMyUniq = myUniqException.toUpperCase(Locale.US);
		String anonUpper = anonPLSQL.toUpperCase(Locale.US);
		int count = 1;
		while (anonUpper.contains(localMyUniq + count + "Z")) {
			count = count + 1;
		}
		myUniqException = myUniqException + count + "Z";
	}

	/**
	 * Index where the rewritten block starts inside the wrapper; adjustColError subtracts it from
	 * line-1 columns, and it is reset to 0 when wrapping is abandoned.
	 */
	private int doubleBindPrepareErrorOffset = 0;
	/**
	 * Rewrites the block so each bind is read once into a local and written back once. The header
	 * declares a local per bind, initialised from a generated Init bind (refcursors start null);
	 * each occurrence is replaced by its local; the footer assigns every local back to its bind.
	 * When the text has RETURN statements, each becomes a Raise of a generated exception that an
	 * inner block catches, so the footer still runs. Returns null when any bind's type is unknown.
	 */
	public final String doubleBindPrepareOracleSql(String query) throws SQLException {

		boolean replaceReturn = false;
		setMyUniq(query);
		setMyUniqEx(query);

		// Binds come back in text order; the loop below walks them from the end so earlier start
		// offsets stay valid after each splice.
		List<Bind> parserdBinds = Parser.getInstance().getBinds(query, true);
		HashMap<String, Integer> lookUpCount = new HashMap<String, Integer>();

		String sql = query;
		int count = 1;
		HashSet<String> alreadySkipped = new HashSet<String> ();
		String header = "DECLARE ";
		String footer = "";
		
		
		int[] whereReturn = null;
		int currentReturn = 0;
		
		if (parserdBinds != null){
			//check if the exception handler should replace return with "Raise <exception>"
			if (parserdBinds.size() > 0 && query.toUpperCase(Locale.US).contains("RETURN")){
					replaceReturn = true;
					whereReturn = SqlRecognizer.getReturns(sql);
					if (whereReturn == null || whereReturn.length == 0){
						replaceReturn = false;
					} else {
						header=header+ myUniqException + " exception; ";
						currentReturn = whereReturn.length - 1;
					}
				}
			
			// go backwards -- replace text from the end backwards to make life easier
			for (int curBind=parserdBinds.size()-1; curBind>=0;curBind--) {
				Bind b = parserdBinds.get(curBind);
				if (replaceReturn){
					// Returns located after the current bind are replaced first, keeping all
					// replacements in right-to-left order; any returns before the first bind are
					// handled after the loop.
					while ( currentReturn >= 0 && whereReturn[currentReturn] > b.getBegin()){
						sql = replaceReturn(whereReturn[currentReturn], " Raise " + myUniqException + " " , sql);
						currentReturn--;
					}
				}
				String bString=b.getName();
				String bindUpper = bString.toUpperCase(Locale.US);
				// doubleBinds holds upper-cased names, so matching here ignores case.
				if (doubleBinds.contains(bindUpper)) {
					// The first occurrence met, which is the last in the text, declares the local
					// and its copy-back; later ones only substitute. count rises for every
					// occurrence, so binds :a, :b, :a in that order give a local numbered 1 for a
					// and 2 for b.
					if (alreadySkipped.add(bindUpper)){
						lookUpCount.put(bindUpper, count);
						String bindType = this.getBindType(bString);
						// Abandoning here makes the caller fall back to plain preparation.
						if ( bindType == null ){
							doubleBindPrepareErrorOffset = 0;
							return null;
						}
						
						if ( bindType.equalsIgnoreCase("sys_refcursor")){
							header=header+ myUniq + "_" + count + " " + bindType+":=null; ";
							
						} else {
							// lookUpMangle links the generated Init bind to the real bind name so
							// value lookups can find it.
							header=header+ myUniq + "_" + count + " " + bindType+":=:"+ myUniq+"Init"+count+"; ";
							lookUpMangle.put(myUniq+"Init"+count, bString);
						}

						footer =footer + ":" + b.getName()+":="+ myUniq + "_" + count +"; ";
					}
					// The replacement carries a leading space, and replaceBind records its length
					// change for column correction.
					sql = replaceBind(b, " " + myUniq + "_" + String.valueOf(lookUpCount.get(bindUpper)), sql);
				}
				count= count +1;
			}
			if (replaceReturn ){
				while ( currentReturn >= 0){
					sql = replaceReturn(whereReturn[currentReturn], " Raise " + myUniqException + " " , sql);
					currentReturn--;
				}
			}
		}
		
		if ( replaceReturn ){
			header = header + " BEGIN ";
			// The final text reads: DECLARE exception and locals BEGIN BEGIN block Exception when
			// it Then Null; end ; copy-backs END;, so a raised return leaves only the inner block
			// and the copy-backs still execute.
			footer=  " Exception when " + myUniqException + " Then Null; " + " end ; " + footer ;
			// Existing exception sections gain a leading handler that re-raises the generated
			// exception, so handlers in the user's block do not absorb the jump out.
			sql = amendExceptionHandling(sql);
			
		}
	
		String ret  = header +" BEGIN " +sql +" " + footer + " END;";
		// Equals header length plus the 7 characters of " BEGIN ", unless the block text also
		// occurs earlier in the header.
		doubleBindPrepareErrorOffset = ret.indexOf(sql);
		return ret;
	}
	
	
	/*
	 * Record of where the column count has to increase or decrease,
	 * keyed by position, value is the adjustment.
	 */
	private Map<Integer, Integer> doubleBindAdjustmentsOffsets = new HashMap<Integer, Integer> ();
	/**
	 * Positions of replaced RETURN keywords, so adjustmentdiff can tell them apart from replaced
	 * binds.
	 */
	private Set<Integer> returnList = new HashSet<Integer> ();
	
	/**
	 * Any parse or transform failure returns the text unchanged.
	 */
	private String amendExceptionHandling( String sql) {
		try {
			ParsedSql p = new ParsedSql(sql);
			 ParseNode root = p.parse();
			 Substitutions s = new Substitutions(p);
			 for (ParseNode desc:root.descendants()){
				 if (desc.contains("'EXCEPTION'") && desc.parent() != null && desc.parent().contains("exception_handlers_opt")){
					 s.put(desc, "Exception When " + myUniqException + " Then Raise " + myUniqException+";");
				 }
			 }
			 return s.transformInput();
		}
		catch (Exception e) {
			return sql;
		}
	}
		
	/**
	 * Works out how far wrapping shifted an error column. sorted holds change positions in
	 * ascending order and expanded holds each one moved by all earlier changes. The changes before
	 * pos are added to it, then the changes lying within the next col characters are summed, minus
	 * one on the first call when any is a bind rather than a return. Example: one bind change of
	 * +6 at 10, pos 0, col 20: 10 falls within [0, 20) and 16 ≤ 20, so the result is 5 on the
	 * first call and 6 later.
	 */
	private int adjustmentdiff (int pos, int col, boolean firstTime){
		int ret=pos;
		List<Integer> sorted = new ArrayList<Integer>(doubleBindAdjustmentsOffsets.keySet());
		Collections.sort(sorted);
		ArrayList<Integer> expanded  = new ArrayList<Integer>();
		for (int i=0; i<sorted.size();i++){
			expanded.add(sorted.get(i));
		}
		for (int i=0;i< sorted.size(); i++){
			for (int ii=i+1;ii< sorted.size(); ii++){
				expanded.set(ii, expanded.get(ii)+doubleBindAdjustmentsOffsets.get(sorted.get(i)));
			}
		}
		
		
		for (int i=0;i< sorted.size(); i++){
			if (sorted.get(i) < pos) {
				if ( (sorted.get(i) + doubleBindAdjustmentsOffsets.get(sorted.get(i))) > pos)
					ret =ret + doubleBindAdjustmentsOffsets.get(sorted.get(i));
				else
					ret = ret + doubleBindAdjustmentsOffsets.get(sorted.get(i));
			}
			
		}
	
		// Is the error column within one of the wrapped binds?
		boolean hasBind = false;
		int linediff =0; 
		for (int i=0;i< sorted.size(); i++){
			if (expanded.get(i) >= ret && expanded.get(i)< ret+ col && (expanded.get(i) + doubleBindAdjustmentsOffsets.get(sorted.get(i))) <= ret+ col) {
				linediff =linediff + doubleBindAdjustmentsOffsets.get(sorted.get(i));
				if (!returnList.contains(sorted.get(i)))
					hasBind=true;
			}
			
		}
		if (hasBind)
			linediff --;
		
		
		if (hasBind&& !firstTime)
			linediff ++;
		
		
		
		return linediff;
	}
	
	/*
	 * Replaces a return with the exception raising replacement
	 */
	private String replaceReturn(int i, String replacement, String sql) {
		
		this.doubleBindAdjustmentsOffsets.put(i, replacement.length() - "RETURN".length());
		this.returnList.add(i);
		if (sql.length() == (i+"RETURN".length()))
			return sql.substring(0, i) + replacement;
		else
			return sql.substring(0, i) + replacement+sql.substring(i+"RETURN".length());
		
	}



	/*
	 * Replaces the bind text with the replacement and records the offset change
	 */
	private String replaceBind(Bind b, String replacement, String sql) {
		this.doubleBindAdjustmentsOffsets.put(b.getBegin(), replacement.length() - (b.getEnd() - b.getBegin() + 1)); 
		if (sql.length() == (b.getEnd()))
			return sql.substring(0, b.getBegin()) + replacement;
		else
			return sql.substring(0, b.getBegin()) + replacement+sql.substring(b.getEnd());
		
	}
	/**
	 * Prepares by connection kind: Oracle or HTTP connections get a CallableStatement; a
	 * connection of the named Nucleo class gets a PreparedStatement; others use
	 * prepareNonOracleSql, with MySQL CALLs that use user-defined variables run directly on a
	 * plain Statement. It then sets binds, registers out parameters, executes, copies out values
	 * back into bind variables, prints implicit result sets and keeps the statement's warnings.
	 */
	private void runNonCreatePLSQL() throws SQLException { 
		DBUtil dbUtil = DBUtil.getInstance(conn);

		if ( conn instanceof OracleConnection || ScriptUtils.isHttpCon(conn, getScriptRunnerContext()))
		{
			// Must run before preparation, since doubleBinds decides between the wrapped and the
			// plain text.
			checkForDoubleBind (cmd.getSql());
			// Prepare the oracle sql and create call statement
			String alteredSql = null;
			if (doubleBinds != null){
				altSQL = doubleBindPrepareOracleSql( cmd.getSql());
				// altSQL keeps the wrapped text; later bind-name scans read it, so they also see
				// the generated Init binds.
				if (altSQL == null)// bind type unknown, fall back to the plain preparation
					doubleBinds = null;
				else
					alteredSql = altSQL;
			}
			if (doubleBinds == null){
				alteredSql = dbUtil.prepareOracleSql(cmd.getSql());
			}
			// Rewritten MATCH_RECOGNIZE text is run with JDBC escape processing on; otherwise it
			// is off so {...} sequences in the block reach the server as written. Drivers that
			// reject the setting are ignored.
			MatchRecognizeUtil matchRecognize = new MatchRecognizeUtil(
					alteredSql);
			if (!matchRecognize.isAltered()) {
				callStmt = conn.prepareCall(alteredSql);
				try {callStmt.setEscapeProcessing(false);}catch (SQLFeatureNotSupportedException esp) {}
			} else {
				callStmt = conn.prepareCall(matchRecognize.getOutputText());
				try {callStmt.setEscapeProcessing(true);}catch (SQLFeatureNotSupportedException esp) {}
			}
		} else {
			if (conn.getClass().getName().equals("oracle.nucleo.jdbc.impl.NucleoConnectionImpl")){
				checkForDoubleBind (cmd.getSql());
				// Prepare the oracle sql and create the statement
				String alteredSql = null;
				if (doubleBinds != null){
					altSQL = doubleBindPrepareOracleSql( cmd.getSql());
					if (altSQL == null)// bind type unknown, fall back to the plain preparation
						doubleBinds = null;
					else{
						alteredSql = altSQL;
					}
				}
				if (doubleBinds == null){
					alteredSql = dbUtil.prepareOracleSql(cmd.getSql());
				}
				MatchRecognizeUtil matchRecognize = new MatchRecognizeUtil(
						alteredSql);
				if (!matchRecognize.isAltered()) {
					// Also assigned to cstmt, which run closes in its finally block.
					cstmt = stmt = conn.prepareStatement(alteredSql);
					try {stmt.setEscapeProcessing(false);}catch (SQLFeatureNotSupportedException esp) {}
				} else {
					stmt = conn.prepareStatement(matchRecognize.getOutputText());
					try {stmt.setEscapeProcessing(true);}catch (SQLFeatureNotSupportedException esp) {}
				}
			}else{
				MatchRecognizeUtil matchRecognize = new MatchRecognizeUtil(
						cmd.getSql());
				boolean isAltered = matchRecognize.isAltered(); 
				String sqlToExecute = dbUtil.prepareNonOracleSql(isAltered ? matchRecognize
						.getOutputText() 
						: cmd.getSql());
				boolean isMySQL = MySQLScriptParser.isMySQL(conn);

				if(isMySQL){
					// A call with user defined (out) variables cannot be mixed with binds
					boolean containsUserDefinedVars = isOutParametersExist();
					boolean containsBindVariables = isBinds();

					// Binds mixed with user-defined variables are rejected. Otherwise the text
					// runs once through createStatement, reportfinish runs in the finally even if
					// execution throws, and callStmt is never prepared.
					if(cmd.getSql().toUpperCase().startsWith("CALL") && containsUserDefinedVars) {
						if(containsBindVariables){
							throw InvalidBindValueException.mixedBindAndUserDefinedVariablesException();
						}

						try {
							outVariableStatement = conn.createStatement();

							if(outVariableStatement != null) {
								outVariableStatement.setEscapeProcessing(isAltered);
								outVariableStatement.execute(sqlToExecute);
							}
						} catch (SQLFeatureNotSupportedException e) {}
						finally{
							// this path handles out parameters itself, so report completion here
							ServerOutputRuntimeSupport.coreEndWatcher(conn, getScriptRunnerContext(), cmd );
							reportfinish();
						}
					}
				}

				if(outVariableStatement == null) {
					callStmt = conn.prepareCall(sqlToExecute);

					try {callStmt.setEscapeProcessing(isAltered);}catch (SQLFeatureNotSupportedException esp) {}
				}
			}
		}

		/**
		 * Do we have any binds?
		 */
		List<String> binds = null;
		
		// Bind names are collected only when a colon appears after the first character; with
		// doubleBinds set they come from the wrapped text.
		if (cmd.getSql().indexOf(":") > 0)
			binds =DBUtil.getBindNames(alteredSQL(doubleBinds, cmd.getSql(), altSQL), true);
		// callStmt is preferred; stmt covers the Nucleo path.
		PreparedStatement pStmt = callStmt != null ? callStmt : stmt;
		if (pStmt != null) {
			if (binds != null && binds.size() > 0) {

				// When setBinds returns false nothing is executed and no feedback is printed.
				if (setBinds(pStmt)) {
					registerOutParameters();

					pStmt.getParameterMetaData().getParameterCount();

					try {
						pStmt.execute();
						fetchOutputParameterValues(); // getstring value and
														// bind.setvalue it
					} finally {
						// The server output watcher is ended even when execute throws, but
						// reportfinish runs only after a successful execution.
						ServerOutputRuntimeSupport.coreEndWatcher(conn, getScriptRunnerContext(), cmd );
					}
					reportfinish();
				}

			} else {

				try {
					pStmt.execute();
				} finally {
					ServerOutputRuntimeSupport.coreEndWatcher(conn, getScriptRunnerContext(), cmd );
				}
				reportfinish();
			}
		}

		// MySQL starts from the current result set; other drivers advance with getMoreResults
		// first.
		if(MySQLScriptParser.isMySQL(conn)){
			if(outVariableStatement != null) {
				processImplicitResultSetsForMySQL(outVariableStatement);
			} else if(callStmt != null) {
				processImplicitResultSetsForMySQL(callStmt);
			}
		} else {
			processImplicitResultSets(callStmt);
		}

		if (pStmt != null){
			warn = pStmt.getWarnings(); // fetched after reportfinish so the warning is printed on the next line
		}

	}

	/**
	 * 
	 * @return true if the plsql command has any binds in it
	 */
	private boolean isBinds() {
		List<String> binds = DBUtil.getBindNames(alteredSQL(doubleBinds, cmd.getSql(), altSQL), true);
		return binds != null && binds.size() > 0;
	}

	/**
	 * 
	 * @return true if the call statement has out parameters in it.
	 */
	private boolean isOutParametersExist() {
		List<String> outParameterNames = DBUtil.getOutParameterNames(alteredSQL(doubleBinds, cmd.getSql(), altSQL));
		return outParameterNames != null && outParameterNames.size() > 0;
	}

	/**
	 * While getMoreResults reports a result set, prints a numbered ResultSet #n header and hands
	 * the set to a new SQL runner sharing this command, output, context and connection, closing
	 * each set afterwards. A SQLException marks the command failed and is logged; IOExceptions and
	 * other errors are only logged, so nothing here reaches run's handler.
	 */
	private void processImplicitResultSets(CallableStatement callStmt) {
		try {
			int i = 0;
			try {
				// Print out any implicit result sets
				while (callStmt.getMoreResults()) {
					i++;
					report(getScriptRunnerContext(),"ResultSet #" + i+"\n");
					ResultSet rs = null;
					try {
						rs = callStmt.getResultSet();
						
						// we have our rs. so process it.
						SQL sqlProcessing = new SQL(cmd, out);
						sqlProcessing.setScriptRunnerContext(getScriptRunnerContext());
						sqlProcessing.setConn(getConn());
						sqlProcessing.processResultSet(rs);
					} finally {
						if (rs != null) {
							try {
								rs.close();
							} catch (Exception cu) {

							}
						}
					}
				}
			} catch (Exception ee) {
				// Re-thrown so the outer catches can treat SQL failures, which fail the command,
				// apart from I/O failures, which are only logged.
				if (ee instanceof SQLException) {
					throw (SQLException) ee;
				} else if (ee instanceof IOException) {
					throw (IOException) ee;
				} else {	
					Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
							ee.getStackTrace()[0].toString(), ee);
				}
			}
		} catch (SQLException e) {
			cmd.setFail();
			Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
					e.getStackTrace()[0].toString(), e);
		} catch (IOException e) {
			Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
					e.getStackTrace()[0].toString(), e);
		}
	}

	/**
	 * Starts from getResultSet, since after execute the first result is already current;
	 * getMoreResults is called in the finally, before the current set is closed, to decide whether
	 * to loop again.
	 */
	private void processImplicitResultSetsForMySQL(Statement statement) {
		try {
			//implicit counter
			int i = 0;
			try {

				boolean hasMoreResults = statement.getResultSet() != null;
				// Print out any implicit result sets
				while (hasMoreResults) {
					i++;
					report(getScriptRunnerContext(),"ResultSet #" + i+"\n");
					ResultSet rs = null;
					try {
						rs = statement.getResultSet();

						// we have our rs. so process it.
						SQL sqlProcessing = new SQL(cmd, out);
						sqlProcessing.setScriptRunnerContext(getScriptRunnerContext());
						sqlProcessing.setConn(getConn());
						sqlProcessing.processResultSet(rs);
					} finally {
						hasMoreResults = statement.getMoreResults();
						if (rs != null) {
							try {
								rs.close();
							} catch (Exception cu) {

							}
						}
					}
				}
			} catch (Exception ee) {
				if (ee instanceof SQLException) {
					throw (SQLException) ee;
				} else if (ee instanceof IOException) {
					throw (IOException) ee;
				} else {
					Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
							ee.getStackTrace()[0].toString(), ee);
				}
			}
		} catch (SQLException e) {
			cmd.setFail();
			Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
					e.getStackTrace()[0].toString(), e);
		} catch (IOException e) {
			Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
					e.getStackTrace()[0].toString(), e);
		}
	}


	/**
	 * For the listed statement kinds it first reports SQL injection paths unless
	 * sqlcl.codescan.SQLINJECTION is false, one warning per path. Wrapped source on a database
	 * older than 11.1 is written into a temporary CLOB and compiled through DBMS_SQL; everything
	 * else runs on a plain Statement with escape processing off. Warnings are kept in warn for
	 * reportfinish.
	 */
	private void runCreatePLSQL() throws SQLException {
		SQLCommand.StmtSubType stmtId = cmd.getStmtId();

		// local scan for possible sql injection
		if ( stmtId == SQLCommand.StmtSubType.G_S_CREATE_FUNCTION || stmtId == SQLCommand.StmtSubType.G_S_CREATE_PROCEDURE ||
			 stmtId == SQLCommand.StmtSubType.G_S_CREATE_PACKAGE_BODY || stmtId == SQLCommand.StmtSubType.G_S_BEGIN  
			 || stmtId == SQLCommand.StmtSubType.G_S_PLSQLLABEL || stmtId == SQLCommand.StmtSubType.G_S_START
			 || stmtId == SQLCommand.StmtSubType.G_S_CREATE_PACKAGE_HEADER || stmtId == SQLCommand.StmtSubType.G_S_CREATE_FUNCTION
			 || stmtId == SQLCommand.StmtSubType.G_S_CREATE_LIBRARY ) {
		
			Object sqlinjObj = getScriptRunnerContext()
					.getProperty("sqlcl.codescan.SQLINJECTION");
			// A missing property means on; any value other than true, in any case, turns the scan
			// off.
			boolean doSqlinj = sqlinjObj == null ? true: Boolean.parseBoolean(sqlinjObj.toString()); 
		
			if (doSqlinj){
				String Sql = cmd.getSql();
				try{
				SqlInjectionGraph sig = new SqlInjectionGraph(Sql);
				List<List<DependencyLink>> injections = sig.getInjections(Sql);
				for (List<DependencyLink> inj : injections){
					getScriptRunnerContext()
						.write(MessageFormat
								.format("\nSQLcl security warning: {0}\n",
										SqlInjectionGraph.getEditorWarningText(inj, false) ));
				}
				}catch (Exception e){
					// Parse failures are only logged at INFO, with the text cut to 97 characters
					// plus ... when longer than 100.
					String sqlFragment = Sql.trim();
					if ( sqlFragment.length() > 100)
						sqlFragment = sqlFragment.substring(0, 97) + "...";
					Logger.getLogger(this.getClass().getName()).log(Level.INFO,"Local codescan (injection) failed to parse statement: " + sqlFragment);
				}
			}

		}		
		
		PreparedStatement pstmt = null;
		
		try {
			boolean useExecuteImmediate = false;
			if (stmtId == SQLCommand.StmtSubType.G_S_CREATE_FUNCTION
					|| stmtId == SQLCommand.StmtSubType.G_S_CREATE_PROCEDURE
					|| stmtId == SQLCommand.StmtSubType.G_S_CREATE_PACKAGE_BODY
					|| stmtId == SQLCommand.StmtSubType.G_S_CREATE_PACKAGE_HEADER
					|| stmtId == SQLCommand.StmtSubType.G_S_CREATE_JAVA
					|| stmtId == SQLCommand.StmtSubType.G_S_CREATE_MLE || stmtId == SQLCommand.StmtSubType.G_S_CREATE_TRIGGER
					|| stmtId == SQLCommand.StmtSubType.G_S_CREATE_TYPE) {
					// Long texts are cut to their first 999 characters and lower-cased. Example:
					// "create or replace package body pkg wrapped ..." becomes "create package
					// body pkg wrapped ...", where words[2] is body and words[4] is wrapped;
					// "create function f wrapped ..." matches on words[3]. More than five words
					// are required.
					String localCmd = cmd.getSQLOrig();
	
					// Only go the DBMS_SQL route if WRAPPED is found
					// right after the object name, once OR REPLACE,
					// NONEDITIONABLE and EDITIONABLE are stripped from
					// the first 1000 characters.
					
					if (localCmd.length()>1001)
						localCmd = localCmd.substring(0,999);
					localCmd = localCmd.toLowerCase();
					if (localCmd.indexOf("wrapped") != -1) {
						
						localCmd = localCmd.replaceAll("\\s+or\\s+replace\\s+"," ");
						localCmd = localCmd.replaceAll("\\s+noneditionable\\s+"," ");
						localCmd = localCmd.replaceAll("\\s+editionable\\s+"," ");
						
						String[] words = localCmd.trim().split("\\s+");
						if (words!= null && words.length >5) {
							if ( words[3].equals("wrapped") ||
									(words[4].equals("wrapped") && words[2].equals("body")) )
								useExecuteImmediate=true;
						}
						// Retried with the same removals and word test on the text returned by
						// ScriptUtils.stripFirstN, whose third argument is true when
						// STRIPPED_CONTINUATION is absent.
						if (!useExecuteImmediate){
							localCmd = ScriptUtils.stripFirstN(localCmd, 1000,
									cmd.getProperty("STRIPPED_CONTINUATION") == null, false);
							localCmd = localCmd.replaceAll("\\s+or\\s+replace\\s+"," ");
							localCmd = localCmd.replaceAll("\\s+noneditionable\\s+"," ");
							localCmd = localCmd.replaceAll("\\s+editionable\\s+"," ");
							words = localCmd.trim().split("\\s+");
							if (words!= null && words.length >5) {
								if ( words[3].equals("wrapped") ||
										(words[4].equals("wrapped") && words[2].equals("body")) )
									useExecuteImmediate=true;
							}
						}
					}
				}
			// Both conditions are required; wrapped source on 11.1 or later runs through the plain
			// Statement below.
			if (useExecuteImmediate && VersionTracker.getDbVersion(DefaultConnectionIdentifier.createIdentifier(conn)).compareTo(new Version("11.1")) < 0) {

				CLOB oraclob = null;
				try {
					// The text plus two newlines is bound as :1. The block splits it into
					// 256-character pieces, so 600 characters give CEIL(600/256) = 3 pieces
					// (1-256, 257-512, 513-600), parses them as one statement, and closes the
					// cursor before re-raising on error.
					oraclob = CLOB.createTemporary(conn, true, 10);
					oraclob.open(1);
					Writer targetWriter = oraclob.setCharacterStream(1L);
					targetWriter.write(cmd.getSql()+"\n\n", 0, (cmd.getSql()+"\n\n").length());
					targetWriter.flush();
					targetWriter.close();
					pstmt = conn.prepareStatement("  declare\n"
							+ "    v_large_sql  CLOB;\n"
							+ "    v_num        NUMBER := 0;\n"
							+ "    v_upperbound NUMBER;\n"
							+ "    v_sql        DBMS_SQL.VARCHAR2S;\n"
							+ "    v_cur        INTEGER;\n"
							+ "    v_ret        NUMBER;\n"
							+ "  begin\n"
							+ "    v_large_sql := :1;\n"
							+ "    v_upperbound := CEIL(DBMS_LOB.GETLENGTH(v_large_sql)/256);\n"
							+ "    FOR i IN 1..v_upperbound\n"
							+ "    LOOP\n"
							+ "      v_sql(i) := DBMS_LOB.SUBSTR(v_large_sql\n"
							+ "                                 ,256 -- amount\n"
							+ "                                 ,((i-1)*256)+1 -- offset\n"
							+ "                                 );\n"
							+ "    END LOOP;\n"
							+ "    v_cur := DBMS_SQL.OPEN_CURSOR;\n"
							+ "    DBMS_SQL.PARSE(v_cur, v_sql, 1, v_upperbound, FALSE, DBMS_SQL.NATIVE);\n"
							+ "    v_ret := DBMS_SQL.EXECUTE(v_cur);\n"
							+ "    DBMS_SQL.CLOSE_CURSOR(v_cur);\n" + "  EXCEPTION   \n" + "    when others then\n"
							+ "      dbms_sql.close_cursor(v_cur);\n" + "    raise;\n" + "  END;\n");

					pstmt.setClob(1, oraclob);
					try {
						pstmt.executeUpdate();
					} finally {
						ServerOutputRuntimeSupport.coreEndWatcher(conn, getScriptRunnerContext(), cmd );
					}
					warn = pstmt.getWarnings();
					errorToWorksheet = true;

				} catch (IOException e) {
					Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
							e.getStackTrace()[0].toString(), e);
				} finally {

					try {
						oraclob.freeTemporary();
					} catch (Exception e) {
						Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
								e.getStackTrace()[0].toString(), e);
					}


				}
			} else {
				// Kept in cstmt so run closes it in its finally block.
				cstmt = conn.createStatement();
				try {cstmt.setEscapeProcessing(false);}catch (SQLFeatureNotSupportedException esp) {}
				try {
					cstmt.executeUpdate(cmd.getSql());
				} finally {
					ServerOutputRuntimeSupport.coreEndWatcher(conn, getScriptRunnerContext(), cmd );
				}
				warn = cstmt.getWarnings();
			}
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {

				}
			}
		}

	}

	/**
	 * Records the upper-cased type, UNKNOWN when none was parsed, and the object name in the
	 * context before printing the warning text.
	 */
	private void reportWarning(SQLWarning warn) {
		getScriptRunnerContext().putProperty("sqldev.last.err.type", type == null ? "UNKNOWN" : type.toUpperCase());
		getScriptRunnerContext().putProperty("sqldev.last.err.name", name);
		report(getScriptRunnerContext(),warn.getMessage());
	}

	/**
	 * Filled by parseNameAndType and read by reportfinish, reportErrors and reportWarning; they
	 * keep their previous values when parsing returns null.
	 */
	private String type=null;
	private String name=null;
	private String owner=null;

	/**
	 *
	 * @param sql
	 *            sql to remove quotes from
	 * @return [owner, name, type]
	 */
	private String[] parseNameAndType(String sql) {
		// Returns a fresh array; when the utility returns null, the fields are left as they were
		// and three empty strings are returned.
		String[] retVal = ScriptUtils.parseNameAndTypeUtil(sql);
		if (retVal != null) {
			this.owner = retVal[0];
			this.name = retVal[1];
			this.type = retVal[2];
			return new String[]{retVal[0], retVal[1], retVal[2]};
		}
		return new String[]{"", "", ""};
	}

	/**
	 * Builds "show err TYPE OWNER.NAME" from the parsed fields, leaving out the owner when blank,
	 * and runs it through ShowErrors.identifyErrors. The last error name is cleared first; when
	 * errors were found, the upper-cased type and qualified name are stored. Example: PROCEDURE,
	 * APP and P1 give "show err PROCEDURE APP.P1".
	 */
	public boolean reportErrors(String objectName, boolean feedbackWanted) {
		// Now run the appropriate "show errors" command
		String showErrCmd = "show err " + type + " " + owner + "." + name; //$NON-NLS-4$
		if (owner == null || owner.equals(""))
			showErrCmd = "show err " + type + " " + name; //$NON-NLS-5$

		boolean ret = new ShowErrors().identifyErrors(conn,
				getScriptRunnerContext(), showErrCmd, false);
		getScriptRunnerContext().putProperty("sqldev.last.err.name",null ); 
		if (ret) {
			getScriptRunnerContext().putProperty("sqldev.last.err.type",type.toUpperCase());
			if (owner != null && !owner.equals(""))
				getScriptRunnerContext().putProperty("sqldev.last.err.name",owner+"."+name);
			else
				getScriptRunnerContext().putProperty("sqldev.last.err.name",name);
		}
		return ret;

	}

	private String rpad(String stringToPad, char filler, int length) {
		// Input that is already at least length long is returned unchanged.
		if (stringToPad.length() >= length) {
			return stringToPad;
		} else {
			StringBuffer padding = new StringBuffer();
			for (int i = stringToPad.length(); i <= length; i++) {
				padding.append(filler);
			}
			return stringToPad + padding.toString();
		}
	}

	/**
	 * Walks the bind names of the executed text from last to first while bindIdx counts down from
	 * their number, keeping each name on its one-based parameter index. Generated Init binds and
	 * popup-only binds are skipped and unknown names are logged. For other binds the value is read
	 * from callStmt by data type or declared type and stored back into the map it came from. Runs
	 * only when the script map or BINDMAP has entries. Example: names [TMP1ZInit1, X] read X at
	 * index 2 and skip index 1.
	 */
	private void fetchOutputParameterValues() throws SQLException {
		int bindIdx = 1; // bind index is 1-based

		Map<String, Bind> scriptVars = getScriptRunnerContext().getVarMap(); //script vars
		Map<String, Object> popupBinds = (Map) getScriptRunnerContext().getProperty("f9.popup.binds");
		Map<String, Bind> bindMap =  (Map<String, Bind>) getScriptRunnerContext().getProperty("BINDMAP");
		List<String> al =(DBUtil.getBindNames(alteredSQL(doubleBinds, cmd.getSql(), altSQL), true));
	
		bindIdx = al.size();

		if ( ( scriptVars.size() > 0 || ( bindMap != null && bindMap.size() > 0 ) )) {
			
			for (int i = al.size() -1; i >=0; i--) {
				if (bindIdx> 0){
					String bindName = null;
					if (doubleBinds != null){
						bindName=lookUpMangle.get(al.get(i));	
						if (bindName == null){
							bindName =  al.get(i);
						}						
						if (al.get(i).contains(myUniq+"Init")){//skip over these declarations for getValue..
							bindIdx --;
							continue;
						} else {
							if ( bindName == null) // just use the raw name
								bindName =  al.get(i);
						}
					} else
						bindName = al.get(i);
				Bind bind = scriptVars.get(bindName.toUpperCase());
				if (bindMap != null && bind == null) // bindMap is null if it's external to script
					bind = bindMap.get(bindName);

				if (bind == null && popupBinds != null && popupBinds.containsKey(bindName)) {
					bindIdx--;
				} else if (bind == null ) {
					Exception e = new Exception(bindName);
					Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
							e.getStackTrace()[0].toString(), e);
					bindIdx--;
				
				} else {

					// Raw mode stores the driver's object and clears the string value; read
					// failures leave the object null.
					if(cmd.getReturnRawOutputBinds()) {
						Object obj = null;
						try {
							obj = callStmt.getObject(bindIdx);
						} catch (SQLException e) { }
						bind.setValue(null);
						bind.setValueObj(obj);
					} else {
						String type = bind.getType();

						// Binds with a data type are read only in OUT or INOUT mode; in other
						// modes their value is left alone.
						if (bind.getDataType() != null) {
						if (bind.getMode() == Bind.Mode.OUT || bind.getMode() == Bind.Mode.INOUT )
							bind.setDataValue(bind.getDataType().getDataValue((callStmt.getObject(bindIdx))));
						}
						else
						{
							// CHAR is tested first, so NCHAR, VARCHAR2 and NVARCHAR2 are all read
							// as strings; types outside these branches keep their previous value.
							if (type.toUpperCase().indexOf("CHAR") > -1) {
                                                                try {
									bind.setValue(callStmt.getString(bindIdx));
								} catch (SQLException e) {
								};
							} else if (type.toUpperCase().equals("NUMBER")) {
								Object o = null;
								try {
									o = callStmt.getObject(bindIdx);
								} catch (NullPointerException | SQLException e) {}
								bind.setValue(o == null ? null : o.toString());

							} else if (type.toUpperCase().indexOf("CLOB") >-1) {
								try{
							        bind.setValue(DataTypesUtil.stringValue(callStmt.getObject(bindIdx), conn, Integer.MAX_VALUE));
								} catch (SQLException e) {
								};
							} else if (type.toUpperCase().equals("REFCURSOR")) {
								try {
									bind.setValue(DataTypesUtil.stringValue(callStmt.getObject(bindIdx), conn));
								} catch (SQLException e) {
								};
							} else if (type.toUpperCase().indexOf("BINARY_")> -1){
								try {
									bind.setValue(DataTypesUtil.stringValue(callStmt.getObject(bindIdx), conn));
								} catch (SQLException e) {
								};
							} else if ( type.toUpperCase().equals("BLOB")){
								Blob b =null;
								try{
									b = (Blob) callStmt.getObject(bindIdx);                                                           
								} catch (SQLException e) {
								};
								String s = null;
								try {
									if (b!=null) {
										byte[] bdata = null;
										bdata =  b.getBytes(1, (int) b.length());
										// The whole BLOB is rendered as upper-case hex with its
										// length cast to int, and the Blob itself is kept as the
										// value object.
										s =  new String( ScriptUtils.bytesToHex(bdata)).toUpperCase();
									}
								}catch (SQLException e) {};
								bind.setValue(s);
								bind.setValueObj(b);
							} else if (type.toUpperCase().equals("BOOLEAN")) {
								try {
									Object o = callStmt.getObject(bindIdx);
									// Upper-cased, so booleans read back as TRUE or FALSE.
									bind.setValue(o == null ? null : o.toString().toUpperCase());
								} catch (SQLException e) { };
							} else if (type.toUpperCase().equals("VECTOR")) {
								Object o = null;
								String s = null;
								try{o =  callStmt.getObject(bindIdx);}catch (SQLException e) { };
								// The driver's String conversion is preferred; vectorToString on
								// the raw object is used only when that yields null.
								try {s =  callStmt.getObject(bindIdx,java.lang.String.class);}catch (SQLException e) { };
								if (s == null && o !=null)
									s = vectorToString(o);
								bind.setValue(s);
								if (o != null)
									bind.setValueObj(o);
							}
						}
					}
	
					// The script map, keyed upper-case, takes precedence over BINDMAP when the
					// name is in both.
					if (scriptVars.containsKey(bindName.toUpperCase()))
						scriptVars.put(bindName.toUpperCase(), bind);
					else if (bindMap != null && bindMap.containsKey(bindName))// bindMap is null if it's external
						bindMap.put(bindName, bind);
	
					bindIdx--;
				}
			}			
		}
		} else {
			cmd.getBinds();
		}
	}

	/**
	 * Walks the bind names in text order with a one-based index and registers an out parameter for
	 * every script or BINDMAP bind in OUT, INOUT or UNKNOWN mode. The script map is searched
	 * first, then BINDMAP, then the popup map. Generated Init binds and popup binds only advance
	 * the index, and IN binds advance it without registering.
	 */
	private void registerOutParameters() throws SQLException {
		int bindIdx = 1;
		List<String> al=null;
			al = (DBUtil.getBindNames(alteredSQL(doubleBinds, cmd.getSql(), altSQL), true));
		Map<String, Bind> scriptVars = getScriptRunnerContext().getVarMap(); //script vars
		Map<String, Bind> popupBinds = (Map<String, Bind>) getScriptRunnerContext().getProperty("f9.popup.binds");
		Map<String, Bind> bindMap = (Map<String, Bind>) getScriptRunnerContext().getProperty("BINDMAP");
		
		String bindName = null;
		for (int i = 0; i < al.size(); i++) {
			bindName =null;
			if ( doubleBinds != null && al.get(i).contains(myUniq+"Init")){//skip over these declarations for getValue..
				bindIdx ++;
				continue;
			} else {
				bindName = al.get(i);

				Bind bind = null;
				if (scriptVars != null && scriptVars.containsKey(bindName.toUpperCase())) {
					bind = scriptVars.get(bindName.toUpperCase());
				} else if ( bindMap != null && bindMap.containsKey(bindName)) {
					bind = bindMap.get(bindName);
				} else if (popupBinds != null && popupBinds.containsKey(bindName)) {
					bindIdx++;
					continue;
				}
	
				if (bind != null) {	
				
					if (bind.getMode() == Bind.Mode.OUT
							|| bind.getMode() == Bind.Mode.INOUT
							|| bind.getMode() == Bind.Mode.UNKNOWN) {
						String type = bind.getType();
	
						if (bind.getDataType() != null) {
							// Binds with a data type register that type's JDBC code, ignoring the
							// declared type string.
							callStmt.registerOutParameter(bindIdx, bind.getDataType().getSqlDataType(ValueType.JDBC));
						} else {
	
							// NCHAR types need their data back in the national character form
							if (type.toUpperCase().indexOf("NCHAR") > -1
									|| type.toUpperCase().indexOf("NVARCHAR") > -1
									|| type.toUpperCase().indexOf("NCLOB") > -1) {
								((OracleCallableStatement) callStmt).setFormOfUse(bindIdx,
										(short) 2);
							}
	
							// CHAR is tested first, so every character type registers as VARCHAR;
							// types matching none of these branches, such as DATE, are not
							// registered.
							if (type.toUpperCase().indexOf("CHAR") > -1)
								callStmt.registerOutParameter(bindIdx,
										Types.VARCHAR);
							else if (type.toUpperCase().equals("NUMBER"))
								callStmt.registerOutParameter(bindIdx,
										Types.NUMERIC);
							else if (type.toUpperCase().indexOf("CLOB") > -1)
								callStmt.registerOutParameter(bindIdx, Types.CLOB);
							else if (type.toUpperCase().equals("REFCURSOR"))
								callStmt.registerOutParameter(bindIdx, -10);
							else if (type.toUpperCase().equals("BFILE")) {
								callStmt.registerOutParameter(bindIdx, -13);

							} else if (type.toUpperCase().equals("BLOB")) {
								callStmt.registerOutParameter(bindIdx, Types.BLOB);
							} else if (type.toUpperCase().equals("BINARY_DOUBLE")) {
								callStmt.registerOutParameter(bindIdx, 101);
							} else if (type.toUpperCase().equals("BINARY_FLOAT")) {
								callStmt.registerOutParameter(bindIdx, 100);
							} else if (type.toUpperCase().equals("BOOLEAN")) {
								callStmt.registerOutParameter(bindIdx, 252);
							}  else if (type.toUpperCase().equals("VECTOR")) {
								callStmt.registerOutParameter(bindIdx, -105);
							}
						}

					}
					bindIdx++;
				}
			}
		}
	}
	
	/**
	 * Non-arrays use toString and empty arrays give null; otherwise elements are comma-joined in
	 * brackets. Example: float[]{1.0f, 2.5f} gives [1.0,2.5].
	 */
	private String vectorToString(Object vector) {
		// If it's not an array, just return toString
		if (!vector.getClass().isArray()) {
			return vector.toString();
		}
		
		// If array is empty, return null
		if (Array.getLength(vector) == 0) {
			return null;
		}
		
		// Convert array to JSON format
		StringBuilder sb = new StringBuilder("[");
		int length = Array.getLength(vector);
		
		for (int i = 0; i < length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(Array.get(vector, i));
		}
		
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Splits on single spaces and capitalises each word. Example: "PACKAGE BODY" gives "Package
	 * Body".
	 */
	private String capitalize(String line) {
		   String[] arr = line.split(" ");
		   StringBuffer sb = new StringBuffer();

		   for (int i = 0; i < arr.length; i++) {
		      sb.append(Character.toUpperCase(arr[i].charAt(0)))
		        .append(arr[i].substring(1).toLowerCase()).append(" ");
		   }          
		
		return sb.toString().trim();
	}
	//shared across the different command runners
	public static void bestPracticeCheck(SQLCommandRunner scr){
		SQLCommand.StmtSubType stmtId = scr.cmd.getStmtId();
		if ( stmtId == SQLCommand.StmtSubType.G_S_SELECT || stmtId == SQLCommand.StmtSubType.G_S_WITH
			 || 
				 stmtId == SQLCommand.StmtSubType.G_S_CREATE_FUNCTION || 
				 stmtId == SQLCommand.StmtSubType.G_S_CREATE_PROCEDURE || stmtId == SQLCommand.StmtSubType.G_S_CREATE_PACKAGE_BODY || stmtId == SQLCommand.StmtSubType.G_S_BEGIN  
				 || stmtId == SQLCommand.StmtSubType.G_S_PLSQLLABEL || stmtId == SQLCommand.StmtSubType.G_S_START
				 || stmtId == SQLCommand.StmtSubType.G_S_CREATE_PACKAGE_HEADER || stmtId == SQLCommand.StmtSubType.G_S_CREATE_TRIGGER
				 || stmtId == SQLCommand.StmtSubType.G_S_CREATE_LIBRARY ) {
			Object bestPracticesCheck = scr.getScriptRunnerContext()
					.getProperty("sqlcl.codescan.SQLBESTPRACTICE");
			boolean doBestPracticesCheck = bestPracticesCheck == null ? true: Boolean.parseBoolean(bestPracticesCheck.toString());
			if (doBestPracticesCheck){
				String input = scr.cmd.getSql();
				Collection<Issue> report = BestPractice.getInstance().report(input);
				report  = Issue.filterUnique(report);
				for (Issue issue:report){
					int  ln =issue.line + 1;
					int  col =issue.col + 1;
			
					scr.getScriptRunnerContext().write("\nSQL best practice warning ("+ln+","+col+"): "+issue.ruleNo+": " +issue.msg+" \n");
				}
			}
		}
	}
	
	/**
	 * Prints calcAdjValue for a sample pair of lines, cut at the full length of the modified line.
	 */
	public static void main (String [] s){
		String orig = "  dbms_output.put_line ('typ_e1 ' || ty.c1 || ty.c2);";
		String mod = "  dbms_output.put_line (TO_CHAR(:2) || ty.c1 || ty.";
		System.out.println(calcAdjValue(orig, mod,mod.length()+1));
	}


	
}
