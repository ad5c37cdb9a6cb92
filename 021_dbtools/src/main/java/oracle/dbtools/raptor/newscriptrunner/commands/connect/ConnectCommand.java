/*
 * Runs the CONNECT command. It builds a parser grammar from the properties held in the
 * ConnectorTypeCache, parses the command text, and passes the result to an inner processor. If
 * only a save name is given, the processor saves the current connection under that name. Otherwise
 * it picks one connector type whose declared properties fit the options and connection spec, opens
 * the connection, and puts it in place of the old one. Taking over involves SQL*Plus-style
 * substitution variables, committing and disposing the old connection under LockManager, running
 * glogin.sql and login.sql, replaying settings and printing the login banner. Errors build up in
 * one shared list, which is written to the context output at the end.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.common.utils.ModelUtil;
import oracle.dbtools.core.connections.folder.FolderOperationException;
import oracle.dbtools.core.connections.folder.utils.PathsUtils;
import oracle.dbtools.db.ConnectionDetails;
import oracle.dbtools.db.ConnectionSaveHandler;
import oracle.dbtools.db.ConnectionStoreBridge;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.LoginAutoExecPolicy;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext.SqlplusVariable;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;
import oracle.dbtools.raptor.newscriptrunner.ScriptUtils;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.save.ConnectionsFolderManager;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.NameProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.OracleConnectorType;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.URLProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.show.ShowLogin;
import oracle.dbtools.raptor.newscriptrunner.settings.DefaultSettingsSupport;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingReplaySupport;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global.AppinfoSetting;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.CommandPageAssemblers;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.OptionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parser;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.parser.TypeBuilder;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;
import oracle.dbtools.util.Logger;

/**
 * A CommandListener whose work happens only in handleEvent; the begin and end hooks do nothing.
 */
