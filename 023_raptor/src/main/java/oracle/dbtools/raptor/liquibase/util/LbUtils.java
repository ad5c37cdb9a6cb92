package oracle.dbtools.raptor.liquibase.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.util.LiquibaseUtil;

import lombok.Getter;
import lombok.Setter;

import oracle.dbtools.common.text.TreePrinter;
import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.common.utils.PlatformUtils;
import oracle.dbtools.core.io.file.HomeFolder;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.liquibase.configuration.SqlclConfig;
import oracle.dbtools.raptor.liquibase.configuration.SqlclConfigWrapper;
import oracle.dbtools.raptor.liquibase.core.ActiveCommand;
import oracle.dbtools.raptor.liquibase.exception.BadConnectionException;
import oracle.dbtools.raptor.liquibase.generator.changesets.data.ChangeData;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.LBOptions;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.Messages;
import oracle.dbtools.util.Logger;

import org.apache.commons.lang3.StringUtils;

/** Utilities for liquibase. */
public class LbUtils {

	/** parameter constants. */
	public static final String ENGINE = "ENGINE";
	
	/** The Constant SCAN. */
	public static final String SCAN = "SCAN";
	
	/** The Constant SQLBLANKLINES. */
	public static final String SQLBLANKLINES = "SQLBLANKLINES";
	
	/** The Constant SKIP_ROLLBACK. */
	public static final String SKIP_ROLLBACK = "SKIP_ROLLBACK";
	
	/** The Constant SAVE_CAPTURE. */
	public static final String SAVE_CAPTURE = "SAVE_CAPTURE";
	
    /** The Constant SHORTEN_SPLIT. */
    public static final String SHORTEN_SPLIT = "SHORTEN_SPLIT";

    /** This parameter is for setting the charset to use for sqlcl. */
    public static final String FILE_ENCODING = "FILE_ENCODING";
    
    /** description suffix. */
	public static final String DESC = "_DESC";
	
	/** The core bundle. */
	private static final ResourceBundle coreBundle = ResourceBundle
			.getBundle("liquibase/i18n/liquibase-core");
	
	/** Newline character. */
	private static final String NL = System.lineSeparator();

	/** Parameters saved from the user. */
	private static final String FILENAME = "liquibase-parms.prop";
	
	/** The Constant LB_PARMS_HOME_PATH. */
	private static final Path LB_PARMS_HOME_PATH = HomeFolder.ofSystem().sqlclPath();
	
	/** The Constant USERNAME. */
	private static final String USERNAME="(\"?)%USER_NAME%(\"?)";
	
	/** The Constant parameterDescriptions. */
	private static final Map<String, String> parameterDescriptions = new HashMap<>();
	
	/** The lock. */
	private static final Object lock = new Object();
	
	/** The parameters. */
	@Getter
	private static Map<String, String> parameters = new HashMap<>();
	
	/** The collation. */
	private static String collation = "unknown";
	
	/** The pctx. */
	@Getter @Setter
	private static ScriptRunnerContext pctx;
	
	/** The sqlcl config. */
	private static SqlclConfig sqlclConfig = null; // only want to get it if needed, it might be setup by another class

