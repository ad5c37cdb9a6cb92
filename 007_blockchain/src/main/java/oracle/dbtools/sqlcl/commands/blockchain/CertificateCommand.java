/*
 * SQLcl command listener for the Certificate command, which has no separate short name. It claims
 * matching input, checks the connection and minimum database version, and passes the command to
 * BICParser with the certificate grammar. It also provides the extension's name, description and
 * version and builds help pages from that grammar; beginEvent and endEvent do nothing.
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

public class CertificateCommand extends CommandListener implements IHelp, SQLCLService, Connected, ICommandSyntax {
	public static final String COMMAND = "Certificate";

	@Override
	public Class<? extends CommandListener> getCommandListener() {
		return this.getClass();
	}

	@Override
	public String getExtensionDescription() {
		return Messages.getString("CERTIFICATE.DESCRIPTION");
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

		// Only the first space-separated word is compared, so "certificate list" matches while its
		// arguments are left for BICParser.
		String[] ipcmd = cmd.getSql().toLowerCase().split(" ");

		// Any other first word returns false so other listeners can handle the input.
		if (!ipcmd[0].trim().equalsIgnoreCase(getCommand()))
			return false;
		
		try {
			
			// A missing connection or a metadata failure stops here with a BICException, printed
			// below.
			BICModel model = new BICModel(conn, ctx, cmd);
			Version currentVersion = new Version(model.getDbVersion());
	        // Databases below BICOptions.MINIMUM_COMPATIBLE_VERSION get an unsupported-version
	        // message naming CERTIFICATE and the actual version.
	        if (currentVersion.compareTo(BICOptions.MINIMUM_COMPATIBLE_VERSION) < 0) {
	            throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_DB_VERSION"), getCommand().toUpperCase(), model.getDbVersion()));
	        }
			
	        BICParser parser = new BICParser(model, getCommand());
	        parser.parse();
			
		} catch (BICException e) {
			ctx.writeln(e.getMessage());
		}
		// Returns true even on error, because the input was claimed and the message already
		// written.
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
	public boolean isSqlPlus() {
		return false;
	}

	@Override
	public String getDescription() {
		return Messages.getString("CERTIFICATE.DESCRIPTION");
	}

	@Override
	public boolean needsConnection() {
		return true;
	}

	@Override
	public String getCommandLongName() {
		return getCommand();
	}

	@Override
	public Map<String, Map<String, StandardParameter>> getCommandModel() {
		return null;
	}

	@Override
	public String getCommandShortName() {
		// The short name equals the long name, so only the full word Certificate is accepted.
		return getCommand();
	}

	@Override
	public Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath) {
		
		// Throws if the linesize property is missing or not a number.
		int lineSize = Integer.parseInt(ctx.getProperty("linesize").toString());
        // Builds help from the certificate grammar that BICParser also parses with, coloured only
        // on the command line.
        HelpPages helpPages = new HelpPagesBuilder(ctx.getEnvironment())
                .lineSize(lineSize)
                .enableColorCode(ctx.isCommandLine())
                .addHelpContainerFor(this)
                .addPages(new CommandPageAssemblers(BICOptions.certType))
                .build();
        return helpPages.get(pagePath);
	}

	@Override
	public Type getParserType() {
		return BICOptions.certType;
	}
	
}
