/*
 * Opens a JDBC connection for the OCI connector type, either through an OCI Database Tools
 * connection resource or, with the REST flag, by passing the OCID straight to DriverManager.
 * connect first clears any session the runner already holds. It then resolves the OCI profile
 * named by the oci.profile.name context property, a region, and the target OCID, which comes from
 * the spec itself or from a display-name search. Each failure is written to the context and
 * connect returns null, except ThreadDeath, which is rethrown.
 */
package oracle.dbtools.net.commands;

import java.io.IOException;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.dbtools.core.jdbc.OracleDataSources;
import oracle.dbtools.core.oci.OCIDBToolsConnection;
import oracle.dbtools.core.oci.OCIDatabaseClient;
import oracle.dbtools.core.oci.OCIProfile;
import oracle.dbtools.core.oci.OCIProfiles;
import oracle.dbtools.core.oci.search.OCISearchClient;
import oracle.dbtools.core.oci.search.ResourceQuery;
import oracle.dbtools.core.oci.search.SearchResult;
import oracle.dbtools.core.proxy.ProxyChecker;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectProperties;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.FlagValue;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.AbstractConnector;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.ProxyProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.RestProperty;

/**
 * Connector - OCI Oracle DB Tools Service
 */
public class OCIConnector extends AbstractConnector {
    /**
     * Context property holding a region chosen earlier; when it is absent, connect derives one
     * from the profile through OCICommand.
     */
    private static final String OCI_REGION_NAME = "oci.region.name";
    /**
     * Context property naming the OCI config file for the REST path; without it the path defaults
     * to ~/.oci/config.
     */
    private static final String OCI_SQLCL_CONFIG_FILE = "OCI_SQLCL_CONFIG_FILE";

    public OCIConnector(ConnectorArgs args) {
        super(args);
    }

    @Override
    public Connection connect() {
        Connection conn = null;
        try {
            ScriptExecutor sqlcl = (ScriptExecutor) ctx
                    .getProperty("runner");
            // A connection left from a previous CONNECT is dropped before the new attempt, so a
            // failure below leaves the session in nolog state rather than on the old connection.
            if (sqlcl != null && sqlcl.getConn() != null) {
                OCIConnClear(ctx);
            }

            //Find profile via parameter from OCICommand
            OCIProfiles profiles = OCIProfiles.builder().build();
            String profile = (String) ctx.getProperty("oci.profile.name");
            // A profile must have been selected beforehand. The name is looked up in profiles
            // built with no options, and an unknown name also fails.
            if (profile == null) {
                throw new IllegalStateException(CommandMessages.getString("OCI_PROFILE_NOT_SET"));
            }
            OCIProfile ociProfile = profiles.getProfile(profile);
            if (ociProfile == null) {
                throw new IllegalStateException(CommandMessages.format("OCI_PROFILE_NOT_VALID", profile));
            }
            String region = (String) ctx.getProperty(OCI_REGION_NAME);
            //If region is not set, go find it in the profile
            if (region == null) {
                region = OCICommand.set_region_home(ociProfile, ctx);
            }
            // The spec is lower-cased once, so both the OCID checks and the display-name search
            // below see the lower-cased text.
            String spec = connectionSpec.toLowerCase();
            boolean isRest = properties.getValueOf(RestProperty.REST) == FlagValue.PRESENT;
            if (!isRest) {
                String ocid;
                if (isOCID(spec, ctx)) {
                    validateDatabaseToolsConnectionOCID(spec, ctx);
                    ocid = spec;
                } else {
                    OCISearchClient searchClient = OCISearchClient.builder(ociProfile).region(region).build();
                    Collection<SearchResult> connections;

                    // Exactly one Database Tools resource may match the display name; none or
                    // several both fail. Any runtime exception from the search, including these
                    // two, is rethrown as an IllegalStateException carrying only its message,
                    // which the outer catch writes out.
                    try {
                        connections = searchClient.listResources(
                                ResourceQuery.databaseToolsQuery(
                                        ResourceQuery.matchConstraint("displayName", spec)));
                        if (connections.isEmpty()) {
                            throw new IllegalStateException(
                                    CommandMessages.getString("OCI_INCORRENT_OCID_OR_DISPLAY_NAME"));
                        }
                        if (connections.size() > 1) {
                            throw new IllegalStateException(CommandMessages.getString("OCI_DUPLICATE_DISPLAY_NAME"));
                        }
                    } catch (RuntimeException e) {         
                        
                        throw new IllegalStateException(e.getLocalizedMessage());
                        
                    }
                    // The checks above leave exactly one element, so get() finds it.
                    ocid = connections.stream().findFirst().get().getResourceId();
                }
                OCIDatabaseClient.Builder dbClientBuilder = OCIDatabaseClient.builder(ociProfile).region(region);
                ProxyChecker.Builder proxyBuilder = ProxyChecker.builder();
                // The proxy is applied only when it is given on the command, and its non-proxy
                // host list comes from the dbtools.system_http_non_proxy_hosts system property.
                // Otherwise the checker is built with no proxy set.
                URI proxy = (URI) properties.getValueOf(ProxyProperty.PROXY);
                if (proxy != null) {
                    proxyBuilder.proxy(proxy);
                    proxyBuilder.nonProxyHosts(System.getProperty("dbtools.system_http_non_proxy_hosts"));
                }
                dbClientBuilder.proxy(proxyBuilder.build());
                OCIDatabaseClient dbClient = dbClientBuilder.build();
                OCIDBToolsConnection dbToolsConn = dbClient.createDBToolsConnection(ocid);
                // Only Oracle database connections are supported; any other type reported by the
                // Database Tools resource stops here, before a data source is built.
                if (dbToolsConn.getDatabaseType() != OCIDBToolsConnection.DatabaseType.ORACLE) {
                    throw new IllegalStateException("Unsupported database type: " + dbToolsConn.getDatabaseType());
                }
                DataSource dataSource = dbClient.createDataSource(OracleDataSources.instance().builder(), dbToolsConn).build();
                conn = dataSource.getConnection();
            } else {
                // In REST mode only an OCID spec is handled; a display name leaves conn null and
                // writes no message.
                if (isOCID(spec, ctx)) {
                    validateDatabaseToolsConnectionOCID(spec, ctx);
                    String ocid = spec;
                    String config_filepath;
                    if (ctx.getProperty(OCI_SQLCL_CONFIG_FILE) != null) {
                        config_filepath = (String) ctx.getProperty(OCI_SQLCL_CONFIG_FILE);
                    } else {
                        config_filepath = "~/.oci/config";
                    }
                    // The OCID itself is the JDBC URL. Config file, profile and region travel as
                    // driver properties, and the same props are stored as the session's connection
                    // properties.
                    java.util.Properties props = new java.util.Properties();
                    props.put("oci_config_filepath", config_filepath);
                    props.put("oci_profile", profile);
                    props.put("region", region);
                    java.sql.Connection restConnection = DriverManager.getConnection(ocid, props);
                    setConnection(ctx,props,restConnection);
                    conn = restConnection;
                    
                }
            }
        } catch (IOException | SQLException | IllegalStateException e) {
            ctx.write(e.getLocalizedMessage());
        } catch (Throwable t) {
            if (t instanceof ThreadDeath) {
                // must rethrow so that thread death ends the thread execution
                // see Thread.stop
                throw (ThreadDeath) t;
            }
            ctx.write(t.getLocalizedMessage());
        }
        return conn;
        
    }

