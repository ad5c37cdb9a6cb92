/*
 * Holds the state a script run carries from one command to the next: substitution and sqlplus
 * variables, bind variables, connections, the output stream, formatting command lists and a
 * general property store. Property reads and writes go first to the Settings service from the
 * per-context Container, and fall back to the plain _props map when no setting is registered under
 * that name or the lookup throws. A ThreadLocal records which context is current while
 * runWithStoredContext runs a block, which is how Container building and copying see their owner.
 * Sqlplus variables such as _USER or _DATE are computed on demand from the current connection when
 * text mentions them, then cached in the substitution map until the connection changes.
 * reInitClear and deferredReInitClear restore defaults, while clone and the copy constructor
 * derive new contexts that share or copy different parts of this state.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOError;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.ConnectionResolver;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.db.UserContext;
import oracle.dbtools.plusplus.IBuffer;
import oracle.dbtools.raptor.backgroundTask.IRaptorTaskProgressUpdater;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.newscriptrunner.commands.BottomTitle;
import oracle.dbtools.raptor.newscriptrunner.commands.IStoreCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.SetSpool;
import oracle.dbtools.raptor.newscriptrunner.commands.StoreRegistry;
import oracle.dbtools.raptor.newscriptrunner.commands.TopTitle;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionProperty;
import oracle.dbtools.raptor.newscriptrunner.console.IConsoleReader;
import oracle.dbtools.raptor.newscriptrunner.handlers.StandAloneHandlePauseProvider;
import oracle.dbtools.raptor.newscriptrunner.handlers.StandAloneHandleSetPauseProvider;
import oracle.dbtools.raptor.newscriptrunner.handlers.StandAlonePromptedAcceptProvider;
import oracle.dbtools.raptor.newscriptrunner.handlers.StandAlonePromptedConnectFieldsProvider;
import oracle.dbtools.raptor.newscriptrunner.handlers.StandAlonePromptedPasswordFieldsProvider;
import oracle.dbtools.raptor.newscriptrunner.handlers.StandAlonePromptedSubstitutionProvider;
import oracle.dbtools.raptor.newscriptrunner.restricted.RunnerRestrictedLevel;
import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomStoreCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.StoreCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global.AutoCommitSetting;
import oracle.dbtools.raptor.newscriptrunner.util.container.Container;
import oracle.dbtools.raptor.newscriptrunner.util.container.ProviderFactory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;
import oracle.dbtools.util.IExceptionHandler;
import oracle.dbtools.util.print.AnsiUtils;

/**
 * Most getters hand back the live internal object rather than a copy, so a caller that changes a
 * returned map or list changes this context; clone relies on this to share maps between contexts.
 */
public class ScriptRunnerContext implements IScriptRunnerContext {

	/**
	 * Initial value of the static s_outputEncoding, shared by all contexts.
	 */
	public static final String ALWAYSUTF8 = "UTF-8";

	//---------------------------------------------------------------------------
	// CLI_CONN_RESOLVER the ConnectionResolver associated with SQLcl running from commandline
	//---------------------------------------------------------------------------
	public static final String CLI_CONN_RESOLVER = "cli.conn.resolver";

	//---------------------------------------------------------------------------
	// CLI_CONN_MGR the ConnectionManager associated with SQLcl running from commandline
	//---------------------------------------------------------------------------
	public static final String CLI_CONN_MGR = "cli.conn.mgr";
	
	//---------------------------------------------------------------------------
	// CLI_CONN_NAME the name of connection base for which CLI exists
	//---------------------------------------------------------------------------
	public static final String CLI_CONN_NAME = "cli.conn.name";
	
	//---------------------------------------------------------------------------
	// CLI_CONN_URL the last URL used
	//---------------------------------------------------------------------------
	public static final String CLI_CONN_URL = "cli.conn.url";
	
	//---------------------------------------------------------------------------
	// CLI_CONN_PROPS the connection properties
	//---------------------------------------------------------------------------
	public static final String CLI_CONN_PROPS = "cli.conn.props";
	

	//---------------------------------------------------------------------------
	// SQL_FORMAT the sqlformat setting
	//---------------------------------------------------------------------------
	public static final String SQL_FORMAT = "sqlformat";

	//---------------------------------------------------------------------------
	// SQL_FORMAT_FULL the full format setting
	//---------------------------------------------------------------------------
	public static final String SQL_FORMAT_FULL = "sql.format.full";
	
	//---------------------------------------------------------------------------
	// CLOUD_STORAGE cloud storage
	//---------------------------------------------------------------------------
	public static final String CLOUD_STORAGE = "cloud.storage";
	
	//---------------------------------------------------------------------------
	// MIGRATEADVISOR migration advisor for SQLDev
	//---------------------------------------------------------------------------
	public static final String MIGRATEADVISOR = "migrate.advisor";
		
	//---------------------------------------------------------------------------
	// DATAPUMP 
	//---------------------------------------------------------------------------
	public static final String DATAPUMP = "data.pump";
	
	//---------------------------------------------------------------------------
	// LOAD_FORMAT 
	//---------------------------------------------------------------------------
	public static final String LOAD_FORMAT = "load.format";
	public static final String LOAD_FORMAT_OPTIONS = "load.format.options";
	
	//---------------------------------------------------------------------------
	// LOAD_METHOD 
	//---------------------------------------------------------------------------
	public static final String LOAD_METHOD = "load.method";
	public static final String LOAD_METHOD_INSERT = "load.method.insert";
	public static final String LOAD_METHOD_DBMS_CLOUD = "load.method.dbms_cloud";
	
	
	//---------------------------------------------------------------------------
	// PRE_COMMAND the pre sql statement
	//---------------------------------------------------------------------------
	public static final String PRE_COMMAND = "pre.command";
	

	//---------------------------------------------------------------------------
	// POST_COMMAND the post sql statement
	//---------------------------------------------------------------------------
	public static final String POST_COMMAND = "post.command";
	
	//---------------------------------------------------------------------------
	// TOTAL_CMD_COUNT
	//---------------------------------------------------------------------------
	public static final String TOTAL_CMD_COUNT = "total_cmd_count";
	public static final String CURRENT_CMD_COUNT = "current_cmd_count";
	/**
	 * Key under which the output wrapper is kept in _props; getOutputStream and
	 * setOutputStreamWrapper use _props directly and never consult the Settings service for it.
	 */
	public static final String OUT_STREAM_WRAPPER = "output_stream_wrapper";
	
	
	//---------------------------------------------------------------------------
	// FEEDBACK_ON the SqlCL feedback
	//---------------------------------------------------------------------------
	@Deprecated(forRemoval = true, since = "26.2.0")
	public static final int FEEDBACK_ON = -1;

	@Deprecated(forRemoval = true, since = "26.2.0")
	public static final int FEEDBACK_OFF = -2;
	
	@Deprecated(forRemoval = true, since = "26.2.0")
	public static final int FEEDBACK_ONLY = -3;

	//---------------------------------------------------------------------------
	// -- the SqlCL sql_id
	//---------------------------------------------------------------------------
	@Deprecated(forRemoval = true, since = "26.2.0")
	public static final int FEEDBACK_SQL_ID_ON = -10;

	//---------------------------------------------------------------------------
	// LAST_ERR_TYPE 
	//---------------------------------------------------------------------------
	public static final String LAST_ERR_TYPE = "sqldev.last.err.type";
	
	//---------------------------------------------------------------------------
	// LAST_ERR_NAME 
	//---------------------------------------------------------------------------
	public static final String LAST_ERR_NAME = "sqldev.last.err.name";
	
	//---------------------------------------------------------------------------
	// ERR_ANY_CMDS_IN_SCRIPT 
	//---------------------------------------------------------------------------
	public static final String ERR_ANY_CMDS_IN_SCRIPT = "sqldev.error.any.in";

	//---------------------------------------------------------------------------
	// ERR_ENCOUNTERED 
	//---------------------------------------------------------------------------
	public static final String ERR_ENCOUNTERED = "sqldev.error";
	
	//---------------------------------------------------------------------------
	// ERR_MESSAGE 
	//---------------------------------------------------------------------------
	public static final String ERR_MESSAGE = "sqldev.last.err.message";
	
	//---------------------------------------------------------------------------
	// ERR_MESSAGE_SQLCODE 
	//---------------------------------------------------------------------------
	public static final String ERR_MESSAGE_SQLCODE = "sqldev.last.err.message.forsqlcode";

	//---------------------------------------------------------------------------
	// TOP_BASE_URL 
	//---------------------------------------------------------------------------
	public static final String TOP_BASE_URL = "script.runner.topbase.url";

	//---------------------------------------------------------------------------
	// BASE_URL 
	//---------------------------------------------------------------------------
	public static final String BASE_URL = "script.runner.base.url";
		
	//---------------------------------------------------------------------------
	// NODE_URL 
	//---------------------------------------------------------------------------
	public static final String NODE_URL = "script.runner.node.url";
	
	//---------------------------------------------------------------------------
	// SYSTEM_OUT 
	//---------------------------------------------------------------------------
	public static final String SYSTEM_OUT = "script.runner.using.systemout";
	
	//---------------------------------------------------------------------------
	// DBCONFIG_GLOGIN - override the GLOGIN value
	//---------------------------------------------------------------------------
	public static final String DBCONFIG_GLOGIN = "DBConfig.GLOGIN";
	//-----------------------------------------------------------------------------------
	// DBCONFIG_GLOGIN_FILE - override the location of the glogin.sql file
	//-----------------------------------------------------------------------------------
	public static final String DBCONFIG_GLOGIN_FILE = "DBConfig.GLOGIN_FILE";
	//-----------------------------------------------------------------------------------
	// DBCONFIG_DEFAULT_PATH - override the default path for scripts
	//-----------------------------------------------------------------------------------
	public static final String DBCONFIG_DEFAULT_PATH = "DBConfig.DEFAULT_PATH";
	//----------------------------------------------------------------------------------
	// DBCONFIG_USE_THICK_DRIVER - override using thick drivers
	//----------------------------------------------------------------------------------
	public static final String DBCONFIG_USE_THICK_DRIVER = "DBConfig.USE_THICK_DRIVER";
	
	//---------------------------------------------------------------------------
	// Spool to a file
	//---------------------------------------------------------------------------
	public static final String SPOOLOUTBUFFER = "Spool.out.buffer";
	public static final String SPOOLOUTFILENAME = "Spool.out.filename";
	//---------------------------------------------------------------------------
	// EXITCOMMIT true = commit, false = rollback
	//---------------------------------------------------------------------------
	public static final String EXITCOMMIT="exitcommit";
		
	//---------------------------------------------------------------------------
	// POPUPBINDS Allow for prompting of bindvars via popup
	//---------------------------------------------------------------------------
	public static final String POPUPBINDS="f9.popup.binds";
	
	//---------------------------------------------------------------------------
	// APPINFO Allow setting application info to be set on connect
	//---------------------------------------------------------------------------
	public static final String APPINFO="script.runner.appinfo";
	
	public static final String APPINFOSTRING="script.runner.appinfostring";
	
	public static final String APPINFOARRAYLIST="script.runner.appinfo.arraylist";
	
	//---------------------------------------------------------------------------
	// ARRAYSIZE Setting for fetching rows
	//---------------------------------------------------------------------------
	public static final String ARRAYSIZE="arraysize";
	
	//---------------------------------------------------------------------------
	// AUTOCOMMITCOUNTER keeps track of the autocommit count
	//---------------------------------------------------------------------------
	public static final String AUTOCOMMITCOUNTER = "script.runner.autocommit.counter";
	
	public static final String AUTOCOMMITSETTING = "autocommit";
	
	public static final String ERR_FOR_AUTOCOMMIT = "script.runner.autocommit.errorFlag";
	
	//---------------------------------------------------------------------------
	// COPYCOMMIT commit counter for copy
	//---------------------------------------------------------------------------
	public static final String COPYCOMMIT = "copycommit";
	
	/**
	 * Raised when calls to scripts are made to check a checkbox in a popup to remember autocommit
	 */
	public static final String CHECKBOXAUTOCOMMIT = "script.runner.autocommit.checkbox";
	
	/**
	 * flag to reinit on exit
	 */
	public static final String REINIT_ON_EXIT = "script.runner.reinitOnExit";
	
	/**
	 * flag for the dbms output pane
	 */
	public static final String DBMSPUTPUTPANE = "script.runner.dbmsouputpane";
	
	/**
	 * clear/reuse results pane
	 */
	public static final String RESULTS = "script.runner.results"; // "clear"
	
	/**
	 * flag for when restricted level has changed. Mostly for knowing when to blank out SQL History
	 */
	public static final String IS_RESTRICTED = "script.runner.restricted";
	
	/**
	 * string containing a message explaining the restricted level
	 */
	public static final String RESTRICTED_MSG = "script.runner.restricted.message";
	
	/**
	 * Setting to have autocommit on for the sql execution
	 */
	@Deprecated(since = "26.3.0", forRemoval = true)
	public static final Long AUTOCOMMITON = AutoCommitSetting.ON;

	/**
	 * Setting to have autocommit off for the sql execution
	 */
	@Deprecated(since = "26.3.0", forRemoval = true)
	public static final Long AUTOCOMMITOFF = AutoCommitSetting.OFF;
	
	/**
	 * Setting to have verify
	 */
	public static final int VERIFY_OFF = -3;

	public static final int VERIFY_ON = -4;


	/** Setting to have Autoprinting off for EXEC calls */
	@Deprecated(since = "26.3.0", forRemoval = true)
	public static final int AUTOPRINT_OFF = -5;

	/** Setting to have Autoprinting on for EXEC calls */
	@Deprecated(since = "26.3.0", forRemoval = true)
	public static final int AUTOPRINT_ON = -6;
	
	/**
	 * List for connection properties that are trimmed whitespace comma separated name=value pairs
	 */
	public static final String DBPROPS = "sqldev.script.runner.connection.properties";
	
	//---------------------------------------------------------------------------
	// SET AUTOTRACE settings
	//---------------------------------------------------------------------------
	// Flag for AUTOTRACE on, off OFF is default
	public static final String AUTOTRACE_CTXTRACESTATE = "AUTOTRACE_STATE";
	// Set the type of TRACE - TRACEONLY, EXPLAIN, STATISTIC, ALL NONE is default.
	public static final String AUTOTRACE_CTXTRACETYPE = "AUTOTRACE_TYPE";
	// TRACE TYPE explain
	public static final String AUTOTRACE_AUTO_EXPLAIN = "EXPLAIN";
	// TRACE TYPE STATISTIC
	public static final String AUTOTRACE_AUTO_STAT = "STATISTICS";
	// TRACE TYPE ALL
	public static final String AUTOTRACE_AUTO_ALL = "ALL";
	// TRACE TYPE NONE
	public static final String AUTOTRACE_AUTO_NONE = "NONE";
	
	//---------------------------------------------------------------------------
	// Traceonly TRUE or FALSE
	public static final String AUTOTRACE_TRACEONLY = "TRACEONLY";
	
	//---------------------------------------------------------------------------
	// SHOWSERVEROUTPUT defaults to on
	//---------------------------------------------------------------------------
	public static final String SHOWSERVEROUTPUT = "script.runner.context.serveroutput";
	
	//---------------------------------------------------------------------------
	// SHOWTIMING defaults to off
	//---------------------------------------------------------------------------
	public static final String SHOWTIMING = "script.runner.context.timing";
	
	//---------------------------------------------------------------------------
	// AUTOPRINT defaults to off
	//---------------------------------------------------------------------------
	public static final String AUTOPRINT = "autoprint";
	
	//---------------------------------------------------------------------------
	// sqldev set null
	//---------------------------------------------------------------------------
	public static final String SETNULL = "script.runner.setnull";
	
	//---------------------------------------------------------------------------
	// sqldev set numwidth
	//---------------------------------------------------------------------------
	public static final String SETNUMWIDTH = "script.runner.setnumwidth";
	
	//---------------------------------------------------------------------------
	// sqldev set numformat
	//---------------------------------------------------------------------------
	public static final String SETNUMFORMAT = "script.runner.setnumformat";
	
	//---------------------------------------------------------------------------
	// sqldev set pagesize
	//---------------------------------------------------------------------------
	public static final String SETPAGESIZE = "pagesize";
	
	public static final int PAGESIZE_UNLIMITED_WITH_HEADER = -1;
	
	//---------------------------------------------------------------------------
	// sqldev set linesize
	//---------------------------------------------------------------------------
	public static final String SETLINESIZE = "linesize";
	
	//---------------------------------------------------------------------------
	// sqldev set long
	//---------------------------------------------------------------------------
	public static final String SETLONG = "long";
	
	//---------------------------------------------------------------------------
	// sqldev set longchunksize
	//---------------------------------------------------------------------------
	public static final String SETLONGCHUNKSIZE = "longchunksize";
	
	//---------------------------------------------------------------------------
	// sqldev set colsep
	//---------------------------------------------------------------------------
	public static final String SETCOLSEP = "colsep";

	//---------------------------------------------------------------------------
	// sqldev set heading
	//---------------------------------------------------------------------------
	public static final String SETHEADING = "heading";

	//---------------------------------------------------------------------------
	// sqldev set headsep
	//---------------------------------------------------------------------------
	public static final String SETHEADSEP = "headsep";
	
	//---------------------------------------------------------------------------
	// sqldev set wrap - SQL Developer only
	//---------------------------------------------------------------------------
	public static final String SETWRAP = "script.runner.setwrap";

	//---------------------------------------------------------------------------
	// sqldev set prelim - SQL Developer only
	//---------------------------------------------------------------------------
	public static final String SETPRELIM = "script.runner.setprelim";

	//---------------------------------------------------------------------------
	// sqldev set showmode
	//---------------------------------------------------------------------------
	public static final String SETSHOWMODE = "showmode";
	//---------------------------------------------------------------------------
	// sqldev set describe - SQL Developer only
	//---------------------------------------------------------------------------
	public static final String SETDESCRIBE = "script.runner.setdescribe";

	//---------------------------------------------------------------------------
	// sqldev set sourceref - SQL Developer only
	//---------------------------------------------------------------------------
	public static final String SETSOURCEREF = "script.runner.sourceref";

	//---------------------------------------------------------------------------
	// sql.scan
	//---------------------------------------------------------------------------
	public static final String SETSCAN = "sql.scan";
	
	//---------------------------------------------------------------------------
	// set TTITLE ON/OFF
	//---------------------------------------------------------------------------
	public static final String TTITLE_ON = "ON";
	public static final String TTITLE_OFF = "OFF";
	
	//---------------------------------------------------------------------------
	// set BTITLE ON/OFF
	//---------------------------------------------------------------------------
	public static final String BTITLE_ON = "ON";
	public static final String BTITLE_OFF = "OFF";
	
	//---------------------------------------------------------------------------
	// set jline on signals that we are using SQLCLI
	//---------------------------------------------------------------------------
	public static final String JLINE_SETTING = "script.runner.jline";

	//---------------------------------------------------------------------------
	// notsysdba signals that we are not using sysdba
	//---------------------------------------------------------------------------
	public static final String NOTSYSDBA = "NOTSYSDBA";

