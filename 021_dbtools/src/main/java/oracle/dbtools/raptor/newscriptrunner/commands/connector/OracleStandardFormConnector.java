/*
 * Builds Oracle JDBC connections for the script runner's standard-form connect. createConnection
 * assembles one Properties bag from the program name, global connection properties, user,
 * password, role, plugin extras and the tnsnames directory, then passes it to the subclass's
 * createOracleStandardFormConnection. logConnectionURL makes the actual attempt through
 * lowLevelConnect. It prompts for a new password on error 28001, falls back to a prelim_auth login
 * for admin roles, and appends failure text to the caller's urlMessage list.
 * completeConnectionDetails prompts for missing fields and retries, and prepareConnection tunes a
 * new connection afterwards. authPlugin must be installed before createConnection runs for its
 * properties to apply.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.newscriptrunner.ConnectionDetails;
import oracle.dbtools.raptor.newscriptrunner.IGetPromptedPasswordFieldsProvider;
import oracle.dbtools.raptor.newscriptrunner.ResetPasswordHelper;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectPlugin;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectProperties;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;
import oracle.dbtools.raptor.utils.TNSHelper;
import oracle.dbtools.util.Pair;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.datasource.OracleDataSource;

public abstract class OracleStandardFormConnector extends StandardFormConnector {
	/**
	 * Set by installPlugin; when non-null, its additional properties are applied last in
	 * processAuthentication, so they override any same-named key set earlier.
	 */
	private ConnectPlugin authPlugin;
	/**
	 * Roles in this set are sent as internal_logon; any other "as <role>" text is appended to the
	 * user name instead.
	 */
	protected static final Set<String> ADMIN_ROLES =
        Set.of(
            "SYSASM",
            "SYSBACKUP",
            "SYSDBA",
            "SYSDG",
            "SYSKM",
            "SYSOPER",
            "SYSRAC");
	private static final String AS = "as";
	
    /**
     * Matches case-insensitively by upper-casing the input, so "sysdba" and "SysDba" both match
     * SYSDBA.
     */
    static boolean isValidRole(String role) {
       return ADMIN_ROLES.contains(role.toUpperCase()); 
        
    }
	
	protected OracleStandardFormConnector(ConnectorArgs args) {
		super(args);
		// When no URL was given, the URL of the current connection is reused, so a connect that
		// names only credentials targets the same database.
		String url = properties.getValueOf(URLProperty.URL);
		if (url == null) {
			properties.setValueOf(URLProperty.URL, ctx.getService(ConnectionContext.class).getCurrentPropertyValues()
					.getValueOf(URLProperty.URL));
		}
	}

	protected final void installPlugin(ConnectPlugin addin) {
		this.authPlugin = addin;
	}

	protected abstract ConnectionRec createOracleStandardFormConnection(final List<String> urlMessage,
			final String connectDB, final Properties props);

	protected abstract void configureDataSource(OracleDataSource dataSource, String url, Properties props)
			throws SQLException;

	@Override
	protected ConnectionRec createConnection(final List<String> urlMessage, String connectName,
			final TextSecret connectPassword, final String connectDB, final String role) {
		// Each later step uses setProperty, so it replaces earlier values: global properties can
		// override the program name, and authentication and tns_admin override both.
		Properties props = new Properties();
		props.setProperty("v$session.program", SQLPLUSUtil.getProductName());
		Properties globalProps = (Properties) this.ctx.getProperty("sqlcl.global.conn.props");
		if (globalProps != null) {
			for (String key : globalProps.stringPropertyNames()) {
				props.setProperty(key, globalProps.getProperty(key));
			}
		}

		this.processAuthentication(connectName, connectPassword, role, props);
		String tnsnamesDir = TNSHelper.getTnsnamesDir();
		if (tnsnamesDir != null) {
			props.setProperty("oracle.net.tns_admin", tnsnamesDir);
		}

		return this.createOracleStandardFormConnection(urlMessage, connectDB, props);
	}

	private void processAuthentication(final String connectName, final TextSecret connectPassword, final String role,
			Properties props) {
		// The password is only set when the secret holds a value, so a missing password leaves no
		// "password" key for the driver.
		if ((connectPassword != null && connectPassword.isPresent())) {
			// Properties are better to have a String password - there's nothing we can do
			// about this
			// easily, so let's do it here.
			props.setProperty("password", connectPassword.<String>map(String::new));
		}

		if ((connectName != null) && (connectName.length() > 0)) {
			// Example: name "scott" with role "as myrole" gives user "scott as myrole", while role
			// "as SYSDBA" leaves user "scott" and is handled by the block below.
			String altered = connectName;
			// a role that is not an admin role stays part of the user name

			if (role != null && role.length() > 1) {
				// The first word must be "as" (any case) and the rest is the role; a role of one
				// character or fewer is ignored.
				String[] retVal = SQLPLUSUtil.nextWordAndRest(role);
				String asVal = retVal[0].trim();
				String roleVal = retVal[1].trim();
				if ((asVal.equalsIgnoreCase(AS)) && (!(isValidRole(roleVal)))) {
					altered += " as " + roleVal.toLowerCase();
				}
			}
			props.setProperty("user", altered);
		}
		if (role != null && role.length() > 1) {
			String[] retVal = SQLPLUSUtil.nextWordAndRest(role);
			String asVal = retVal[0].trim();
			String roleVal = retVal[1].trim();
			if ((asVal.equalsIgnoreCase(AS)) && (isValidRole(roleVal))) {
				// The role is stored as typed after trimming, for example "sysdba" stays lower
				// case, since isValidRole only upper-cases for the comparison.
				props.setProperty("internal_logon", roleVal);
			}
		}
		if (authPlugin != null) {
			Properties additionalProperties = authPlugin.getAdditionalProperties();
			for (String key : additionalProperties.stringPropertyNames()) {
				props.setProperty(key, additionalProperties.getProperty(key));
			}
		}
	}

	@Override
	protected void prepareConnection(final Connection newConnection) {
		if (newConnection instanceof OracleConnection) {
			// Prefetch is the "arraysize" setting raised to at least 50, so an arraysize of 15
			// gives 50 and 200 gives 200; failures are only logged.
			if (this.supportsDefaultRowPrefetch()) {
				try {
					int pref = 0;

					try {
						pref = ((Integer) this.ctx.getProperty("arraysize")).intValue();
					} catch (NumberFormatException e) {
					}

					((OracleConnection) newConnection).setDefaultRowPrefetch(Math.max(pref, 50));
				} catch (SQLException e) {
					Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(),
							e);
				}
			}

			// Reads the current user's last login from dba_users and passes it on through
			// propertyConsumer as LAST_LOGIN_TIME.
			String lastLoginTime = DBUtil.getInstance(newConnection).executeReturnOneCol(
					"select INITCAP(TO_CHAR(last_login ,'DY MON DD YYYY HH24:MI:SS TZH:TZM')) from dba_users where username=USER");
			this.propertyConsumer.accept(ConnectionProperty.LAST_LOGIN_TIME, lastLoginTime);
		}

	}

	@Override
	protected boolean completeConnectionDetails(final Connection conn, final ConnectionDetails cd) {
		if (cd == null) {
			// Without connection details nothing is prompted or attempted, and the caller is told
			// to continue.
			return true;
		} else {
			String totalErrors;
			// The first pass prompts only if a field is missing or there is no slash; later passes
			// always prompt, with the retry flag set.
			for (int ii = 0; ii < 3; ++ii) {
				// only ask for 3 fields if we really have to
				if ((ii != 0) || ((cd.getSlash() == -1) || (cd.getConnectName() == null)
						|| (cd.getConnectPassword() == null) || (cd.getConnectDB() == null))) {
					ConnectionDetails threeFields = ctx.getConnectFieldsProvider().get3Fields(ctx, cd, ii > 0);
					if (threeFields == null) {
						return false;
					}

					cd.cloneFrom(threeFields);
				}
				totalErrors = "";
				ArrayList<String> urlMessage = new ArrayList<String>();
				Boolean threeTimes = (Boolean) ctx.getProperty("script.runner.threetimes");
				if (threeTimes == null) {
					threeTimes = Boolean.FALSE;
				}

				// Without "script.runner.threetimes" set to true, the loop ends after the first
				// prompt and no attempt is made here; with it, the third pass prompts and then
				// ends without attempting.
				if ((ii == 2) || (threeTimes.equals(Boolean.FALSE))) {
					break;
				}

				Connection myconn = getNewConnection(urlMessage, cd.getConnectName(), cd.getConnectPassword(),
						cd.getConnectDB(), cd.getRole());
				if (myconn != null) {
					cd.setConnection(myconn);
					break;
				} else {
					// In non-classic mode all messages are joined; in SQL*Plus classic mode only
					// the first non-empty one is kept.
					for (String outln : urlMessage) {
						if (!ctx.isSQLPlusClassic()) {
							totalErrors = totalErrors + outln;
							continue;
						}

						if ((outln != null) && (!outln.equals(""))) {
							totalErrors = outln;
							break;
						}
					}

					SQLPLUSUtil.doWhenever(ctx, cmd, conn, true);
					// The WHENEVER handling may end the session, in which case no failure message
					// is reported.
					if (ctx.getExited()) {
						return true;
					}

					if (!ctx.isCommandLine() || !ctx.getTopLevel()) {
						SQLPLUSUtil.report(ctx,
								ScriptRunnerContext.lineErr(this.cmd.getStartLine() + 1, this.cmd.getSQLOrig(),
										ScriptRunnerDbArb.format("CONNECTION_FAILED_RETRY_ARG",
												("Z" + totalErrors).trim().substring(1)),
										ctx).trim());
					} else {
						SQLPLUSUtil.report(ctx, ("Z" + totalErrors).trim().substring(1));
					}
				}
			}

			return true;
		}
	}

	protected boolean supportsDefaultRowPrefetch() {
		return true;
	}

	protected Connection logConnectionURL(List<String> urlMessage, String username, String URLString, Properties props,
			boolean tryPrelim) throws Throwable {
		return logConnectionURL(urlMessage, username, URLString, props, tryPrelim, true);
	}

	protected Connection logConnectionURL(List<String> urlMessage, String username, String URLString, Properties props,
			boolean tryPrelim, boolean doLog) throws Throwable {
		// feedback and user are only read on the failure path; a successful first connect returns
		// without adding anything to urlMessage.
		String feedback = null;
		String user = "";
		boolean prelimAuthThrown = false;
		Connection conn = null;
		if (doLog) {
			Logger.getLogger(this.getClass().getName()).log(Level.INFO,
					ScriptRunnerDbArb.format("CONNECTING", URLString));
		}

		feedback = ScriptRunnerDbArb.getString("NO_ERROR");
		try {
			try {
				conn = lowLevelConnect(URLString, props);
			} catch (SQLException e) {
				// Only error 28001 (expired password) is handled here; every other SQLException
				// goes to the outer catch.
				if (e.getErrorCode() != 28001) {
					throw e;
				}
				// password has expired
				SQLPLUSUtil.report(ctx, e.getLocalizedMessage());
				IGetPromptedPasswordFieldsProvider passProvider = ctx.getPasswordFieldsProvider();
				// Without a password provider, conn stays null and no exception is raised, so the
				// method returns null.
				if (passProvider != null) {
					Pair<String, String> passPair = passProvider.passwordGetPassword(ctx, username + "donotdisplay",
							username);
					if (passPair == null || passPair.first() == null) {
						throw e;
					}
					// The reconnect uses a data source built for the new user and password,
					// configured through the subclass as in lowLevelConnect.
					conn = new ResetPasswordHelper().resetAndReconnect(ctx, username, URLString, props,
							passPair.first(), e, (u, p) -> createDataSource(u, p).getConnection());
				}
			}
			// Clears any prelim_auth flag left from an earlier connect once a normal connect, or a
			// password-reset reconnect, has completed.
			ctx.putProperty("script.runner.PRELIM_AUTH", Boolean.FALSE);
		} catch (Throwable e) {
			// Localized message first, then the plain message, and finally an empty string, so
			// feedback is never null below.
			feedback = e.getLocalizedMessage();
			if (feedback == null) {
				feedback = e.getMessage();
			}

			if (feedback != null) {
				feedback = feedback.trim();
			} else {
				feedback = "";
			}
			user = props.getProperty("user");
			if (user == null) {
				user = "";
			}

			try {
				// Prelim_auth is only tried for a command-line CONNECT statement with tryPrelim
				// set; otherwise the error is rethrown, and the finally block still records its
				// message.
				if (!tryPrelim || !ctx.isCommandLine()
						|| !cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_CONNECT)) {
					throw e;
				}

				String internalLogin = props.getProperty("internal_logon");
				boolean usePrelimAuth = false;
				if (e instanceof SQLException) {
					int errCode = ((SQLException) e).getErrorCode();
					// The fallback needs both one of these three error codes and an admin role
					// already placed in internal_logon by processAuthentication.
					boolean checkErrCode = (errCode == 1033) || (errCode == 1034) || (errCode == 1090);
					boolean hasAdminRole = (internalLogin != null) && (isValidRole(internalLogin));
					usePrelimAuth = (checkErrCode && hasAdminRole);
				}

				if (usePrelimAuth) {
					// copy user and password (if supplied), then set prelim_auth and internal_logon
					Properties duplicateProperties = new Properties();
					String userName = props.getProperty("user");
					if (userName != null) {
						duplicateProperties.setProperty("user", userName);
					}
					String password = props.getProperty("password");
					if (password != null) {
						duplicateProperties.setProperty("password", password);
					}
					duplicateProperties.setProperty("prelim_auth", "true");
					duplicateProperties.setProperty("internal_logon", internalLogin);
					try {
						conn = DriverManager.getConnection(URLString, duplicateProperties);

						try {
							Logger.getLogger(this.getClass().getName()).log(Level.INFO,
									"(prelim auth) conn.isClosed()=" + conn.isClosed());
						} catch (SQLException ee) {
							Logger.getLogger(this.getClass().getName()).log(Level.INFO,
									"(prelim auth) conn.isClosed()_exception", ee);
						}
						// Records that the session is prelim_auth and keeps the code of the error
						// that caused it.
						ctx.putProperty("script.runner.PRELIM_AUTH", Boolean.TRUE);
						ctx.putProperty("PRELIMAUTHPREERROR", ((SQLException) e).getErrorCode());

						if (ctx != null) {
							ctx.putProperty("cli.conn.url", URLString);
							ctx.putProperty("cli.conn.props", ConnectProperties.of(props));
						}

					} catch (Throwable t2) {
						// When prelim_auth also fails, the original error is recorded here first,
						// and the finally block then adds a second entry with the prelim_auth
						// error and the " prelim_auth" user suffix.
						if (doLog) {
							if (!ctx.isSQLPlusClassic()) {
								urlMessage.add(ScriptRunnerDbArb.format("URL_MESSAGE", user, URLString, feedback));
							} else {
								SQLPLUSUtil.classicUrlMessageAdd(urlMessage, user, URLString, feedback);
							}
						}

						feedback = "";
						feedback = t2.getLocalizedMessage();
						if (feedback == null) {
							feedback = e.getMessage();
						}

						if (feedback != null) {
							feedback = feedback.trim();
						} else {
							feedback = "";
						}
						prelimAuthThrown = true;
						throw t2;
					}
				}

			} finally {
				// After a successful prelim_auth connect, feedback still holds the original error,
				// so a message is recorded even though a connection is returned.
				if ((feedback != null) && (!feedback.equals(""))) {
					user = props.getProperty("user");
					if (user == null) {
						user = "";
					}

					if (prelimAuthThrown) {
						user = user + " prelim_auth";
					}

					if (doLog) {
						if (!ctx.isSQLPlusClassic()) {
							urlMessage.add(ScriptRunnerDbArb.format("URL_MESSAGE", user, URLString, feedback));
						} else {
							SQLPLUSUtil.classicUrlMessageAdd(urlMessage, user, URLString, feedback);
						}
					}
				}

			}

		}

		return conn;
	}

	/**
	 * Do the bare minimum to obtain a connection: no marker manipulation and no
	 * extra baggage. REST URLs go through the DriverManager, all others through
	 * an Oracle data source.
	 * 
	 * @param urlin connection URL
	 * @param props Properties object which contains in user the username, and in
	 *              password the password
	 * @return raw connection
	 * @throws SQLException if something goes wrong
	 */
	private Connection lowLevelConnect(String urlin, Properties props) throws SQLException {

		// URLs starting with "http:" or "https:" get the "jdbc:oracle:orest@" prefix only when
		// "script.runner.jline" is set.
		String url = urlin;
		if (ctx.getProperty("script.runner.jline") != null) {
			if (url != null) {
				if (url.startsWith("http:") || url.startsWith("https:")) {
					url = "jdbc:oracle:orest@" + url;
				}
			}
		}
		// http needs a trailing '/'
		if (url != null) {
			if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("jdbc:oracle:orest")) {
				if (!url.endsWith("/") && (url.indexOf('?') == -1)) {
					// only when there are no query params
					url += "/";
				}
			}
		}

		if (ctx != null) {
			// The final URL and properties are stored on the context before connecting, so they
			// are present even if the connect then fails.
			ctx.putProperty("cli.conn.url", url);
			ctx.putProperty("cli.conn.props", ConnectProperties.of(props));
		}

		boolean doDebug = false;
		if (url != null) {
			if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("jdbc:oracle:orest")) {
				doDebug = true;
				if (url.startsWith("jdbc:oracle:orest")) {

				}
			}
		}
		// orest and nucleo URLs go through DriverManager; every other URL goes through a data
		// source configured by the subclass.
		Connection forReturn = ((!url.startsWith("jdbc:oracle:orest")) && (!url.startsWith("jdbc:oracle:nucleo")))
				? createDataSource(url, props).getConnection()
				: DriverManager.getConnection(url, props);
		if (doDebug) {
			oracle.dbtools.util.Logger.info(getClass(), "Connection got, class:" + forReturn.getClass());
		}

		return forReturn;
	}

	private OracleDataSource createDataSource(String url, Properties props) throws SQLException {
		OracleDataSource dataSource = new oracle.jdbc.datasource.impl.OracleDataSource();

		// Work on a copy of the properties
		Properties filteredProps = new Properties();
		// The subclass gets a copy, so anything configureDataSource removes or changes does not
		// affect the caller's props, which are still used for messages and prelim_auth.
		filteredProps.putAll(props);

		configureDataSource(dataSource, url, filteredProps);
		return dataSource;
	}

}