	static
	{
		// These defaults must match defaultParameters, which rebuilds the map whenever parameters
		// are loaded.
		parameters.put(LbUtils.ENGINE, "JDBC");
		parameters.put(LbUtils.SCAN, "OFF");
		parameters.put(LbUtils.SQLBLANKLINES, "ON");
		parameters.put(LbUtils.SKIP_ROLLBACK, "OFF");
		parameters.put(LbUtils.SAVE_CAPTURE, "OFF");
		parameters.put(LbUtils.SHORTEN_SPLIT, "OFF");


		parameterDescriptions.put(ENGINE+DESC, "Choose if you want to use the standard JDBC engine or the SQLCL engine to execute all sql.");
		parameterDescriptions.put(SCAN+DESC, "Do you want to turn SCAN off of or on by default when running a changeset");
		parameterDescriptions.put(SQLBLANKLINES+DESC, "Do you want to turn SQLBLANKLINES off of or on by default when runnign a changeset");
		parameterDescriptions.put(SKIP_ROLLBACK+DESC,"When executing changesets do you want sqlcl to try to automatically rollback a changeset if it fails.");
		parameterDescriptions.put(SAVE_CAPTURE+DESC, "For debugging purposes only, do you want the major processing states of generate_schema to be logged to the database." + System.lineSeparator() + 
				"This should only be turned on by developer request.");
		parameterDescriptions.put(SHORTEN_SPLIT+DESC, "When executing liquibase generateschema using the -split command do you want the object type removed from the file name." + System.lineSeparator() + 
				"Using this table/foo_table.xml would become table/foo.xml, If you are running against and existing liquibase environment and you enable this all filenames would change." + System.lineSeparator() + 
				"This means that you either rerun all the changelogs or use one of the liquibase methods to inform liquibase of the name change.");

        // FILE_ENCODING has a description but no default value; it appears only once a user has
        // set it.
        parameterDescriptions.put("FILE_ENCODING"+DESC, "Identify the default charset to use for all liquibase actions in sqlcl");
	}

	/**
	 * Instantiates a new lb utils.
	 */
	private LbUtils() {
	}

	/**
	 * Peform a basic connection check.
	 *
	 * @param conn The connection to check
	 * @throws BadConnectionException the bad connection exception
	 */
	public static void checkConnection(Connection conn) throws BadConnectionException {

		try {
			// Waits at most 2 seconds for validation; a SQLException from isValid is reported the
			// same as an invalid connection.
			if( null == conn ||  ! conn.isValid(2)) throw new BadConnectionException(
					"Connection Failed validation make sure you are still connected."); //TODO: Translatable message
		} catch (SQLException ignored) {
			throw new BadConnectionException(
					"Connection Failed validation make sure you are still connected."); //TODO: Translatable message
		}
	}

	/**
	 * Add an error to the configuration for later reporting
	 * 
	 * @param file
	 * @param error
	 */
	public static void addError(final String file, final Exception error) {
		getConfig().addError(file, error);
	}
	
	/**
	 * Gets the sqlcl config.
	 *
	 * @return the config
	 */
	public static SqlclConfig getConfig() {
		if (sqlclConfig == null) {
			// Fetched once and cached for the life of the class; later changes to the current
			// value are not seen.
			sqlclConfig = (SqlclConfig) SqlclConfigWrapper.SQLCL_CONFIG.getCurrentValue();
		}
		return sqlclConfig;
	}

	/**
	 * Get the Liquibase Banner for loading text.
	 * 
	 * @return
	 */
	public static String getBanner() {
		String myVersion = LiquibaseUtil.getBuildVersionInfo();
		String buildTimeString = LiquibaseUtil.getBuildTime();
		StringBuilder banner = new StringBuilder();
		banner.append(String.format(coreBundle.getString("starting.liquibase.at.timestamp"), LocalDateTime.now(),
				System.getProperty("java.version")));
		if (StringUtils.isNotEmpty(myVersion) && StringUtils.isNotEmpty(buildTimeString)) {
			myVersion += " #" + LiquibaseUtil.getBuildNumber();
			banner.append(String.format(coreBundle.getString("liquibase.version.builddate"), myVersion, buildTimeString));
		}
		return banner.toString();
	}

	/**
	 * Get the extension version relative to the rest of SQLcl.
	 * 
	 * @return
	 */
	public static String getSqlClVersion() {
		return Messages.getString("SQLclVersion.VERSION");
	}