	//---------------------------------------------------------------------------
	// optlflag
	//---------------------------------------------------------------------------
	public static final String OPTLFLAG = "SqlCli.optlflag";

	//---------------------------------------------------------------------------
	// trimspool
	//---------------------------------------------------------------------------
	public static final String SETTRIMSPOOL = "trimspool";
	
	//---------------------------------------------------------------------------
	// trimout
	//---------------------------------------------------------------------------
	public static final String SETTRIMOUT = "trimout";

	//---------------------------------------------------------------------------
	// SQL*PLUS emulation
	//---------------------------------------------------------------------------
	public static final String NOLOG = "script.runner.sqlplus.nolog";
	public static final String SILENT = "script.runner.sqlplus.silent";
	public static final String EXIT_INT = "script.runner.exit_int";
	public static final String EXIT_INT_WHENEVER = "script.runner.exit_int_whenever";
	public static final String EXIT_INT_WHENEVER_WAS_SQLCODE = "script.runner.exit_int_whenever.wassqlcode";
	public static final String SQLPLUS_CMDLINE_LOGIN = "script.runner.cmdline.login";  
	public static final String BASECONNECTIONID = "script.runner.connection.id";
	public static final String SUFFIX = "script.runner.file.suffix";
	public static final String EDITFILE = "editfile";
	public static final String SETCOLOR = "script.runner.color.coding";

	public static final String CDPATH = "script.runner.cd_command";
	public static final String SCRIPT_DEPTH = "script.runner.script_depth";
	public static final String LDAPCON = "script.runner.ldapcon";

	public static final String SETNET = "net";
	public static final String SETNETOVERWRITE = "noverwrite";
	
	public static final String SQLPROMPTTIME = "script.runner.setsqlplustime";
	
	public static final String SET_PAUSE = "script.runner.set_pause";
	public static final String SET_SECUREDCOL = "script.runner.set_securedcol";
	public static final String SET_SECUREDCOL_UNAUTH = "script.runner.set_securedcol_unauth";
	public static final String SET_SECUREDCOL_UNKNOWN = "script.runner.set_securedcol_unknown";
	public static final String SET_PAUSE_VALUE = "script.runner.set_pause_value";
	public static final String SET_SQLCODE = "script.runner.sqlcode";
	public static final String SET_OSCODE = "script.runner.oscode";
	public static final String SET_CLOSECURSOR = "closecursor";
	public static final String SET_SQLPLUSCOMPATIBILITY = "script.runner.set_sqlpluscompat";
	public static final String SET_PRINT_THEME="printtheme";

	
	//---------------------------------------------------------------------------
	// LNO & PNO for @file.sql
	//---------------------------------------------------------------------------
	public static final String LNO = "script.runner.lno";
	public static final String PNO = "script.runner.pno";
	
	
	//---------------------------------------------------------------------------
	// PRELIM AUTHENTICATION - no proper connection associated with session
	//---------------------------------------------------------------------------
	public static final String PRELIMAUTH = "script.runner.PRELIM_AUTH";
	
	//---------------------------------------------------------------------------
	// PRELIM AUTHENTICATION PREERROR - no proper connection associated with session
	//---------------------------------------------------------------------------
	public static final String PRELIMAUTHPREERROR = "script.runner.PRELIM_AUTHPREERROR";
	
	//---------------------------------------------------------------------------
	// PROXY SETTINGS for HTTP GET
	//---------------------------------------------------------------------------
	public static final String HTTP_PROXY = "script.runner.hhtp.proxy";
	public static final String HTTP_PROXY_PORT = "script.runner.hhtp.proxy.port";
	public static final String HTTP_PROXY_HOST = "script.runner.hhtp.proxy.host";
	
	//---------------------------------------------------------------------------
	// Keep track of optional header message
	//---------------------------------------------------------------------------
	public static final String OPTIONAL_SHOW_HEADER = "script.runner.optional_show_header";
	
	//---------------------------------------------------------------------------
	// Connect incomplete if a password delivered
	//---------------------------------------------------------------------------
	public static final String INCOMPLETE = "incomplete";
	
	//---------------------------------------------------------------------------
	// Special name if we want to be specific to JDBC driver
	//---------------------------------------------------------------------------
	public static final String SPECIAL = "script.runner.special";
	
	//---------------------------------------------------------------------------
	// special SQLcl only to handle logon.sql
	// FALSE no logon.sql call made yet
	// TRUE logon.sql call already made.
	//---------------------------------------------------------------------------
	public static final String LOGON = "script.runner.sqlplus.logon";

	//---------------------------------------------------------------------------
	// special SQLcl only to handle repeating prompt 3 times.
	//---------------------------------------------------------------------------
	public static final String THREETIMES = "script.runner.threetimes";
	
	//---------------------------------------------------------------------------
	// special SQLcl only, prompt for database
	//---------------------------------------------------------------------------
	public static final String PROMPTFORDATABASE = "SQLCLDBPROMPT";
	
	//---------------------------------------------------------------------------
	// newpage - no of lines to clear screen
	//---------------------------------------------------------------------------
	public static final String NEWPAGE = "script.runner.newpage";
	
	//---------------------------------------------------------------------------
	// multi line accept
	//---------------------------------------------------------------------------
	public static final String HIDDENOPTIONX = "script.runner.sqlcl.optionx";
	
	//---------------------------------------------------------------------------
	// delimiters
	//---------------------------------------------------------------------------
	public static final String HIDDENOPTIONC = "script.runner.sqlcl.optionc";
	
	/**
	 * Set to true by deferredReInitClear whenever the SQLPLUS_CLASSIC environment variable exists;
	 * lineErr and isSQLPlusClassic parse its text form, so either a Boolean or a String "true"
	 * switches classic behaviour on.
	 */
	public static final String SQLPLUS_CLASSIC_MODE = "classicmode";
	public static final String SQLPLUS_EMBEDDED_MODE = "embedded";
	public static final String LOGIN_FILE = "sqlplus.login.file";
	/**
	 * Read by isEchoOn, which accepts only Boolean.TRUE, so a String "true" stored under this name
	 * reads as off.
	 */
	public static final String SETECHO = "echo";
	public static final String EXPLICITSETECHO = "script.setecho";
	
	//---------------------------------------------------------------------------
	// last error sqlcode
	//---------------------------------------------------------------------------
	public static final String ERR_SQLCODE = "sqldev.last.err.sqlcode";
	//---------------------------------------------------------------------------
	// SQLcl input from stdin
	//---------------------------------------------------------------------------
	public static final String SQLCLI_STDIN = "script.runner.sqlcl.stdin.input";
	//---------------------------------------------------------------------------
	// SQLcl input from stdin said on
	//---------------------------------------------------------------------------
	public static final String SQLCLI_STDIN_WAS_ON = "script.runner.sqlcl.stdin.input.was.on";
	//---------------------------------------------------------------------------
	// SQLcl we are executing a file?
	//---------------------------------------------------------------------------
	public static final String SQLPLUS_EXECUTE_FILE = "script.runner.sqlcl.execute.file";
	
	//---------------------------------------------------------------------------
	// SQLcl sqlterminator, defaults to semicolon
	//---------------------------------------------------------------------------
	public static final String SQLTERMINATOR = "script.runner.sqlcl.sql.terminator";
	
	//---------------------------------------------------------------------------
	// SQLcl ignoring column settings, for instance sqlformat CSV
	//---------------------------------------------------------------------------
	public static final String IGNORECOLUMNSETTINGS = "script.runner.sqlcl.ignore.settings";
	
	//---------------------------------------------------------------------------
	// SQLcl saving the role oracle home to pass on to thread role providers
	//---------------------------------------------------------------------------
	public static final String ORACLE_HOME_MAIN_THREAD = "script.runner.oraclehomemainthread";
	public static final String SQLPATH_PROVIDER_MAIN_THREAD = "script.runner.sqlpathprovidermainthread";

	//---------------------------------------------------------------------------
	// LASTLOGINTIME for disconnect command
	//---------------------------------------------------------------------------
	public static final String LASTLOGINTIME="sqlcl.last.login.time";
	
	//---------------------------------------------------------------------------
	// ISSLASHSTATEMENT is current statement a slash statement - different delimiter giving non breaking statement
	//---------------------------------------------------------------------------
	public static final String ISSLASHSTATEMENT="script.runner.isslashstatement";
	
	//---------------------------------------------------------------------------
	// PRINTBLLINES TRUE if default behavor or blank lines after substitution warnings
	//---------------------------------------------------------------------------
	public static final String PRINTBLLINES="script.runner.printblanks.aftersubs";
	
	//---------------------------------------------------------------------------
	// COMMANDLINECONNECT TRUE if connected from command line
	//---------------------------------------------------------------------------
	public static final String COMMANDLINECONNECT="script.runner.commandlineconnect";
	//---------------------------------------------------------------------------
	// CONNECT_CALLED TRUE if CONNECT called somewhere
	//---------------------------------------------------------------------------
	public static final String CONNECT_CALLED = "script.runner.connectcalled";
	
	//---------------------------------------------------------------------------
	// NOMULTILINEACCEPT turning off multi line accept
	//---------------------------------------------------------------------------
	public static final String NOMULTILINEACCEPT = "script.runner.nomultilineaccept";

	//---------------------------------------------------------------------------
	// for disabling glogin calling
	//---------------------------------------------------------------------------
	public static final String SQLCLI_GLOGIN_SQL = "sqlcli.glogin.sql";
	
	//---------------------------------------------------------------------------
	// for disabling login.sql
	//---------------------------------------------------------------------------
	public static final String SQLCLI_LOGIN_SQL = "sqlcli.login.sql";
	
	//---------------------------------------------------------------------------
	// Echo script depth for tracing script
	//---------------------------------------------------------------------------
	public static final String ECHOSCRIPTDEPTH = "sqlcli.runner.echo.scriptdepth";
	
	//---------------------------------------------------------------------------
	// NOHISTORY no history in batch
	//---------------------------------------------------------------------------
	public static final String NOHISTORY = "sqlcl.batch.nohistory";

	public static final String NOHISTORYLIST = "sqlcl.batch.nohistory.command.list";
	//---------------------------------------------------------------------------
	// ISHTTPCON is this connection from an http connection for rest connections
	//---------------------------------------------------------------------------
	public static final String ISHTTPCON = "sqlcl.connection.httpcon";

	//---------------------------------------------------------------------------
	// SETCOLINVISIBLE turn column invisible ON to OFF
	//---------------------------------------------------------------------------
	public static final String SETCOLINVISIBLE = "sqlcl.set.colinvisible";
	
	//---------------------------------------------------------------------------
	// SPOOLTHREAD thread to print
	//---------------------------------------------------------------------------
	public static final String SPOOLTHREAD = "sqlcl.spool.thread";
	
	//---------------------------------------------------------------------------
	// ALIAS_END_ON_EOF end current statement on eof if no terminator found
	//---------------------------------------------------------------------------
	public static final String ALIAS_END_ON_EOF = "sqcl.alias.end_statement_on_eof";

	//---------------------------------------------------------------------------
	// MAXROWS_SPOOLONLY max rows setting applies to spool file only
	//---------------------------------------------------------------------------
	public static final String MAXROWS_SPOOLONLY = "sqlcl.spool.spoolonly";

	//---------------------------------------------------------------------------
	// MAXROWS_NEXTTRUE max rows when output next is true
	//---------------------------------------------------------------------------
	public static final String MAXROWS_NEXTTRUE = "sqlcl.spool.nexttrue";
	
	//---------------------------------------------------------------------------
	// ERROR_LOGGING table based error logging
	//---------------------------------------------------------------------------
	public static final String ERROR_LOGGING = "errorlogging.enabled";
	public static final String ERROR_LOGGING_TABLE = "errorlogging.table";
	public static final String ERROR_LOGGING_SCHEMA = "errorlogging.schema";
	public static final String ERROR_LOGGING_DISPLAY_SCHEMATABLE = "errorlogging.display_table";
	public static final String ERROR_LOGGING_IDENTIFIER = "errorlogging.identifier";
	
	//---------------------------------------------------------------------------
	// SECURELITERALS masking user input from history etc
	//---------------------------------------------------------------------------
	public static final String SECURELITERALS = "sqlcl.script.secureliterals";
	
	//---------------------------------------------------------------------------------------
	// IN_INITIAL_SQLCLCONNECT is in the initial connect needed for commandline and otherwise
	//---------------------------------------------------------------------------------------
	public static final String IN_INITIAL_SQLCLCONNECT = "sqlcl.script.ininitialconnect";
	//---------------------------------------------------------------------------
	// MAXROWS maximum rows
	//---------------------------------------------------------------------------
	public static final String MAXROWS = "sqlcl.script.maxrows";
	
	//---------------------------------------------------------------------------
	// MAXROWSSPOOLTRUNCATE truncate data at MAXROWS no more no less
	//---------------------------------------------------------------------------
	public static final String MAXROWSSPOOLTRUNCATE = "sqlcl.script.maxrowsspooltruncate";
	
	//---------------------------------------------------------------------------
	//              Flags for using code scanner
	//---------------------------------------------------------------------------
	public static final String CODESCAN_ALL = "sqlcl.codescan.all";
	public static final String CODESCAN_SQLINJECTION = "sqlcl.codescan.SQLINJECTION";
	public static final String CODESCAN_PSRCHECKS = "sqlcl.codescan.PSRCHECKS";
	public static final String CODESCAN_SQLBESTPRACTICE = "sqlcl.codescan.SQLBESTPRACTICE";
	public static final String HANDLESQLEXCEPION = "sqlcl.in.handleSQLException";
	
	/**
	 * The {@link ScriptRunnerContext} key for the {@code walletarchive.zip} file
	 */
	public static final String WALLET_ARCHIVE = "script.runner.walletarchive.zip";
	
	/**
	 * The {@link ScriptRunnerContext} key for the {@code walletarchive.location} file
	 */
	public static final String WALLET_ARCHIVE_LOCATION = "script.runner.walletarchive.location";
	
	
	//---------------------------------------------------------------------------
	// Config Properties are stored in sqldeveloper preference but when not 
	// available prompted for in command lines these properties are stored here
	//---------------------------------------------------------------------------
	public static final String GLOBAL_CONN_PROPERTIES = "sqlcl.global.conn.props";

	//---------------------------------------------------------------------------
	// Holds the parameter provider to use
	//---------------------------------------------------------------------------
	public static final String PARAMETERPOLICY= "sqlcl.parameterpolicy";


	//---------------------------------------------------------------------------
	// Holds the instance of the ICommandHistory object
	//---------------------------------------------------------------------------
	public static final String ICOMMANDHISTORY= "sqlcl.ihistorycommand";
	
	//---------------------------------------------------------------------------
	// Indicates whether a command–like line has already been modified for history
	//---------------------------------------------------------------------------
	public static final String HISTORY_MODIFIED_LINE = "sqlcl.history.modified.line";
	
	//---------------------------------------------------------------------------
	// connection properties
	//---------------------------------------------------------------------------
	public static final String CONNECTION_PROPERTIES = "sqlcl.connection.properties";
	
	public static final String ENVIRONMENT_OVERRIDES = "sqlcl.environment.overrides";
	

	
	
	/**
	 * For putting into host logging screens
	 */
	private static final String SQLDEVELOPER_BANNER = "SQL Developer";
	/**
	 * For putting into host logging screens
	 */
	private static final String SQLCL_BANNER = "SQLcl";
	
	/**
	 * Static and therefore shared by every context in the JVM; setOutputEncoding changes it for
	 * all of them at once.
	 */
	private static String s_outputEncoding = ALWAYSUTF8;
	/**
	 * Per-thread pointer to the context whose runWithStoredContext block is running on this
	 * thread; empty outside such a block.
	 */
	private static final ThreadLocal<ScriptRunnerContext> _storedContext = new ThreadLocal<>();
	/**
	 * Service container behind getService; it is null after closeContext, and in the copy
	 * constructor it stays null until the copy near the end.
	 */
	private Container container;
	public static final String OBJECT_TYPE_ATTRIBUTE_ALIAS = "ALIAS";
	public static final String OBJECT_TYPE_ATTRIBUTE_FORMAT = "FORMAT";
	public static final String OBJECT_TYPE_ATTRIBUTE_LIKE = "LIKE";
	public static final String OBJECT_TYPE_ATTRIBUTE_ON_OFF = "ON_OFF";
	public static final String LOGIN_FILE_ON_CWD = "LOGIN_FILE_ON_CWD";
	public static final String T2TEMPLATE = "T2_TEMPLATE";
	public static final String ILISTPRINTER_MUTE_NEWLINE = "ILISTPRINTER_MUTE_NEWLINE";

	
    private final Logger logger = Logger.getLogger(getClass().getName());

	/**
	 * Connection from login; alwaysCloseCurrentConnection never closes it, and clearCurrent makes
	 * it current again.
	 */
	private Connection baseConnection = null;
	private boolean closeConnection = false;

	private boolean topLevel = false;
	/**
	 * Substitution-variable map from name to value, which also caches sqlplus variables under
	 * their enum names; each full reset replaces it with a new synchronized HashMap.
	 */
	private Map<String, String> map = null;
	/**
	 * Data type per substitution variable, filled by updateColumn and updateOVColumn when column
	 * types are supplied.
	 */
	private Map<String, String> subvartypeMap = null;
	// mappings for column to sql*plus variable
	private Map<String, String> columnMap = null;
	// the reverse of a column map
	private Map<String, String> ovcolumnMap = null;
	private boolean exited = false;
	/**
	 * deferredReInitClear copies exited into this before clearing exited, so after a reset it
	 * still tells whether the previous run ended with exit.
	 */
	private boolean returnExited = false;
	private int osError = 0;
	private int sqlError = 0;
	private boolean escape = false;
	private char escapeChar = '\\';
	private char substitutionChar = '&';
	private boolean substitutionOn = true;
    private boolean scanOn = true;
	private char terminateChar = ';';
	private Character substitutionTerminateChar = '.';
	
	private URL _lastUrl = null;

	/**
	 * Fallback store for property names that have no registered setting. It also holds the output
	 * wrapper and the pre and post commands directly, and their accessors never go through
	 * Settings.
	 */
	private Map<String, Object> _props = new HashMap<String, Object>();
	private boolean supressOutput = false;

	/**
	 * Fallback for getFeedback when the Settings service has no Integer feedback mode; a full
	 * reset sets it to 6.
	 */
	private int feedback = FEEDBACK_ON;

	/**
	 * Holds 0 when off and FEEDBACK_SQL_ID_ON when on, as produced by fl2i; getFeedbackSQLID only
	 * tests it for non-zero.
	 */
	private int feedback_sqlid = 0;

	private Object _outputComp;
	
