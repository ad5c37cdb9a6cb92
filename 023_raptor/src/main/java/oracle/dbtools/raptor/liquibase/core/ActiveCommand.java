/*
 * Turns one parsed SQLcl Liquibase command into a Liquibase CommandScope bound to a JDBC
 * connection, then runs it. The constructor does all of the setup in a fixed order. It checks the
 * connection and returns early for commands with no Liquibase counterpart. Otherwise it maps the
 * command to a Liquibase definition, sends UI output to the context stream, builds the search-path
 * accessor, loads defaults properties into system properties, copies options into command
 * arguments, builds the Database and registers a fresh configuration provider. Option lookups read
 * a per-command override map first and then the parsed command. runCommand executes inside a child
 * scope that carries the accessor, and close undoes the global and system-property state set up
 * here.
 */
package oracle.dbtools.raptor.liquibase.core;

import com.google.common.base.Throwables;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import liquibase.Scope;
import liquibase.changelog.ChangeLogParameters;
import liquibase.command.CommandArgumentDefinition;
import liquibase.command.CommandDefinition;
import liquibase.command.CommandFactory;
import liquibase.command.CommandScope;
import liquibase.command.CommandStep;
import liquibase.command.core.AbstractUpdateCommandStep;
import liquibase.command.core.UpdateCommandStep;
import liquibase.configuration.ConfigurationValueProvider;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CommandExecutionException;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.resource.Resource;
import liquibase.ui.CompositeUIService;
import liquibase.ui.ConsoleUIService;
import liquibase.ui.LoggerUIService;
import liquibase.ui.UIService;
import liquibase.util.StringUtil;

import lombok.Getter;

import oracle.dbtools.raptor.liquibase.changelog.visitor.OracleChangeExecListener;
import oracle.dbtools.raptor.liquibase.configuration.SqlClConfigurationProvider;
import oracle.dbtools.raptor.liquibase.resourceaccessor.SqlClSearchPathResourceAccessor;
import oracle.dbtools.raptor.liquibase.util.LbFileUtils;
import oracle.dbtools.raptor.liquibase.util.LbUtils;
import oracle.dbtools.raptor.liquibase.util.UncloseableJdbcConnection;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.LBOptions;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.LBOptions.Commands;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.Messages;
import oracle.dbtools.util.Logger;

public class ActiveCommand {

	/**
	 * Used as a regex in replaceFirst: with the appended "." the pattern strips a leading
	 * "parameter" plus one more character, so key "parameter.foo" becomes "foo" and key "other"
	 * stays unchanged.
	 */
	public static final String PARAMETER = "^parameter";
	static final String NO_PROCESS = "Unable to process command without a valid connection";
	/**
	 * May be the outer context from LbUtils rather than the one passed to the constructor; all
	 * banner and UI output goes here.
	 */
	private final ScriptRunnerContext _ctx;
	@Getter
	private SqlClSearchPathResourceAccessor spa;
	/**
	 * Overrides keyed by option id text, compared case-insensitively; an entry here hides the
	 * parsed command's value in getOptionValue and wins in getOptions.
	 */
	private Map<String, Object> _optionValuesMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private CommandDefinition _lbCommandDef;
	@Getter
	private JdbcConnection activeConn;
	private Database _db;
	/**
	 * Holds the properties loaded most recently, either in loadSystemProperties or
	 * setCommandOptions; clearDefaultProperties removes system properties by these keys.
	 */
	private Properties _props;
	private CommandScope _lbCommand;
	private ParsedCommand _sqlclCommand;