	/**
	 * Get version text.
	 * 
	 * @return
	 */
	public static String getVersion() {
		String myVersion = LiquibaseUtil.getBuildVersionInfo() + " #" + LiquibaseUtil.getBuildNumber();
		String buildTimeString = LiquibaseUtil.getBuildTime();
		return "Liquibase version:   " + String.format(" %s built at %s", myVersion, buildTimeString) + "\n"
				+ "Extension Version:   " + Messages.getString("SQLclVersion.VERSION") + "\n";
	}

	/**
	 * Set collation properly.
	 * 
	 */
	public static void setCollation() {
		DBUtil util = DBUtil.getInstance(getLbConnection().getUnderlyingConnection());
		if (null != collation) {
			// Queried only while collation is non-null; once a previous call found USING_NLS_COMP
			// and set it to null, later calls skip the query and go straight to the alter.
			collation = util.executeReturnOneCol("select default_collation from user_users");
		}
		// A null collation tells clearCollation there is nothing to restore, so the session is
		// left alone at the end.
		if ("USING_NLS_COMP".equals(collation)) { // already at the target collation, nothing to restore later
			collation = null;
			return;
		}
		util.execute("alter session set default_collation=USING_NLS_COMP");
	}

	/**
	 * Get the current Working Directory.
	 * 
	 * @return (String)
	 */
	public static String getCWD() {
		return getCWD(getContext());
	}
	
	/**
	 * Gets the CWD.
	 *
	 * @param ctx the ctx
	 * @return the CWD
	 */
	public static String getCWD(ScriptRunnerContext ctx) {
		String ret;
		try {
			// toRealPath resolves symlinks but needs the path to exist; when it fails, the
			// absolute form is used unresolved.
			ret = Paths.get(FileUtils.getCWD(ctx)).toRealPath().toString();
		} catch (Exception Ignored) {
			ret = Paths.get(FileUtils.getCWD(ctx)).toAbsolutePath().toString();
		}

		if (ret.endsWith(File.separator)) {
			// Drops one trailing separator so callers can append "/name" without doubling it.
			ret = ret.substring(0, ret.length() - 1);
		}
		if (PlatformUtils.isWindows()) {
			ret = LbFileUtils.cleanPath(ret);
		}
		return ret;
	}

	/**
	 * get the command from the configuration.
	 */
	public static ActiveCommand getCommand() {
		return getConfig().getCommand();
	}

	/**
	 * Set the current command in the shared configuration
	 * 
	 * @param command
	 */
	public static void setCommand(final ActiveCommand command) {
		getConfig().setCommand(command);
	}

	/**
	 * Return collation to previous settings.
	 */
	public static void clearCollation() {
		if (null != collation) {
			DBUtil util = DBUtil.getInstance(getLbConnection().getUnderlyingConnection());
			// Restores the value read in setCollation; if setCollation never ran, collation still
			// holds its initial "unknown" and that text is sent to the database as is.
			util.execute("alter session set default_collation = " + collation);
		}

	}