public class ConnectCommand extends CommandListener implements IHelp
{

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd){}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd){}

	/**
	 * Returns true whether the connect succeeds, fails or never gets past parsing. A failed parse
	 * leaves the Optional empty, adds the parser's messages to errorMessages, and skips the
	 * processor entirely.
	 */
	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd)
	{
		List<String> errorMessages = new ArrayList<>();
		// The grammar is rebuilt from the cache on every call, so it always reflects the connector
		// properties registered at that moment.
		Parser parser			   = new Parser(createType(ctx.getService(ConnectorTypeCache.class)),
				                                ctx.getEnvironment());
		Optional<ParsedCommand> parsedCommand = parser.parse(SQLPLUSUtil.cleanCommand(cmd).getSql(),
				                                             errorMessages::add);
		if( parsedCommand.isPresent() )
		{
			ConnectCommandProcessor processor = new ConnectCommandProcessor(parsedCommand.get(),
					                                                        ctx,
					                                                        cmd,
					                                                        errorMessages);
			processor.connect(conn, cmd);
		}
		// Parser errors and processor errors share one list and are printed here in the order they
		// were added, each on its own line.
		for( String errorMessage : errorMessages )
		{
			ctx.write(errorMessage + "\n");
		}
		return true;
	}

	@Override
	public Type getParserType()
	{
		// Looks up the cache through the current context rather than a passed-in one, because this
		// method receives no context argument.
		return createType(ScriptRunnerContext.getCurrentContext().getService(ConnectorTypeCache.class));
	}

	@Override
	public String getCommand()
	{
		return "CONNECT";
	}

	@Override
	public Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath)
	{
		// The help pages combine three sources: the cache's own help containers, the flat CONNECT
		// grammar used for parsing, and one separate grammar per connector type.
		ConnectorTypeCache cache       = ctx.getService(ConnectorTypeCache.class);
		HelpPagesBuilder helpPagesBuilder = new HelpPagesBuilder(ctx.getEnvironment()).
				                                enableColorCode(ctx.isCommandLine());
		for( HelpContainer helpContainer : cache.getHelpContainers() )
		{
			helpPagesBuilder.addHelpContainer(helpContainer);
		}
		helpPagesBuilder.addPages(new CommandPageAssemblers(createType(ctx.getService(ConnectorTypeCache.class))));
		for( ConnectorType connectorType : cache.getConnectorTypes() )
		{
			Type rootType	  = createType(connectorType);
			helpPagesBuilder.addPages(new CommandPageAssemblers(rootType, rootType));
		}
		HelpPages helpPages = helpPagesBuilder.build();
		// The result is whatever HelpPages.get yields for the requested page path.
		return helpPages.get(pagePath);
	}

	@Override
	public boolean isSqlPlus()
	{
		return true;
	}

	@Override
	public String getDescription()
	{
		return Messages.getString(Messages.Key.CONNECTION_DESCRIPTION);
	}


	//
	// Standard connect options.
	//

	public enum TypeId implements Id
	{
		CONNECT,
		/**
		 * Marks the free-text literal that follows the options; the processor reads it back
		 * through parsedCommand.getGrammarValue() as the connection spec.
		 */
		CONNECTIONSPEC,
		/**
		 * VERBOSE is added to both the flat parsing grammar and every per-connector help grammar,
		 * with the abbreviation V.
		 */
		VERBOSE
	};

	/**
	 * Builds the flat grammar used for parsing. It adds one option per property name in the cache:
	 * a flag option when the property is a flag, and a value option otherwise. Short names become
	 * abbreviations and any semantic completers are attached. VERBOSE and the connection-spec
	 * literal are appended last.
	 */
	private Type createType(ConnectorTypeCache cache)
	{
		TypeBuilder typeBuilder = Factory.type(TypeId.CONNECT).name("conn'ect");
		for( String propertyName : cache.getPropertyNames() )
		{
			Property<?> property    = cache.getProperty(propertyName);
			OptionBuilder optionBuilder;
			if ( property.isFlag() )
			{
				optionBuilder       = Factory.option(new TextId(propertyName)).flag()
					                           .helpId(property.getHelpId());
			}
			else
			{
				optionBuilder       = Factory.option(new TextId(propertyName)).
				                           helpId(property.getHelpId());
			}
			if ( property.getShortName() != null )
			{
				optionBuilder.abbrevs(property.getShortName());
			}
			// Completers are attached only when the property supplies at least one, so an empty
			// completer array is never passed.
			if ( !property.getCompleters().isEmpty() )
			{
				optionBuilder.completer(property.getCompleters().toArray(new SemanticCompleter[0]));
			}
			typeBuilder.add(optionBuilder.build());
		}
		addVerboseOption(typeBuilder);
		addConnectionSpecParameter(typeBuilder);
		return typeBuilder.build();
	}

	/**
	 * Builds a per-connector grammar that is used only for help. It makes a base type named after
	 * the connector, with options typed Boolean for flags and String otherwise, and wraps it
	 * inside a CONNECT type. Unlike the parsing grammar, it has no connection-spec literal and no
	 * completers.
	 */
	private Type createType(ConnectorType connectorType)
	{
		TypeBuilder typeBuilder = Factory.type(new TextId(connectorType.getName())).base().
				                      helpId(connectorType.getHelpId());
		for( Property<?> property : connectorType.getProperties() )
		{
			Class<?> propertyType          = property.isFlag() ? Boolean.class : String.class;
			OptionBuilder optionBuilder   = Factory.option(new TextId(property.getName())).
					                            dataType(propertyType).
				                                helpId(property.getHelpId());
			if ( property.getShortName() != null )
			{
				optionBuilder.abbrevs(property.getShortName());
			}
            typeBuilder.add(optionBuilder.build())	;
		}
		addVerboseOption(typeBuilder);
		return Factory.type(TypeId.CONNECT).
				name("conn'ect").
				add(typeBuilder.build()).
				build();
	}

	private void addVerboseOption(TypeBuilder typeBuilder)
	{
		typeBuilder.add(Factory.option(TypeId.VERBOSE).
				                flag().
				                name("VERBOSE").
				                abbrevs("V").
				                build());

	}

	private void addConnectionSpecParameter(TypeBuilder typeBuilder)
	{
		// Captures whatever text follows the options as the CONNECTIONSPEC literal instead of
		// parsing it into further options.
		typeBuilder.setLiteralGrammar(TypeId.CONNECTIONSPEC);
	}

	/**
	 * One instance is created per CONNECT invocation and shares the caller's errorMessages list.
	 * connect must run first, because it fills commandProperties and propertyValues, and the
	 * ConnectorInfo field initializers read both of them.
	 */
	private class ConnectCommandProcessor extends AbstractConnectionProcessor
	{

		ConnectCommandProcessor(ParsedCommand parsedCommand,
				                ScriptRunnerContext ctx,
				                ISQLCommand cmd,
				                List<String> errorMessages)
		{
			super(ctx, cmd);
			connectionContext    = ctx.getService(ConnectionContext.class);
			connectorTypeCache	 = ctx.getService(ConnectorTypeCache.class);
			this.parsedCommand	 = parsedCommand;
			this.errorMessages	 = errorMessages;
		}

		/**
		 * Gathers the options given on the command line, then takes one of two paths. A save-only
		 * request stores the current connection. Anything else chooses a connector and opens a new
		 * connection. When property conversion fails, neither path runs and the collected errors
		 * are left for handleEvent to print.
		 */
		void connect(Connection currentConnection, ISQLCommand cmd)
		{
			// This order is required: getPropertyValues iterates commandProperties, so
			// commandProperties has to be filled first.
			commandProperties = getCommandProperties();
			propertyValues	= getPropertyValues();
			String connectionSpec = (String)parsedCommand.getGrammarValue();
			// A null value here means getPropertyValues found entries in errorMessages, so the
			// command stops without touching the connection.
			if(propertyValues != null)
			{
				String url = propertyValues.getValueOf(URLProperty.URL);
				String name = ConnectionSaveHandler.getName(propertyValues);
				String path = null;
				// A save name containing the platform separator is split into a folder path and a
				// connection name. For "a/b/hr" on a system whose separator is "/", path becomes
				// "a/b". The SAVE value and name are replaced by the result of
				// PathsUtils.getLastElement when that result is non-null.
				if(name != null && name.contains(File.separator))
				{
					String connName = PathsUtils.getLastElement(name);
					path = name.substring(0, name.lastIndexOf(File.separator));

					if (connName != null){
						propertyValues.setValueOf(NameProperty.SAVE, connName);
						name = connName;
					}

				}

				// The save-only branch applies when neither a connection spec nor a URL was
				// supplied but a save name was. Giving either a spec or a URL makes this a real
				// connect attempt.
				boolean hasSpecOrUrl = ModelUtil.hasLength(connectionSpec) || ModelUtil.hasLength(url);
				if(!hasSpecOrUrl && name != null)
				{
				   //handle save connection:: connect -save <name>
					if(currentConnection == null)
					{
						ScriptUtils.report(ctx, Messages.getString(Messages.Key.NO_CONNECTION_TO_SAVE));
					} else
					{
						ConnectionSaveHandler persistor = ConnectionStoreBridge.getBridge(ctx).createSaveHandler(ctx, propertyValues, connectionContext.getCurrentConnectorType());
						Map<ConnectionProperty, String> connectProperties = new EnumMap<ConnectionProperty, String>(ConnectionProperty.class);
						// Validation reports a problem by putting ERROR_MESSAGE into
						// connectProperties, and the save happens only when that key is absent.
						// The values validated and saved are the current connection's, not the
						// options of this command.
						persistor.validateProperties(connectionContext.getCurrentPropertyValues(), connectProperties);
						if(connectProperties.get(ConnectionProperty.ERROR_MESSAGE) != null)
						{
							ScriptUtils.report(ctx, connectProperties.get(ConnectionProperty.ERROR_MESSAGE));
						} else{
							persistor.saveConnectionDetails(connectionContext.getCurrentPropertyValues(),currentConnection);
							Object connectionSupportProperty = ctx.getProperty("IS_CONNECTIONS_FOLDER_SUPPORT_ENABLED");
							// Folder registration happens only when the context property is
							// present and Boolean true. Its failures are logged as warnings,
							// because by then the connection details have already been saved.
							boolean isConnectionsFolderSupportEnabled = (connectionSupportProperty != null) && ((Boolean) connectionSupportProperty);
							if (isConnectionsFolderSupportEnabled){
								try {
									ConnectionsFolderManager connectionsManager = new ConnectionsFolderManager();
									connectionsManager.addConnection(path, name);
								} catch (NoSuchConnectionFolderException | FolderOperationException
										 | IllegalArgumentException e) {
									Logger.warn(getClass(), e.getMessage());
								}
							}
						}
					}
				} else
				{
					// A null result means findMatchedConnector has already added an ambiguity or
					// unrecognized-request error, and no connection attempt is made.
					ConnectorInfo connectorInfo = findMatchedConnector();
					if(connectorInfo != null)
					{
						Connection newConnection = processConnect(currentConnection,
									connectionContext.getCurrentConnectorType(),
									connectionSpec,
									connectorInfo.connectorPropertyValues,
									connectorInfo.connectorType);
						ctx.setCurrentConnection(newConnection);
						// The spec is recorded in the context map under "connectionSpec" whether
						// or not processConnect returned a connection.
						ctx.getMap().put("connectionSpec", connectionSpec);
					}
				}
			}
		}

		/**
		 * Returns the cache properties whose option has a non-null value in the parsed command. In
		 * other words, it yields exactly the properties the user supplied on this command.
		 */
		private Set<Property<?>> getCommandProperties()
		{
			Set<Property<?>> result = new HashSet<>();
			Set<String> validNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
			for( Property<?> property : connectorTypeCache.getProperties() )
			{
				String name = property.getName();
				if (parsedCommand.getOptionValue(new TextId(name)) != null)
				{
					result.add(property);
					validNames.add(name);
				}
			}
			return result;
		}

		/**
		 * Starts from createCopy() of the context's property values and overlays the converted
		 * value of each supplied option. It returns null if errorMessages holds anything after
		 * conversion, which includes messages added before this method ran.
		 */
		private PropertyValues getPropertyValues()
		{
			PropertyValues result    = connectionContext.getContextPropertyValues().createCopy();
			RawPropertyValues rawValues = RawPropertyValues.create(parsedCommand);
			for( Property<?> property : commandProperties )
			{
				Object value			= property.createValue(ctx, rawValues, errorMessages::add);
				result.setValueOf(property, value);
			}
			if( !errorMessages.isEmpty() )
			{
				return null;
			}
			return result;
		}

		/**
		 * Chooses the connector for the command. Candidates are the connector types that declare
		 * every supplied option. Each candidate parses the spec into its own values, and
		 * matchByPropertyValues keeps those whose required properties are all set. Example: A
		 * requires {user, url} and B requires {user}, and both are filled. A's set contains B's,
		 * so only A matches. If A recorded errors, the fallback marks both, and the error-free B
		 * is chosen.
		 */
		private ConnectorInfo findMatchedConnector()
		{
			List<ConnectorInfo> matchCandidates		   = new ArrayList<>();
			for( ConnectorType connectorType : connectorTypeCache.getConnectorTypes() )
			{
				if( validCommandPropertiesFor(connectorType) )
				{
					ConnectorInfo matchInfo = new ConnectorInfo(connectorType);
					matchCandidates.add(matchInfo);
					parseConnectionSpecFor(matchInfo);
				}
			}
			Map<ConnectorInfo, Set<Property<?>>> matchSetMap = new HashMap<>();
			for( ConnectorInfo matchCandidate : matchCandidates )
			{
				Set<Property<?>> matchPropertySet = matchByPropertyValues(matchCandidate);
				if( matchPropertySet != null )
				{
					matchSetMap.put(matchCandidate, matchPropertySet);
				}
			}
			// A single surviving candidate matches outright. With none, nothing is marked, and the
			// request ends as unrecognized further down.
			if( matchSetMap.size() == 1 )
			{
				for ( ConnectorInfo matchCandidate : matchSetMap.keySet() )
				{
					matchCandidate.matches = true;
				}
			} else {
				// If a connector matches the superset
				for ( ConnectorInfo matchCandidate : matchSetMap.keySet() )
				{
					boolean superset		    = true;
					Set<Property<?>> matchPropertySet = matchSetMap.get(matchCandidate);
					for ( Set<Property<?>> otherMatchSet : matchSetMap.values() )
					{
						// The identity check skips comparing a set with itself. Two distinct but
						// equal sets each contain the other, so both candidates are marked, and
						// the Oracle tie-break or the ambiguity error decides between them.
						if ( matchPropertySet != otherMatchSet && ! matchPropertySet.containsAll(otherMatchSet) )
						{
							superset		    = false;
							break;
						}
					}
					if ( superset )
					{
						matchCandidate.matches  = true;
					}
				}
				// When every superset match carries errors, all candidates with complete required
				// properties are marked instead. This lets an error-free subset match win.
				if ( ! existMatchesWithoutError(matchCandidates) )
				{
					for ( ConnectorInfo matchCandidate : matchSetMap.keySet() )
					{
						matchCandidate.matches  = true;
					}
				}
			}
			List<ConnectorInfo> matches = findMatchesWithoutError(matchCandidates);

			ConnectorInfo result		= null;
			if( ! matches.isEmpty() )
			{
				if ( matches.size() == 1 )
				{
					result              = matches.get(0);
				}
				else
				{
					for ( ConnectorInfo match : matches )
					{
						// The class is compared exactly, so only OracleConnectorType itself is
						// preferred, not a subclass. The first such match in cache iteration order
						// is taken.
						if ( match.connectorType.getClass() == OracleConnectorType.class )
						{
							result      = match;
							break;
						}
					}
					if ( result == null )
					{
						errorMessages.add(Messages.getString(Messages.Key.AMBIGUOUS_CONNECT_REQUEST));
					}
				}
			} else {
				List<ConnectorInfo> errorMatches	  = findMatchesWithError(matchCandidates);
				// A candidate's own errors are surfaced only when it is the single match that has
				// errors. With zero or several such matches, one generic unrecognized message is
				// reported.
				if ( errorMatches.size() == 1 )
				{
					ConnectorInfo matchInfo = errorMatches.get(0);
					errorMessages.addAll(matchInfo.connectorErrorMessages);
				} else {
					errorMessages.add(Messages.getString(Messages.Key.UNRECOGNIZED_CONNECT_REQUEST));
				}
			}
			return result;
		}

		/**
		 * Tests the same condition that findMatchesWithoutError filters on, returning as soon as
		 * one candidate meets it.
		 */
		private boolean existMatchesWithoutError(List<ConnectorInfo> matchCandidates)
		{
			for ( ConnectorInfo matchCandidate : matchCandidates )
			{
				if ( matchCandidate.matches && matchCandidate.connectorErrorMessages.isEmpty() )
				{
					return true;
				}
			}
			return false;
		}

		private List<ConnectorInfo> findMatchesWithoutError(List<ConnectorInfo> matchCandidates)
		{
			List<ConnectorInfo> matches	   = new ArrayList<>();
			for ( ConnectorInfo matchCandidate : matchCandidates )
			{
				if ( matchCandidate.matches && matchCandidate.connectorErrorMessages.isEmpty() )
				{
					matches.add(matchCandidate);
				}
			}
			return matches;
		}

		/**
		 * Collects candidates that matched but whose spec parsing or override checks added error
		 * messages.
		 */
		private List<ConnectorInfo> findMatchesWithError(List<ConnectorInfo> matchCandidates)
		{
			List<ConnectorInfo> matches	   = new ArrayList<>();
			for ( ConnectorInfo matchCandidate : matchCandidates )
			{
				if ( matchCandidate.matches && ! matchCandidate.connectorErrorMessages.isEmpty() )
				{
					matches.add(matchCandidate);
				}
			}
			return matches;
		}



		/**
		 * True when the connector declares every supplied option, so with no options every
		 * connector qualifies. Membership relies on the Property objects' equality.
		 */
		private boolean validCommandPropertiesFor(ConnectorType connectorType)
		{
			Collection<Property<?>> connectorProperties = connectorType.getProperties();
			for( Property<?> commandProperty : commandProperties )
			{
				if( ! connectorProperties.contains(commandProperty) )
				{
					return false;
				}
			}
			return true;
		}

		/**
		 * Lets the connector fill its own copy of the values from the spec through a callback
		 * object. Errors go into that candidate's list, so one connector's parse failure does not
		 * affect the other candidates.
		 */
		private void parseConnectionSpecFor(final ConnectorInfo connectorInfo)
		{
			connectorInfo.connectorType.parseConnectionSpec
			(
			new ParseConnectionSpecArgs()
			{
				@Override
				public String getConnectionSpec()
				{
					return (String)parsedCommand.getGrammarValue();
				}

				@Override
				public <T> T getPropertyValue(Property<T> property)
				{
					return connectorInfo.connectorPropertyValues.getValueOf(property);
				}

				@Override
				public void setPropertyValue(Property<?> property, Object value)
				{
					// A value derived from the spec may not overwrite an option the user gave
					// explicitly. Such a conflict records OPTION_OVERRIDE with the property name,
					// which keeps this candidate out of the error-free matches.
					if( connectorInfo.connectorCommandProperties.contains(property) )
					{
						connectorInfo.connectorErrorMessages.
						add(MessageFormat.format(Messages.getString(Messages.Key.OPTION_OVERRIDE),
								                 property.getName()));
					}
					else
					{
						connectorInfo.connectorPropertyValues.setValueOf(property, value);
					}
				}

				@Override
				public ScriptRunnerContext getScriptRunnerContext()
				{
					return ctx;
				}

				@Override
				public ConnectorTypeCache getConnectorTypeCache()
				{
					return connectorTypeCache;
				}

				@Override
				public void addError(String message)
				{
					connectorInfo.connectorErrorMessages.add(message);
				}
			}
			);
		}

		/**
		 * Returns the set of the connector's properties that may not be null, or null as soon as
		 * one of them has no value. Properties that accept null never enter the set, so a
		 * connector with no required properties yields an empty set, which is a subset of every
		 * other candidate's set.
		 */
		private Set<Property<?>> matchByPropertyValues(ConnectorInfo connectorInfo)
		{
			Set<Property<?>> result		   = new HashSet<>();
			Collection<Property<?>> connectorProperties = connectorInfo.connectorType.getProperties();
			for( Property<?> connectorProperty : connectorProperties )
			{
				if( ! connectorProperty.matchesNull() )
				{
					if ( connectorInfo.connectorPropertyValues.getValueOf(connectorProperty) == null )
					{
						return null;
					}
					else
					{
						result.add(connectorProperty);
					}
				}
			}
			return result;
		}

		/**
		 * Creates the connector and validates the properties, and attempts the connection only if
		 * neither step recorded ERROR_MESSAGE. initNewConnection runs for both success and
		 * failure. The connection context is updated only on success. Then, in order:
		 * post-processing, login scripts, settings replay, saving details and the banner.
		 */
		private Connection processConnect(Connection currentConnection,
				                          ConnectorType currentConnectorType,
				                          String connectionSpec,
				                          PropertyValues connectorProperties,
				                          ConnectorType newConnectorType)
		{
			if ( parsedCommand.isFlagSet(TypeId.VERBOSE) )
			{
				// VERBOSE prints the resolved properties for the chosen connector before any
				// connection is attempted.
				ctx.write(connectorProperties.asStringFor(newConnectorType, "\n") + "\n\n");
			}
			Map<ConnectionProperty, String> connectProperties = new EnumMap<ConnectionProperty, String>(ConnectionProperty.class);
			Connection newConnection   = null;
      		ConnectionStoreBridge connResolver = ConnectionStoreBridge.getBridge (ctx);
      		ConnectionSaveHandler saveHandler  = connResolver.createSaveHandler(ctx, connectorProperties, newConnectorType);

      		// Passing connectProperties::put lets the connector record values that
      		// initNewConnection and reportConnection read later, such as ERROR_MESSAGE,
      		// DEF_PRIVILEGE, DEF_CONNECT_IDENTIFIER and LAST_LOGIN_TIME.
      		Connector connector = newConnectorType.createConnector(ConnectorArgs.create(connectionSpec,
					                                                                       connectorProperties,
					                                                                       ctx,
					                                                                       cmd,
					                                                                       connectProperties::put));

      		saveHandler.validateProperties(connectorProperties, connectProperties);
			if(connectProperties.get(ConnectionProperty.ERROR_MESSAGE) == null) {
				newConnection = connector.connect();
			}
			initNewConnection(currentConnection,
				      currentConnectorType,
					  newConnection,
					  connectProperties);
			postProcessConnection(newConnection);
			if(newConnection != null)
			{
				connectionContext.setCurrentConnectorType(newConnectorType);
				connectionContext.setCurrentConnectionSpec(connectionSpec);
				connectionContext.setCurrentPropertyValues(connectorProperties);
				connectionContext.setCurrentCommand(cmd);
			}
			processLoginScripts(newConnection);
			replaySettingsToCurrentConnection(newConnection);
			// Connection details are saved only after the connection was opened and validation
			// recorded no error.
			if (newConnection != null &&  connectProperties.get(ConnectionProperty.ERROR_MESSAGE) == null) {
				saveHandler.saveConnectionDetails(connectorProperties, newConnection);
			}
			reportConnection(newConnection, connectProperties);
			return newConnection;
		}


        /**
         * Does nothing when there is no new connection or no Settings service. Otherwise it
         * replays every stored setting against the new connection and writes replay messages line
         * by line.
         */
        private void replaySettingsToCurrentConnection (Connection newConnection) {
          if (newConnection == null)
            return;
          Settings settings = ctx.getService (Settings.class);
          if (settings == null)
            return;
          SettingsContext settingsContext = SettingsContext.of (newConnection, ctx, cmd);
          SettingReplaySupport.replayAll (settings, settingsContext, ctx::writeln);
        }

		/**
		 * Does nothing once the context has exited. On success it sets privilege, connect
		 * identifier and autocommit. On failure it reports, clears the session variables and marks
		 * the session nolog. Both outcomes then reset AUTOTRACE and, under the old connection's
		 * lock, commit and dispose the old connection before setting the new current connection.
		 */
		private void initNewConnection(Connection currentConnection,
				                       ConnectorType currentConnectorType,
				                       Connection newConnection,
				                        Map<ConnectionProperty, String> connectProperties)
		{
	     	if(!ctx.getExited())
	     	{
				if(newConnection != null)
				{
					// Only when the connection being replaced is the base connection, and
					// _CONNECT_IDENTIFIER is not the empty string, is the identifier stored as the
					// runner's connection id.
					if(currentConnection != null && ctx.getBaseConnection() != null && currentConnection.equals(ctx.getBaseConnection()))
					{
						// if has a connect identifier use it
						if(!"".equals(ctx.getMap().get(SqlplusVariable._CONNECT_IDENTIFIER.toString()))) {
							ctx.putProperty("script.runner.connection.id", ctx.doPromptReplaceSqlplusVar(SqlplusVariable._CONNECT_IDENTIFIER.toString(),SqlplusVariable._CONNECT_IDENTIFIER));
						}
					}
					String privilege = connectProperties.get(ConnectionProperty.DEF_PRIVILEGE);
					// A connector that reports no privilege leaves _PRIVILEGE at "NOTSYSDBA".
					ctx.getMap().put(SqlplusVariable._PRIVILEGE.toString(), Objects.requireNonNullElse(privilege, "NOTSYSDBA"));
				    String connectIdent = connectProperties.get(ConnectionProperty.DEF_CONNECT_IDENTIFIER);
					// only set _CONNECT_IDENTIFIER if identifier is > 1 and < 81 chars
					if (connectIdent != null && connectIdent.length() > 1 && connectIdent.length() < 81) {
						ctx.getMap().put(SqlplusVariable._CONNECT_IDENTIFIER.toString(), connectIdent);
					} else {
						ctx.getMap().put(SqlplusVariable._CONNECT_IDENTIFIER.toString(), "");
						ctx.getMap().put(SqlplusVariable._SQL_ID.toString(), "");
						ctx.doPromptReplaceSqlplusVar(newConnection, SqlplusVariable._CONNECT_IDENTIFIER.toString(), SqlplusVariable._CONNECT_IDENTIFIER);
					}
					Boolean getCommit = (Boolean) ctx.getProperty("script.runner.autocommit.checkbox");
		      		try {
						// Autocommit is turned on only when the property is Boolean TRUE; a null
						// or FALSE value leaves it off. A failure here is logged and does not
						// abort the connect.
						newConnection.setAutoCommit((getCommit == null || getCommit.equals(Boolean.FALSE)) ? false : true);
					} catch (SQLException e) {
						 java.util.logging.Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
					}
				} else {
					// Falls back to a fixed message when the connector reported no ERROR_MESSAGE.
					String failed = connectProperties.get(ConnectionProperty.ERROR_MESSAGE);
					if (failed == null)
						failed = "Unable to establish connection";
					// On the top-level command line or in classic mode, the failure is reported
					// plainly. NO_LONGER_CONNECTED is appended only when no earlier SQL or OS
					// error is set and nolog is not TRUE. Elsewhere, the message is prefixed with
					// CONNECTION_FAILED and formatted as a line error one past the command's start
					// line.
					if (ctx.isCommandLine() && (ctx.getTopLevel() || ctx.isSQLPlusClassic() )) {
							if (ctx.getSqlError() == 0 && ctx.getOsError() == 0 && (ctx.getProperty("script.runner.sqlplus.nolog") == null || !ctx.getProperty("script.runner.sqlplus.nolog").equals(Boolean.TRUE))) { 
								if (!failed.equals("")) failed+= "\n" + ScriptRunnerDbArb.getString("NO_LONGER_CONNECTED");
								else failed = ScriptRunnerDbArb.getString("NO_LONGER_CONNECTED");
							}
							SQLPLUSUtil.report(ctx, failed);
					} else {
						if (!failed.equals("")) failed = ScriptRunnerDbArb.getString("CONNECTION_FAILED") + "\n" + failed;
						else failed = ScriptRunnerDbArb.getString("CONNECTION_FAILED");
						SQLPLUSUtil.report(ctx, ScriptRunnerContext.lineErr(SQLPLUSUtil.cleanCommand(cmd).getStartLine() + 1, "  connect ...", failed, ctx).trim());
					}
					// Runs the WHENEVER handling for the failed command against the previous
					// connection.
					SQLPLUSUtil.doWhenever(ctx, cmd, currentConnection, true);
					if (currentConnection != null && !SQLPLUSUtil.isConnectionClosed(currentConnection) && LockManager.lock(currentConnection))
					{
						try {
							// The "Commit" notice is shown only outside the top-level command line
							// and outside classic mode.
							if ((!ctx.isCommandLine() || !ctx.getTopLevel()) && !ctx.isSQLPlusClassic()) {
								SQLPLUSUtil.report(ctx, "Commit");
							}
						} finally {
							LockManager.unlock(currentConnection);
						}
					}
					// After a failure these session variables are blanked so that prompts and
					// substitutions no longer show the old login.
					ctx.getMap().put(SqlplusVariable._PRIVILEGE.toString(), "");
					ctx.getMap().put(SqlplusVariable._CONNECT_IDENTIFIER.toString(), "");
					ctx.getMap().put(SqlplusVariable._USER.toString(), "");
					ctx.getMap().put(SqlplusVariable._SQL_ID.toString(), "");
					ctx.setCurrentConnection(currentConnection);
					// This reset is to show that we have tried to connect
					ctx.putProperty("script.runner.sqlplus.nolog", true);
				}

				// AUTOTRACE is reset for both outcomes.
				ctx.putProperty("AUTOTRACE_STATE", false);
				ctx.putProperty("AUTOTRACE_TYPE", "NONE");
				// This block runs for both outcomes. Any previous connection is committed and
				// disposed, with a disconnector made from its connector type when one is known.
				// The context's current connection then becomes newConnection, which is null after
				// a failure.
				if(LockManager.lock(currentConnection))
				{
					try
					{
						if(currentConnection != null)
						{
							SQLPLUSUtil.commitConnection(currentConnection);
							disposeConnection(currentConnection, currentConnectorType == null ? null : currentConnectorType.createDisconnector(DisconnectorArgs.create(currentConnection, ctx, cmd)));
						}
						else if(ctx.getBaseConnection() == null)
						{
							ctx.setBaseConnection(newConnection);
						}
						ctx.setCurrentConnection(newConnection);
					}
					finally
					{
						LockManager.unlock(currentConnection);
					}
				}
			}

		}

		private void postProcessConnection(Connection newConnection)
		{

      // PRELIM_AUTH defaults to FALSE so that later checks can compare it without a null test.
      if (ctx.getProperty("script.runner.PRELIM_AUTH") == null)
        ctx.putProperty("script.runner.PRELIM_AUTH", Boolean.FALSE);

			// On success, registers connection details built from the JDBC URL, stores that URL as
			// cli.conn.name, reports any chained warnings under a heading and clears them. A
			// SQLException is only logged, and nolog is set to false in either case.
			if(!ctx.getExited() && (newConnection != null))
			{
				try
				{
					ConnectionDetails cdFinal = new ConnectionDetails(newConnection.getMetaData().getURL());
					cdFinal.setConn(newConnection);

					ConnectionStoreBridge connResolver = ConnectionStoreBridge.getBridge(ctx);
					connResolver.addConnection(cdFinal);
					ctx.putProperty("cli.conn.name", cdFinal.getUrl() );

					SQLWarning sw = newConnection.getWarnings();
					if(sw != null)
					{
						ScriptUtils.report(ctx, Messages.getString(Messages.Key.CONNECTION_WARNINGS));
					}
					// Walks the warning chain through getNextWarning, skipping warnings with no
					// localized message.
					while (sw != null)
					{
						String w = sw.getLocalizedMessage();
						if(w != null)
						{
							ScriptUtils.report(ctx, w);
						}
						sw = sw.getNextWarning();
					}
					newConnection.clearWarnings();
				}
				catch (SQLException e)
				{
					java.util.logging.Logger.getLogger(this.getClass().getName()).log(Level.WARNING,e.getStackTrace()[0].toString(),e);
				}
				ctx.putProperty("script.runner.sqlplus.nolog",false);
			}
		}

    /**
     * Runs only for a new connection. Echo is forced off for the duration and restored in finally,
     * even on the early return. The commandlineconnect flag is consumed once to switch
     * substitution on. Default settings always load. glogin.sql and then login.sql run only when
     * DBConfig.GLOGIN is true and LoginAutoExecPolicy allows them.
     */
    private void processLoginScripts(Connection newConnection)
    {
        if(newConnection != null) {

            Boolean oldEcho = ctx.isEchoOn();
            try {
                // glogin.sql
                SQLPLUSUtil.forceEcho(ctx, false, false);
                Boolean resetToDefault = (Boolean) ctx.getProperty("script.runner.commandlineconnect");
                if(resetToDefault != null && resetToDefault.equals(Boolean.TRUE)) {
                    ctx.putProperty("script.runner.commandlineconnect",Boolean.FALSE);
                    ctx.setSubstitutionOn(true);
                }
                ctx.putProperty("script.runner.sqlplus.nolog", false);
                DefaultSettingsSupport.load(ctx);
                Object glogin = ctx.getProperty("DBConfig.GLOGIN");
                if (glogin != null && ((Boolean) glogin).equals(Boolean.valueOf("true"))) {
                    if (!LoginAutoExecPolicy.shouldRunLoginScripts(ctx)) {
                        return;
                    }
                    // The policy mode stays active just while the two scripts run and is closed by
                    // try-with-resources even if a script throws.
                    try (LoginAutoExecPolicy.ModeScope ignored = LoginAutoExecPolicy.activate(ctx)) {
                        runGLoginSQL(newConnection);
                        runUserLoginSQL(newConnection);
                    }
                }
            } finally {
                SQLPLUSUtil.forceEcho(ctx, oldEcho, true);
            }
        }
    }

    /**
     * Prints nothing after a failure or once the context has exited. The full banner appears only
     * while the cmdline.login property is set, and that property is removed afterwards, so later
     * connects fall to the short branch. There, "Connected." is printed only when PRELIM_AUTH is
     * FALSE and silent mode is off.
     */
    private void reportConnection(Connection newConnection, Map<ConnectionProperty, String> connectProperties)
    {
      if (ctx.getProperty("script.runner.PRELIM_AUTH") == null)
        ctx.putProperty("script.runner.PRELIM_AUTH", Boolean.FALSE);

		if(!ctx.getExited() && (newConnection != null))
		{
			// only on command line
      if (ctx.getProperty("script.runner.cmdline.login") != null)	{

       // The banner is suppressed when optionx or silent mode is set, or when PRELIM_AUTH is true.
       if (ctx.getProperty("script.runner.sqlcl.optionx") == null && ctx.getProperty("script.runner.sqlplus.silent") == null && (ctx.getProperty("script.runner.PRELIM_AUTH") == null || ctx.getProperty("script.runner.PRELIM_AUTH").equals(Boolean.FALSE))) {
            // The last login time is printed only when sqlcl.last.login.time is unset and the
            // connector supplied a non-empty LAST_LOGIN_TIME.
            if ((ctx.getProperty("sqlcl.last.login.time") == null)) {
              String lastLogin = connectProperties.get(ConnectionProperty.LAST_LOGIN_TIME);
              if (lastLogin != null && !lastLogin.isEmpty()) {
            	  ScriptUtils.report(ctx, MessageFormat.format("Last Successful login time: {0}\n", lastLogin));
              }
            }
            String x = ctx.doPromptReplaceSqlplusVar(SqlplusVariable._O_VERSION.toString(),SqlplusVariable._O_VERSION);
            ScriptUtils.report(ctx, MessageFormat.format(Messages.getString(Messages.Key.CONNECTED_TO), x) + "\n");
          }
          // clean up command line options
					ctx.getProperties().remove("script.runner.cmdline.login");
        } else if ((ctx.getProperty("script.runner.PRELIM_AUTH") != null) && ctx.getProperty("script.runner.PRELIM_AUTH").equals(Boolean.FALSE) && ctx.getProperty("script.runner.sqlplus.silent") == null)
					ScriptUtils.report(ctx, MessageFormat.format("{0}.", ScriptRunnerDbArb.getString("CONNECTED")));
		}
	}

    /**
     * Runs the first login.sql that ShowLogin locates, provided the file exists. sqlcli.login.sql
     * is TRUE only while it runs. A file found in the working directory but not on SQLPATH gets a
     * warning on screen and in the error log before it runs.
     */
    private void runUserLoginSQL(Connection conn)
    {
        // Setup the table of paths to look in
        ArrayList<String> logins = ShowLogin.getLocations(ctx, "login.sql", true);

        String loginFile = ShowLogin.firstOrNull(logins);
        if(loginFile != null){
        	File f = new File(loginFile);
        	if(f.exists())
        	{
        		try {
        			ctx.putProperty("sqlcli.login.sql", Boolean.TRUE);
					if(FileUtils.isFileOnCWD(f, ctx) && !FileUtils.isFileOnSQLPATH(f,ctx)) { // file in the current directory but not on SQLPATH: warn
			    		ctx.write(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("SQLPLUS.24"));
			    		ctx.errorLog(ctx.getSourceRef(),oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("SQLPLUS.24"),"");
					}
					runLoginSQLFile(f,conn);
				} finally {
					ctx.putProperty("sqlcli.login.sql", Boolean.FALSE);
				}
        	}
        }
    }

    /**
     * Runs the first glogin.sql that ShowLogin locates, but only if it exists and is readable.
     * sqlcli.glogin.sql is TRUE only while it runs.
     */
    private void runGLoginSQL(Connection conn)
    {
        // Setup the table of paths to look in
        String gloginFile = ShowLogin.firstOrNull(ShowLogin.getLocations(ctx, "glogin.sql", false));
        if(gloginFile != null)
        {
			File file = new File(gloginFile);
			if(file.exists() && file.canRead())
			{
				try{
					ctx.putProperty("sqlcli.glogin.sql", Boolean.TRUE);
				runLoginSQLFile(file,conn);
				} finally {
					ctx.putProperty("sqlcli.glogin.sql", Boolean.FALSE);
				}
			}
		}
    }

    /**
     * Holds the executor for the most recent login script; it is also published to the context as
     * the "runner" property.
     */
    private ScriptExecutor scriptExecutor = null;
    /**
     * Runs a login script as a nested script one level deeper than the caller. It refuses when
     * depth plus a one-off for glogin reaches 20. For example, glogin.sql at depth 19 gives
     * 19+1=20, so MAX_NEST is reported instead. Source ref, the login-file flag and script depth
     * are restored in finally.
     */
    private void runLoginSQLFile(File file,Connection conn)
    {
    	String directoryRemoved = file.getName();
		String prevFile = ctx.getSourceRef();
		// Used only in the "No ... found" message, falling back to "login.sql" if the canonical
		// path cannot be resolved.
		Object gloginFile = "login.sql";
		try {
			gloginFile = file.getCanonicalPath();
		} catch (IOException ioe) {
            java.util.logging.Logger.getLogger(this.getClass().getName()).log(Level.WARNING, ioe.getStackTrace()[0].toString(), ioe);
		}

	    if(FileUtils.isFileOnCWD(file, ctx) && !FileUtils.isFileOnSQLPATH(file,ctx)) { // file in the current directory but not on SQLPATH
	    		ctx.putProperty("LOGIN_FILE_ON_CWD", Boolean.TRUE);
	    }
 		Integer localDepth = 0;
		try {
			// When not at top level keep the current script depth
			if(!ctx.getTopLevel() && ctx.getProperty("script.runner.script_depth") != null)
			{
				localDepth = (Integer)ctx.getProperty("script.runner.script_depth");
			} else {
				localDepth = 1;
			}
			int oneOff = 0;
			String theName = "";
			String theGLogin = ShowLogin.firstOrNull(ShowLogin.getLocations(ctx, "glogin.sql", false));
            if (theGLogin != null) {
				// Takes the later of the last "/" and the last "\\", so either separator style
				// works. For example, "/opt/x/glogin.sql" yields "glogin.sql".
				int slash = theGLogin.lastIndexOf("/");
				int bslash = theGLogin.lastIndexOf("\\");
				if (slash > bslash)
					bslash = slash;// use whichever is farthest to the right
				if (bslash != -1)// get just filename without dir
					theName = theGLogin.substring(bslash + 1);
				else
					theName = theGLogin; // handle no path
            }
            // The comparison uses only file names, so any script called glogin.sql gets the extra
            // one level.
            if (directoryRemoved != null && directoryRemoved.equals(theName))
				oneOff = 1;

			if(localDepth.intValue()+oneOff<20)
			{
				ctx.putProperty("sqlplus.login.file", Boolean.TRUE);
				scriptExecutor = new ScriptExecutor(new FileInputStream(file),conn);
				ctx.putProperty("runner", scriptExecutor);
				scriptExecutor.setOut(out);
				boolean localTopLevel = ctx.getTopLevel();
				// The script runs as non-top-level with the depth increased by one; both values
				// are put back afterwards.
				ctx.setTopLevel(false);
 				ctx.putProperty("script.runner.script_depth",localDepth.intValue()+1);
				scriptExecutor.setScriptRunnerContext(ctx);
		    	String pathval = file.getCanonicalPath();

				ctx.setSourceRef(pathval);
				// The executor's directory is the canonical path up to its last separator.
				int separatorIndex = pathval.lastIndexOf(File.separator);
				pathval = pathval.substring(0, separatorIndex);
				scriptExecutor.setDirectory(pathval);
				// Always push and pop in a finally block
				@SuppressWarnings("unchecked")
				ArrayList<String> scrArrayList;
				try {
					  //  Add file to the array
					scrArrayList = (ArrayList<String>) ctx.getProperty("script.runner.appinfo.arraylist");
					// The script name is pushed onto the appinfo list, and appinfo reports the
					// innermost script together with the current nesting count.
					scrArrayList.add(directoryRemoved);
					ctx.putProperty("script.runner.appinfo.arraylist", scrArrayList);
				    // last on the list is current
	                if(!scrArrayList.isEmpty())
	                  AppinfoSetting.setAppinfo(ctx,ctx.getCurrentConnection(),scrArrayList.get(scrArrayList.size() - 1),scrArrayList.size());

					scriptExecutor.run();

				} finally {
					ctx.setTopLevel(localTopLevel);
					conn = scriptExecutor.getScriptRunnerContext().getCurrentConnection();
					// Pop the current file from the list
					scrArrayList = (ArrayList<String>) ctx.getProperty("script.runner.appinfo.arraylist");
					// Pops the same entry. With the list empty, appinfo returns to the product
					// name with a count of 0.
					if(!scrArrayList.isEmpty()) scrArrayList.remove(scrArrayList.size()-1);
					ctx.putProperty("script.runner.appinfo.arraylist", scrArrayList);
	                if(!scrArrayList.isEmpty())
	                    AppinfoSetting.setAppinfo(ctx, ctx.getCurrentConnection(),scrArrayList.get(scrArrayList.size() - 1),scrArrayList.size());
	                else
	                    AppinfoSetting.setAppinfo(ctx, ctx.getCurrentConnection(), SQLPLUSUtil.getProductName(), 0);
				}
			} else {
          // In classic mode the nesting message carries no command text; otherwise it is a line
          // error that quotes the command.
          if (ctx.getProperty("classicmode") != null && Boolean.parseBoolean(ctx.getProperty("classicmode").toString()))
            SQLPLUSUtil.report(ctx, ScriptRunnerDbArb.getString("MAX_NEST_CLASSIC")); // classic message has no command in it
          else
            SQLPLUSUtil.report(ctx, ScriptRunnerContext.lineErr(cmd.getStartLine()+1, cmd.getSQLOrig(), ScriptRunnerDbArb.getString("MAX_NEST"),ctx));
			}

		}  catch (FileNotFoundException e) {
			// A missing file and any other I/O failure are reported with the same message.
			SQLPLUSUtil.report(ctx, "No "+gloginFile+" found"); 
		}
		catch (IOException e) {
			SQLPLUSUtil.report(ctx, "No "+gloginFile+" found");
		}
		 finally
		{
			ctx.setSourceRef(prevFile);
			ctx.removeProperty("sqlplus.login.file");
			ctx.putProperty("script.runner.script_depth",localDepth);
		}
    }



		/**
		 * Holds the state for one candidate connector. The field initializers read the processor's
		 * propertyValues and commandProperties when the object is built, so each candidate edits
		 * its own values and error list. matches is set only by findMatchedConnector.
		 */
		private class ConnectorInfo
		{
			ConnectorInfo(ConnectorType connectorType)
			{
				this.connectorType			 = connectorType;
			}

			ConnectorType connectorType;
			/**
			 * Relies on propertyValues being non-null; connect reaches findMatchedConnector only
			 * in that case.
			 */
			PropertyValues connectorPropertyValues = propertyValues.createCopy();
			Set<Property<?>> connectorCommandProperties = new HashSet<>(commandProperties);
			List<String> connectorErrorMessages = new ArrayList<>();
			boolean matches;
		}

		/**
		 * The same list instance that handleEvent prints after processing.
		 */
		private final List<String> errorMessages;
		private final ParsedCommand parsedCommand;
		private final ConnectionContext connectionContext;
		private final ConnectorTypeCache connectorTypeCache;
		private Set<Property<?>> commandProperties;
		private PropertyValues propertyValues;

	}

}