    /**
     * Clear the Connection and related to it
     * @param ctx
     */
    private void OCIConnClear(ScriptRunnerContext ctx)
    {
        // Connect command has been issued then looks like we have to do some cleanup
        ScriptExecutor sqlcl = (ScriptExecutor) ctx.getProperty("runner");
        // Resets runner and context to a no-connection state: the runner connection and the
        // current and base connections are nulled, nolog is set, and saved connect properties are
        // removed. The runner is dereferenced without a null check; connect calls this only after
        // confirming it is set.
        sqlcl.setConn(null);
        ctx.setCurrentConnection(null);
        ctx.setBaseConnection(null);
        ctx.putProperty("script.runner.sqlplus.nolog",Boolean.TRUE);
        ctx.putProperty("cli.conn.props",null);
    
    }
    /**
     * check if connection is ocid
     */
    private boolean isOCID(String spec, ScriptRunnerContext ctx) {        
        // Only the text before the first dot is tested, after newlines are removed.
        // 'ocid1.databasetoolsconnection.oc1.abc' gives 'ocid1', which contains 'ocid', while
        // 'mydb' gives 'mydb' and is treated as a display name. An empty spec still yields one
        // empty part, so parts[0] exists.
        String[] parts = spec.replace("\n", "").split("\\.");
        return parts[0].contains("ocid");
    }

    /**
     * If second split is not databasetoolsconnection then throw error. Does not check actual value of ocid
     * @throws IllegalStateException
     */
    private void validateDatabaseToolsConnectionOCID(String ocid, ScriptRunnerContext ctx) throws IllegalStateException {
        //Reject an ocid that contains a colon
        if (ocid.contains(":") && ocid.substring(0, 4).equalsIgnoreCase("ocid")) {
            throw new IllegalStateException(CommandMessages.getString("OCI_INCORRECT_OCID"));
        }
        String[] parts = ocid.replace("\n", "").split("\\.");
        if (parts.length < 2) {
            throw new IllegalStateException(CommandMessages.getString("OCI_INCORRECT_OCID"));
        }

        // The second dot-separated part must name the resource type.
        // 'ocid1.databasetoolsconnection.oc1...' passes, while 'ocid1.autonomousdatabase.oc1...'
        // fails with 'autonomousdatabase' appended to the message; later parts are not checked.
        if (!parts[1].equalsIgnoreCase("databasetoolsconnection")) {
            throw new IllegalStateException(CommandMessages.getString("OCI_INCORRECT_OCID") + CommandMessages
                    .format("OCI_INCORRECT_PROVIDED_OCID", parts[1]));
        }
    }
    
    /**
     * Set connection
     * 
     * @param ctx
     * @param props
     * @param conn
     * @throws SQLException
     */
    private void setConnection(ScriptRunnerContext ctx, Properties props, Connection conn) throws SQLException {
        ScriptExecutor sqlcl = (ScriptExecutor) ctx.getProperty("runner");
        // Without a runner nothing is recorded, but connect still returns the connection. The
        // nolog flag and connections go on the runner's context, and the props go on ctx. The
        // non-REST branch of connect returns its connection without calling this.
        if (sqlcl != null) {
            if (conn != null) {
                 // We connected by URL so lets try to set some context info
                sqlcl.setConn(conn);
                sqlcl.getScriptRunnerContext().setCurrentConnection(conn);
                sqlcl.getScriptRunnerContext().setBaseConnection(conn);
                sqlcl.getScriptRunnerContext().putProperty("script.runner.sqlplus.nolog", Boolean.FALSE);
                ctx.putProperty("cli.conn.props",ConnectProperties.of(props));
            } else {
                ctx.write(CommandMessages.getString("OCI_CONN_FAILED"));
            }
        }
    }
}
