/*
 * Registers the immutable-table command with SQLcl and sends a matching command line into the
 * shared blockchain/immutable handling, answering to its long name or to "im". handleEvent builds
 * a BICModel from the connection, context and command. It rejects databases older than
 * BICOptions.MINIMUM_COMPATIBLE_VERSION and otherwise hands the model to BICParser. Parsing and
 * help both come from BICOptions.immutableType, so the command's options and its help pages share
 * one definition.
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

public class ImmutableCommand extends CommandListener implements IHelp, SQLCLService, Connected, ICommandSyntax {

	/**
	 * Long name, compared case-insensitively with the first word of the command, so
	 * "IMMUTABLE_TABLE" and "immutable_table" both select this listener.
	 */
	public static final String COMMAND = "Immutable_table";

    public static final String COMMAND_S = "im";

    
    public Class<? extends CommandListener> getCommandListener() {
        return getClass();
    }

    public String getExtensionDescription() {
        return Messages.getString("IMMUTABLE.DESCRIPTION");
    }

    public String getExtensionName() {
        return COMMAND;
    }

    public String getExtensionVersion() {
        return Messages.getString("SQLclVersion.VERSION");
    }
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // Only the first space-separated word picks the listener; returning false for any other
        // word leaves the line to other listeners.
        String[] ipcmd = cmd.getSql().toLowerCase().split(" ");
        if (!ipcmd[0].trim().equalsIgnoreCase(getCommand()) && !ipcmd[0].trim().equalsIgnoreCase(getCommandShortName())) {            
        	return false;
        }
        
        try {
            BICModel model = new BICModel(conn, ctx, cmd);
            
            // The version check runs before parsing, so on a database older than the minimum
            // nothing is parsed or run; the message names the upper-cased command and the reported
            // version.
            Version currentVersion = new Version(model.getDbVersion());
            if (currentVersion.compareTo(BICOptions.MINIMUM_COMPATIBLE_VERSION) < 0) {
                throw new BICException(String.format(Messages.getString("BICEXP.UNSUPPORTED_DB_VERSION"), getCommand().toUpperCase(), model.getDbVersion()));
            }
            BICParser parser = new BICParser(model, getCommand());
            parser.parse();

        } catch (BICException e) {
            // Command errors are written out as text rather than propagated, and the method still
            // returns true because the line was recognised as this command.
            ctx.writeln(e.getMessage());
        }
        
        return true;
    }

    @Override
    public void beginEvent(Connection connection, ScriptRunnerContext ctx, ISQLCommand cmd) { }

    @Override
    public void endEvent(Connection connection, ScriptRunnerContext ctx, ISQLCommand cmd) { }
	
    public String getCommand() {
        return COMMAND;
    }

    @Override
    public boolean isSqlPlus() {
        return false;
    }

	@Override
	public String getDescription() {
		return Messages.getString("IMMUTABLE.DESCRIPTION");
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
        return null;
    }
	public String getCommandShortName() {
		return COMMAND_S;
	}

	@Override
	public Optional<String> getHelp(final ScriptRunnerContext ctx, String pagePath) {
	    // linesize is read from the context properties and parsed as an int, so help text wraps to
	    // the current line size setting.
	    int lineSize = Integer.parseInt(ctx.getProperty("linesize").toString());

	    // Colour codes are turned on only when running on the command line; pages are assembled
	    // from the same parser type that getParserType returns.
	    HelpPages helpPages = new HelpPagesBuilder(ctx.getEnvironment())
	            .lineSize(lineSize).enableColorCode(ctx.isCommandLine())
	            .addHelpContainerFor(this)
	            .addPages(new CommandPageAssemblers(BICOptions.immutableType))
	            .build();
	    return helpPages.get(pagePath);
	}
	@Override
	 public Type getParserType() {
		 return BICOptions.immutableType;
	}

}