	private boolean _verify = true;
	/**
	 * Raw prompt template; getPrompt substitutes sqlplus variables in it on every call and leaves
	 * this field unchanged.
	 */
	private String _sqlPrompt = "SQL> ";
	private String m_basePrompt = "";
	/**
	 * Bind variables keyed by upper-case name; after a full reset this is a synchronized
	 * LinkedHashMap, so binds list in the order they were first added.
	 */
	private Map<String, Bind> varMap = null;
	/**
	 * Batch bind values; a full reset sets this to null, and only setBatchVarMap assigns it.
	 */
	private Map<String, List<DataValue>> varBatchMap = null;
	/** writer for error output */
	private PrintWriter _errWriter;
	private IRaptorTaskProgressUpdater m_taskProgressUpdater = null;

	/** flag if running a script or single command. used for disabling prompting */
	private boolean m_isRunScript = true;

	/** current active connection */
	private Connection m_currentConnection = null;

	/** only to be used to set things from and defaulted to given system */
    private String m_encoding = System.getProperty("file.encoding"); //$NON-NLS-1$

    /** array of DML row counts */
	private int[] dmlResult = null;

	/** are serveroutput statements being accepted */
	private boolean dbmsOutputEnable = false;

	/** accumulates messages sent during command processing */
	private StringBuffer m_dbmsOutput = null;

	/** NLS parameters */
	private Map<String, String> m_nlsMap = null;
	
	/** Keep track of the consumer thread */
    private boolean m_isConsumerRunning = false;

	/** Keep track of the savepoints created */
    private HashMap<String, Savepoint> savepoints = null;
    
    private HashMap<String, ArrayList<String>> m_formatCmdList = new HashMap<String, ArrayList<String>>();

    //Need a Linked HashMap so we can order them by the key when we display it
    private LinkedHashMap<String, ArrayList<String>> m_breakCmdList = new LinkedHashMap<String, ArrayList<String>>();
 
    /**
     * Keys compare case-insensitively, so compute commands for column "sal" and column "SAL" share
     * one entry.
     */
    private TreeMap<String, ArrayList<TreeMap<String, HashMap<String, String>>>> m_computeCmdList = new TreeMap<String, ArrayList<TreeMap<String, HashMap<String, String>>>> (String.CASE_INSENSITIVE_ORDER);
    
    private TopTitle m_tTitle = null;
    private BottomTitle m_bTitle = null;
	private String m_tTitleCmd = "";
	private String m_bTitleCmd = "";
	private boolean m_tTitleFlag = false;
	private boolean m_bTitleFlag = false;
    
    /** Edited SQL holder */
	protected String m_EditorText = "";

	/** Provider for doing a getSpool implementation */
	private IGetSpoolFilterProvider m_getSpoolFilterProvider = null;

	/** Provider for doing a getPromptedField implementation */
	private IGetPromptedFieldProvider m_getPromptedFieldProvider = new StandAlonePromptedAcceptProvider();

	/** Provider for doing a getPromptedField implementation */
	private IGetPromptedFieldProvider m_getSubstitutionFieldProvider = new StandAlonePromptedSubstitutionProvider();

	/** Provider for doing a getPromptedPassword implementation */
	private IGetPromptedPasswordFieldsProvider m_getPasswordFieldsProvider = new StandAlonePromptedPasswordFieldsProvider();

	/** Provider for doing a getPromptedConnectFields implementation */
	private IGetPromptedConnectFieldsProvider m_getConnectFieldsProvider = new StandAlonePromptedConnectFieldsProvider();
	
	/** Provider for handling pause */
	private IGetHandlePauseProvider m_getHandlePauseProvider = new StandAloneHandlePauseProvider();
	
	private IGetHandlePauseProvider m_getHandleSetPauseProvider = new StandAloneHandleSetPauseProvider();

    // JSON output & query
    private boolean _jsonOutput = false; // set true if user wants JSON output

	/**
	 * Source for _SQLPLUS_RELEASE, which is built from the version's parts the first time that
	 * variable is resolved and then cached.
	 */
	private Version cmdlineVersion = new Version("4.1.0");
    
    private boolean _jsonQuery = false; // set true if we have a JSON query to run

    /**
     * Column command lists that is121LongIdentUsed scans for the "_12.1_longident" marker; the
     * field is final, so this map object is never replaced.
     */
    private final HashMap<String, ArrayList<String>> m_121ViewColCmdList = new HashMap<String, ArrayList<String>>();
    
    // List of all command that have been executed by the clients
  	ArrayList<ISQLCommand> m_executedCommandList = new ArrayList<ISQLCommand>();
  	
  	public int m_scriptStartIndex = 0;
  	public int m_scriptEndIndex = 0;
  	public Object node = null;
  	private IConsoleReader _sqlplusConsoleReader = null;
  	private IBuffer _sqlplusBuffer;

	/**
	 * An interrupt request only counts here when running from the command line or after
	 * setInterruptible(true); isInterrupted reports the raw flag regardless of mode.
	 */
	public boolean shouldInterrupt() {
		return (isCommandLine() || isInterruptible()) && isInterrupted();
	}

	/**
	 * Atomic so that a flag raised on one thread is seen by the thread that is writing output.
	 */
	private AtomicBoolean _interrupted = new AtomicBoolean();
	
	/**
	 * interruptable true for sqlplus since sqlplus can be interrupted with CTRL-C
	 */
	private AtomicBoolean _interruptible = new AtomicBoolean();

	private HashMap<String, HashMap<String, HashMap<String, String>>> m_objectTypeAttributesMap = new HashMap<String, HashMap<String, HashMap<String, String>>>();

	private HashMap<String, String> m_AliasTypeAttributesMap = new HashMap<String, String>();
	
	public void setInterruptible(boolean interruptible) {
		_interruptible.set(interruptible);
	}

	public boolean isInterruptible() {
		return _interruptible.get();
	}

	@Deprecated(forRemoval = true, since = "26.2.0")
	public enum COLLATION {NEVER, ALWAYS, NON_DEFAULT };

	/**
	 * Named parameter sets. Each set is looked up first as a namespace in the Settings service and
	 * otherwise as a HashMap stored as a context property under the set name.
	 */
	@Deprecated(forRemoval = true, since = "26.2.0")
	public class Parameters {

		/**
		 * Tries the Settings namespace first, using paramName as the option name. A missing
		 * namespace or any exception drops through to the set's stored HashMap, where the key must
		 * match exactly; null when neither source has it.
		 */
		public Object getParameter(final String setName,
				final String paramName) {

			try {
				Settings settings = getService(Settings.class);
				Optional<Namespace> nsOpt = settings.getNamespace(setName);
				if (nsOpt.isPresent() == true) {
					Namespace ns = nsOpt.get();
					SettingPath path = SettingPath.of(ns.getName(), paramName);
					Object v = settings.getSettingValue(path);
					return (v);
				}
			}
			catch (Exception e) {
				// can not find the prop, try getParameters one more try
			}
			
			HashMap<String, Object> map = getParameters(setName);
			return (map != null) ? map.get(paramName) : null;
		}

		/**
		 * Each branch calls getParameter again, so the lookup runs up to three times. An absent
		 * value gives false, a String is parsed (anything other than "true" in any case is false),
		 * a Boolean is returned as is, and any other type gives null.
		 */
		public Boolean getParameterAsBoolean(final String setName,
				final String paramName) {
			if (getParameter(setName, paramName) == null)
				return false;
			if (getParameter(setName, paramName) instanceof java.lang.String) {
				return Boolean.parseBoolean((String) getParameter(setName,
						paramName));
			} else if (getParameter(setName, paramName) instanceof java.lang.Boolean) {
				return (Boolean) getParameter(setName, paramName);
			}
			return null;
		}

		/**
		 * Absent values and other types give null. A String goes through Integer.parseInt, so text
		 * such as "10 " throws NumberFormatException to the caller.
		 */
		public Integer getParameterAsInt(final String setName,
				final String paramName) {
			if (getParameter(setName, paramName) == null)
				return null;
			if (getParameter(setName, paramName) instanceof java.lang.String) {
				return Integer.parseInt((String) getParameter(setName,
						paramName));
			} else if (getParameter(setName, paramName) instanceof java.lang.Integer) {
				return (Integer) getParameter(setName, paramName);
			}
			return null;
		}

		/**
		 * Only String values are split. Commas separate the items and nothing is trimmed, so "a,
		 * b" yields "a" and " b"; non-String values give null.
		 */
		public List<String> getParameterAsList(final String setName,
				final String paramName) {

			if (getParameter(setName, paramName) != null
					&& getParameter(setName, paramName) instanceof java.lang.String) {
				return new ArrayList<String>(Arrays
						.asList(((String) getParameter(setName, paramName))
								.split(",")));
			}

			return null;
		}

		/**
		 * Non-String values become text through String.valueOf, e.g. Integer 5 gives "5".
		 */
		public String getParameterAsString(final String setName,
				final String paramName) {
			if (getParameter(setName, paramName) == null)
				return null;
			if (getParameter(setName, paramName) instanceof java.lang.String) {
				return (String) getParameter(setName, paramName);
			}
			return String.valueOf(getParameter(setName, paramName));
		}

		/**
		 * On the Settings path this builds a fresh snapshot whose keys are the option names in
		 * upper case and whose values are String.valueOf of each setting, so a null setting shows
		 * as the text "null". Otherwise it returns the stored HashMap itself, so changes to it
		 * change the context; any other stored type yields null.
		 */
		public HashMap<String, Object> getParameters(final String setName) {
			try {
				Settings settings = getService(Settings.class);
				Optional<Namespace> nsOpt = settings.getNamespace(setName);
				if (nsOpt.isPresent() == true) {
					Namespace ns = nsOpt.get();
					HashMap<String, Object> snap = new HashMap<String, Object>();
					ns.getSettings().values().forEach((opt) -> {
						SettingPath path = SettingPath.of(ns.getName(), opt.getName());
						Object v = settings.getSettingValue(path);
						snap.put(opt.getName().toUpperCase(), String.valueOf(v));						
					});
					return (snap);
				}
			}
			catch (Throwable e) {
				// not found
			}			
			Object parms = getProperty(setName);
			if (parms instanceof java.util.HashMap) {
				return (HashMap<String, Object>) parms;
			}
			return null;
		}

		/**
		 * Looks only at the context property and not at the Settings namespace, so a set known
		 * only to Settings reports false.
		 */
		public boolean parametersContains(final String setName) {
			return (getProperty(setName) != null);
		}

		/**
		 * Calls getParameters twice. On the Settings path the keys are upper-cased, so paramName
		 * must be in upper case to match there.
		 */
		public boolean setContains(final String setName,
				final String paramName) {
			if (getParameters(setName) != null)
				return (getParameters(setName).get(paramName) != null);
			else
				return false;
		}

		/**
		 * Replaces whatever the set held with an empty HashMap and returns that same map, so
		 * callers can fill it in place.
		 */
		public HashMap<?, ?> initParameters(final String setName) {
			
			HashMap<String, Object> parms = new HashMap<String, Object>();
			putProperty(setName, parms);
			return parms;
		}

		/**
		 * Stores null under the set name; when no setting claims the name, the key stays in _props
		 * with a null value.
		 */
		public void initParametersNull(final String setName) {
			
			putProperty(setName, null);
		}

		/**
		 * Prints every key=value pair on one line between two ruled lines, in HashMap order.
		 */
		public void printParametersAsRow(final String setName) {

			write("Parameters\n---------------------------------------------\n");

			getParameters(setName).forEach(
					(key, value) -> write(key + "=" + value + " "));

			write("\n---------------------------------------------\nEnd Parameters\n\n");

		}
		
		public void printParametersAsTable(final String setName) {
			printParametersAsTable(setName,null);
		}
		/**
		 * Keys are sorted alphabetically and padded to 30 columns. With a non-empty defaultMap,
		 * entries whose value is not the same object as the default are passed through
		 * colorNonDefault, which casts the value to String.
		 */
		public void printParametersAsTable(final String setName, Map<String, Object> defaultMap) {
			// TreeMap sorts the keys alphabetically
			HashMap<String, Object> getParams = getParameters(setName);
			// An empty TreeMap is used when the set has no parameters, so only the header and the
			// footer are printed.
			Map<String, Object> sortedMap = new TreeMap<String, Object>(); 
			if(getParams !=null){
			sortedMap = new TreeMap<String, Object>(getParameters(setName));
			}

			write("Parameters\n---------------------------------------------\n");

			for (String key : sortedMap.keySet()) {
				if(defaultMap == null || defaultMap.size() == 0){
					write(MessageFormat.format("{0} : {1}\n", pad(key, 30), sortedMap.get(key)));
				}else if(sortedMap.get(key) != defaultMap.get(key)){
					write(MessageFormat.format("{0} : {1}\n", pad(key, 30), colorNonDefault((String) sortedMap.get(key))));
				}else{
					write(MessageFormat.format("{0} : {1}\n", pad(key, 30), sortedMap.get(key)));
				}
				
			}

			write("---------------------------------------------\nEnd Parameters\n\n");

			
		}

		/**
		 * ON and NEVER print plain; any other value is wrapped in an ANSI color code and a reset
		 * sequence so it stands out in a terminal.
		 */
		private String colorNonDefault(String value) {
			String ret ="";
			if (value.equals("ON") || value.equals("NEVER")){
				ret = value;
			} else {
				ret = "\u001B[0;33m" + value + "\u001B[0m";
			}
			return ret;
		}

		/**
		 * Right-pads with spaces up to newLength and returns longer words unchanged, e.g.
		 * pad("ARRAYSIZE", 12) gives "ARRAYSIZE" followed by three spaces.
		 */
		private String pad(String word, int newLength) {
	        while (word.length() < newLength) {
	            word += " ";
	        }
	        return word;
	    }
			

		/**
		 * Adds the entry to the set's HashMap in place. A stored value that is not a HashMap,
		 * including another Map type given to putParameterSet, is first replaced with an empty
		 * HashMap, so its entries are lost. With no stored value, a new map holding just this
		 * entry is stored.
		 */
		public void putParameter(final String setName, final String name,
				final Object value) {

			if (getProperty(setName) != null) {
				if (getProperty(setName) instanceof java.util.HashMap) {
					((HashMap<String, Object>) getProperty(setName)).put(name, value);
				} else {
					resetParameters(setName);
					((HashMap<String, Object>) getProperty(setName)).put(name, value);
				}
			} else {
				// Anonymous HashMap subclass whose instance initializer adds the single entry; it
				// still passes the instanceof HashMap tests used elsewhere in this class.
				final HashMap<String, Object> map = new HashMap<String, Object>() {
					private static final long serialVersionUID = 1L;
					{
						put(name, value);
					}
				};
				putProperty(setName, map);
			}
		}
		
		/**
		 * Stores the given map as is, without copying; getParameters only returns it if it is a
		 * HashMap.
		 */
		public void putParameterSet(final String setName,
				final Map<String, Object> map) {

			putProperty(setName, map);
		}

		public void resetParameters(final String setName) {
			initParameters(setName);
		}
	}

	/**
	 * doAllNullSqlplusVar and doAllReplaceSqlplusVar walk values() in declaration order, and each
	 * constant's name is also its key in the substitution map.
	 */
	public enum SqlplusVariable {
		_DATE, // keep first
		_CONNECT_IDENTIFIER, // keep second
		_USER, // keep third
		_PRIVILEGE, // keep fourth
		_SQLPLUS_RELEASE, // keep fifth
		_EDITOR, // keep sixth
		_O_VERSION, // keep seventh
		_O_RELEASE, // keep eighth
		_PWD,  // keep ninth as we use index this value navigating sqlplus vars
		_SQL_ID,
		_PROJECT
	}

	/**
	 * Builds the Container inside runWithStoredContext, so code running during construction on
	 * this thread reaches this context through getCurrentContext. The Container has to exist
	 * before reInitClear, because the defaults that method writes go through getService.
	 */
	public ScriptRunnerContext() {
		runWithStoredContext(() -> {
			container = new Container();
		});
		reInitClear();
	}

	/**
	 * Same as the no-argument constructor, except that the provider factories are passed on to the
	 * Container.
	 */
	public ScriptRunnerContext(List<ProviderFactory<?>> componentFactories) {
		runWithStoredContext(() -> {
			container = new Container(componentFactories);
		});
		reInitClear();
	}
	
	/**
	 * Copies the substitution, column and NLS maps into new HashMaps, so the string entries are
	 * shared but later puts are not. Property values are kept only when they are boxed primitives
	 * or Strings. Bind maps, connections and command lists are not copied and stay at their field
	 * defaults, and reInitClear is not run.
	 */
	public ScriptRunnerContext(ScriptRunnerContext copyFrom) {

		// shallow should suffice here as we are
		// not changing the Strings just possibly
		// their references)
		if (copyFrom.map != null) {
			map = new HashMap<String, String>(copyFrom.map);
		}

		if (copyFrom.subvartypeMap != null) {
			subvartypeMap = new HashMap<String, String>(copyFrom.subvartypeMap);
		}

		if (copyFrom.columnMap != null) {
			columnMap = new HashMap<String, String>(copyFrom.columnMap);
		}

		if (copyFrom.ovcolumnMap != null) {
			ovcolumnMap = new HashMap<String, String>(copyFrom.ovcolumnMap);
		}

		returnExited = copyFrom.returnExited;
		escape = copyFrom.escape;
		escapeChar = copyFrom.escapeChar;
		substitutionChar = copyFrom.substitutionChar;
		substitutionOn = copyFrom.substitutionOn;
		scanOn = copyFrom.scanOn;
		terminateChar = copyFrom.terminateChar;
		substitutionTerminateChar = copyFrom.substitutionTerminateChar;

		if (copyFrom._props != null) {
			_props = new HashMap<>();
			// only simple immutable values are copied
			for (String key : copyFrom._props.keySet()) {
				Object value = copyFrom._props.get(key);
				if (value != null) {
					// Compares exact classes, so maps, lists, connections and any subclass values
					// are left out of the copy.
					Class cls = value.getClass();
					if (cls == String.class || cls == Integer.class || cls == Boolean.class || cls == Character.class
							|| cls == Byte.class || cls == Short.class || cls == Long.class || cls == Float.class
							|| cls == Double.class) {
						_props.put(key, value);
					}
				}
			}
		}

		supressOutput = copyFrom.supressOutput;
		feedback = copyFrom.feedback;
		feedback_sqlid = copyFrom.feedback_sqlid;
		_verify = copyFrom._verify;
		_sqlPrompt = copyFrom._sqlPrompt;
		m_basePrompt = copyFrom.m_basePrompt;
		_errWriter = copyFrom._errWriter;
		m_encoding = copyFrom.m_encoding;
		setRestrictedLevel(copyFrom.getRestrictedLevel());
		dbmsOutputEnable = copyFrom.dbmsOutputEnable;
		if (copyFrom.m_nlsMap != null) {
			m_nlsMap = new HashMap<String, String>(copyFrom.m_nlsMap);
		}
		m_isConsumerRunning = copyFrom.m_isConsumerRunning;

		m_EditorText = copyFrom.m_EditorText;

		_jsonOutput = copyFrom._jsonOutput;
		cmdlineVersion = copyFrom.cmdlineVersion;
		_jsonQuery = copyFrom._jsonQuery;
		// The container is copied while this new context is bound to the thread, so code run
		// during the copy sees the new context as current.
		runWithStoredContext(() -> {
			container = copyFrom.container.copy();
		});
		// Applied after the container exists, so the echo flag reaches the copied Settings service
		// when a setting claims that name.
		setEcho(copyFrom.isEchoOn());
	}

