/*
 * SQLcl command listener for the Blockchain_Table command, short name bl. It claims matching
 * input, checks the connection and database version, and hands the command to BICParser with the
 * blockchain grammar. The same class supplies the extension name, description and version for
 * service registration, and it builds help pages from that grammar. All work happens in
 * handleEvent; beginEvent and endEvent do nothing.
 */
package oracle.dbtools.sqlcl.commands.blockchain;

import java.sql.Connection;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.common.utils.Version;
import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.Connected;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.interfaces.ICommandSyntax;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.parameter.StandardParameter;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.CommandPageAssemblers;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public class BlockchainCommand extends CommandListener implements IHelp, SQLCLService, Connected, ICommandSyntax {
	public static final String COMMAND = "Blockchain_Table";
	public static final String COMMAND_S = "bl";

	@Override
	public Class<? extends CommandListener> getCommandListener() {
		return this.getClass();
	}

	@Override
	public String getExtensionDescription() {
		return Messages.getString("BLOCKCHAIN.DESCRIPTION");
	}

	@Override
	public String getExtensionName() {
		return COMMAND;
	}

	@Override
	public String getExtensionVersion() {
		return Messages.getString("SQLclVersion.VERSION");
	}

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

		// Only the first space-separated word is checked, for example "bl verify_table ..." gives
		// "bl"; BICParser later re-parses the whole text.
		String[] ipcmd = cmd.getSql().toLowerCase().split(" ");

		if (!(ipcmd[0].trim().equalsIgnoreCase(getCommand()) || ipcmd[0].trim().equalsIgnoreCase(getCommandShortName())))
			return false;
		try {

			BICModel model = new BICModel(conn, ctx, cmd);
			Version currentVersion = new Version(model.getDbVersion());
			// Databases older than BICOptions.MINIMUM_COMPATIBLE_VERSION are rejected before any
			// parsing.
			if (currentVersion.compareTo(BICOptions.MINIMUM_COMPATIBLE_VERSION) < 0) {
				throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_DB_VERSION"),
						getCommand().toUpperCase(), model.getDbVersion()));
			}

			// getCommand() supplies the exact family name that BICParser's switch expects.
			BICParser parser = new BICParser(model, getCommand());
			parser.parse();

		} catch (BICException e) {
			ctx.writeln(e.getMessage());
		}
		// True even after an error, since the command was recognised and its message already
		// printed.
		return true;
	}

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	@Override
	public String getCommand() {
		return COMMAND;
	}

	@Override
	public Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath) {

		// The linesize property must be present and numeric; otherwise parsing it throws.
		int lineSize = Integer.parseInt(ctx.getProperty("linesize").toString());
        HelpPages helpPages = new HelpPagesBuilder(ctx.getEnvironment())
                .lineSize(lineSize)
                .enableColorCode(ctx.isCommandLine())
                .addHelpContainerFor(this)
                .addPages(new CommandPageAssemblers(BICOptions.blockchainType))
                .build();
        return helpPages.get(pagePath);
	}

	@Override
	public boolean isSqlPlus() {
		return false;
	}

	@Override
	public String getDescription() {
		return Messages.getString("BLOCKCHAIN.DESCRIPTION");
	}

	@Override
	public boolean needsConnection() {
		return true;
	}

	@Override
	public String getCommandLongName() {
		return COMMAND;
	}

	@Override
	public Map<String, Map<String, StandardParameter>> getCommandModel() {
		// No parameter model is given; the syntax lives in the grammar returned by getParserType.
		return null;
	}

	@Override
	public String getCommandShortName() {
		return COMMAND_S;
	}

	@Override
	public Type getParserType() {
		return BICOptions.blockchainType;
	}
}