	private ActiveCommand(ParsedCommand parsedCommand, ScriptRunnerContext ctx, Connection conn) throws IOException, LiquibaseException {

		try {
			
			// when an outer ctx has been set, use it for output
			if (LbUtils.getPctx() != null) {
			    _ctx = LbUtils.getPctx();
			} else {
			    _ctx = ctx;
			}
			
			_ctx.consumerRuning(true);
			this._sqlclCommand = parsedCommand;

			// Rejected before wrapping so every later step can rely on a live connection object.
			if ((null == conn)) {
				throw new CommandExecutionException(NO_PROCESS);
            }

			checkConnection(conn);

			// Every Liquibase use below goes through this wrapper, never through the raw
			// connection.
			this.activeConn = new UncloseableJdbcConnection(conn);

			//---- No Liquibase command created for this cmd
            if (isSqlclOnlyCommand((LBOptions.Commands) parsedCommand.getType().getId())) {
				// For these commands the constructor returns here, so _lbCommand, _db and spa stay
				// null and only debug output is shown; runCommand needs _lbCommand and cannot run
				// such a command.
				dispSqlClArgs();
				_ctx.getOutputStream().flush();
				return;
			}

			CommandFactory factory = Scope.getCurrentScope().getSingleton(CommandFactory.class);

			// DATA has no Liquibase command of its own; it runs as generateChangelog, and
			// getOptions adds diffTypes=data to restrict it to data.
			if (_sqlclCommand.getType().getName().equals(Commands.DATA.toString())) {
				_lbCommandDef = factory.getCommandDefinition(StringUtil.toCamelCase(Commands.GENERATE_CHANGELOG.toString()));
			} else {
				// Converts the SQLcl command name to Liquibase's camel-case command name before
				// looking up the definition.
				_lbCommandDef = factory.getCommandDefinition(StringUtil.toCamelCase(_sqlclCommand.getType().getName()));
			}

			_lbCommand = new CommandScope(_lbCommandDef.getName());
			
			// The command's own output goes to the stream of the ctx argument, which can differ
			// from _ctx when an outer context is set.
			_lbCommand.setOutput(ctx.getOutputStream());

			UIService ui = Scope.getCurrentScope().getUI();
			
			// Console UI services write to _ctx for both normal and error output; inside a
			// composite UI, each console child is redirected.
			if (ui instanceof CompositeUIService) {
				((CompositeUIService)ui).getOutputServices().stream()
				.filter(ConsoleUIService.class::isInstance)
				.forEach(console -> ((ConsoleUIService) console).setOutputStream(new PrintStream(_ctx.getOutputStream())));
				
				((CompositeUIService)ui).getOutputServices().stream()
				.filter(ConsoleUIService.class::isInstance)
				.forEach(console -> ((ConsoleUIService) console).setErrorStream(new PrintStream(_ctx.getOutputStream())));
				
			} else if (ui instanceof ConsoleUIService) {
				((ConsoleUIService) ui).setOutputStream(new PrintStream(_ctx.getOutputStream()));
				((ConsoleUIService) ui).setErrorStream(new PrintStream(_ctx.getOutputStream()));
			}

			// Must run before loadSearchPath, which reads the normalized override rather than the
			// raw parsed list.
			normalizeSearchPathOption();

			this.spa = loadSearchPath();
			
			String def = parsedCommand.getOptionValue(LBOptions.Options.DEFAULTS_FILE);

			// An empty defaults-file value is treated like none, so the home-directory
			// liquibase.properties is used instead.
			if ((null != def) && !def.isEmpty()) {
				loadSystemProperties(def);
			} else {
				loadSystemProperties(null);
			}

			// Runs after spa exists and after the system properties are set; the database below is
			// built afterwards so loadDatabase sees the same option values.
			setCommandOptions();

			_db = loadDatabase(activeConn);
            ChangeLogParameters cp = new ChangeLogParameters(_db);
			_lbCommand.addArgumentValue("database", _db);
			_lbCommand.addArgumentValue("changeLogParameters", cp);
			
			LiquibaseConfiguration config = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);
			// Iterates over a copy because unregistering changes the provider list; afterwards
			// only the provider for this command's options stays registered.
			for (ConfigurationValueProvider provider : new ArrayList<>(config.getProviders())) {
				if (provider instanceof SqlClConfigurationProvider) {
					config.unregisterProvider(provider);
					config.removeProvider(provider);
				}
			}

			SqlClConfigurationProvider provider = new SqlClConfigurationProvider(ctx, getOptions(), parsedCommand.getOptionValue(LBOptions.Options.DEFAULTS_FILE));
			config.registerProvider(provider);
			dispArgs();
			_ctx.getOutputStream().flush();
		} catch (LiquibaseException e) {
			// Only Liquibase failures are logged here; IOException from loading properties
			// propagates unlogged.
			Logger.warn(getClass(), e);
			throw e;
		} 

	}

	public static ActiveCommand createActiveCommand(ParsedCommand parsedCommand, ScriptRunnerContext ctx, Connection conn)  throws LiquibaseException, IOException {
		return new ActiveCommand(parsedCommand, ctx, conn);
	}

	/**
	 * A closed connection and any failure of the isClosed check itself both become
	 * CommandExecutionException; the first catch rethrows its own exception so it is not wrapped
	 * twice.
	 */
	private void checkConnection(Connection conn) throws CommandExecutionException {
		try {
			boolean closed = conn.isClosed();
			if (closed) {
				throw new CommandExecutionException(NO_PROCESS);
			}
		} catch (CommandExecutionException e) {
			throw e;
		} catch (Exception e) {
			throw new CommandExecutionException(Throwables.getStackTraceAsString(e));
		}
		
	}

	/**
	 * SQLcl handles these commands itself and has no Liquibase command definition for them.
	 */
	private boolean isSqlclOnlyCommand(Commands cmd) {
		
		return ((cmd == Commands.GENERATE_APEX_OBJECT) ||
				(cmd == Commands.GENERATE_CONTROLFILE) ||
				(cmd == Commands.GENERATE_DB_OBJECT) ||
				(cmd == Commands.GENERATE_ORDS_MODULE) ||
				(cmd == Commands.GENERATE_ORDS_SCHEMA) ||
				(cmd == Commands.GENERATE_SCHEMA) ||
				(cmd == Commands.VERSION) ||
				(cmd == Commands.SET)	||
				(cmd == Commands.SHOW));
	}

	/**
	 * Writes output only when the DEBUG flag is set. Values come through getOptionValue, so
	 * overrides such as normalized search paths are shown. Padding is 40 minus the name and marker
	 * length; e.g. a 10-character REQUIRED option gets pad(20).
	 */
	private void dispSqlClArgs() {
		if (!_sqlclCommand.isFlagSet(LBOptions.Options.DEBUG)) return;
		
		try {
			_ctx.write("/*-----------------------------  DISPLAY ARGUMENTS ------------------------------------      */" + System.lineSeparator());
			_ctx.write("  " + System.lineSeparator());
			_ctx.write("-------Provided Arguments-------" + System.lineSeparator());

			List<Option<?>> options = _sqlclCommand.getType().getOptions();
			
			for (Option<?> option : options) {
				
				String val = (null == getOptionValue(option.getId())) ? "null" : getOptionValue(option.getId()).toString();
				String req = option.isRequired() ? "REQUIRED  " : "";
				
				_ctx.write("PARAM   " + req + option.getName() + LbUtils.pad(40 - (option.getName().length() + req.length())) + val + System.lineSeparator());
			} 
			
			_ctx.write("---------------------" + System.lineSeparator());
			_ctx.write("  " + System.lineSeparator()  + System.lineSeparator() );

		} catch (RuntimeException e) {

			// Display failures are only logged, so debug output can never stop the command.
			Logger.warn(CommandGenerator.class, e);

		}	
	}

	/**
	 * Each option is applied only when set; a null leaves Liquibase's default. The Liquibase
	 * schema name is also used as the catalog name.
	 */
	private Database loadDatabase(JdbcConnection connection) throws DatabaseException {
		_db = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(connection);
		_db.setConnection(connection);

		if (isParmSet(getOptionValue(LBOptions.Options.OUTPUT_DEFAULT_SCHEMA))) {
			boolean ouds = getOptionValue(LBOptions.Options.OUTPUT_DEFAULT_SCHEMA);
			_db.setOutputDefaultSchema(ouds);
		}

		if (isParmSet(getOptionValue(LBOptions.Options.DEFAULT_SCHEMA_NAME))) {
			_db.setDefaultSchemaName(getOptionValue(LBOptions.Options.DEFAULT_SCHEMA_NAME));
		}

		if (isParmSet(getOptionValue(LBOptions.Options.LIQUIBASE_TABLESPACE_NAME))) { 
			_db.setLiquibaseTablespaceName(getOptionValue(LBOptions.Options.LIQUIBASE_TABLESPACE_NAME));
		}

		if (isParmSet(getOptionValue(LBOptions.Options.LIQUIBASE_SCHEMA_NAME))) { 
			_db.setLiquibaseSchemaName(getOptionValue(LBOptions.Options.LIQUIBASE_SCHEMA_NAME));
			_db.setLiquibaseCatalogName(getOptionValue(LBOptions.Options.LIQUIBASE_SCHEMA_NAME));
		}
		

		// The lock table name is always derived from the changelog table name, e.g.
		// DATABASECHANGELOG gives DATABASECHANGELOGLOCK.
		_db.setOutputDefaultCatalog(true);
		_db.setDatabaseChangeLogTableName(getChangeLogTableName());
		_db.setDatabaseChangeLogLockTableName(getChangeLogTableName() + "LOCK");
		return _db;
	}

	/**
	 * Resolution: a null option gives DATABASECHANGELOG. The value DATABASECHANGELOG, when a
	 * defaults file is set, yields to the system property databaseChangelogTableName that
	 * loadSystemProperties may have set. Any other value is used as given.
	 */
	private String getChangeLogTableName() {

			String name = getOptionValue(LBOptions.Options.DATABASE_CHANGELOG_TABLE_NAME);
			if (name != null) {
				if (name.equals("DATABASECHANGELOG") && isParmSet((getOptionValue(LBOptions.Options.DEFAULTS_FILE))) ) {
					// DATABASECHANGELOG is the liquibase default, so a value from the defaults file takes over
					
					String defname = System.getProperty("databaseChangelogTableName");
					if (defname != null) {
						return defname;
					}

				}
				return name;
			} else {
				return "DATABASECHANGELOG";
			}
	}

	/**
	 * Candidate order is the working directory, the working directory resolved against the source
	 * reference, then user paths. Absolute paths are kept as given; relative ones are joined under
	 * cwd/source, e.g. cwd /work, source sub, path lib gives /work/sub/lib. Any failure is wrapped
	 * in LiquibaseException.
	 */
	private SqlClSearchPathResourceAccessor loadSearchPath() throws LiquibaseException {
		try {
			// lSpa is returned open; close() releases it when the command is done.
			SqlClSearchPathResourceAccessor lSpa = new SqlClSearchPathResourceAccessor();
			List<String> sps;
			
			if (null != getOptionValue(LBOptions.Options.SEARCH_PATH)) {
				sps = getOptionValue(LBOptions.Options.SEARCH_PATH);
			} else {
				sps = new ArrayList<String>();
			}
	
			ArrayList<String> savedPaths = new ArrayList<>();
			String cwdString = LbUtils.getCWD();
	
			Path cwdPath = Paths.get(cwdString);
			savedPaths.add(LbFileUtils.cleanPath(cwdString));
	
			String sourceString = LbFileUtils.getSourceRefString();
			savedPaths.add(LbFileUtils.cleanPath(cwdPath.resolve(Paths.get(sourceString)).toString()));
	
			/**
			 **  Add the user provided search path
			 */
			if (!sps.isEmpty()) {
				for (String sp : sps) {
					Path searchPath = Paths.get(sp);
					if (searchPath.isAbsolute()) {
						savedPaths.add(searchPath.toString());
					} else {
						// path has to be relative 
						savedPaths.add(LbFileUtils.cleanPath(Paths.get(cwdPath.resolve(sourceString).toString(), searchPath.toString()).toString()));
					}
				}
			}
	
			for (String path : savedPaths) {
	
				// Paths that do not exist are skipped silently, so a mistyped search path only
				// narrows the lookup.
				if ((Paths.get(LbFileUtils.cleanPath(path)).toFile()).exists()) {
					lSpa.addResourceAccessor(LbFileUtils.cleanPath(path));
				}
			}
	
			return lSpa;
		} catch (Exception e) {
			throw new LiquibaseException(Throwables.getStackTraceAsString(e), e);
		}

	}

	/**
	 * The normalized copy is stored as an override; the parsed command's own list is left
	 * unchanged.
	 */
	private void normalizeSearchPathOption() {

		List<String> sps = _sqlclCommand.getOptionValue(LBOptions.Options.SEARCH_PATH);

		if ((sps != null) && !sps.isEmpty()) {

			ArrayList<String> normalizedPaths = new ArrayList<>(sps.size());
			for (String sp : sps) {
				normalizedPaths.add(LbFileUtils.normalizeLogicalPath(sp));
			}
			setOptionValue(LBOptions.Options.SEARCH_PATH, normalizedPaths);
		}
	}

	private void dispArgs() {
		dispSqlClArgs();
		dispLbArgs();
	}

	/**
	 * The cast is unchecked, so a caller asking for the wrong type gets a ClassCastException at
	 * its own call site, not here.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getOptionValue(Id optionId) {
		try {
			if (_optionValuesMap.containsKey(optionId.toString())) {
				return (T) _optionValuesMap.get(optionId.toString());
			}
			
			if (null == _sqlclCommand.getOptionValue(optionId)) {
				return null;
			} else {
				return _sqlclCommand.getOptionValue(optionId);
			}
		} catch (IllegalArgumentException e) {
			// return null if the option can't be looked up
			return null;
		}
	}

	/**
	 * Keys are lower-cased and then camel-cased to match Liquibase argument names; overrides are
	 * put second, so they replace parsed values with the same key.
	 */
	public Map<String,Object> getOptions() {
		HashMap<String, Object> map = new HashMap<>();

		for (Entry<String, Object> entry : getParsedCommand().getOptions().entrySet()) {
			map.put(StringUtil.toCamelCase(entry.getKey().toLowerCase()), entry.getValue());
		}

		for (Entry<String, Object> entry : _optionValuesMap.entrySet()) {
			map.put(StringUtil.toCamelCase(entry.getKey().toLowerCase()), entry.getValue());
		}
		
		if (_sqlclCommand.getType().getName().equals(Commands.DATA.toString())) {
			map.put("diffTypes", "data");
		}
		return map;
	}

	public void setOptionValue(Id id, Object value) {
		_optionValuesMap.put(id.toString(), value);
	}

	private boolean isParmSet(Object parm) {
		return (parm != null);
	}

	private void dispLbArgs() {
		if (!_sqlclCommand.isFlagSet(LBOptions.Options.DEBUG)) return;
		SortedMap<String, CommandArgumentDefinition<?>> args = _lbCommand.getCommand().getArguments();

		try {
		_ctx.write("--------Command Arguments----------" + System.lineSeparator());
			
			for (Entry<String, CommandArgumentDefinition<?>> entry : args.entrySet()) {
				String arg = entry.getKey();
				String pre = ((entry.getValue().getHidden()) ? "HIDDEN " : "PARAM  ") + ((entry.getValue().isRequired()) ? " REQUIRED " : " ");

				_ctx.write(pre + arg + LbUtils.pad(40 - (arg.length() + pre.length()))
							+ _lbCommand.getConfiguredValue(_lbCommand.getCommand().getArguments().get(arg)).getValueObfuscated() + System.lineSeparator());
			}
				_ctx.write("---------------------" + System.lineSeparator() + System.lineSeparator());
			
		} catch (RuntimeException e) {

				Logger.warn(CommandGenerator.class, e);
			}
		
		// The closing banner is written even when listing the arguments failed.
		_ctx.write("/*--------------------------  END DISPLAY ARGUMENTS ---------------------------------  */" + System.lineSeparator());
		
		try {
			_ctx.getOutputStream().flush();
		} catch (IOException e) {
			Logger.warn(CommandGenerator.class, e);
		}
		
	}

	
	public Database getDb() {
		return _db;
	}

	public ScriptRunnerContext getContext() {
		return _ctx;
	}

	/**
	 * Fast check is turned off on the update pipeline steps of the shared update definition from
	 * the factory, not only on this command. Execution then runs in a child scope, so changelog
	 * lookups use this command's resource accessor. Every failure is wrapped in LiquibaseException
	 * with the stack trace text.
	 */
	public void runCommand() throws LiquibaseException {


		try {
			List<CommandStep> pipeline = CommandFactory.getInstance().getCommandDefinition(UpdateCommandStep.COMMAND_NAME).getPipeline();
			for (CommandStep commandStep : pipeline) {
				if (commandStep instanceof AbstractUpdateCommandStep) {
					AbstractUpdateCommandStep abstractUpdateCommandStep = (AbstractUpdateCommandStep) commandStep;
					abstractUpdateCommandStep.setFastCheckEnabled(false);
				}
			}

			Scope.child(scopeObjects(), _lbCommand::execute);
			_ctx.getOutputStream().flush();
				} catch (Exception e) {
					throw new LiquibaseException(Throwables.getStackTraceAsString(e), e);
				}
	}

	private Map<String, Object> scopeObjects() {
		// Map.of rejects null values, so this needs spa, which is set only when the constructor
		// ran to the end.
		return Map.of(Scope.Attr.resourceAccessor.name(), spa);
	}

	/**
	 * Clears the global LbUtils state and the system properties from the properties files, and
	 * ignores failures when closing. The object cannot be reused afterwards; isFlagSet then
	 * returns false.
	 */
	public void close() {
		_optionValuesMap = null;
		_lbCommandDef = null;
		LbUtils.getConfig().setCommand(null);
		LbUtils.getConfig().setContext(null);
		LbUtils.setPctx(null);
		try {
			if (_db != null) {
				_db.close();
			}
			_db = null;
		} catch (DatabaseException e) {}
		try {
			if (spa != null) {
				spa.close();
			}
		} catch (Exception e) {}
		spa = null;
		activeConn = null;
		clearDefaultProperties();
		_lbCommand = null;
		_sqlclCommand = null;
	}

	public ParsedCommand getParsedCommand() {
		return _sqlclCommand;
	}

	public void clearDefaultProperties() {
		if ((_props != null) && !_props.isEmpty()) {
			for (Map.Entry<?, ?> entry : _props.entrySet()) {
				// Removes the system property named by each key after the same prefix stripping
				// used when it was set; _props is then nulled, so a second call does nothing.
				System.clearProperty(((String)entry.getKey()).replaceFirst(PARAMETER + ".", ""));
			}
			_props = null;
		}
	}

	// ------- get default properties parm  --- keep these so they can be cleared at the end

	private void loadSystemProperties(String propertyFileName) throws IOException {

		// An absolute existing file is read directly; a relative or missing one is looked up
		// through spa, which the constructor sets before this call.
		if (propertyFileName != null) {
			Path def = Paths.get(propertyFileName);
			if (def.toFile().isAbsolute() && def.toFile().exists()) {
				_props = new Properties();
				try (InputStream is = new FileInputStream(def.toFile())) {
					_props.load(is);
				}

				for (Map.Entry<?, ?> entry : _props.entrySet()) {
					System.setProperty(((String)entry.getKey()).replaceFirst(PARAMETER + ".", ""), (String) entry.getValue());
				}
			} else if (!def.toFile().isAbsolute() || !def.toFile().exists()) {
				
				if (spa == null) {
					_props = new Properties();
				} else {
						
				Resource res = spa.getExisting(propertyFileName);
				_props = new Properties();
				
				try (InputStream is = res.openInputStream()) {
					_props.load(is);
					} 
				
					for (Map.Entry<?, ?> entry : _props.entrySet()) {
						System.setProperty(((String)entry.getKey()).replaceFirst(PARAMETER + ".", ""), (String) entry.getValue());
					}
				}
			} else {
				_props = new Properties();				
			}	
		} else {		
			// look for default liquibase.properties
			
			String homeDir  = System.getProperty("user.home");
			Path props = Paths.get(homeDir,"liquibase.properties");
			if (props.toFile().exists()) {
				_props = new Properties();
				try (InputStream is = new FileInputStream(props.toFile())) {
					_props.load(is);
				}

				for (Map.Entry<?, ?> entry : _props.entrySet()) {
					System.setProperty("liquibase." + ((String)entry.getKey()).replaceFirst(PARAMETER + ".", ""), (String) entry.getValue());
				}
			}
		}

		// Set on every path, with and without the liquibase prefix, to quiet Liquibase logging.
		System.setProperty(LBOptions.Options.SQLCLVERSION.toString(), Messages.getString("SQLclVersion.VERSION"));
		System.setProperty("liquibase.logLevel", "OFF");
		System.setProperty("liquibase.sql.logLevel", "OFF");
		System.setProperty("liquibase.logChannels", "ALL");
		System.setProperty("logLevel", "OFF");
		System.setProperty("sql.logLevel", "OFF");
		System.setProperty("logChannels", "ALL");
	}



	/**
	 * Only names that appear in getOptions are looked up in the home properties file; other keys
	 * there are not turned into arguments by this method. Read errors are reported, not thrown.
	 */
	private void setCommandOptions() {
		
		String homeDir  = System.getProperty("user.home");
		Path props = Paths.get(homeDir,"liquibase.properties");
		try {
			if (props.toFile().exists()) {
				_props = new Properties();
				try (InputStream is = new FileInputStream(props.toFile())) {
					_props.load(is);
				}
	
				for (String name : getOptions().keySet()) {
					if (isSqlclRuntimeOption(name)) {continue;}
					if ((_props.getProperty(name) != null) && !(_props.getProperty(name).isEmpty())) {
						addArgumentValue(name, _props.getProperty(name));
					}
				}
			}
		} catch (Exception e) {
			LbUtils.report(Throwables.getStackTraceAsString(e));
		}

		//---   command option values override the user.home liquibase.properties values
		for (String name : getOptions().keySet()) {
			if (isSqlclRuntimeOption(name)) {continue;}
			if (getOptions().get(name) != null) {
				addArgumentValue(name, getOptions().get(name));
			}
		}


		// Added after the user options, so these listener and logging settings are the last values
		// given for their names.
		OracleChangeExecListener ocel = new OracleChangeExecListener();
		addArgumentValue("changeExecListener", ocel);	
		addArgumentValue("liquibase.uiService", "LOGGER");
		addArgumentValue("liquibase.sql.logLevel", "OFF");
		addArgumentValue("liquibase.logLevel", "OFF");
		addArgumentValue("liquibase.logChannels", "ALL");
		addArgumentValue(Scope.Attr.ui.name(), new LoggerUIService());
	}

	public void addArgumentValue(String argument, Object value) {
		// addArgumentValue returns the scope, so the field is reassigned with the returned value.
		_lbCommand = _lbCommand.addArgumentValue(argument, value);
	}

	/**
	 * ENGINE is used by SQLcl itself and is never passed to Liquibase; the comparison ignores case
	 * because the names here are camel-cased.
	 */
	private boolean isSqlclRuntimeOption(String optionName) {
		
		if (LBOptions.Options.ENGINE.getName().equalsIgnoreCase(optionName)) {
			return true;
		} else {
			return false;
		}

	}

	public CommandDefinition getDefinition() {
		return _lbCommandDef;
	}

	public CommandScope getCommandScope() {
		return _lbCommand;
	}

	/**
	 * A null value throws when unboxed, and so does a non-Boolean value; either failure retries
	 * with the parsed command's own value, and if that also fails the result is false.
	 */
	public boolean isFlagSet(Id flagId) {
		try {
			if (_sqlclCommand == null) { return false; }
			return getOptionValue(flagId);
			
		} catch (Exception e) {
			try {
				return _sqlclCommand.<Boolean>getOptionValue(flagId);
			} catch (Exception e1) {
			}
			return false;
		}
	}
	

}