	/**
	 * Drill down to the root exception.
	 * 
	 * @param throwable (exception to drill in to)
	 * @return (Exception)
	 */
	public static Exception getRoot(Throwable throwable) {
		if (throwable != null) {
			Throwable rootCause = throwable;
			// The self-reference check stops on an exception that names itself as cause; a longer
			// cycle would loop forever.
			while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
				rootCause = rootCause.getCause();
			}
			// The cast fails with ClassCastException when the root cause is an Error rather than
			// an Exception.
			return (Exception) rootCause;
		} else {
			// A null argument yields a placeholder exception instead of null, so callers can
			// always print a stack trace.
			return new RuntimeException("No Exception provided unable to determine Root error.");
		}
	}

	/**
	 * Get the liquibase schema.
	 * 
	 * @param database
	 * @return String schema name
	 * @throws LiquibaseException
	 */
	public static String getLiquibaseSchema(Database database) throws LiquibaseException {
		ActiveCommand ac = LbUtils.getCommand();
		try {
			if (ac == null) {
				return getConfig().getContext().getCurrentConnection().getSchema();
			}
		} catch (SQLException e) {
			try {
				return getConfig().getContext().getBaseConnection().getSchema();
			} catch (SQLException ex) {
				throw new LiquibaseException(Throwables.getStackTraceAsString(ex));
			}
		} 
			// Reached when a command is active, or when reading the current connection's schema
			// failed and the base connection lookup succeeded without returning; the catch
			// returns, so this is only reached when ac is non-null.
			boolean output = LbUtils.getCommand().isFlagSet(LBOptions.Options.OUTPUT_DEFAULT_SCHEMA);
			String def_schema = (String) LbUtils.getCommand().getOptionValue(LBOptions.Options.DEFAULT_SCHEMA_NAME);
			String lb_schema = (String) LbUtils.getCommand()
					.getOptionValue(LBOptions.Options.LIQUIBASE_SCHEMA_NAME);
			if (output) {
				if (null != lb_schema && !lb_schema.isEmpty()) {
					// An explicit liquibase schema always wins and has its double quotes stripped;
					// the default schema is used only when OUTPUT_DEFAULT_SCHEMA is set, and is
					// returned unstripped.
					return lb_schema.replace("\"", "");
				} else if (null != def_schema && !def_schema.isEmpty()) {
					return def_schema;
				} else {
					return LbUtils.getSchema(database);
				}
			} else {
				if (null != lb_schema && !lb_schema.isEmpty()) {
					return lb_schema.replace("\"", "");
				} else {
					return LbUtils.getSchema(database);
				}
			}
	}

	/**
	 * Replace the id tags with the correct placeholder for the liquibase schema.
	 * 
	 * @param sql
	 * @return (String)
	 */
	public static String replaceLiquibaseSchema(String sql) {
		String ret;
		String schema = null;
		try {
			// Any LiquibaseException falls back to the current connection's schema, then to
			// "UNKNOWN", so this method never throws for a lookup failure.
			schema = LbUtils.getLiquibaseSchema(getCommand().getDb());
		} catch (LiquibaseException e) {
			try {
				schema = getConfig().getContext().getCurrentConnection().getSchema();
			} catch (SQLException ex) {
				schema = "UNKNOWN";
			}
		}
		ret = sql;
		// The two optional quote groups are put back around the schema, so "%USER_NAME%".T becomes
		// "HR".T and %USER_NAME%.T becomes HR.T. The schema is used as regex replacement text, so
		// a '$' or '\' in it would be read as a group reference or escape.
		ret = ret.replaceAll(USERNAME, "$1" + schema + "$2");
		return ret;
	}

	/**
	 * Replace the id tags with the correct schema from the lb environment. 
	 * 
	 * @param sql            (String)
	 * @param ObjectOwner    (String)
	 * @param data			 (ChangeData)
	 * @return (String)
	 */
	public static String replaceUserSchema(String sql, String ObjectOwner, ChangeData data) {
		String ret = sql;
		if (ObjectOwner == null) {
			ObjectOwner = data.getSCHEMA();
		}
		if (!data.isOUTPUTDEFAULTSCHEMA()) {
			// Removes the placeholder together with its quotes and one trailing dot, so
			// "%USER_NAME%".T becomes T, leaving the object unqualified.
			ret = ret.replaceAll("(\"?%USER_NAME%\"?\\.?)", "");
		} else {
			String schema = ObjectOwner;
			if (null != data.getDEFAULTSCHEMANAME()) {
				schema = data.getDEFAULTSCHEMANAME();
			}
			String ORIG = USERNAME; // need capture group and the
																// following
																// characters need quoting "\ . ["
			if (schema != null) {
				// The schema name goes into replacement text, so '$' or '\' in it is taken as
				// regex syntax.
				ret = ret.replaceAll(ORIG, "$1" + schema + "$2");
			} else {
				ret = ret.replaceAll("(\"?%USER_NAME%\"?\\.?)", "");
			}
		}
		return ret;
	}

	/**
	 * Replace the id tags with the correct schema from the command line. 
	 * 
	 * @param sql            (String)
	 * @param ObjectOwner    (String)
	 * @return (String)
	 */
	public static String replaceUserSchema(String sql, String ObjectOwner) {
		String ret = sql;
		if (ObjectOwner == null) {
			ObjectOwner = LbUtils.getLbConnection().getConnectionUserName();
		}
		if (!getCommand().isFlagSet(LBOptions.Options.OUTPUT_DEFAULT_SCHEMA)) {
			ret = ret.replaceAll("(\"?%USER_NAME%\"?\\.?)", "");
		} else if (getCommand().isFlagSet(LBOptions.Options.OUTPUT_DEFAULT_SCHEMA) ){
			String schema = ObjectOwner;
			if (null != LbUtils.getCommand().getOptionValue(LBOptions.Options.DEFAULT_SCHEMA_NAME)) {
				schema = (String) LbUtils.getCommand()
						.getOptionValue(LBOptions.Options.DEFAULT_SCHEMA_NAME);
			}
			String ORIG = USERNAME;
			if (schema != null) {
				ret = ret.replaceAll(ORIG, "$1" + schema + "$2");
			} else {
				ret = ret.replaceAll("(\"?%USER_NAME%\"?\\.?)", "");
			}
		}
		return ret;
	}
	
	/**
	 * Replace the id tags with the specific grantee for a grant.
	 * 
	 * @param sql
	 * @param ObjectOwner
	 * @return String
	 */
	public static String replaceUserSchemaGrants(String sql, String ObjectOwner) {
		String ret = sql;
		String schema = ObjectOwner;
		if (null != LbUtils.getCommand().getOptionValue(LBOptions.Options.DEFAULT_SCHEMA_NAME)) {
			schema = (String) LbUtils.getCommand()
					.getOptionValue(LBOptions.Options.DEFAULT_SCHEMA_NAME);
		}
		// Unlike replaceUserSchema, the placeholder is always replaced and never removed; with no
		// default schema and a null owner the text "null" is written in.
		ret = ret.replaceAll(USERNAME, "$1" + schema + "$2");
		return ret;
	}

	
	/**
	 * Figure out what user value to use based on settings from the argument and parms.
	 * @param originalOwner
	 * @param currentUser
	 * @return
	 */
	public static String getUserSchema(String originalOwner, String currentUser) {
		String defaultUser = (String) LbUtils.getCommand().getOptionValue(LBOptions.Options.DEFAULT_SCHEMA_NAME);
		// Unboxed straight to boolean, so a null option value would throw NullPointerException
		// here.
		boolean ouds = (Boolean)LbUtils.getCommand()
				.getParsedCommand().getOptionValue(LBOptions.Options.OUTPUT_DEFAULT_SCHEMA);
		if (!ouds) {
			// Without OUTPUT_DEFAULT_SCHEMA the original owner is ignored entirely.
			return currentUser;
		}
		if (null != defaultUser && !defaultUser.isEmpty()) {
			return defaultUser;
		}
		return originalOwner;
	}
	
	/**
	 * Get the current master connection for liquibase.
	 * 
	 * @return
	 */
	public static JdbcConnection getLbConnection() {
		return getConfig().getCommand().getActiveConn();
	}
	
	/**
	 * Write the msg to the proper loggers.
	 * 
	 * @param clazz
	 * @param msg
	 */
	public static void log(Class<?> clazz, String msg) {
		Logger.info(clazz, msg);
		reportIfDebug( msg);
	}
	
	/**
	 * Report to the user directly if we are in debug mode.
	 * 
	 * @param msg
	 */
	private static void reportIfDebug(String msg) {
		if (isDebug()) {
			getContext().write("DEBUG: " + msg);
		}
	}
	
	/**
	 * Check if we are in debug mode.
	 * 
	 * @return
	 */
	public static boolean isDebug(){
		return getCommand().isFlagSet(LBOptions.Options.DEBUG);
	}

	
	/**
	 * Get the current context for the command.
	 * 
	 * @return
	 */
	public static ScriptRunnerContext getContext() {
		if (getConfig() != null) {
			return getConfig().getContext();
		} else {
			return new ScriptRunnerContext();
		}
	}

	/**
	 * Set the context in the shared config object.
	 * 
	 * @param ctx
	 */
	public static void setContext(final ScriptRunnerContext ctx) {
		getConfig().setContext(ctx);
	}
	
	/**
	 * Reset the configuration to clear out all errors.
	 */
	public static void resetErrors() {
		getConfig().resetErrorList();
	}

	/**
	 * Report the final count (and summary) for the current call of changelog commands.
	 * @return
	 */
	public static String writeErrorLog() {
		try {
			if (!getConfig().getAllErrors().isEmpty()) {
				String filename = LbFileUtils.writeErrorLog(getErrors()); // Write the summary messages to the file
				return filename;
			}
		} catch (IOException e) {
			report(Messages.getString("LB_LOGFILE_ERROR"));
			LbUtils.log(LbUtils.class,e);
		}
		return null;
	}
	
	/**
	 * Get the formatted errors for the command changes.
	 * 
	 * @return
	 */
	private static String getErrors() {
		
		if (getConfig().getAllErrors().isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        int fC = 1;
        sb.append(NL).append("######## ERROR SUMMARY ##################").append(NL);
        sb.append("Run date:    ").append(LocalDateTime.now().format(formatter)).append(NL);
		sb.append("Error cnt:").append(getErrCount()).append(NL).append(NL);
        List<String> files = new LinkedList<>(getConfig().getAllErrors().keySet());
        // Keys are reversed before printing; the order therefore depends on the map the config
        // returns.
        Collections.reverse(files);
        sb.append("----------------------------").append(NL);
        for (String file : files) {
        	sb.append("File #").append(fC++).append(":  ").append(file).append(NL);
        	Exception err = getConfig().getAllErrors().get(file);
        	sb.append("Error :").append(NL).append(Throwables.getStackTraceAsString(LbUtils.getRoot(err)))
        	  .append(NL);
        }
        sb.append("----------------------------").append(NL);
        return sb.toString();
	}

	
	/**
	 * Report to the user the message and log it.
	 * 
	 * @param msg
	 */
	public static void report(String msg) {
		ScriptRunnerContext primary = pctx;
		ScriptRunnerContext secondary = getContext();
		boolean wrote = false;
		// Output goes to the stored pctx and to the config context, but only once when both are
		// the same object.
		if (null != primary && (null != primary.getOutputStream())) {
			primary.consumerRuning(true);
			primary.writeln(msg);
			try {
				primary.getOutputStream().flush();
			} catch (IOException ignored) {
				log(LbUtils.class, "Unable to flush output stream");
			}
			wrote = true;
		}
		if (null != secondary && (null != secondary.getOutputStream()) && !(secondary==primary)) {
			secondary.consumerRuning(true);
			secondary.writeln(msg);
			try {
				secondary.getOutputStream().flush();
			} catch (IOException ignored) {
				log(LbUtils.class, "Unable to flush output stream");
			}
			wrote = true;
		}
		if (! wrote) {
			// Reached only when neither context has an output stream; the message itself is then
			// lost.
			Logger.severe(LbUtils.class, "Report called and context is not set!!");
		}
	}

	/**
	 * Log an error to the logger. 
	 * 
	 * @param clazz
	 * @param e
	 */
	public static void log(Class<?> clazz, Exception e) {
		Logger.severe(clazz, Throwables.getStackTraceAsString(LbUtils.getRoot(e)));
		reportIfDebug( Throwables.getStackTraceAsString(LbUtils.getRoot(e)));
	}

	/**
	 * Set a specific liquibase parameter.
	 * 
	 * @param name
	 * @param value
	 * @throws IOException
	 */
	public static void setParameter(String name, String value) throws IOException {
		// Loads from disk first so the one change is merged into the stored set rather than
		// overwriting it with stale memory.
		loadParameters();
		// Names are upper-cased on both set and get, so lookups are case-insensitive for callers.
		parameters.put(name.toUpperCase(), value);
		saveParameters();
	}

	/**
	 * Get a specific liquibase parameter.
	 * 
	 * @param name
	 * @return
	 * @throws IOException
	 */
	public static String getParameter(String name) throws IOException {
		loadParameters();
		return parameters.get(name.toUpperCase());
	}

	/**
	 * Load the parameters from disk.
	 * 
	 * @throws IOException
	 */
	private static void loadParameters() throws IOException {
		ObjectMapper mapper = new ObjectMapper();
	    Path propertiesFile = LB_PARMS_HOME_PATH.resolve(LbUtils.FILENAME);
	    // When there is no file, defaults are applied and nothing is written to disk until a later
	    // save.
	    if (propertiesFile.toFile().exists()) {
	        synchronized (lock) {
	            try (FileInputStream fileInput = new FileInputStream(propertiesFile.toFile())) {
		            TypeReference<HashMap<String, String>> mapType = new TypeReference<>() {};
	                Map<String, String> userParameters = mapper.readValue(fileInput, mapType);
	                // Keys missing from the file get their built-in defaults; unknown keys other
	                // than FILE_ENCODING are dropped.
	                defaultParameters(userParameters);
	            } catch (IOException io) {
	            	// A read or parse failure rewrites the file from the in-memory parameters,
	            	// which still hold the last loaded or default values.
	            	saveParameters(); // reset properties file in case it was corrupted
	            }
	        }
	    } else {
	    	Map<String, String> userParameters = new HashMap<>();
            defaultParameters(userParameters);
	 
	    }
	}

	/**
	 * Save current parameters to disk.
	 * 
	 * @throws IOException
	 */
	private static void saveParameters() throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		final String liquibaseHome = LB_PARMS_HOME_PATH.toString();
		File dir = new File(liquibaseHome);
	    // The directory is created on first save; failure to create it is the only IOException
	    // thrown out of this method.
	    if (!dir.exists() && !dir.mkdirs()) {
	        throw new IOException("Failed to create directory: " + liquibaseHome);
	    }
	    Path propertiesFile = Paths.get(liquibaseHome, FILENAME);
	    synchronized (lock) {
	        try (FileOutputStream fileOutput = new FileOutputStream(propertiesFile.toFile(), false)) {
	       		mapper.writeValue(fileOutput, parameters);
	        } catch (IOException io) {
	        	// Write failures are shown to the user, not thrown, so setParameter still returns
	        	// normally.
	        	getContext().writeln("Unable to save liquibase set parameters to disk.\n"+io.getMessage());
	        }
	    }
	}

	/**
	 * Set the liquibase parameters default. 
	 * 
	 * @param user_parms
	 */
	private static void defaultParameters(Map<String,String> user_parms) {
	    // Clears first so the map ends up with exactly the six defaults plus FILE_ENCODING when
	    // present.
	    parameters.clear();
	    parameters.put(ENGINE, user_parms.getOrDefault(ENGINE, "JDBC"));
	    parameters.put(SCAN, user_parms.getOrDefault(SCAN, "OFF"));
	    parameters.put(SQLBLANKLINES, user_parms.getOrDefault(SQLBLANKLINES, "ON"));
	    parameters.put(SKIP_ROLLBACK, user_parms.getOrDefault(SKIP_ROLLBACK, "OFF"));
	    parameters.put(SAVE_CAPTURE, user_parms.getOrDefault(SAVE_CAPTURE, "OFF"));
	    parameters.put(SHORTEN_SPLIT, user_parms.getOrDefault(SHORTEN_SPLIT, "OFF"));

       if (user_parms.containsKey(FILE_ENCODING)) {
            parameters.put(FILE_ENCODING, user_parms.get(FILE_ENCODING));
        }
	}
	
	/**
	 * Set parameters.
	 * 
	 * @param newParameters
	 */
	public static void setParameters(Map<String,String> newParameters) {
		// Replaces the map in memory only; nothing is saved until a later set or reset.
		parameters = new HashMap<>(newParameters);
	}
	
	/**
	 * reset the saved options.
	 * 
	 * @throws IOException
	 */
	public static void resetParameters( ) throws IOException {
		parameters =  new HashMap<>();
		defaultParameters(new HashMap<String, String>());
		saveParameters();
	}
	
	/**
	 * Pad the return text with the required number of characters.
	 * 
	 * @param howMany
	 * @return
	 */
	public static String pad(int howMany)
	{
		// Negative counts give an empty string, so keys of 13 or more characters get no padding.
		return " ".repeat(Math.max(0, howMany));
	}
	
	/**
	 * Return how many errors have been logged.
	 * 
	 * @return
	 */
	public static int getErrCount() {
		return getConfig().getErrorCount();
	}
	
	/**
	 * Show current stored parameters for the user.
	 * 
	 * @throws IOException
	 */
	public static void showParameters() throws IOException {
		loadParameters();
		// Get keys and sort them
		List<String> sortedList = new ArrayList<>(parameters.keySet());
		Collections.sort(sortedList);

		// Build the TreeNode structure
		TreePrinter.TreeNode rootNode = buildParametersNode(sortedList);

		// Configure options with tree-printer
		TreePrinter.Options options = TreePrinter.options()
				.edgeColor("\u001b[0;32m")
				.autoDetectStyle(true);

		// Render the tree
		String rendered = TreePrinter.render(rootNode, options);
		getContext().writeln("\n" + rendered);
	}
	
	/**
	 * Create the tree node for the parameters.
	 * 
	 * @param keys
	 * @return
	 */
	private static TreePrinter.TreeNode buildParametersNode(List<String> keys) {
		TreePrinter.SimpleTreeNode.Builder builder = TreePrinter.SimpleTreeNode.builder("Liquibase stored parameters");
		for (String key : keys) {
			// Pads keys to 13 characters so the values line up; for example "SCAN" gets 9 spaces.
			String label = key + pad(13 - key.length()) + ":  "+parameters.get(key);
			builder.addChild(new TreePrinter.SimpleTreeNode(TreePrinter.applyColor(label, "\u001b[0;93m")));
	    }
		return builder.build();
	}
	
	/**
	 * Find the schema to use ... do NOT depend on default!
	 * 
	 * @param database
	 * @return
	 */
	public static String getSchema(Database database) {
		if (database == null) {
			return null;
		}
		String username = database.getConnection().getConnectionUserName();
		String schema = null;
		try {
		    schema = ((JdbcConnection) database.getConnection()).getUnderlyingConnection().getSchema();
		 } catch (SQLException e) {
		        log(LbUtils.class, "Cannot get the schema from the Connection.");
		}
		  // Schema wins only when it equals the user name ignoring case but differs in exact case;
		  // in every other case, including a null or empty schema, the user name is returned.
		  // Example: user name "scott", schema "SCOTT" gives "SCOTT"; user name "SCOTT", schema
		  // "HR" gives "SCOTT".
		  if ((schema != null) && !schema.isEmpty() && (username.equalsIgnoreCase(schema) && !username.equals(schema))) { // consider the possibility that just the case does not match the REALLY passed in schema
                if (schema.contains("\"")) {
                	schema = schema.replace("\"", "");
                }
                return schema;
		  } else {
				// otherwise use the username
				if (username.contains("\"")) {
					username = username.replace("\"", "");
				}
				return username;
			
		   }
		}
	
}
