package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.dbtools.common.utils.WalletUtils;
import oracle.dbtools.core.connections.helpers.ora.BaseOracleConnectionHelper;
import oracle.dbtools.raptor.newscriptrunner.ConnectionDetails;
import oracle.dbtools.raptor.newscriptrunner.SqlnetInstance;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.net.NetCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.net.NetEntries;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;
import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;
import oracle.jdbc.datasource.OracleDataSource;

/**
 * Connects with an Oracle connect identifier, trying an LDAP template, tnsnames entries, net
 * shortcuts and Kerberos in turn, or local fallbacks when no identifier is given.
 */
public class OracleConnector extends OracleStandardFormConnector {

	private static final String ENTRY = "#ENTRY#";
    private static final String LDAPCON = "LDAPCON";
	private static final String ORACLE_HOME = "ORACLE_HOME";
    private static final String ORACLE_SID = "ORACLE_SID";
	private static final String THIN_DRIVER_BEQ_URL = "jdbc:oracle:thin:@(DESCRIPTION=(LOCAL=YES)(ADDRESS=(PROTOCOL=beq))";
	private static final String THIN_DRIVER_PREFIX = "jdbc:oracle:thin:@";

    public OracleConnector(ConnectorArgs args) {
        super(args);
    }

    @Override
    protected String resolveConnectIdentifier(ConnectionDetails cd) {
        // if an Oracle database beq connection is being made by a thin JDBC driver url
        // we need the ORACLE_SID passed in to the built in sql net url
        if (isBequeathConnection(cd)) {
            // A bequeath connection uses ORACLE_SID as its identifier when set.
            String oracleSid = getOracleSid();
            if (oracleSid != null && !oracleSid.isBlank()) {
                return oracleSid;
            }
        }
        return super.resolveConnectIdentifier(cd);
    }