	/**
	 * Binds this context to the current thread for the duration of r and restores the previous
	 * binding in finally, even if r throws. Nested calls therefore unwind in order, and a previous
	 * value of null removes the entry instead of storing null.
	 */
	public final void runWithStoredContext(Runnable r) {
		ScriptRunnerContext previousStoredContext = getCurrentContext();
		set_storedContext(this);
		try {
			r.run();
		} finally {
			set_storedContext(previousStoredContext);
		}
	}
	
	/**
	 * Returns the context bound by the innermost runWithStoredContext on this thread, or null
	 * outside any such block.
	 */
	public static ScriptRunnerContext getCurrentContext() {
		return _storedContext.get();
	}

	public static String getOutputEncoding() {
		return s_outputEncoding;
	}

	/**
	 * Builds a localized error line with line, column and statement text, and adds the source file
	 * when SETSOURCEREF is non-empty. When output goes through the JSON wrapper, it also attaches
	 * to that stream a statement-info record holding the sqlcode, the start line and the quoted
	 * driver message.
	 */
	public static String lineColErr(Object startLine, Object origSQL, Object endLine, Object startCol, Object errorMsg, ScriptRunnerContext src) {
		String retVal = "";
		String sourceRef = "";
		if(src !=null){
			sourceRef = (String) src.getProperty(SETSOURCEREF);
		}
		if (src.getOutputStream() instanceof JSONWrapBufferedOutputStream) {
			String jdbcErrorMessage = (String) src.getProperty(ScriptRunnerContext.ERR_MESSAGE_SQLCODE);
			// Null scenario comes up when testing code ...
			jdbcErrorMessage=(jdbcErrorMessage==null)? "\"unknown\"" : jdbcErrorMessage.trim();
			jdbcErrorMessage = JSONWrapBufferedOutputStream.quote(jdbcErrorMessage, true);
			// A missing ERR_SQLCODE is treated as 0, as in lineErr, so that "0 + sqlcode" can
			// always be unboxed.
			Integer sqlcode = (Integer) src.getProperty(ScriptRunnerContext.ERR_SQLCODE);
			if (sqlcode == null) {
				sqlcode = 0;
			}
			// The column slot of the JSON record is always 0 here, while startLine is passed
			// through.
			String errorInfo = MessageFormat.format(ScriptRunnerDbArb.getString("JSON_COMMAND_ERR"), 0 + sqlcode, startLine, 0, jdbcErrorMessage);
			((JSONWrapBufferedOutputStream)src.getOutputStream()).addStmtInfo(errorInfo);
		}
		if (sourceRef != null && !sourceRef.equals("")) {
			retVal = MessageFormat.format(ScriptRunnerDbArb.getString("LINE_COL_FILE_COMMAND_ERR"), new Object[] {startLine, origSQL, endLine, startCol, sourceRef, errorMsg});
		} else {
			retVal = MessageFormat.format(ScriptRunnerDbArb.getString("LINE_COL_COMMAND_ERR"), new Object[] {startLine, origSQL, endLine, startCol, errorMsg});
		}

		return retVal;
	}

