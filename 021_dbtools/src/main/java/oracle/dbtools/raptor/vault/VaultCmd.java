/*
 * Adds a VAULT command family to the script runner and intercepts CONNECT so that a database
 * connection can be opened from an entry stored in HashiCorp Vault. handleEvent first checks for
 * CONNECT and installs the connection that VaultUtils returns into the runner; otherwise it
 * dispatches on the id of the subcommand that VaultType's grammar parsed. State carried between
 * commands lives in ScriptRunnerContext properties: the base path, the auto-store flag, and the
 * connect URL and properties that STORE and endEvent reuse. When auto-store is on, endEvent writes
 * the live connection back to the vault after a connect.
 */
package oracle.dbtools.raptor.vault;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectProperties;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

@Restricted(level = Restricted.Level.R4)
public class VaultCmd extends ParsedCommandListener implements IHelp, SQLCLService {

	/**
	 * Context property keys shared by handleEvent, getVaultUtils and endEvent.
	 */
	private static final String VAULT_BASE_PATH = "vault.base.path";
	private static final String VAULT_AUTO_STORE = "vault.auto.store";
	private static String NAME = "Vault";
	private static String DESC = "Adds Hashicorp Vault support";
	
	@Override
	protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
		// A new VaultUtils is built on every call, so a base path set by BASE takes effect from
		// the next command on.
		VaultUtils v = getVaultUtils(ctx );
		Id command = parsedCommand.getType().getId();
		// Example: "connect hr/prod" splits into ["connect", "hr/prod"], so path becomes
		// "hr/prod"; a bare "connect" has one part and returns false.
		if (matches("connect", cmd.getSql())){
			// catch vault connection here and process so not passed to regular connect which will jdbc fail
			// USAGE: connect path
			String parts[] = cmd.getSql().replace("\n", "").split("\\s+");
			VaultResponse vaultRespone = null;
			if (v.isValid() && parts.length > 1){
				ctx.write(VaultMessages.getString("VAULT_BASE_CONNECTION_ATTEMPT") + "\n");
				String dbName = parts[1].trim();
				String path = dbName;
				// A null response, or a response with no data, falls through to return false.
				if ((vaultRespone = v.getVaultBaseConnectionDetails(path))!=null && vaultRespone.getResponseData() !=null) { 
					try {
						VaultConnection vconn = v.getConnection(path);
						if (vconn == null) {
							return false;
						}
						
						// The password is printed as xxxx, and jdbc.url is preferred with tns as
						// the fallback; for user hr with only tns orcl the line reads
						// hr/xxxx@orcl.
						ctx.write(MessageFormat.format("\t" + VaultMessages.getString("CONNECTED_TO"), 
								vaultRespone.getResponseData().get("user")+"/xxxx" + "@" + 
										(vaultRespone.getResponseData().get("jdbc.url")!=null?vaultRespone.getResponseData().get("jdbc.url"):vaultRespone.getResponseData().get("tns")) + "\n" ));
						ctx.write(MessageFormat.format(VaultMessages.getString("CONNECTED_USING"),vaultRespone.getURL()));
						ctx.write("Connected.\n");
						((ScriptExecutor) ctx
								.getProperty("runner"))
								.setConn(vconn.getConn());
						((ScriptExecutor) ctx
								.getProperty("runner"))
								.getScriptRunnerContext().setCurrentConnection(vconn.getConn());
						((ScriptExecutor) ctx
								.getProperty("runner"))
								.getScriptRunnerContext().setBaseConnection(vconn.getConn());
						((ScriptExecutor) ctx
								.getProperty("runner"))
								.getScriptRunnerContext().putProperty("script.runner.sqlplus.nolog", false); // we are connected so wont be presented with credentials
						// These two properties are what STORE and endEvent later read to write
						// this connection back to the vault.
						ctx.putProperty("cli.conn.url", vconn.getJdbcUrl());
						ctx.putProperty("cli.conn.props", ConnectProperties.of(vconn.getProps()));
						return true;
					} catch (SQLException e) {
						ctx.write(e.getLocalizedMessage());
						ctx.write(VaultMessages.getString("CONNECTION_FAILED"));
						ctx.write("\n -- " + vaultRespone.getURL() + " -- \n");
						// Lists each key and value of the vault response to show what the failed
						// connect was attempted with.
						for (Map.Entry<String, ?> entry : vaultRespone.getResponseData().entrySet()){
							ctx.write("\t Property : " + entry.getKey() + ":" + entry.getValue() + "\n");
						}
						return false;
					}
				} 
			}
			return false;
		}
		// When VaultUtils reports itself not valid, any non-connect command that reaches here
		// prints INVALID_ENV_VARS and counts as handled.
		if (v.isValid()){
			if (command == VaultCommands.STORE){
				if (conn!=null){
					String storePathValue = parsedCommand.getParameterValue(VaultOptions.Parameters.STORE_PATH);
					try {
						// The path that store2vault returns replaces the requested one, so the
						// message shows where the entry was actually written.
						storePathValue = v.store2vault(conn,(String) ctx.getProperty("cli.conn.url"), ((ConnectProperties) ctx.getProperty("cli.conn.props")).toProperties(), storePathValue);
						ctx.write(MessageFormat.format(VaultMessages.getString("CONNECTION_STORED"),storePathValue));
					} catch (IOException e) {
						ctx.write(MessageFormat.format(VaultMessages.getString("STORING_FAILED"),storePathValue,e.getLocalizedMessage()));
					}
				} else {
					ctx.write(VaultMessages.getString("NOT_CONNECTED"));
				}
				return true;
			} else  if (command == VaultCommands.AUTO_STORE){
				// Kept in the context under vault.auto.store, where endEvent checks it after each
				// later connect.
				Boolean autoStore = parsedCommand.getParameterValue(VaultOptions.Parameters.AUTO_STORE_VALUE);
				ctx.write(MessageFormat.format(VaultMessages.getString("AUTO_STORE"),autoStore));
				ctx.putProperty(VAULT_AUTO_STORE, autoStore);
				return true;
				
			} else  if (command == VaultCommands.CONFIG){	
				ctx.write(MessageFormat.format(VaultMessages.getString("VAULT_CONFIG"),v.toString()));
				// Only a Boolean TRUE prints as true here; an unset or non-Boolean value prints
				// false.
				Boolean autoStore = Boolean.TRUE.equals(ctx.getProperty(VAULT_AUTO_STORE))?Boolean.TRUE:Boolean.FALSE;
				ctx.write(MessageFormat.format("\t" + VaultMessages.getString("AUTO_STORE_CONFIG"),autoStore));
				ctx.write("\n");
				return true;
			} else  if (command == VaultCommands.DELETE){	
				try {
					String deletePathValue = parsedCommand.getParameterValue(VaultOptions.Parameters.DELETE_PATH);
					v.delete(deletePathValue);
					ctx.write(VaultMessages.getString("ENTRY_DELETED") + "\n");
				} catch (IOException e) {
					ctx.write(VaultMessages.getString("ENTRY_DELETE_FAILED") + e.getLocalizedMessage() + "\n");
				}
				return true;
			} else  if (command == VaultCommands.BASE){
				// Not applied right away: getVaultUtils reads this property when the next
				// VaultUtils is built.
				String basePath = parsedCommand.getParameterValue(VaultOptions.Parameters.BASE_PATH);
				ctx.putProperty(VAULT_BASE_PATH, basePath);
				return true;
			} else  if (command == VaultCommands.LIST){	
				list(v, ctx,parsedCommand.getParameterValue(VaultOptions.Parameters.LIST_FILTER));
				return true;
			} else {
				return false;
			}
		} else {
			ctx.write(VaultMessages.getString("INVALID_ENV_VARS"));	
			return true;
		}
	}
	
	/**
	 * The base path comes from the context and is null until a BASE command has run.
	 */
	private VaultUtils getVaultUtils(ScriptRunnerContext ctx) {
		// VAULT_ADDR and VAULT_TOKEN from the environment, token falls back to ~/.vault-token
		String address = System.getenv("VAULT_ADDR");
		String token = System.getenv("VAULT_TOKEN");
		if (token==null){
			try {
				byte[] bytes = Files.readAllBytes(Paths.get(System.getProperty("user.home")).resolve(".vault-token"));
				token =new String(bytes, "UTF-8").trim();
			} catch (Exception e){
				// no token file, token stays null
			}
		}
		String base = ctx.getProperty(VAULT_BASE_PATH)!=null?(String) ctx.getProperty(VAULT_BASE_PATH):null;
		
		return new VaultUtils.Builder().setAddress(address).setBase(base).setToken(token).build();
	}
	
	private void list(VaultUtils v, ScriptRunnerContext ctx, String filter){
		try{
			List<String> all = v.listVault();
			ctx.write(MessageFormat.format(VaultMessages.getString("CONNECTIONS"),v.getVaultAddress(),v.getBasePath()));
			boolean found = false;
			for (String name : all){
				// a name containing the filter anywhere is listed; a null filter lists all.
				if (filter==null || name.indexOf(filter) >= 0){
					found = true;
					// The base path is stripped from each name for display; with base
					// "/cubbyhole/", "/cubbyhole/hr" prints as "hr".
					ctx.write("\t" + name.replace(v.getBasePath(), "") + "\n");
				}
			}
			// Also printed when the vault returns an empty list.
			if (!found) ctx.write(VaultMessages.getString("NO_CONNECTION_FOUND"));
		} catch (IOException e){
			ctx.write(MessageFormat.format(VaultMessages.getString("LIST_FAILED"),e.getLocalizedMessage()));
		} 
	}
	
	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		// Runs only after a connect that left a live connection.
		if (conn!=null && matches("connect", cmd.getSql())){
			// if autostore property then we need to store connection to cubby hole
			if (ctx.getProperty(VAULT_AUTO_STORE)!=null && Boolean.parseBoolean(String.valueOf(ctx.getProperty(VAULT_AUTO_STORE)))){
				// Both the URL and the properties must be in the context before anything can be
				// stored.
				if (ctx.getProperty("cli.conn.props")!=null &&  ctx.getProperty("cli.conn.url")!=null){
					VaultUtils v = getVaultUtils(ctx);
					// Stays null when store2vault throws, so the failure message shows null for
					// the path.
					String path = null;
					try{
						// With a null path, the path is left to store2vault, and the one it
						// returns is reported.
						path = v.store2vault(conn,(String) ctx.getProperty("cli.conn.url"), ((ConnectProperties) ctx.getProperty("cli.conn.props")).toProperties(), null);
						ctx.write(MessageFormat.format(VaultMessages.getString("CONNECTION_STORED"),path));
					} catch (IOException e) {
						ctx.write(MessageFormat.format(VaultMessages.getString("STORING_FAILED"),path, e.getLocalizedMessage()));
					}
				}			
			}
		}
	}

	@Override
	protected Type createType() {
		return VaultType.commandType();
	}

	@Override
	public String getCommand() {
		return "VAULT";
	}

	@Override
	public String getHelp() {
		return VaultMessages.getString("VaultCmd.HELP");
	}

	@Override
	public boolean isSqlPlus() {
		return false;
	}

	@Override
	public String getDescription() {
		return DESC;
	}

	@Override
	public Class<? extends CommandListener> getCommandListener() {
		return getClass();
	}

	@Override
	public String getExtensionDescription() {
		return DESC;
	}

	@Override
	public String getExtensionName() {
		return NAME;
	}

	@Override
	public String getExtensionVersion() {
		return VaultMessages.getString("VERSION");
	}
	
}