	@Override
	protected ConnectionRec createOracleStandardFormConnection(List<String> urlMessage, String connectDB,
			Properties props) {
		String connectName = props.getProperty("user");
		Connection myconn = null;
		String successfulAttempt = null;
		// With no identifier under jline, TWO_TASK (LOCAL on Windows) stands in, as in SQL*Plus.
		if ((connectDB == null || connectDB.isEmpty()) && ctx.getProperty("script.runner.jline")!=null) {
			String envToCheck = "TWO_TASK";
			if (System.getProperty("os.name").toLowerCase().indexOf("win")>=0) {
				envToCheck = "LOCAL";
			}
			String envValue = System.getenv(envToCheck);
			if (envValue!=null && !envValue.isEmpty()) {
				connectDB = envValue;
			}
		}
		if (connectDB != null && !connectDB.isEmpty()) {
			int match = -1;
			ArrayList<TCPTNSEntry> myTCPEntry = null;
			String preExpand = null;
			// LDAP goes first; the tnsnames and shortcut lookups run only when it gives no
			// connection.
			myconn = getConnectionWithLDAP(urlMessage, connectDB, props, myconn, connectName);
			if (myconn == null) {
				String tnsProp = props.getProperty("oracle.net.tns_admin");
				// An explicit oracle.net.tns_admin property skips the local tnsnames search,
				// leaving the identifier to the driver.
				if (tnsProp == null || tnsProp.isEmpty()) {
					myTCPEntry = TNSHelper.getTNSEntries();
					if (myTCPEntry != null) {
						for (int i = 0; i < myTCPEntry.size(); i++) {
							if (myTCPEntry.get(i).getName().equalsIgnoreCase(connectDB)) {
								// Only an exact name match sets preExpand, so that entry's spec
								// URL is used without instance expansion; a domain-stripped match
								// leaves it null and the URL is expanded.
								preExpand = connectDB;
								match = i;
								break;
							}
						}
					}
					if (match == -1) {
						// Identifiers with a slash, backslash or colon are taken as connect
						// strings, not entry names, so no domain stripping is tried. For example,
						// "orcl.example.com" and an entry "ORCL.world" both reduce to "orcl" and
						// match.
						if (!connectDB.contains("/") && !connectDB.contains("\\") && !connectDB.contains(":")) {
							String connectDBnoDot = connectDB;
							// allow a name to match an entry ignoring the domain part
							int indexdot = connectDBnoDot.indexOf(".");
							if (indexdot!=-1) {
								connectDBnoDot = connectDBnoDot.substring(0,indexdot);
							}
							if (myTCPEntry!=null) {
								for (int i = 0; i < myTCPEntry.size(); i++) {
									String theEntry = myTCPEntry.get(i).getName();
									int indexdot2 = theEntry.indexOf(".");
									if (indexdot2!=-1) {
										theEntry = theEntry.substring(0,indexdot2);
									}
									if (theEntry.equalsIgnoreCase(connectDBnoDot)) {
										match = i;
										break;
									}
								}
							}
						}
					}
				}
				// The shortcut result is returned at once, even when it is null, so Kerberos and
				// the plain attempt are skipped once a shortcut name is found.
				if (match==-1 && ctx.isCommandLine() && NetCommand.isShortcutLookupEnabled(ctx)) {
					String netVal = NetEntries.getInstance().get(connectDB);
					if (netVal!=null) {
						myconn = getConnection(urlMessage, props, netVal,
								connectName, true);
						// Return the result of the shortcut lookup
						return new ConnectionRec(myconn, successfulAttempt);
					}
				}
			}
			if (myconn == null) {
				myconn = getConnectionWithKerberos(connectDB, props);
			}
			if (myconn == null) {
				if (match == -1) {
					myconn = getConnection(urlMessage, props, connectDB, connectName, true);
				} else {
					String specUrl = myTCPEntry.get(match).getSpecUrl();
					myconn = getConnection( urlMessage, props, specUrl,
							connectName, preExpand == null || preExpand.isEmpty());
				}
			}			
		} else {
			try {
				// No connectDB. See if we can connect with beq, beq thick or tcp local of machine.
				try {
					// Each local fallback swallows its own failure so the next one still runs;
					// ThreadDeath is always rethrown so a thread stop is not lost.
					if (Boolean.TRUE.equals(ctx.getProperty("DBConfig.USE_THICK_DRIVER"))) {
						String url = "jdbc:oracle:oci8:@";
						myconn = logConnectionURL(urlMessage, connectName, url, props, true, true);
					}
				} catch (ThreadDeath t) {
					throw t;
				} catch (Throwable e) {
				}

				String oracleSid = getOracleSid();
				// Bequeath connection with the thin JDBC driver for an admin role without user or password.
				if (myconn == null) {
					try {
						String adminRole = props.getProperty("internal_logon");
						// Thin bequeath is used only for a valid admin role with neither user nor
						// password, and needs both ORACLE_SID and ORACLE_HOME.
						if (adminRole != null && isValidRole(adminRole) && props.getProperty("user") == null
								&& props.getProperty("password") == null) {
							String oracleHome = System.getProperty("ORACLE_HOME");
						    if (oracleHome == null) {
		                        oracleHome = System.getenv("ORACLE_HOME");
		                        if (oracleHome != null) {
						            System.setProperty(ORACLE_HOME, oracleHome);
		                        } 
		                    }
                            if (oracleSid != null && !oracleSid.isBlank() && oracleHome != null && !oracleHome.isBlank()) {
                                StringBuilder sb = new StringBuilder(THIN_DRIVER_BEQ_URL);
                                sb.append("(ENVS=" + ORACLE_HOME + "=" + oracleHome + "," + ORACLE_SID + "=" + oracleSid + "))");
                                String url = sb.toString();
                                // This setting stays in props, so the localhost attempt below also
                                // sees it.
                                props.setProperty("oracle.net.authentication_services", "(BEQ)");
								myconn = logConnectionURL(urlMessage, connectName, url, props, true, true);
							}
						}
					} catch (ThreadDeath t) {
						throw t;
					} catch (Throwable e) {
					}
				}
				// try localhost tcp
				try {
					if (myconn == null && (oracleSid != null && !oracleSid.isEmpty())) {
						String url = "jdbc:oracle:thin:@127.0.0.1:1521:" + oracleSid;
						myconn = logConnectionURL(urlMessage, connectName, url, props, true);
					}
				} catch (ThreadDeath t) {
					throw t;
				} catch (Throwable e) {
				}
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable e) {
				myconn = null;
			}
		}
		return new ConnectionRec(myconn, successfulAttempt);
	}

	/**
	 * Prefers the system property; a non-blank environment value is copied into it. The result may
	 * be null or blank, so callers check both.
	 */
	private String getOracleSid() {
                String oracleSid = System.getProperty(ORACLE_SID);
                if (oracleSid == null || oracleSid.isBlank()) {
                    oracleSid = System.getenv(ORACLE_SID);
                    if (oracleSid != null && !oracleSid.isBlank()) {
                        System.setProperty(ORACLE_SID, oracleSid);
                    }
                }
		return oracleSid;
	}

