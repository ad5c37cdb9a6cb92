/*
 * Connector that opens a connection saved in connection storage, chosen by name. The constructor
 * finds the stored definition and picks a ConnectionHelper for it, or a fallback helper when no
 * definition has that name. completeConnectionDetails merges stored credentials into the details
 * before any prompt, and createConnection assembles driver properties and asks the same helper to
 * connect. An authentication plugin installed by the connector type adds its own properties to
 * each attempt.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import oracle.dbtools.core.connections.helpers.ConnectCredentials;
import oracle.dbtools.core.connections.helpers.ConnectionHelper;
import oracle.dbtools.core.connections.helpers.ConnectionHelperContext;
import oracle.dbtools.core.connections.helpers.ConnectionHelperFactory;
import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.connections.storage.ConnectionReference;
import oracle.dbtools.core.connections.storage.ConnectionStorage;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.core.util.DbtoolsException;
import oracle.dbtools.plusplus.util.CommandContext;
import oracle.dbtools.raptor.newscriptrunner.ConnectionDetails;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectPlugin;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;
import oracle.dbtools.raptor.utils.TNSHelper;

public class NamedConnectionsConnector extends StandardFormConnector {

	private final ConnectionHelper creator;
	private final String name;
    private ConnectPlugin authPlugin;
    
    /**
     * Loads every stored reference in turn and returns the definition of the first whose name
     * equals the argument, or null when none does; Objects.equals means a null name matches a
     * reference whose name is also null.
     */
    static ConnectionDefinition lookupDefinition(String name) {
        ConnectionStorage fileSystem = ConnectionStorage.instance();
        Optional<ConnectionReference> opt = fileSystem.listConnectionDirectories().stream()
        		.map(fileSystem::loadConnectionReference)
        		.filter(def -> Objects.equals(def.getConnectionName(), name))
        		.findFirst();
        return opt.map(ConnectionReference::getConnectionDefinition).orElse(null);
    }

	NamedConnectionsConnector(ConnectorArgs args) {
        super(args);
        CommandContext cmdCtx = CommandContext.of(args.getScriptRunnerContext(), ConnectCommand.class);

        this.name = args.getPropertyValues().getValueOf(NamedConnectionProperty.NAME);
        ConnectionDefinition def = lookupDefinition(name);
        // Helper chosen from the stored definition and the command's message logger; an unknown
        // name still yields a connector, backed by the fallback helper.
        this.creator = (def != null)? ConnectionHelperFactory.findHelper(
        		ConnectionHelperContext.of(def, cmdCtx.getMessageLogger())) :
                	ConnectionHelperFactory.createFallbackHelper();
	}
	
	@Override
	protected boolean completeConnectionDetails(Connection conn, ConnectionDetails cd) {
		
		// Overall logic 
	    // . override creds not specified + saved creds present -> use saved creds
	    // . override creds not specified + no saved creds      -> prompt 
	    // . override creds specified + saved creds present     -> use override (ignore saved)
	    // . override creds specified + no saved creds present  -> use override

	    ConnectCredentials credentials = creator.getCredentials();
	    String storedUser = credentials.getUsername();
	    TextSecret storedPwd = credentials.getPassword();
	    String role = credentials.getRole();
	    // override creds
	    String overrideUser = cd.getConnectName();
	    TextSecret overridePassword = cd.getConnectPassword();
	    boolean prompt = true;
	    // Stored values are applied only when no user name was given on the command; with a user
	    // name, role and database are left as given and prompt stays true, so the fields provider
	    // is still called.
	    if (overrideUser==null || overrideUser.isEmpty()) {
	    	if (overridePassword.isPresent()) {
	    		// A password typed without a user borrows the stored user name and prompt stays
	    		// true; without a stored user the helper decides whether to prompt.
	    		if (storedUser!=null) {
	    			cd.setConnectName(storedUser);
	    		} else {
	    			prompt = creator.requiresUsername();
	    		}	    		
	    	} else {
	        	if (storedUser!=null) {
	    			cd.setConnectName(storedUser);
	    		}
	    		if (storedPwd.isPresent()) {
	    			cd.setConnectPassword(storedPwd);
	    		}
    			// Prompts only when the helper reports that a user name or password is still
    			// needed.
    			prompt = creator.requiresUsername() || creator.requiresPassword();
	       	}
        	// Example: stored role SYSDBA becomes "as SYSDBA" here, and createConnection later
        	// strips the AS word again.
        	if (role != null && !role.isEmpty()) {
        		// stored role is passed on as an "as <role>" clause
        		cd.setRole("as " + role);
        	}
        	// connectDB is set to the saved connection name rather than a connect string.
        	cd.setConnectDB(name);
	    }
	    if (prompt) {
			ConnectionDetails cd1 = ctx.getConnectFieldsProvider().get3Fields(ctx, cd, false);
	        // A null result from the fields provider leaves the details as already filled in.
	        if (cd1 != null) {
	            cd.cloneFrom(cd1);
	        }
	    }
        // Always reports the details as complete.
        return true;
	}
	
	@Override
	protected ConnectionRec createConnection(List<String> urlMessage, String connectName,
			TextSecret connectPassword, String connectDB, String role) {
		Properties props = new Properties();
		String appName = SQLPLUSUtil.getProductName();
		props.setProperty("v$session.program", appName);

		// Global properties are copied after the program name, so they can replace
		// v$session.program; the TNS directory and plugin properties are applied later still and
		// so take precedence over both.
		Properties globalProps = (Properties) ctx.getProperty("sqlcl.global.conn.props");
        if (globalProps != null) {
            for (String key : globalProps.stringPropertyNames()) {
                props.setProperty(key, globalProps.getProperty(key));
            }
        }
        
		String tnsNamesDir = TNSHelper.getTnsnamesDir();
		if (tnsNamesDir != null) {
			props.setProperty("oracle.net.tns_admin", tnsNamesDir); // for database that support this property use it
		}
		
    	String realRole = null;
    	// A bare valid role is used as is; otherwise the text is split into first word and rest,
    	// and only "AS <valid role>" yields a role, e.g. "as SYSDBA" gives SYSDBA. Anything else
    	// drops the role, and the connection is attempted without one.
    	if (role != null && !role.isEmpty()) {
   			if (OracleStandardFormConnector.isValidRole(role)) {
   				// role is the value
   				realRole = role;
   			} else {
   				// role can have parts of cred as well at start. for example "as sysdba"
   					String[] retVal = SQLPLUSUtil.nextWordAndRest(role);
   				if ("AS".equalsIgnoreCase(retVal[0])) {
   					realRole = OracleStandardFormConnector.isValidRole(retVal[1]) ? retVal[1] : null;
   				}
   			}
    	}
    	if (authPlugin!=null) {
    		props.putAll(authPlugin.getAdditionalProperties());
    	}
    	
    	Connection conn = null;
        String feedback = null;
		
		try {
			conn = creator.createConnection(ConnectCredentials.of(connectName, connectPassword, realRole), props);

		} catch (SQLException | DbtoolsException ex) {
            // Prefers the localized message and falls back to getMessage when that is null.
            feedback = ex.getLocalizedMessage();
            if (feedback==null) {
            	feedback = ex.getMessage();
            }
		}
		// Failure text goes into urlMessage in the classic format when ctx.isSQLPlusClassic() is
		// true, otherwise as URL_MESSAGE; the record is returned even when conn is null, so
		// callers must check it.
		if (conn == null) {
            if (!ctx.isSQLPlusClassic()) {
                urlMessage.add(ScriptRunnerDbArb.format("URL_MESSAGE", connectName, connectDB, feedback));
            } else {
                SQLPLUSUtil.classicUrlMessageAdd(urlMessage, connectName, connectDB, feedback);
            }
        }
		return new ConnectionRec(conn);
	}
	
    /**
     * Holds a single plugin, so a second call replaces the first; it must be installed before
     * createConnection runs to take effect.
     */
    protected final void installPlugin(ConnectPlugin addin) {
        this.authPlugin = addin;
    }
}