	/**
	 * Like lineColErr but without a column. In classic mode the result is errorMsg alone;
	 * otherwise the source file, passed through FileUtils.decodeIfFile, is included when
	 * non-empty. The JSON record is built in the same way, with a missing message becoming the
	 * quoted text unknown and a missing sqlcode becoming 0.
	 */
	public static String lineErr(Object startLine, Object origSQL, Object errorMsg, ScriptRunnerContext src) {
		String retVal = "";
		String sourceRef = "";
		if(src !=null){
			sourceRef = (String) src.getProperty(SETSOURCEREF);
			sourceRef = FileUtils.decodeIfFile(sourceRef);
		}
		if (src.getOutputStream() instanceof JSONWrapBufferedOutputStream) {
			Integer sqlcode = (Integer) src.getProperty(ScriptRunnerContext.ERR_SQLCODE);
			String jdbcErrorMessage = (String) src.getProperty(ScriptRunnerContext.ERR_MESSAGE_SQLCODE);
			if(jdbcErrorMessage != null) {
				jdbcErrorMessage = jdbcErrorMessage.trim();
				jdbcErrorMessage = JSONWrapBufferedOutputStream.quote(jdbcErrorMessage, true);
			}
			// Null scenario comes up when testing code ...
			jdbcErrorMessage=(jdbcErrorMessage==null)? "\"unknown\"" : jdbcErrorMessage;
			if (sqlcode == null) {
				sqlcode = 0;
			}
			String errorInfo = MessageFormat.format(ScriptRunnerDbArb.getString("JSON_COMMAND_ERR"), 0 + sqlcode, startLine, 0, jdbcErrorMessage);
			((JSONWrapBufferedOutputStream)src.getOutputStream()).addStmtInfo(errorInfo);
		}
		// The classic-mode property counts whether it is stored as a Boolean or a String, because
		// its toString is parsed.
		if(src.getProperty(ScriptRunnerContext.SQLPLUS_CLASSIC_MODE) !=null  && Boolean.parseBoolean(src.getProperty(ScriptRunnerContext.SQLPLUS_CLASSIC_MODE).toString())){
			retVal=errorMsg.toString();
		} else if (sourceRef != null && !sourceRef.equals("")) {
			retVal = MessageFormat.format(ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"), new Object[] {startLine, sourceRef, origSQL, errorMsg});
		}
		else if(src.getProperty(ScriptRunnerContext.SQLPLUS_CLASSIC_MODE) !=null  && Boolean.parseBoolean(src.getProperty(ScriptRunnerContext.SQLPLUS_CLASSIC_MODE).toString())){
			retVal = MessageFormat.format(ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR_CLASSIC"), new Object[] {startLine, errorMsg});
		}
		
		else {
			retVal = MessageFormat.format(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"), new Object[] {startLine, origSQL, errorMsg});
		}

		return retVal;
	}


	/**
	 * Removes the ThreadLocal entry instead of storing null, so the thread keeps no entry once the
	 * outermost block ends.
	 */
	private static void set_storedContext(ScriptRunnerContext ctx) {
		if (ctx != null) {
			_storedContext.set(ctx);
		} else {
			_storedContext.remove();
		}
	}

	/**
	 * Static, so this changes the output encoding for every context in the JVM.
	 */
	public static void setOutputEncoding(String in) {
		s_outputEncoding = in;
	}

	/**
	 * Replaces every case-insensitive match of toReplace with value. Example: source "a_dateb",
	 * toReplace "_DATE" and value "X" give a match at 1, producing "aXb", and the search resumes
	 * at 2, past the inserted text, so a value containing the token is not matched again. A null
	 * or empty source gives "", an empty toReplace returns source unchanged, and a null value
	 * counts as empty.
	 */
	private String caseInsensitiveReplace(String source, String toReplace, String value) {
        int charInt = 0;
        int last = 0;
        if (source != null && !source.equals("")) {
            if (toReplace != null && !toReplace.equals("")) {
                 if (value == null) {
                    value = "";
                 }
                 String toReplaceUpper = toReplace.toUpperCase();
                 String sourceUpper = source.toUpperCase();
                 while ((charInt = sourceUpper.indexOf(toReplaceUpper, last)) != -1) {
                    source = source.substring(0, charInt) + value + source.substring(charInt + toReplaceUpper.length());
                    // Upper-cases the edited text again so that the next indexOf sees the same
                    // positions as source.
                    sourceUpper = source.toUpperCase();
                    last = charInt + value.length();
                 }
                 return source;
            } else {
                return source;
            }
        } else {
            return "";
        }
    }


	/**
	 * Only acts when not on the command line (JLINE_SETTING, written here as its literal value, is
	 * unset). It drops prelim auth, closes any current connection that is not the base one, and
	 * makes the base connection current again; nolog is cleared only when a base connection exists
	 * to return to.
	 */
	private void clearCurrent() {
		if (getProperty("script.runner.jline") == null) {
			if (getBaseConnection() != null) {
				// now we are going back to the connection from login so
				// we will turn the nolog off
				putProperty("script.runner.sqlplus.nolog", false);
			}
			putProperty(PRELIMAUTH, false);
			// Must come before setCurrentConnection, which would otherwise lose the reference to
			// the connection that has to be closed.
			alwaysCloseCurrentConnection();
			setCurrentConnection(getBaseConnection());
		}
	}

	/**
	 * Writes only to keys that already exist. doAllNullSqlplusVar creates the keys with null
	 * values, so after a reset the push succeeds, while a removed key stays absent.
	 */
	private void pushValtoMap(SqlplusVariable variable, String value) {
		if (getMap().containsKey(variable.toString())) {
			getMap().put(variable.toString(), value);
		}
	}

	/**
	 * Strips one pair of surrounding double quotes after trimming, e.g. a value of _USER wrapped
	 * in quotes and spaces gives _USER; text without both quotes is returned as given, not
	 * trimmed.
	 */
	private String trimQuotes(String interrim) {
		if (interrim == null)
			return null;
		if (interrim.trim().startsWith("\"") && interrim.trim().endsWith("\""))
			return interrim.trim().substring(1, interrim.trim().length() - 1);
		else
			return interrim;
	}

	/**
	 * Installs the caller's map itself as the property store, not a copy.
	 */
	protected void setProperties(Map<String, Object> properties) {
		_props = properties;
	}

	/**
	 * Nulls every sqlplus variable except _PRIVILEGE, _CONNECT_IDENTIFIER, _EDITOR and _PWD, so
	 * those four survive a connection change while the rest are recomputed the next time they are
	 * used. Putting null also creates the key, which pushValtoMap depends on.
	 */
	void doAllNullSqlplusVar() {
		for (SqlplusVariable current : SqlplusVariable.values()) {
			if (!current.equals(SqlplusVariable._PRIVILEGE) && !current.equals(SqlplusVariable._CONNECT_IDENTIFIER)
					&& !current.equals(SqlplusVariable._EDITOR) && !current.equals(SqlplusVariable._PWD)) {
				getMap().put(current.toString(), null);
			}
		}
	}

	/**
	 * First substitutes each sqlplus variable, in enum order, against the current connection.
	 * Then, if the whole text equals a substitution-variable name once it is trimmed, stripped of
	 * quotes and compared ignoring case, that name is replaced by its value: with MYVAR=dev,
	 * "myvar" becomes "dev", while "x myvar" is left alone.
	 */
	String doAllReplaceSqlplusVar(String source) {
		String interrim = source;
		for (SqlplusVariable current : SqlplusVariable.values()) {
			interrim = doPromptReplaceSqlplusVar(interrim, current);
		}

		Set<String> vars = getMap().keySet();
		for (String varName : vars) {
			if (trimQuotes(interrim).toLowerCase().trim().equals(varName.toLowerCase().trim())) {
				// Pattern.LITERAL makes the variable name match as plain text. A null map value
				// makes replaceAll throw NullPointerException, which is ignored and leaves the
				// text as it was.
				try {
					interrim = Pattern.compile(varName, Pattern.CASE_INSENSITIVE | Pattern.LITERAL).matcher(interrim)
							.replaceAll(getMap().get(varName));
				} catch (NullPointerException e) {
				}
			}
		}
		return interrim;
	}
    
	/*
	 * Forcibly replace a SQL*Plus variable in a <code>String</code> and apply the PROMPT
	 * format if appropriate.
	 */
	public String doPromptReplaceSqlplusVar(Connection preLoginConn, String source, SqlplusVariable current) {

		// Nothing happens unless the upper-cased text contains the variable name, so text without
		// the token skips all database work. Because the comparison is on upper case, lower-case
		// tokens such as _user also match and are replaced.
		if (source.toUpperCase().indexOf(current.toString()) != -1) {
			// With no connection, every variable except _SQLPLUS_RELEASE and _EDITOR is resolved
			// locally: _DATE from the clock, _PWD from the working directory, and all others as
			// empty text, e.g. "_USER> " becomes "> ".
			if (preLoginConn == null && !SqlplusVariable._SQLPLUS_RELEASE.equals(current)
					&& !SqlplusVariable._EDITOR.equals(current)) {
				// no connection: only the values that can be worked out locally
				String value = "";
				switch (current) {
				case _DATE: {
					// The local date uses the pattern dd-MMM-yy in upper case, with the month
					// abbreviation taken from the default locale.
					SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy");
					value = sdf.format(new Date()).toUpperCase();
					pushValtoMap(SqlplusVariable._DATE, value);
					break;
				}
				case _PWD:
					try {
						// The map keeps a previously stored _PWD, while the text receives the live
						// working directory.
						String storedPwd = getMap().get(current.toString());
						value = Paths.get("").toAbsolutePath().toString();
						pushValtoMap(SqlplusVariable._PWD, storedPwd != null ? storedPwd : value);
					} catch (Exception e) {
						logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
					}
					break;
				case _SQL_ID:
					pushValtoMap(SqlplusVariable._SQL_ID, "");
					break;
				default:
					value = "";
				}
				// The token is removed outright when value is empty, as for _SQL_ID and the
				// default branch.
				return caseInsensitiveReplace(source, current.toString(), value);
			}
			else if((preLoginConn == null && SqlplusVariable._SQLPLUS_RELEASE.equals(current)) || SqlplusVariable._O_VERSION.equals(current) || ConnectionResolver.isOracle(preLoginConn)) {
				String value = getMap().get(current.toString());
				switch (current) {
					// _DATE is never cached. With an open connection it asks the database for the
					// current date on each call, and it falls back to the local pattern when the
					// connection is closed or the query fails.
					case _DATE:
						if (preLoginConn == null) {
							// With no connection the token is replaced by its own name, which
							// leaves the text as it was.
							value = SqlplusVariable._DATE.toString();
						} else {
							try {
								if (preLoginConn != null && !preLoginConn.isClosed()) {
									value = DBUtil.getInstance(preLoginConn).executeOracleReturnOneCol(
											"select TO_CHAR(cast(current_timestamp as  date)) from dual",
											new HashMap<String, String>());
								} else {
									SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy");
									value = sdf.format(new Date()).toUpperCase();
								}
							} catch (SQLException e) {
								SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy");
								value = sdf.format(new Date()).toUpperCase();
							}
						}
						break;
					case _CONNECT_IDENTIFIER:
						// Computed only when nothing is cached, and only while holding the
						// connection lock. If the lock is not obtained, value stays as cached and
						// a null is turned into empty text below.
						if (value == null || value == "") {
							if (LockManager.lock(preLoginConn)) {
								try {
									Statement stmt = null;
									ResultSet rs = null;
									value = "";
									boolean gotValue = false;
									// Try ServiceName First
									try {
										// Service name comes first, cut at the first dot, e.g.
										// "pdb1.example.com" gives "pdb1". Empty names and names
										// starting with sys$ are rejected, so the next source is
										// tried.
										value = UserContext.of(preLoginConn).serviceName();
										if (value != null) {
											if (value.contains(".")) {
												value = value.substring(0, value.indexOf("."));
											}
											// System service names (such as "sys$users") are unlikely to be user-friendly
											if (!value.isEmpty() && value.toLowerCase().startsWith("sys$") == false)
												gotValue = true;
										}
									} catch (SQLException ioe) {
										// Errors whose message mentions ORA-01034 are not logged;
										// other SQL errors are logged, and in both cases the next
										// source is tried.
										if (!ioe.getMessage().contains("ORA-01034")) {
											logger.log(Level.WARNING, ioe.getStackTrace()[0].toString(), ioe);
										}
									}
									// Container name is the second choice and database name the
									// third; for the container lookup, error code 2003 is not
									// logged.
									if (!gotValue) {
										try {
											value = UserContext.of(preLoginConn).containerName();
											if (value != null) {
												if (!value.equals(""))
													gotValue = true;
											}

										} catch (SQLException ioe) {
											if (ioe.getErrorCode() != 2003) {
												logger.log(Level.WARNING, ioe.getStackTrace()[0].toString(), ioe);
											}
										}
									}
									if (!gotValue) {
										try {
											value = UserContext.of(preLoginConn).dbName();
											if (value != null) {
												if (!value.equals(""))
													gotValue = true;
											}
										} catch (SQLException ioe) {
											logger.log(Level.WARNING, ioe.getStackTrace()[0].toString(), ioe);
										}
									}
								} finally {
									LockManager.unlock(preLoginConn);
								}
							}
							if (value == null) {
								value = "";
							}
						}
						break;
					case _USER:
						// A SQL error breaks out with value still null, so nothing is cached and
						// the token stays in the text.
						if (value == null) {
							try {
								if (preLoginConn != null && !preLoginConn.isClosed()) {
									String sql;
									// The query text depends on the connection's runtime class
									// name; a closed connection gives empty text.
									if(preLoginConn.getClass().getName().equals("oracle.nucleo.jdbc.impl.NucleoConnectionImpl"))
										sql = "select username from sys.e_user_users";
									else
										sql = "select USER from dual";

									value = DBUtil.getInstance(preLoginConn).executeOracleReturnOneCol(
											sql, new HashMap<String, String>());
								} else {
									value = "";
								}
							} catch (SQLException e) {
								break;
							}
						}
						break;
					case _PRIVILEGE: {
						// This method never caches _PRIVILEGE. Outside the command line, or with
						// no stored privilege, it shows UNKNOWN; the NOTSYSDBA marker shows as
						// empty text, and any other stored value passes through unchanged.
						if (value == null || value.equals("") || getProperty(JLINE_SETTING) == null) {
							value = "UNKNOWN";
						} else if (value.equals("NOTSYSDBA")) { // lets play
																// nice
							value = "";
						}
					}
						break;
					case _SQLPLUS_RELEASE:
						// Built once from cmdlineVersion. Each of up to six parts becomes two
						// digits, zero-padded below 10, and "00" pairs then pad the result to ten
						// digits. If toIntArray gives {4,1,0}, the parts make "040100" and two
						// pads give "0401000000".
						if (value == null) {
							// two digits per version part, padded to the full release format
							int[] numbers = getCmdlineVersion().toIntArray();
							int vals = 1;
							String majmin = "";
							for (int part : numbers) {
								if (vals > 6) {
									break;
								}
								if (part > 9) {
									majmin = majmin + part;
								} else {
									majmin = majmin + "0" + part;
								}
								vals++;
							}
							for (int zeros = vals; zeros < 6; zeros++) {
								majmin = majmin + "00";
							}
							value = majmin;
						}
						break;
					case _O_VERSION:
						if (value == null) {
							try {
								// Under prelim authentication the metadata is not used; the
								// version banner row is read with a query instead, and a closed or
								// absent connection gives empty text.
								Boolean prelim = (Boolean) getProperty(PRELIMAUTH);
								if (prelim != null && prelim.equals(Boolean.TRUE)) {
									if (preLoginConn != null && !preLoginConn.isClosed()) {
										value = DBUtil.getInstance(preLoginConn).executeOracleReturnOneCol(
												"select * from v$version where upper(banner) like upper('Oracle Database%')",
												new HashMap<String, String>());
									} else {
										value = "";
									}
									break;
								}
								// Otherwise the driver's DatabaseMetaData product version is read
								// while holding the connection lock, and a null version becomes
								// empty text.
								if (preLoginConn != null && !preLoginConn.isClosed()) {
									if (LockManager.lock(preLoginConn)) {
										try {
											DatabaseMetaData dBMD = preLoginConn.getMetaData();
											if (dBMD != null) {
												value = dBMD.getDatabaseProductVersion();

												if (value == null) {
													value = "";
												}
											}
										} finally {
											LockManager.unlock(preLoginConn);
										}
									}
								} else {
									value = "";
								}
							} catch (SQLException e) {
								break;
							}
							break;
						}
						break;
					case _O_RELEASE:
						// Starts as empty text, so a failed lock or a metadata error still yields
						// a value. Major and minor become two digits each, followed by six zeros,
						// e.g. major 19 and minor 3 give "1903000000".
						if (value == null) {
							if (value == null) {
								value = "";
							}
							if (LockManager.lock(preLoginConn)) {
								try {
									int major = preLoginConn.getMetaData().getDatabaseMajorVersion();
									int minor = preLoginConn.getMetaData().getDatabaseMinorVersion();
									String majmin = "";
									if (major > 9) {
										majmin = "" + major;
									} else {
										majmin = "0" + major;
									}
									if (minor > 9) {
										majmin = majmin + minor;
									} else {
										majmin = majmin + "0" + minor;
									}
									value = majmin + "000000";
								} catch (SQLException se) {
									logger.log(Level.WARNING, se.getStackTrace()[0].toString(), se);
								} finally {
									LockManager.unlock(preLoginConn);
								}
							}
						}
						break;
					case _PWD:
						// A cached _PWD wins. Otherwise the absolute working directory is used,
						// with UNKNOWN kept when the path cannot be resolved.
						if (value != null) {
							break;
						} else {
							// the Java version of PWD is the file location not the database...
							value = "UNKNOWN"; // final resort if the path cannot be resolved
							Throwable caught = null;
							try {
								String path = "";
								Path currentRelativePath = Paths.get("");
								value = currentRelativePath.toAbsolutePath().toString();
							} catch (IOError e) {
								caught = e;
							} catch (InvalidPathException e) {
								caught = e;
							}
							if (caught != null) {
								logger.log(Level.WARNING, caught.getStackTrace()[0].toString(), caught);
							}
						}
						break;
					case _SQL_ID:
						pushValtoMap(SqlplusVariable._SQL_ID, "");
						break;
					default:
				}
				// Every computed non-null value is cached in the map except _DATE and _PRIVILEGE,
				// which are recomputed on each call; a null value leaves both the map and the text
				// unchanged.
				if (value != null) {
					if (!(current.equals(SqlplusVariable._DATE) || current.equals(SqlplusVariable._PRIVILEGE))) {
						getMap().put(current.toString(), value);
					}
				}
				if (value != null) {
					source = caseInsensitiveReplace(source, current.toString(), value);
				}
			}
		}

		return source;
	}

	/**
	 * Declares a bind with the default type VARCHAR2(500).
	 */
	public void addBind(String name, String value) {
		addBind(name, value, "VARCHAR2(500)");
	}

	/**
	 * Upper-cases the name and accepts NUMBER, NUMBER(p), NUMBER(p,s), VARCHAR2 and VARCHAR2(n) in
	 * any case. A NUMBER value must be null or an optional sign followed by digits and dots, e.g.
	 * "-12.5" passes and "1E3" fails. An unknown type, a type containing a newline or a rejected
	 * number makes the bind VARCHAR2(500) after a warning is written, and a rejected number also
	 * writes its own message. A null name or type stores nothing and writes an error.
	 */
	public void addBind(String name, String value, String type) {
		String errMsg = null;
		try {
			if (name != null && type != null) {
				name = name.toUpperCase();
				String typeUpper = type.toUpperCase();
				boolean error = true;
				boolean bracket = false;
				String noBracket = "";
				// number(x,y)
				// number(x)
				// number
				// varchar2(num)
				// varchar2
				if (type.indexOf('\n') != -1) {
					error = true;
				} else if (typeUpper.replaceAll("^NUMBER\\([0-9][0-9]*,[0-9][0-9]*\\)$", "").equals("")) {
					if (value == null || value.toUpperCase().replaceAll("^[+-]?[0-9][0-9.]*$", "").equals("")) {
						error = false;
						bracket = true;
					} else {
						errMsg = MessageFormat.format(ScriptRunnerDbArb.getString("ADDBIND_INVALID_NUMERIC"),
								value);
					}
				} else if (errMsg == null && typeUpper.replaceAll("^NUMBER\\([0-9][0-9]*\\)$", "").equals("")) {
					if (value == null || value.toUpperCase().replaceAll("^[+-]?[0-9][0-9.]*$", "").equals("")) {
						error = false;
						bracket = true;
					} else {
						errMsg = MessageFormat.format(ScriptRunnerDbArb.getString("ADDBIND_INVALID_NUMERIC"),
								value);
					}
				} else if (errMsg == null && typeUpper.replaceAll("^NUMBER$", "").equals("")) {
					if (value == null || value.toUpperCase().replaceAll("^[+-]?[0-9][0-9.]*$", "").equals("")) {
						error = false;
					} else {
						errMsg = MessageFormat.format(ScriptRunnerDbArb.getString("ADDBIND_INVALID_NUMERIC"),
								value);
					}
				} else if (errMsg == null && typeUpper.replaceAll("^VARCHAR2\\([0-9][0-9]*\\)$", "").equals("")) {
					bracket = true;
					error = false;
				} else if (errMsg == null && typeUpper.replaceAll("^VARCHAR2$", "").equals("")) {
					bracket = false;
					error = false;
				}
				// Reached both for unknown types and for rejected numbers, because both leave
				// error set to true.
				if (error) {
					write(MessageFormat.format(ScriptRunnerDbArb.getString("ADDBIND_TYPE_VARCHAR2500"), type));
					type = "VARCHAR2(500)";
					error = false;
					bracket = true;
				}
				// The base type is cut at the first parenthesis of the type as written, e.g.
				// "number(10,2)" gives "number", and is stored next to the full type.
				if (bracket) {
					noBracket = type.substring(0, type.indexOf('('));
				}
				if (!bracket) {
					// Types without a size use the other Bind constructor, with Bind.Mode.UNKNOWN.
					getVarMap().put(name, new Bind(name, type, "no_prompt", value, "", Bind.Mode.UNKNOWN));
				} else {
					getVarMap().put(name, new Bind(name, noBracket, type, "no_prompt", value, ""));
				}
			} else {
				errMsg = ScriptRunnerDbArb.getString("ADDBIND_NULL_ERROR");
			}
			if (errMsg != null) {
				write("\n" + errMsg + "\n");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getStackTrace()[0].toString(), e);
		}
	}
	
	/**
	 * Savepoints are keyed by name, so a second one with the same name replaces the first. JDBC
	 * throws SQLException from getSavepointName for an unnamed savepoint; that is logged and the
	 * savepoint is not stored.
	 */
	public void addSavepoint(Savepoint sp) {
		if (savepoints == null) {
			savepoints = new HashMap<String, Savepoint>();
		}
		try {
			savepoints.put(sp.getSavepointName(), sp);
		} catch (SQLException e) {
			logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
		}
	}

	/** For unknown statement checks */
	private int unknownStatements = 0;

	/**
	 * Counts unrecognized statements; isMaxUnknown reports true from the fourth one on, until
	 * resetUnknown clears the count.
	 */
	public void addUnknown() {
		unknownStatements++;
	}

	/**
	 * Never closes the base connection. The current connection is committed and closed only when
	 * it is open and either there is no base connection or it differs from the base; the
	 * current-connection field itself is not cleared here.
	 */
	public void alwaysCloseCurrentConnection() {
		try {
			if ((getBaseConnection() == null || getCurrentConnection() != getBaseConnection())) {
				if (getCurrentConnection() != null && !getCurrentConnection().isClosed()) {
					// Pending work is committed, not rolled back, before the connection is closed.
					getCurrentConnection().commit();
					getCurrentConnection().close();
				}
			}
		} catch (SQLException e) {
			logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
		}

	}

	public void clearDbmsFlags() {
		dbmsOutputEnable = false;
	}

	/**
	 * Starts from a freshly reset context, then shares most state by reference: the substitution,
	 * column, bind and NLS maps, savepoints, format commands, titles, providers and connections
	 * are the same objects, so a change made through either context shows in both. The property
	 * map is a new HashMap filled shallowly, so the output wrapper kept in it is shared too. The
	 * Container is replaced by a copy of this one.
	 */
	@Override
	public ScriptRunnerContext clone() {
		ScriptRunnerContext clone = new ScriptRunnerContext();

		clone.putProperty(ScriptRunnerContext.IGNORECOLUMNSETTINGS, getProperty(ScriptRunnerContext.IGNORECOLUMNSETTINGS));
		clone.set_autoprint(get_autoprint());
		clone.setTTitleFlag(getTTitleFlag());
		clone.setBTitleFlag(getBTitleFlag());
		clone.setBTitle(getBTitle());
		clone.setTTitle(getTTitle());
		clone.setBTitleCmd(getBTitleCmd());
		clone.setTTitleCmd(getTTitleCmd());
		clone.setStoredFormatCmds(getStoredFormatCmds());
		clone.setSavepoints(getSavePoints());
		clone.consumerRuning(false);
		clone.setdbmsEnable(isDbmsEnabled());
		clone.setEncoding(getEncoding());
		clone.setCurrentConnection(getCurrentConnection());
		clone.set_autoprint(get_autoprint());
		clone.setVarMap(getVarMap());
		clone.setBatchVarMap(getBatchVarMap());
		clone.setVerify(isVerifyOn());
		clone.setFeedback(getFeedback());
		clone.setFeedbackSQLID(getFeedbackSQLID());
		clone.setSupressOutput(isOutputSupressed());
		// Discards the clone's own _props, including defaults its constructor stored there, and
		// puts a shallow copy of this context's properties in their place.
		clone.setProperties(new HashMap<String, Object>() {
			{
				putAll(ScriptRunnerContext.this.getProperties());
			}
		});
		clone.setLastUrl(getLastUrl());
		clone.setTerminateChar(getTerminateChar());
		clone.setSubstitutionTerminateChar(getSubstitutionTerminateChar());
		clone.setEscapeChar(getEscapeChar());
		clone.setScanOn(getScanOn());
		clone.setSubstitutionChar(getSubstitutionChar());
		clone.setSubstitutionOn(getSubstitutionOn());
		clone.setMap(getMap());
		clone.setColumnMap(getColumnMap());
		clone.setOVColumnMap(getOVColumnMap());
		clone.setSqlError(getSqlError());
		clone.setOsError(getOsError());
		clone.setCloseConnection(getCloseConnection());
		clone.setEscape(getEscape());
		clone.setReturnExited(getReturnExited());
		clone.setBaseConnection(getBaseConnection());
		clone.setNLSMap(getNLSMap());
		clone.setSourceRef(getSourceRef());
		clone.setPromptedFieldProvider(getPromptedFieldProvider());
		clone.setSubstitutionFieldProvider(getSubstitutionFieldProvider());
		clone.setPasswordFieldsProvider(getPasswordFieldsProvider());
		clone.setHandlePauseProvider(getHandlePauseProvider());
		clone.setHandleSetPauseProvider(getHandleSetPauseProvider());
		clone.setVersion(getCmdlineVersion());

		// Replaces the container built by the constructor, so settings written above through
		// putProperty give way to the copied ones; echo is applied again afterwards.
		runWithStoredContext(() -> {
			clone.container = this.container.copy();
		});
		clone.setEcho(isEchoOn());
		return clone;
	}
	
	/**
	 * The connection service reports properties through the callback. When it returns no
	 * connection, the reported ERROR_MESSAGE, which may be null, becomes the SQLException message.
	 */
	public Connection cloneCLIConnection() throws SQLException {

		Map<ConnectionProperty, String> propertyConsumer = new HashMap<>();
		Connection clonedConnection = getService(ConnectionContext.class).cloneCurrentConnection(propertyConsumer::put);
		
		if (clonedConnection == null) {
			throw new SQLException(propertyConsumer.get(ConnectionProperty.ERROR_MESSAGE));
		} else {
			return clonedConnection;
		}

	}

	/**
	 * Does nothing on the command line; elsewhere it behaves like alwaysCloseCurrentConnection.
	 */
	public void closeCurrentConnection() {
		if (getProperty("script.runner.jline") == null) {
			alwaysCloseCurrentConnection();
		}
	}

	/**
	 * Flag read by isConsumerRunning, and therefore by write; output is dropped while it is false.
	 */
	public void consumerRuning(boolean isConsumerRunning) {
		m_isConsumerRunning = isConsumerRunning;
	}

	/**
	 * Resets state first, which may stop an active spool, then closes and drops the Container.
	 * After that getService throws, so property access falls back to _props and direct service
	 * lookups fail.
	 */
	public void closeContext() {
		deferredReInitClear();
		if (container != null) {
			container.close();
			container = null;
		}
	}

	/**
	 * Full reset to defaults: new synchronized substitution, bind and column maps, cleared error
	 * and exit state, default substitution settings, and a long list of property defaults, some of
	 * which go through the Settings service.
	 */
	public void deferredReInitClear() {
		closeConnection = false;
		topLevel = false;
		map = Collections.synchronizedMap(new HashMap<String, String>());
		subvartypeMap = Collections.synchronizedMap(new HashMap<String, String>());
		varMap = Collections.synchronizedMap(new LinkedHashMap<String, Bind>());
		varBatchMap = null;
		columnMap = Collections.synchronizedMap(new HashMap<String, String>());
		ovcolumnMap = Collections.synchronizedMap(new HashMap<String, String>());
		// Saved before exited is cleared, so getReturnExited can still tell whether the previous
		// run ended with exit.
		returnExited = exited;
		exited = false;
		osError = 0;
		sqlError = 0;
		escape = false;
		substitutionChar = '&';
		substitutionOn = true;
		scanOn = true;
		_errWriter = null;
		// reset sqlplus sqlplus variables here
		m_isConsumerRunning = true;
		// Runs on the brand-new map and creates null-valued keys for the variables it covers.
		doAllNullSqlplusVar();

		// An active spool is stopped before its related settings are reset.
		if(getProperty(SPOOLOUTBUFFER) != null){
			stopSpool();
		}
		
		// Feedback 6 and sql_id off are written both to the fields and to Settings, so getFeedback
		// gives the same answer whichever source it reads.
		feedback = 6;
		feedback_sqlid = 0;
		putProperty(NOHISTORY, Boolean.FALSE);
		putProperty(CODESCAN_ALL, "all");
		putProperty(CODESCAN_SQLINJECTION, Boolean.FALSE);
		putProperty(CODESCAN_PSRCHECKS, Boolean.FALSE);
		putProperty(CODESCAN_SQLBESTPRACTICE, Boolean.FALSE);
		putProperty(ScriptRunnerContext.SQLTERMINATOR, ";");
		putProperty(POPUPBINDS, new HashMap<String, Boolean>());
		// A RuntimeException from the Settings service is ignored, leaving only the field defaults
		// above in effect.
		try {
			getService(Settings.class).setValue(SettingPath.of("feedback", "mode"), 6);
			getService(Settings.class).setValue(SettingPath.of("feedback", "sql_id"), false);
		} catch (RuntimeException e) {}
		putProperty(APPINFO, false);
		putProperty(APPINFOSTRING, SQLPLUSUtil.getProductName());
		putProperty(APPINFOARRAYLIST, new ArrayList<String>());
		putProperty(AUTOCOMMITCOUNTER, Long.valueOf(0));
		putProperty(COPYCOMMIT, 0);
		putProperty(IGNORECOLUMNSETTINGS, Boolean.FALSE);
		putProperty(SETPAGESIZE, 14);
		putProperty(NEWPAGE, 1);
		putProperty(SETLINESIZE, 80);
		putProperty(SETLONG, 80);
		putProperty(SETLONGCHUNKSIZE, 80);
		putProperty(SETHEADING, "ON");
		putProperty(EXITCOMMIT, "ON");
		putProperty(ScriptRunnerContext.SQLPLUS_CLASSIC_MODE, false);
		putProperty(ScriptRunnerContext.SQLPLUS_EMBEDDED_MODE, "OFF");
		putProperty(SETTRIMOUT, true);
		putProperty(SETWRAP, "ON");
		putProperty(SETPRELIM, "OFF");
		putProperty(SETSHOWMODE, "OFF");
		// DESCRIBE options are held together in one HashMap property rather than under separate
		// keys.
		HashMap<String, Object> describecontents = new HashMap<String, Object>();
		describecontents.put("DEPTH", 1);
		describecontents.put("LINENUM", "OFF");
		describecontents.put("INDENT", "ON");
		describecontents.put("ANNOTATION", "OFF");
		putProperty(SETDESCRIBE, describecontents);
		putProperty(SETCOLSEP, " ");
		putProperty(SETSCAN, "ON");
		putProperty(SET_PAUSE, false);
		putProperty(SET_SECUREDCOL, false);
		putProperty(SET_SECUREDCOL_UNAUTH, "******************************");
		putProperty(SET_SECUREDCOL_UNKNOWN, "??????????????????????????????");
		putProperty(SET_CLOSECURSOR, false);
		putProperty(SET_PAUSE_VALUE, "");
		putProperty(ScriptRunnerContext.PRINTBLLINES, Boolean.TRUE);
		putProperty(SETCOLINVISIBLE, Boolean.FALSE);
		putProperty(SETNUMWIDTH, 10);
		putProperty(EDITFILE, "afiedt.buf");
		putProperty(SUFFIX, "sql");
		putProperty(SETNUMFORMAT, "");
		putProperty(SETSOURCEREF, "");
		putProperty(SETCOLOR, "OFF");
		putProperty(SQLPROMPTTIME, "OFF");
		putProperty(LNO, 0);
		putProperty(PNO, 0);
		putProperty(SET_SQLCODE, 0);
		putProperty(SET_OSCODE, 0);
		putProperty(ScriptRunnerContext.SQLCLI_GLOGIN_SQL, false);
		putProperty(ScriptRunnerContext.SQLCLI_LOGIN_SQL, false);
		// Editor choice: vi by default, ed when SQLPLUS_CLASSIC is set, and a non-empty EDITOR
		// overrides both. With no EDITOR on Windows, notepad wins even over ed, e.g. Windows with
		// SQLPLUS_CLASSIC set and EDITOR empty gives notepad.
		String defaultEditor = "vi";
		if(System.getenv("SQLPLUS_CLASSIC") !=null){
			putProperty(ScriptRunnerContext.SQLPLUS_CLASSIC_MODE, true);
			defaultEditor="ed";
		}
		String envEditor = System.getenv("EDITOR");
		if (envEditor != null && !envEditor.equals("")) {
			defaultEditor = envEditor;
		} else if (System.getProperty("os.name").toLowerCase().indexOf("win") > -1) {
			defaultEditor = "notepad";
		}
		getMap().put(SqlplusVariable._EDITOR.toString(), defaultEditor);
		setSubstitutionTerminateChar('.');
	}

	/**
	 * Lighter reset that keeps substitution variables, binds and property defaults: it returns to
	 * the base connection, clears the error writer and the exit flag, empties the appinfo list and
	 * stops any spool.
	 */
	public void deferredReInitNoExit() {
		clearCurrent();
		closeConnection = false;
		topLevel = false;

		_errWriter = null;
		exited = false;
		putProperty(APPINFOARRAYLIST, new ArrayList<String>());
		if(getProperty(SPOOLOUTBUFFER) != null){
			stopSpool();
		}
		

	}

	/*
	 * Variant which uses the current connection
	 */
	public String doPromptReplaceSqlplusVar(String source, SqlplusVariable current) {
		return doPromptReplaceSqlplusVar(getCurrentConnection(), source, current);
	}
	
	/**
	 * Enable DBMS output processing
	 */
	public void enableDbmsOutput() {
		dbmsOutputEnable = true;
	}

	/**
	 * Exact, case-sensitive match on constant names, e.g. "ALWAYS" matches COLLATION.ALWAYS while
	 * "always" does not.
	 */
	public <T extends Enum<T>> boolean enumContains(Class<T> enumerator, String value) {
		for (T c : enumerator.getEnumConstants()) {
			if (c.name().equals(value)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Adds error message to error logging table, if error logging is enabled
	 * @param script
	 * @param message
	 * @param sql
	 */
	public void errorLog(String script, String message, String sql){
		// Does nothing unless ERROR_LOGGING holds Boolean.TRUE. Otherwise it inserts one row into
		// the configured table, quoting the table and optional schema, with USERNAME taken from
		// the base connection's schema in upper case, SCRIPT reduced to a file name and a
		// database-side timestamp. SQL errors are logged, not thrown.
		boolean logging = Boolean.TRUE.equals(getProperty(ERROR_LOGGING));
		if (!logging) {
			return;
		}
			
		final String unformattedInsertSQL = "insert into {0} "
				+ "(USERNAME , "
				+ "TIMESTAMP ," + "SCRIPT , "
				+ "IDENTIFIER ," + "MESSAGE , "
				+ "STATEMENT) " + "values "
				+ "(:SCHEMA, " + "CAST(SYSDATE AS TIMESTAMP), "
				+ ":SCRIPT," + ":IDENTIFIER, "
				+ ":MESSAGE," + ":STATEMENT)";
		String table = (String)getProperty(ERROR_LOGGING_TABLE);
		Object schemaValue = getProperty(ERROR_LOGGING_SCHEMA);
		HashMap<String, String> binds = new HashMap<String, String>();
		try {
			// get formatted Error logging table
			String errorlog;
			try (Statement statement = getCurrentConnection().createStatement()) {
				// enquoteIdentifier with alwaysQuote false leaves simple names as they are and
				// quotes the rest, so the name goes into the statement as a single identifier.
				String quotedTable = statement.enquoteIdentifier(table, false);
				if (schemaValue != null && !schemaValue.toString().isEmpty()) {
					String quotedSchema = statement.enquoteIdentifier(schemaValue.toString(), false);
					errorlog = MessageFormat.format("{0}.{1}", quotedSchema, quotedTable);
				} else {
					errorlog = quotedTable;
				}
			}		
			// Only the table name is formatted into the SQL text; every value goes in as a named
			// bind.
			String insertSQL = MessageFormat.format(unformattedInsertSQL, errorlog);

			String schema = getBaseConnection().getSchema();
			binds.put("SCHEMA", schema.toUpperCase());

			// set script name
			if (script != null && script.length() > 0) {
				// Keeps only the last path element, e.g. "/work/app/load.sql" becomes "load.sql".
				Path p = Paths.get(script);
				script = p.getFileName().toString();
			}
			binds.put("SCRIPT", script);

			// set Identifier
			String identifier = "";
			if (getProperty(ERROR_LOGGING_IDENTIFIER) != null)
				identifier = getProperty(ERROR_LOGGING_IDENTIFIER).toString();

			binds.put("IDENTIFIER", identifier);
			binds.put("MESSAGE", message);
			binds.put("STATEMENT", sql);

			// Runs on the current connection, while the user name came from the base connection.
			DBUtil.getInstance(getCurrentConnection()).execute(insertSQL, binds);

		} catch (SQLException e) {
			logger.log(Level.WARNING,e.getLocalizedMessage(),e);
		}
	}
	
	@Deprecated(since = "26.3.0", forRemoval = true)
	public int get_autoprint() {
		// Maps the AUTOPRINT property to the legacy constants: Boolean.TRUE gives AUTOPRINT_ON,
		// and anything else, a String "true" included, gives AUTOPRINT_OFF.
		return Boolean.TRUE.equals(getProperty(AUTOPRINT)) ? AUTOPRINT_ON : AUTOPRINT_OFF;
	}

	public HashMap<String, ArrayList<String>> get121IdentViewColCmds() {
		return m_121ViewColCmdList;
	}

	public HashMap<String, String> getAliasTypeAttributesMap() {
		return m_AliasTypeAttributesMap;
	}

	/**
	 * @return the baseConnection
	 */
	public Connection getBaseConnection() {
		return baseConnection;
	}

	/**
	 * Prefixes the time as HH:mm:ss followed by a space when the time setting is on; unlike
	 * getPrompt, no variables are substituted.
	 */
	public String getBasePrompt() {
		
		DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss ");
		Calendar now = Calendar.getInstance();
		boolean addTime = isPromptTimeEnabled();
		return addTime? dateFormat.format(now.getTime()) + m_basePrompt: m_basePrompt;
	}

	public Map<String, List<DataValue>> getBatchVarMap() {
		return varBatchMap;
	}

	public boolean getBooleanProperty(String name, boolean defaultValue) {
		return getBooleanProperty(name, null, null, defaultValue);
	}

	/**
	 * Reads _props directly, so values held by the Settings service are not seen. With no trueRep
	 * the text is parsed as a boolean; otherwise trueRep gives true, falseRep or a null falseRep
	 * gives false, and anything else keeps the default, e.g. trueRep "ON", falseRep "OFF" and
	 * value "maybe" give defaultValue.
	 */
	public boolean getBooleanProperty(String name, String trueRep, String falseRep, boolean defaultValue) {
		boolean result = defaultValue;
		Object propValue = _props.get(name);
		if (propValue != null) {
			String propText = propValue.toString();
			if (trueRep == null) {
				result = Boolean.parseBoolean(propText);
			} else if (trueRep.equalsIgnoreCase(propText)) {
				result = true;
			} else if (falseRep == null || falseRep.equalsIgnoreCase(propText)) {
				result = false;
			}
		}
		return result;
	}

	public BottomTitle getBTitle() {
		return m_bTitle;
	}

	public String getBTitleCmd() {
		return m_bTitleCmd;
	}

	public boolean getBTitleFlag() {
		return m_bTitleFlag;
	}

	/**
	 * Only one-character text is used, e.g. "&" gives '&' while "&&" or "" gives defaultValue.
	 */
	@Deprecated(since = "26.3.0", forRemoval = true)
	public char getCharProperty(String name, char defaultValue) {
		char result = defaultValue;
		Object propValue = getProperty(name);
		if (propValue != null) {
			String stringRep = propValue.toString();
			if (stringRep != null && stringRep.length() == 1) {
				result = stringRep.charAt(0);
			}
		}
		return result;
	}

	public boolean getCloseConnection() {
		return closeConnection;
	}

	/**
	 * @return the cmdlineVersion
	 */
	public Version getCmdlineVersion() {
		return cmdlineVersion;
	}

	public Map<String, String> getColumnMap() {
		return columnMap;
	}

	/* Get the Prompted Connect Fields Provider */
	public IGetPromptedConnectFieldsProvider getConnectFieldsProvider() {
		return m_getConnectFieldsProvider;
	}

	/**
	 * Returns source with _CONNECT_IDENTIFIER resolved against the current connection.
	 */
	public String getConnectionID(String source) {
		return doPromptReplaceSqlplusVar(source, SqlplusVariable._CONNECT_IDENTIFIER);
	}
	
	public Object getConsoleService() {
		return getProperty(JLINE_SETTING);
	}

	/**
	 * @return the currentConnection
	 */
	public Connection getCurrentConnection() {
		return m_currentConnection;
	}

	public String getDate(String source) {
		return doPromptReplaceSqlplusVar(source, SqlplusVariable._DATE);
	}

	/**
	 * The row counts from a DML statement.
	 */
	public int[] getDMLResult() {
		return dmlResult;
	}

	/**
	 * An encoding property, from Settings or _props, wins over the file.encoding value captured
	 * when the context was built.
	 */
	@Deprecated(forRemoval = true)
	public String getEncoding() {
		final Object value = getProperty("encoding");
		return value == null ? m_encoding : String.valueOf(value);
	}

	public PrintWriter getErrWriter() {
		return _errWriter;
	}

	/**
	 * @return the escape
	 */
	public boolean getEscape() {
		return escape;
	}

	public char getEscapeChar() {
		return escapeChar;
	}

	/**
	 * Always returns null in this class.
	 */
	public IExceptionHandler getExceptionHandler() {
		return null;
	}

	public ArrayList<ISQLCommand> getExecutedCommandList() {
		return m_executedCommandList;
	}

	public boolean getExited() {
		return exited;
	}

	/**
	 * Prefers an Integer feedback mode from the Settings service, and falls back to the field when
	 * the service throws or holds another type.
	 */
	@Deprecated(forRemoval = true, since = "26.2.0")
	public int getFeedback() {
		try {
			Object feedbackValue = getService(Settings.class).getSettingValue(SettingPath.of("feedback", "mode"));
			if (feedbackValue instanceof Integer) {
				return (Integer) feedbackValue;
			}
		} catch (RuntimeException e) {}
		return feedback;
	}

	/**
	 * @return the feedback_sqlid
	 */
	@Deprecated(forRemoval = true, since = "26.2.0")
	public boolean getFeedbackSQLID() {
		// Same fallback pattern as getFeedback: a Boolean sql_id setting wins, otherwise the field
		// counts as on when it is non-zero.
		try {
			Object sqlIdValue = getService(Settings.class).getSettingValue(SettingPath.of("feedback", "sql_id"));
			if (sqlIdValue instanceof Boolean) {
				return (Boolean) sqlIdValue;
			}
		} catch (RuntimeException e) {}
		return feedback_sqlid != 0;
	}

	public IGetHandlePauseProvider getHandlePauseProvider() {
		return m_getHandlePauseProvider;
	}
	
	public IGetHandlePauseProvider getHandleSetPauseProvider() {
		return m_getHandleSetPauseProvider;
	}

	/**
	 * Parses the property's text form; text that Integer.parseInt rejects, such as " 80" or "8.0",
	 * gives defaultValue.
	 */
	public int getIntegerProperty(String name, int defaultValue) {
		int result = defaultValue;
		Object propValue = getProperty(name);
		if (propValue != null) {
			try {
				result = Integer.parseInt(propValue.toString());
			} catch (NumberFormatException e) {
			}
		}
		return result;
	}

	/**
	 * Directory of the last script URL as worked out by FileUtils; null when no URL is set or the
	 * lookup throws IOException.
	 */
	public String getLastDirName() {
		try {
			if (_lastUrl == null) {
				return null;
			} else {
				return FileUtils.getDirFromFileURL(_lastUrl);
			}
		} catch (IOException ioe) {
			return null;
		}
	}

	public URL getLastDirNameURL() {
		return _lastUrl;
	}

	/**
	 * Same for the NODE_URL property, which must hold a URL or the cast throws ClassCastException.
	 */
	public String getLastNodeDirName() {
		try {
			URL nodeURL = (URL) getProperty(ScriptRunnerContext.NODE_URL);
			if (nodeURL == null) {
				return null;
			} else {
				return FileUtils.getDirFromFileURL(nodeURL);
			}
		} catch (IOException ioe) {
			return null;
		}
	}

	public URL getLastNodeForDirNameURL() {
		return (URL) getProperty(ScriptRunnerContext.NODE_URL);
	}

	public URL getLastUrl() {
		return this._lastUrl;
	}

	public Map<String, String> getMap() {
		return map;
	}

	public Map<String, String> getNLSMap() {
		return m_nlsMap;
	}

	public Object getNode() {
		return this.node;
	}

	public HashMap<String, HashMap<String, HashMap<String, String>>> getObjectTypeAttributes() {
		return m_objectTypeAttributesMap;
	}

	public int getOsError() {
		return osError;
	}

	public Object getOutputComponent() {
		return _outputComp;
	}

	/**
	 * Read straight from _props under OUT_STREAM_WRAPPER. It is null until setOutputStreamWrapper
	 * runs, and a clone shares the same wrapper object through its copied properties.
	 */
	public WrapListenBufferOutputStream getOutputStream() {
		return (WrapListenBufferOutputStream) _props.get(OUT_STREAM_WRAPPER);
	}

	/**
	 * The mapping of a column to a sql*plus variable
	 * 
	 * @return
	 */
	public Map<String, String> getOVColumnMap() {
		return ovcolumnMap;
	}

	/**
	 * Creates one Parameters view lazily and returns that same view on later calls.
	 */
	@Deprecated(forRemoval = true, since = "26.2.0")
	public Parameters getParameterInstance() {
		
		if (_parameters == null) {
			return _parameters = new Parameters();
		} else
			return _parameters;
	}

	private Parameters _parameters = null;

	/* Get the Prompted Password Fields Provider */
	public IGetPromptedPasswordFieldsProvider getPasswordFieldsProvider() {
		return m_getPasswordFieldsProvider;
	}

	public String getPostCommand() {
		return (String) _props.get(POST_COMMAND);
	}

	public String getPreCommand() {
		return (String) _props.get(PRE_COMMAND);
	}

	public String getPrivilege(String source) {
		return doPromptReplaceSqlplusVar(source, SqlplusVariable._PRIVILEGE);
	}

	/**
	 * Substitutes sqlplus variables in the raw prompt on every call, then removes all single and
	 * double quotes. E.g. a quoted "_USER@_CONNECT_IDENTIFIER> " with user HR and identifier pdb1
	 * gives HR@pdb1> , prefixed with the time when the time setting is on.
	 */
	public String getPrompt() {
		DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss ");
		Calendar now = Calendar.getInstance();
		boolean addTime = isPromptTimeEnabled();

		final String prompt = doAllReplaceSqlplusVar(_sqlPrompt).replaceAll("'", "").replaceAll("\"","");
		return addTime? dateFormat.format(now.getTime()) + prompt: prompt;
	}
	
	/**
	 * Reads the time setting from Settings; only when that lookup throws does it fall back to the
	 * SQLPROMPTTIME property in _props being ON in any case.
	 */
	private boolean isPromptTimeEnabled() {
		try {
			final Object value = getService(Settings.class).getSettingValue(SettingPath.of("time"));
			return Boolean.TRUE.equals(value);
		}
		catch (RuntimeException e) {
			return "ON".equalsIgnoreCase(String.valueOf(_props.get(ScriptRunnerContext.SQLPROMPTTIME)));
		}
	}

	/* Get the Prompted Field Provider */
	public IGetPromptedFieldProvider getPromptedFieldProvider() {
		return m_getPromptedFieldProvider;
	}

	public Map<String, Object> getProperties() {
		return _props;
	}

	/**
	 * Get a Context property
	 * 
	 * @param name the name of the property to fetch
	 * @return fetched property, null if not found
	 */
	public Object getProperty(String name) {
		// Settings wins only for names registered there as settings; any RuntimeException from the
		// lookup falls through to _props.
		try {
			Settings settings = getService(Settings.class);
			SettingPath settingPath = SettingPath.of(name);
			if (settings.getSetting(settingPath).isPresent()) {
				return settings.getSettingValue(settingPath);
			}
		} catch (RuntimeException e) {}
		return _props.get(name);
	}

	public String getRawPrompt() {
		return _sqlPrompt;
	}

	/**
	 * Returns NONE when the Settings service throws or holds something other than a Level.
	 */
	public RunnerRestrictedLevel.Level getRestrictedLevel() {
		try {
			Object value = getService(Settings.class).getSettingValue(SettingPath.of("restrict"));
			if (value instanceof RunnerRestrictedLevel.Level) {
				return (RunnerRestrictedLevel.Level) value;
			}
		} catch (RuntimeException e) {}
		return RunnerRestrictedLevel.Level.NONE;
	}

	public boolean getReturnExited() {
		return returnExited;
	}

	public Savepoint getSavepoint(String name) {
		if (savepoints != null) {
			return savepoints.get(name);
		} else {
			return null;
		}
	}

	public HashMap<String, Savepoint> getSavePoints() {
		return savepoints;
	}

	/**
	 * @return the scanOn
	 */
	public boolean getScanOn() {
		return scanOn;
	}

	/**
	 * Uses the first of ide.pref.dir, ide.base.dir, or a dot-named directory under user.home. The
	 * directory is created if missing, but File.mkdir makes only the last level, and failures are
	 * only logged.
	 */
	public String getSettingsDir() {
		String base = System.getProperty("ide.pref.dir");
		if (base == null) {
			base = System.getProperty("ide.base.dir");
		}
		if (base == null) {
			base = System.getProperty("user.home") + File.separator + ".sqldeveloper";
		}
		try {
			if (!new File(base).exists()) {
				new File(base).mkdir();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
		}
		return base;
	}

	/**
	 * Fetch the sourceref property from the context
	 * @return The string value for the SourceRef if available
	 * @see ScriptRunnerContext#SETSOURCEREF
	 */
	public String getSourceRef() {
		// Read through getProperty, so a Settings-backed sourceref wins; the cast assumes a String
		// value.
		return (String) this.getProperty(SETSOURCEREF);
	}

	/**
	 * Get the Spool Filter Provider
	 * 
	 * @return the Provider if it is set
	 */
	public IGetSpoolFilterProvider getSpoolFilterProvider() {
		return m_getSpoolFilterProvider;
	}
	
	/**
	 * @return the sqlError
	 */
	public int getSqlError() {
		return sqlError;
	}

	public String getSQLID(String source) {
		return doPromptReplaceSqlplusVar(source, SqlplusVariable._SQL_ID);
	}
	
	public IBuffer getSQLPlusBuffer() {
		return _sqlplusBuffer;
	}
	
	public IConsoleReader getSQLPlusConsoleReader() {
		return _sqlplusConsoleReader;
	}

	public LinkedHashMap<String, ArrayList<String>> getStoredBreakCmds() {
		return m_breakCmdList;
	}
	
	public TreeMap<String, ArrayList<TreeMap<String, HashMap<String, String>>>> getStoredComputeCmds() {
		return m_computeCmdList;
	}
	
	public HashMap<String, ArrayList<String>> getStoredFormatCmds() {
		return m_formatCmdList;
	}

	/**
	 * Reads _props only and returns the toString of any value, e.g. Integer 80 gives "80".
	 */
	public String getStringProperty(String name, String defaultValue) {
		String result = defaultValue;
		Object propValue = _props.get(name);
		if (propValue != null) {
			result = propValue.toString();
		}
		return result;
	}

	/**
	 * Platform line separator, while writeln always appends \n.
	 */
	public String getStringTerminator() {
		return System.getProperty("line.separator");
	}
	
	/**
	 * @return the substitutionChar
	 */
	public char getSubstitutionChar() {
		return substitutionChar;
	}
	
	/* Get the Substitution Field Provider */
	public IGetPromptedFieldProvider getSubstitutionFieldProvider() {
		return m_getSubstitutionFieldProvider;
	}


	/**
	 * @return the substitutionOn
	 */
	public boolean getSubstitutionOn() {
		return substitutionOn;
	}

	/**
	 * @return the substitutionTerminateChar
	 */
	public Character getSubstitutionTerminateChar() {
		return substitutionTerminateChar;
	}

	public Map<String, String> getSubVarTypeMap() {
		return subvartypeMap;
	}

	@Override
	public IRaptorTaskProgressUpdater getTaskProgressUpdater() {
		return m_taskProgressUpdater;
	}

	/**
	 * @return the terminateChar
	 */
	public char getTerminateChar() {
		return terminateChar;
	}

	/**
	 * True only when Settings holds Boolean.TRUE for timing; there is no catch here, so an
	 * exception from getService reaches the caller.
	 */
	@Deprecated(forRemoval = true, since = "26.3.0")
	public boolean getTiming() {
		Settings settings = getService(Settings.class);
		return settings != null && Boolean.TRUE.equals(settings.getSettingValue(SettingPath.of("timing")));
	}

	
	public boolean getTopLevel() {
		return topLevel;
	}

	public TopTitle getTTitle() {
		return m_tTitle;
	}

	public String getTTitleCmd() {
		return m_tTitleCmd;
	}

	public boolean getTTitleFlag() {
		return m_tTitleFlag;
	}

	public Map<String, Bind> getVarMap() {
		return varMap;
	}

	public boolean hasNode() {
		if(this.node !=null){
			return true;
		}
		return false;
	}

	/***** Methods related to 12.1 Identity Column CHANGES **********/

	/**
	 * Check if one of the identifier columns is of type 12.1 "_12.1_longident"
	 */
	public boolean is121LongIdentUsed() {
		// Stops at the first column whose command list contains the marker and returns false for
		// an empty map; every key needs a non-null list.
		boolean is121longident = false;
		Iterator<String> iter = m_121ViewColCmdList.keySet().iterator();
		while (iter.hasNext()) {
			String col = iter.next();
			is121longident = m_121ViewColCmdList.get(col).contains("_12.1_longident");
			if (is121longident)
				break;
		}
		return is121longident;
	}

	/*** End of methods for 12.1 Identity Column Change */
	 
	/**
	 * is the cmdline version connected
	 * 
	 * @return true if we are running from commandline
	 */
	public boolean isCommandLine() {
		// Command-line mode is signalled only by a value under JLINE_SETTING in _props; a value
		// held by Settings is not seen here, whereas getConsoleService reads through getProperty.
		return _props.get(JLINE_SETTING) != null;
	}

	/**
	 * @return true if consumer thread is running
	 */
	public boolean isConsumerRunning() {
		// When the flag is false, this blocks the caller for 250 ms and then reads it again,
		// giving another thread time to set it. write calls this on each call, so every write
		// while the flag stays false pays that delay.
		if (!m_isConsumerRunning) {
			// Sleep a bit to make sure the Consumer Thread is ready.
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
			}
		}
		return m_isConsumerRunning;
	}
	
	public boolean isDbmsEnabled() {
		return dbmsOutputEnable;
	}

	/**
	 * return if we turn set echo on
	 **/
	public boolean isEchoOn() {
		// Only Boolean.TRUE counts, so a String "true" reads as off.
		return Boolean.TRUE.equals(getProperty(SETECHO));
	}

	/**
	 * @return the interrupted
	 */
	public boolean isInterrupted() {
		return _interrupted.get();
	}

	/**
	 * flag to indicate whether user requires JSON output formatting
	 */
	public boolean isJSONOutput() {
		return _jsonOutput;
	}

	public boolean isJsonQuery() {
		return _jsonQuery;
	}

	public boolean isLoginSQL() {
		// True when either the glogin or the login flag parses as true. A full reset sets both to
		// false; a null value would throw NullPointerException.
		if (!Boolean.parseBoolean(getProperty(ScriptRunnerContext.SQLCLI_GLOGIN_SQL).toString()) && !Boolean.parseBoolean(getProperty(ScriptRunnerContext.SQLCLI_LOGIN_SQL).toString())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Are we over the maximum number of unknown statements allowed
	 * 
	 * @return true if we should abort a script
	 */
	public boolean isMaxUnknown() {
		if (unknownStatements >= 4) {
			return true;
		}
		return false;
	}

	/**
	 * return the supress command output property - true if command supressed
	 */
	public boolean isOutputSupressed() {
		return supressOutput;
	}

	/**
	 * Check what we are running
	 * 
	 * @return true if we are running a SQLcl
	 */
	public boolean isProductNameSQLcl() {
		// Compares the product name from SQLPLUSUtil with the fixed banner text exactly, case
		// included.
		final String productBanner = SQLPLUSUtil.getProductName();
		if (productBanner != null && productBanner.equals(SQLCL_BANNER)) {
			return true;
		}
		return false;
	}

	/**
	 * Check what we are running
	 * 
	 * @return true if we are running SQLDeveloper
	 */
	public boolean isProductNameSQLDeveloper() {
		final String productBanner = SQLPLUSUtil.getProductName();
		if (productBanner != null && productBanner.equals(SQLDEVELOPER_BANNER)) {
			return true;
		}
		return false;
	}

	/**
	 * @return True if script is RUN
	 */
	public boolean isRunScript() {
		return m_isRunScript;
	}

	public boolean isSQLPlusClassic() {
		// Parses the property's text form, so a Boolean true or a String "true" in any case
		// counts. When true it rewrites the property as Boolean.TRUE, so later Boolean checks
		// agree.
		if(getProperty(ScriptRunnerContext.SQLPLUS_CLASSIC_MODE) !=null  && Boolean.parseBoolean(getProperty(ScriptRunnerContext.SQLPLUS_CLASSIC_MODE).toString())){
			putProperty(ScriptRunnerContext.SQLPLUS_CLASSIC_MODE, Boolean.TRUE);
			return true;
		}
		return false;
	}
	
	public boolean isSQLPlusSilent() {
		// Parses SILENT the same way but, unlike isSQLPlusClassic, leaves the stored value as it
		// is.
		if(getProperty(ScriptRunnerContext.SILENT) !=null  && Boolean.parseBoolean(getProperty(ScriptRunnerContext.SILENT).toString())){
			return true;
		}
		return false;
	}


	public boolean isStdin() {
		// Same normalisation as isSQLPlusClassic, applied to SQLCLI_STDIN.
		if(getProperty(ScriptRunnerContext.SQLCLI_STDIN) !=null  && Boolean.parseBoolean(getProperty(ScriptRunnerContext.SQLCLI_STDIN).toString())){
			putProperty(ScriptRunnerContext.SQLCLI_STDIN, Boolean.TRUE);
			return true;
		}
		return false;
	}


	/**
	 * Are we echoing substitutions back to the screen - should normally be true for scripts
	 * 
	 * @return is verify on
	 */
	public boolean isVerifyOn() {
		return _verify;
	}

	/**
	 * Returns the accumulated DBMS output and clears it
	 */
	public String popDbmsOutput() {
		// Returns everything pushed since the last pop and resets the buffer; the result is null,
		// not empty text, when nothing was pushed.
		if (m_dbmsOutput == null) return null;
		String sTemp = m_dbmsOutput.toString();
		m_dbmsOutput = null;
		return sTemp;
	}

	/**
	 * Relative names are prefixed with the first entry of the CDPATH property, split on the
	 * platform path separator, but only if that entry is an existing directory. On Windows a name
	 * is absolute when it looks like "C:\x", "C:/x" or "/C:/x" and is longer than three
	 * characters; elsewhere only a leading slash makes it absolute. E.g. CDPATH "/home/u/sql" and
	 * "a.sql" give "/home/u/sql/a.sql".
	 */
	public String prependCD(String fileFragment) {
		String retVal = fileFragment;
		String inputFile = fileFragment;
		boolean prependDirectory = false;
		if (System.getProperty("os.name").startsWith("Windows")) {
			if (inputFile.length() > 3 && ((inputFile.charAt(1) == ':' && (inputFile.charAt(2) == '/' || inputFile.charAt(2) == '\\'))
					|| (inputFile.charAt(0) == '/' && inputFile.charAt(2) == ':' && inputFile.charAt(3) == '/'))) {
				prependDirectory = false;
			} else {
				prependDirectory = true;
			}
		} else {
			if (inputFile.startsWith("/")) {
				prependDirectory = false;
			} else {
				prependDirectory = true;
			}
		}
		String changepwd = (String) getProperty(CDPATH);
		if (prependDirectory && changepwd != null) {
			String[] stArray = changepwd.split(File.pathSeparator);
			if (stArray != null && stArray.length > 0 && stArray[0] != null && new File(stArray[0]).isDirectory()) {
				changepwd = stArray[0];
				// Avoids a doubled separator when the CD path already ends with one.
				if (changepwd.endsWith(File.separator)) {
					retVal = changepwd + retVal;
				} else {
					retVal = changepwd + File.separator + retVal;
				}
			}
		}
		return retVal;
	}

	/**
	 * DBMS output end point
	 * 
	 * @param s
	 */
	public void pushDbmsOutput(String s) {
		// Appends the text as given, adding no separators between pushes.
		if (m_dbmsOutput == null) {
			m_dbmsOutput = new StringBuffer();
		}
		m_dbmsOutput.append(s);
	}

	/**
	 * Stores the caller's map under setName without copying it.
	 */
	public void putParamMap(String setName, HashMap<String, String> parms) {
		putProperty(setName, parms);
	}

	/**
	 * Set a Context property
	 * 
	 * @param name the name of property to set
	 * @param value value of the property to set
	 */
	public void putProperty(String name, Object value) {
		// Names registered as settings are written to the Settings service. All other names, and
		// any name whose settings write throws a RuntimeException, land in _props.
		try {
			Settings settings = getService(Settings.class);
			SettingPath settingPath = SettingPath.of(name);
			Optional<Option<?>> setting = settings.getSetting(settingPath);
			if (setting.isPresent()) {
				settings.setValue(settingPath, value);
				return;
			}
		} catch (RuntimeException e) {}
		_props.put(name, value);
	}

	/**
	 * Runs the full reset only when not on the command line, then always refreshes _PWD to the
	 * real path of the working directory with symbolic links resolved; an IOException leaves the
	 * previous value.
	 */
	public final void reInitClear() {
		if (getProperty(JLINE_SETTING) == null) {
			deferredReInitClear();
		}
		try {
			getMap().put(SqlplusVariable._PWD.toString(), Paths.get(".").toRealPath().toString());
		} catch (IOException e) {
		}
	}

	/**
	 * Command-line contexts are left untouched.
	 */
	public void reInitNoExit() {
		if (getProperty(JLINE_SETTING) == null) {
			deferredReInitNoExit();
		}
	}

	/**
	 * Returns to the base connection first. A REINIT_ON_EXIT value of Boolean false then selects
	 * the light reset, while null or true selects the full one; on the command line neither reset
	 * does anything further.
	 */
	public void reInitOnExit() {
		clearCurrent();
		Boolean choice = (Boolean) getProperty(ScriptRunnerContext.REINIT_ON_EXIT);
		if (choice != null && choice == false) {
			reInitNoExit();
		} else {
			reInitClear();
		}
	}

	/**
	 * Touches _props only; a value held by the Settings service stays in place.
	 */
	public Object removeProperty(String name) {
		return _props.remove(name);
	}

	/**
	 * Reset the unknown count
	 */
	public void resetUnknown() {
		unknownStatements = 0;
	}

	/**
	 * Writes all storable settings to a file, one per line, sorted and trimmed. Mode 1 refuses an
	 * existing file, 2 appends, 3 deletes and rewrites, and 0 writes nothing. The return value is
	 * the localized message for the mode, or the refusal message, and errors are printed to
	 * standard error rather than thrown.
	 */
	@Deprecated(forRemoval = true, since = "26.2.0")
	public String save(String filename, int mode) {

		ArrayList<String> list = new ArrayList<String>();

		String message = "";
		int hasExt = filename.indexOf(".");
		String newFilename = filename;
		BufferedWriter out = null;
		FileWriter fstream = null;
		// Any dot in the name, even in a directory part, counts as an extension; otherwise SUFFIX
		// is appended, e.g. "mysettings" with suffix sql becomes "mysettings.sql".
		if (hasExt == -1 && !getProperty(SUFFIX).equals("")) {
			newFilename = filename + "." + getProperty(SUFFIX);
		}

		File file = new File(newFilename);
		try {
			switch (mode) {
			case 1:
				// Returns the refusal message; because it is non-empty, the finally block does not
				// replace it.
				if (file.exists()) {
					message = MessageFormat.format(Messages.getString("ScriptRunnerContext.97"), filename);
					message += Messages.getString("ScriptRunnerContext.98");
					return message;
				} else {
					fstream = new FileWriter(newFilename, false);
				}
				break;
			case 2:
				fstream = new FileWriter(newFilename, true);
				break;
			case 3:
				if (file.exists()) {
					file.delete();
				}
				fstream = new FileWriter(newFilename, false);
				break;
			default:
			}


			if (mode != 0) {
				out = new BufferedWriter(fstream);

				// Each registered store command contributes one line; one that returns null has
				// its class name printed to standard output instead.
				Iterator<IStoreCommand> it = StoreRegistry.iterator();
				while (it.hasNext()) {
					IStoreCommand cmd = it.next();
					String storeLine = cmd.getStoreCommand(this);
					if (storeLine != null) {
						list.add(storeLine);
					} else {
						System.out.println(cmd.getClass().getName());
					}

				}

				// A namespace with a custom store capability contributes its rendered lines
				// instead of its per-option lines. Other namespaces contribute one formatted line
				// per storable option with a non-null value, and options with no namespace are
				// grouped under "global".
				Settings settings = getService(Settings.class);
				if (settings != null) {
					SettingsContext settingsContext = SettingsContext.of(getCurrentConnection(), this, null);
					HashMap<String, List<String>> storeLinesByNamespace = new HashMap<>();
					settings.getNamespaces().forEach(namespace -> namespace.getCustomStoreCapability()
							.ifPresent(renderer -> storeLinesByNamespace.put(namespace.getName(), normalizeStoreLines(
									renderer, settings, namespace))));

					TreeMap<String, List<Map.Entry<SettingPath, Option<?>>>> settingsByNamespace = new TreeMap<>();
					settings.getAllSettings().entrySet().stream()
							.filter(entry -> entry.getValue().hasCapability(StoreCapability.class))
							.forEach(entry -> settingsByNamespace
									.computeIfAbsent(
											entry.getKey().namespaceId().orElse("global"),
											key -> new ArrayList<>())
									.add(entry));

					// Makes sure namespaces that have only custom lines are still visited by the
					// loop below.
					storeLinesByNamespace.keySet().forEach(namespaceName -> settingsByNamespace.computeIfAbsent(namespaceName,
							key -> new ArrayList<>()));

					settingsByNamespace.forEach((namespaceName, entries) -> {
						List<String> namespaceStoreLines = storeLinesByNamespace.get(namespaceName);
						if (namespaceStoreLines != null) {
							namespaceStoreLines.forEach(list::add);
							return;
						}

						entries.forEach(entry -> {
							SettingPath path = entry.getKey();
							Option<?> option = entry.getValue();
							Object value = settings.getSettingValue(path);
							if (value == null) {
								return;
							}
							StoreCapability capability = option.getCapability(StoreCapability.class)
									.orElseThrow(() -> new IllegalStateException("This option should have the store capability"));
							String line = capability.formatter().format(settingsContext, path, value);
							list.add(line);
						});
					});
				}

				// Sorting puts command lines and setting lines into one alphabetical order, so the
				// file order follows neither the registry nor the namespaces.
				Collections.sort(list);
				Iterator<String> lineIt = list.iterator();

				while (lineIt.hasNext()) {
					out.write(lineIt.next().trim() + "\n");
				}

				out.flush();
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Error: " + e.getMessage());
		} finally {
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
				if (fstream != null) {
					fstream.close();
				}

			} catch (IOException e) {
				System.err.println("Error: " + e.getMessage());
			}
			// On success the mode's message is returned from finally, using the file name as
			// given, without the added suffix.
			if (message.length() == 0) {
				switch (mode) {
				case 0:
					return Messages.getString("ScriptRunnerContext.102") + Messages.getString("ScriptRunnerContext.103");
				case 1:
					return MessageFormat.format(Messages.getString("ScriptRunnerContext.104"), filename);
				case 2:
					return MessageFormat.format(Messages.getString("ScriptRunnerContext.105"), filename);
				case 3:
					return MessageFormat.format(Messages.getString("ScriptRunnerContext.106"), filename);
				default:
				}
			}

		}

		return message;
	}

	/**
	 * Trims each rendered line and drops blank ones.
	 */
	private List<String> normalizeStoreLines(NamespaceCustomStoreCapability renderer, Settings settings,
			Namespace namespace) {
		return renderer.render(settings, this, namespace).stream().map(String::trim).filter(line -> !line.isEmpty())
				.collect(Collectors.toList());
	}

	/**
	 * @param _autoprint the _autoprint to set
	 */
	@Deprecated(since = "26.3.0", forRemoval = true)
	public void set_autoprint(int _autoprint) {
		// Any value other than AUTOPRINT_ON, unrelated numbers included, turns autoprint off.
		if(_autoprint ==AUTOPRINT_ON) {
			putProperty(AUTOPRINT, true);
		}
		else {
			putProperty(AUTOPRINT, false);
		}
	}

	public void setAliasTypeAttributesMap(HashMap<String, String> m_AliasTypeAttributesMap) {
		this.m_AliasTypeAttributesMap = m_AliasTypeAttributesMap;
	}

	/**
	 * @param baseConnection the baseConnection to set
	 */
	public void setBaseConnection(Connection baseConnection) {
		this.baseConnection = baseConnection;
	}

	public void setBasePrompt(String string) {
		m_basePrompt = string;
	}

	public void setBatchVarMap(Map<String, List<DataValue>> map) {
		varBatchMap = map;
	}

	public void setBTitle(BottomTitle titleObj) {
		m_bTitle = titleObj;
	}

	/**
	 * 
	 * @param bottomTitle
	 */

	public void setBTitleCmd(String bottomTitle) {
		m_bTitleCmd = bottomTitle;
	}

	public void setBTitleFlag(boolean flag) {
		m_bTitleFlag = flag;
	}

	/**
	 * @param closeConnection the closeConnection to set
	 */
	public void setCloseConnection(boolean closeConnection) {
		this.closeConnection = closeConnection;
	}

	public void setColumnMap(Map<String, String> columnMap) {
		this.columnMap = columnMap;
	}

	/**
	 * Set the Prompted Connect Fields Provider
	 * 
	 * @param provider the new provider to set
	 */
	public void setConnectFieldsProvider(IGetPromptedConnectFieldsProvider provider) {
		m_getConnectFieldsProvider = provider;
	}

	/**
	 * @param conn the currentConnection to set
	 */
	public void setCurrentConnection(Connection conn) {
		// Clears the cached sqlplus variables, except the four doAllNullSqlplusVar keeps, when
		// switching to a different connection or to null, so _USER and the like are queried again
		// on next use; setting the same connection again keeps the cache.
		if ((m_currentConnection != null && (conn == null || !conn.equals(m_currentConnection))) || conn == null) {
			doAllNullSqlplusVar();
		}
		m_currentConnection = conn;

	}

	/**
	 * set this to true to accept dbmsout.put
	 * 
	 * @param enabled
	 */
	public void setdbmsEnable(boolean enabled) {
		dbmsOutputEnable = enabled;
	}

	/**
	 * Set the row count from a statement execution
	 * 
	 * @param nums array of row counts from a **dml** statement(s)
	 */
	public void setDMLResult(int[] nums) {
		dmlResult = nums;
	}

	public void setEcho(boolean echo) {
		putProperty(SETECHO, echo);

	}

	@Deprecated(forRemoval = true)
	public void setEncoding(String encoding) {
		putProperty("encoding", encoding);
	}

	public void setErrWriter(PrintWriter errW) {
		_errWriter = errW;
	}

	/**
	 * @param escape the escape to set
	 */
	public void setEscape(boolean escape) {
		this.escape = escape;
	}

	public void setEscapeChar(char escapeChar) {
		this.escapeChar = escapeChar;
	}

	/**
	 * set exit
	 */
	public void setExited(boolean exited) {
		// Marking an exit sets the exit code EXIT_INT to 0 when none was recorded and leaves an
		// existing code alone; the cast assumes EXIT_INT holds an Integer.
		this.exited = exited;
		if (exited) {
			Integer exitVal = (Integer) getProperty(EXIT_INT);
			if (exitVal == null) {
				putProperty(EXIT_INT, 0);
			}
		}
	}

	@Deprecated
	public void setFeedback(int feed) {
		// Writes both the Settings value and the fallback field, so getFeedback returns the same
		// number either way.
		try {
			getService(Settings.class).setValue(SettingPath.of("feedback", "mode"), feed);
		} catch (RuntimeException e) {}
		this.feedback = feed;
	}

	@Deprecated(forRemoval = true, since = "26.2.0")
	public void setFeedbackSQLID(boolean flag) {
		try {
			getService(Settings.class).setValue(SettingPath.of("feedback", "sql_id"), flag);
		} catch (RuntimeException e) {}
		this.feedback_sqlid = fl2i(flag);
	}

	/**
	 * false becomes 0 and true becomes FEEDBACK_SQL_ID_ON, the encoding that getFeedbackSQLID's
	 * fallback tests with != 0.
	 */
	private int fl2i(boolean flag) {
		if (flag == false)
			return 0;
		else
			return FEEDBACK_SQL_ID_ON;
	}
	
	/**
	 * Set the Pause Handle Provider
	 * 
	 * @param provider the new provider to set
	 */
	public void setHandlePauseProvider(IGetHandlePauseProvider provider) {
		m_getHandlePauseProvider = provider;
	}

	/**
	 * Set the Set Pause Handle Provider
	 * 
	 * @param provider the new provider to set
	 */
	public void setHandleSetPauseProvider(IGetHandlePauseProvider provider) {
		m_getHandleSetPauseProvider = provider;
	}

	/**
	 * @param interrupted the interrupted to set
	 */
	public void setInterrupted(boolean interrupted) {
		_interrupted.set(interrupted);
	}

	/**
	 * @param isRunScript True if we are running a full script
	 */
	public void setIsRunScript(boolean isRunScript) {
		m_isRunScript = isRunScript;
	}

    /**
     * flag to indicate whether user requires JSON output formatting
     *
     * @param jsonOutput
     */
    public void setJSONOutput( boolean jsonOutput )
    {
      _jsonOutput =  jsonOutput;
	}
	
    /**
     * Set the JSON query flag.
     * @param jsonQuery
     */
    public void setJSONQueryRun(boolean jsonQuery)
    {
        _jsonQuery = jsonQuery;
	}

	public void setLastUrl(URL lastURL) {
		_lastUrl = lastURL;
	}

	/**
	 * @param map the map to set
	 */
	public void setMap(Map<String, String> map) {
		this.map = map;
	}

	public void setNLSMap(Map<String, String> nlsMap) {
		m_nlsMap = nlsMap;
	}

	public void setObjectTypeAttributes(HashMap<String, HashMap<String, HashMap<String, String>>> m_objectTypeAttributesMap) {
		this.m_objectTypeAttributesMap = m_objectTypeAttributesMap;
	}

	/**
	 * @param osError the osError to set
	 */
	public void setOsError(int osError) {
		this.osError = osError;
	}

	public void setOutputComponent(Object outputComp) {
		_outputComp = outputComp;
	}

	public void setOutputStreamWrapper(BufferedOutputStream out) {
		// The first call fixes the wrapper type: a stream that already is a wrapper is stored as
		// is, otherwise it is wrapped as JSON if JSON output is on at that moment, or else as a
		// plain wrapper. Later calls keep that wrapper and only swap its underlying stream, so
		// setJSONOutput must be called before the first call to take effect.
		if (getOutputStream() == null) {
			if (out instanceof WrapListenBufferOutputStream) {
				_props.put(OUT_STREAM_WRAPPER, out);

			} else if (_jsonOutput) {
				_props.put(OUT_STREAM_WRAPPER, new JSONWrapBufferedOutputStream(out, this));
			} else {
				_props.put(OUT_STREAM_WRAPPER, new WrapListenBufferOutputStream(out, this));
			}
		} else {
			try {
				BufferedOutputStream bos = out;
				// Unwraps nested wrappers so the existing wrapper never ends up writing into
				// another wrapper, e.g. a wrapper around a wrapper around a file stream leaves
				// just the file stream.
				while (bos instanceof WrapListenBufferOutputStream) {
					bos = ((WrapListenBufferOutputStream) bos).getMainStream();
				}
				getOutputStream().replaceMainStream(bos);
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getStackTrace()[0].toString(), e);
			}
		}
	}

	/**
	 * @param columnMap the columnMap to set
	 */
	public void setOVColumnMap(Map<String, String> columnMap) {
		this.ovcolumnMap = columnMap;
	}

	/**
	 * Set the Prompted Password Fields Provider
	 * 
	 * @param provider the new provider to set
	 */
	public void setPasswordFieldsProvider(IGetPromptedPasswordFieldsProvider provider) {
		m_getPasswordFieldsProvider = provider;
	}


	public void setPostCommand(String cmd) {
		_props.put(POST_COMMAND, cmd);
	}


	public void setPreCommand(String cmd) {
		_props.put(PRE_COMMAND, cmd);
	}


	public void setPrompt(String string) {
		_sqlPrompt = string;
	}

	/**
	 * Set the Prompted Field Provider
	 * 
	 * @param provider the new provider to set
	 */
	public void setPromptedFieldProvider(IGetPromptedFieldProvider provider) {
		m_getPromptedFieldProvider = provider;
	}

	/**
	 * Falls back to _props under "restrict" only when the Settings write throws.
	 */
	public void setRestrictedLevel(RunnerRestrictedLevel.Level restrictedLevel) {
		try {
			getService(Settings.class).setValue(SettingPath.of("restrict"), restrictedLevel);
		} catch (RuntimeException e) {
			_props.put("restrict", restrictedLevel);
		}
	}

	public void setReturnExited(boolean returnExited) {
		this.returnExited = returnExited;
	}

	public void setSavepoints(HashMap<String, Savepoint> sps) {
		savepoints = sps;		
	}

	/**
	 * @param scanOn the scanOn to set
	 */
	public void setScanOn(boolean scanOn) {
		this.scanOn = scanOn;
	}

	public void setScriptText(int startIndex, int endIndex) {
		this.m_scriptStartIndex = startIndex;
		this.m_scriptEndIndex = endIndex;
	}

	/**
	 * Set the sourceref property for the context
	 * @param base the base ref for the source
	 * @see ScriptRunnerContext#SETSOURCEREF
	 */
	public void setSourceRef(String base) {
		// Keeps a reference only when it contains a slash or backslash and does not end with one;
		// otherwise it stores empty text, so a bare "a.sql" or "dir/" clears it. http and ftp
		// references are kept as given. File paths get their separators converted to the
		// platform's, except that on backslash platforms a path starting with "//" keeps its
		// slashes, e.g. on Windows "c:/s/a.sql" becomes "c:\s\a.sql".
		if (base != null && !base.equals("")) {
			int frontSlash = base.indexOf("/");
			int backSlash = base.indexOf("\\");
			if ((frontSlash != -1 || backSlash != -1) && !base.endsWith("/") && !base.endsWith("\\")) {
				// Locale.US keeps the lower-casing for the scheme test independent of the default
				// locale.
				String lower = base.toLowerCase(Locale.US);
				if (FileUtils.startsWithHttpOrFtp(lower)) {
					putProperty(SETSOURCEREF, base);
				} else {
					if (File.separator.equals("/")) {
						base = base.replace("\\", "/");
					} else if (!base.startsWith("//")) {
						base = base.replace("/", "\\");
					}

					putProperty(SETSOURCEREF, base);
				}
			} else {
				putProperty(SETSOURCEREF, "");
			}
		} else {
			putProperty(SETSOURCEREF, "");
		}

	}

	/**
	 * Set the Spool Filter Provider
	 * 
	 * @param provider the new provider to set
	 */
	public void setSpoolFilterProvider(IGetSpoolFilterProvider provider) {
		m_getSpoolFilterProvider = provider;
	}

	/**
	 * @param sqlError the sqlError to set
	 */
	public void setSqlError(int sqlError) {
		this.sqlError = sqlError;
	}

	public void setSQLPlusBuffer(IBuffer buffer) {
		_sqlplusBuffer = buffer;
	}

	public void setSQLPlusCmdLineLogin() {
		// Goes into _props directly as the String "true", bypassing Settings.
		getProperties().put(SQLPLUS_CMDLINE_LOGIN, "true");
	}

	public void setSQLPlusConsoleReader(IConsoleReader reader) {
		_sqlplusConsoleReader = reader;
	}

	public void setStoredBreakCmds(LinkedHashMap<String, ArrayList<String>> cmds) {
		this.m_breakCmdList = cmds;
		
	}

	public void setStoredComputeCmds(TreeMap<String, ArrayList<TreeMap<String, HashMap<String, String>>>> cmds) {
		this.m_computeCmdList = cmds;
	}

	public void setStoredFormatCmds(HashMap<String, ArrayList<String>> cmds) {
		this.m_formatCmdList  = cmds;
		
	}

	/**
	 * @param substitutionChar the substitutionChar to set
	 */
	public void setSubstitutionChar(char substitutionChar) {
		this.substitutionChar = substitutionChar;
	}

	/**
	 * Set the Substitution Field Provider
	 * 
	 * @param provider the new provider to set
	 */
	public void setSubstitutionFieldProvider(IGetPromptedFieldProvider provider){
		m_getSubstitutionFieldProvider = provider;
	}

	/**
	 * @param substitutionOn the substitutionOn to set
	 */
	public void setSubstitutionOn(boolean substitutionOn) {
		this.substitutionOn = substitutionOn;
	}

	/**
	 * @param substitutionTerminateChar the substitutionTerminateChar to set
	 */
	public void setSubstitutionTerminateChar(Character substitutionTerminateChar) {
		this.substitutionTerminateChar = substitutionTerminateChar;
	}

	/**
	 * @param supress true to supress command output
	 */
	public void setSupressOutput(boolean supress) {
		supressOutput = supress;
	}

	public void setTaskProgressUpdater(IRaptorTaskProgressUpdater taskProgressUpdater) {
		m_taskProgressUpdater = taskProgressUpdater;
	}

	/**
	 * @param terminateChar the terminateChar to set
	 */
	public void setTerminateChar(char terminateChar) {
		this.terminateChar = terminateChar;
	}

	/**
	 * @param topLevel the topLevel to set
	 */
	public void setTopLevel(boolean topLevel) {
		this.topLevel = topLevel;
	}

	public void setTTitle(TopTitle titleObj) {
		m_tTitle = titleObj;
	}

	public void setTTitleCmd(String topTitle) {
		m_tTitleCmd = topTitle;
	}

	public void setTTitleFlag(boolean flag) {
		m_tTitleFlag = flag;
	}

	/**
	 * @param map the boundVars list of vars to set
	 */
	public void setVarMap(Map<String, Bind> map) {
		varMap = map;	
	}
	

	public void setVerify(boolean id) {
		_verify = id;
	}

	/**
	 * @param version the cmdlineVersion to set
	 */
	public void setVersion(Version version) {
		this.cmdlineVersion = version;
	}

	public void stopSpool() {
		// Delegates to a new SetSpool command, passing this context.
		new SetSpool().stopSpool(this);	
	}


	/**
	 * Converts a string to bytes in the context encoding, falling back to the platform default.
	 * 
	 * @param in a {@link String} to be converted in bytes encoding
	 * @return the {@link String} converted in bytes
	 */
	public byte[] stringToByteArrayForScriptRunnerNonStatic(String in) {
		// null becomes empty text; an encoding name the JVM rejects falls back to the platform
		// default charset.
		if (in == null) {
			in = "";
		}
		try {
			return in.getBytes(getEncoding());
		} catch (UnsupportedEncodingException e) {
			// Ah well, at least we tried.
			return in.getBytes();
		}
	}

	/**
	 * Copies the values of columns that are mapped to substitution variables into the substitution
	 * map, under the variable name in upper case. Index 0 of each array is skipped, and the three
	 * arrays must be parallel. With values present, each mapped variable is set, null becoming
	 * empty text, and its type is recorded when types are given; with values null, only variables
	 * not yet defined are created as empty text.
	 */
	public void updateColumn(String[] columns, String[] values, String[] types) {
		Map<String, String> cMap = getColumnMap();
		boolean valuesIsNull = values == null;
		// Returns before the arrays are read, so they are not used at all when no column is
		// mapped.
		if (cMap.size() == 0)
			return;
		for (int i = 1; i < columns.length; i++) {
			String columnName = columns[i];
			String s = null;
			if (!valuesIsNull) {
				s = values[i];
			}
			if (s == null) {
				s = "";
			}
			String dataType = null;
			if (types != null) {
				dataType = types[i];
			}
			// Column names are looked up in upper case, so the map keys must be upper case; e.g.
			// mapping "ENAME" to "v_name" with row value "X" for column "ename" sets V_NAME to X.
			String theSubVariable = cMap.get(columnName.toUpperCase());
			if (theSubVariable != null) {
				if (!valuesIsNull || !getMap().containsKey(theSubVariable.toUpperCase())) {
					getMap().put(theSubVariable.toUpperCase(), s);
					if (dataType != null) {
						subvartypeMap.put(theSubVariable.toUpperCase(), dataType);
					}
				}
				if (valuesIsNull) {
					if (!getMap().containsKey(theSubVariable.toUpperCase())) {
						getMap().put(theSubVariable.toUpperCase(), "");
					}
				}
			}
		}
	}

	/**
	 * Same as updateColumn but driven by the reverse column map from getOVColumnMap.
	 */
	public void updateOVColumn(String[] columns, String[] values, String[] types) {
		Map<String, String> cMap = getOVColumnMap();
		boolean valuesIsNull = values == null;
		if (cMap.size() == 0)
			return;
		for (int i = 1; i < columns.length; i++) {
			String columnName = columns[i];
			String s = null;
			if (!valuesIsNull) {
				s = values[i];
			}
			if (s == null) {
				s = "";
			}
			String dataType = null;
			if (types != null) {
				dataType = types[i];
			}
			String theSubVariable = cMap.get(columnName.toUpperCase());
			if (theSubVariable != null) {
				if (!valuesIsNull || !getMap().containsKey(theSubVariable.toUpperCase())) {
					getMap().put(theSubVariable.toUpperCase(), s);
					if (dataType != null) {
						subvartypeMap.put(theSubVariable.toUpperCase(), dataType);
					}
				}
				if (valuesIsNull) {
					if (!getMap().containsKey(theSubVariable.toUpperCase())) {
						getMap().put(theSubVariable.toUpperCase(), "");
					}
				}
			}

		}
	}

	/**
	 * Null text is logged and written as empty. Output is dropped, with an INFO log, while the
	 * consumer flag is false or an interrupt is pending. ANSI escape codes are stripped except on
	 * the command line, and the text is encoded with getEncoding before going to the output
	 * wrapper; IOExceptions are logged, not thrown.
	 */
	public void write(String s) {
		if (s == null) {
			s = "";
			Logger.getLogger(getClass().getName()).log(Level.INFO,"ScriptRunnerContest write was sent null");
		}

		// isInterrupted is checked as well as shouldInterrupt, so a raised flag drops output even
		// when the context is not interruptible.
		if (!isConsumerRunning() || shouldInterrupt() || isInterrupted()) {
			if (shouldInterrupt() || isInterrupted()) {
				logger.log(Level.INFO, "The command was interrupted.");
			} else
				Logger.getLogger(getClass().getName()).log(Level.INFO,"The following was not written to the Script Runner Result Window as the outputStream was closed:" + s);
			return;
		}
		if (!isCommandLine()) {
			s = AnsiUtils.stripAnsi(s);
		}

		try {
			getOutputStream().write(stringToByteArrayForScriptRunnerNonStatic(s));

		} catch (IOException e) {
			logger.log(Level.SEVERE, Messages.getString("ScriptRunnerContext.15"), e);
		}
	}

	/**
	 * write a message to suggest you might need to disconnect first.
	 */
	public void writeDisconnectWarning() {
		// if cmdline then disconnect is implicit
		if (getProperty(JLINE_SETTING) == null) {
			// Restores _CONNECT_IDENTIFIER from the stored base connection id, then clears that id
			// and _PRIVILEGE before writing the warning.
			getMap().put(SqlplusVariable._CONNECT_IDENTIFIER.toString(),
					(String) getProperty(ScriptRunnerContext.BASECONNECTIONID));
			putProperty(ScriptRunnerContext.BASECONNECTIONID, null);
			getMap().put(SqlplusVariable._PRIVILEGE.toString(), null);
			write(Messages.getString("WRITEDISCONNECTWARNING") + "\n");
		}

		try {
			// The flush runs on the command line as well.
			getOutputStream().flush();
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getStackTrace()[0].toString(), e);
		}
	}

	public void writeln(String s) {
		// Appends \n, not the platform separator that getStringTerminator returns.
		write(s + "\n");
	}

	public <T> T getService(Class<T> type) {
		// Throws NullPointerException once closeContext has dropped the container; getProperty and
		// putProperty catch that and fall back to _props.
		return container.getService(type);
	}
	
	public Environment getEnvironment() {
		return getService(Environment.class);
	}
}