    /**
     * True when a slash was recorded with neither user nor identifier.
     */
    private boolean isBequeathConnection(ConnectionDetails cd) {
        return cd != null && cd.getSlash() != -1
                && (cd.getConnectName() == null || cd.getConnectName().isBlank())
                && (cd.getConnectDB() == null || cd.getConnectDB().isBlank());
    }

	private Connection getConnectionWithKerberos(String connectDB, Properties props) {
		Connection conn = null;
		String authenticationServices = props != null ? props.getProperty("oracle.net.authentication_services", "") : "";
		boolean isKerberos = authenticationServices!=null && authenticationServices.contains("KERBEROS5");
		boolean nativeKerberos = (Boolean.parseBoolean(System.getProperty("sun.security.jgss.native")));
		boolean isWindows = (File.separator.equals("\\"));
		// Native Kerberos is tried only on Windows, with KERBEROS5 requested and native JGSS on.
		// Any failure leaves its message in the context and returns null.
		if (isKerberos && nativeKerberos && isWindows) {
			try {
				String url = connectDB.startsWith(THIN_DRIVER_PREFIX) ? connectDB :  THIN_DRIVER_PREFIX + connectDB;
				OracleDataSource dataSource = new oracle.jdbc.datasource.impl.OracleDataSource();
				Properties filteredProps = new Properties();
				// The data source gets a copy of props, not the caller's object.
				filteredProps.putAll(props);
				configureDataSource(dataSource, url, filteredProps);
				return BaseOracleConnectionHelper.kerberosConnection(dataSource);
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable ee) {
				ctx.putProperty("sqldev.last.err.message.forsqlcode", ee.getMessage());
			}
		}
		return conn;
	}

	private Connection getConnectionWithLDAP(List<String> urlMessage, String connectDB, Properties props,
			Connection myconn, String connectName) {
		String tryLDAP = null;
		// A template counts only if it contains #ENTRY#; the context property wins over the
		// LDAPCON environment variable.
		if (ctx.getProperty("script.runner.ldapcon") != null && ((String)ctx.getProperty("script.runner.ldapcon")).contains(ENTRY)) {
			tryLDAP = ((String)ctx.getProperty("script.runner.ldapcon")).replace(ENTRY,connectDB);
		}
		if (tryLDAP==null && System.getenv(LDAPCON)!=null && System.getenv(LDAPCON).contains(ENTRY)) {
			tryLDAP = System.getenv(LDAPCON).replace(ENTRY,connectDB);
		}
		if (tryLDAP!=null) {
			try {
				myconn = logConnectionURL(urlMessage, connectName, tryLDAP, props, true);
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable e) {
			}
		}
		return myconn;
	}
	
	private Connection getConnection(List<String> urlMessage, Properties props, String spec, String connectName, boolean expand) {
		Connection myconn;
		// A spec that already has a URL stub is used as is. Otherwise a thin or oci8 prefix is
		// added; for example, "host:1521/svc" with expand false gives
		// jdbc:oracle:thin:@host:1521/svc.
		if (SQLPLUSUtil.hasUrlStub(spec)) {
			try {
				myconn = logConnectionURL(urlMessage, connectName, spec, props, true);
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable ee) {
				myconn = null;
				// On failure the message is kept for SQLCODE reporting and null is returned.
				ctx.putProperty("sqldev.last.err.message.forsqlcode", ee.getMessage());
			}
		} else {
			try {
				String url = getConnectURL(spec, expand);
				myconn = logConnectionURL(urlMessage, connectName, url, props, true);
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable e) {
				myconn = null;
				ctx.putProperty("sqldev.last.err.message.forsqlcode", e.getMessage());
			}
		}
		return myconn;
	}

	private String getConnectURL(String spec, boolean expand) {
		StringBuilder sb = new StringBuilder();
		boolean useOci = Boolean.TRUE.equals(ctx.getProperty("DBConfig.USE_THICK_DRIVER"));
		sb.append(useOci? "jdbc:oracle:oci8:@" : "jdbc:oracle:thin:@");
		sb.append(expand ? SqlnetInstance.expandForInstance(spec) : spec);
		return sb.toString();
	}

	@Override
	protected void configureDataSource(OracleDataSource datasource, String url, Properties filteredProps) throws SQLException {	
		if (ctx.getProperty("script.runner.walletarchive.zip") != null) {
			// a cloud wallet is set: it gives the alias's descriptor and the wallet folder
			OracleDataSource wallet = WalletUtils.configureDataSource(url, filteredProps, ctx);
			url = wallet.getURL();
			filteredProps = wallet.getConnectionProperties();
		}
		datasource.setURL(url);
		datasource.setConnectionProperties(filteredProps);
	}

}
