/*
 * Describes a command-line extension that supplies the load and unload command listener classes,
 * along with its name, version, help and description text.
 */
package oracle.dbtools.cmdline;

import java.util.List;

import oracle.dbtools.extension.MultiCommandSQLCLService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.commands.CommandsHelp;

public class DataCommands implements MultiCommandSQLCLService, IHelp {

	@Override
	public List<Class<? extends CommandListener>> getCommandListeners() {
		// List.of returns an unmodifiable list, so callers cannot add listeners to it.
		return List.of(LoadCommand.class, UnLoadCommand.class);
	}

	@Override
	public Class<? extends CommandListener> getCommandListener() {
		// No single listener is given; the two listeners come only from getCommandListeners.
		return null;
	}

	@Override
	public String getExtensionDescription() {
		return "";
	}

	@Override
	public String getExtensionName() {
		return "Data Extension";
	}

	@Override
	public String getExtensionVersion() {
		return "1.0";
	}

	@Override
	public String getCommand() {
		return "LOAD";
	}

	@Override
	public String getHelp() {
		// Help text is looked up under whatever key getCommand returns, currently LOAD.
		return CommandsHelp.getString(getCommand());
	}

	@Override
	public boolean isSqlPlus() {
		return false;
	}

	@Override
	public String getDescription() {
		return Messages.get(Messages.EXTENSION_DESCRIPTION);
	}
}
