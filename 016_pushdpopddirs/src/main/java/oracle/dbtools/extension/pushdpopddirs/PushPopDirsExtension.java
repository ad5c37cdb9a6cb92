/*
 * Registers the PushdCommand, PopdCommand and DirsCommand listeners as one SQLcl extension. It
 * reports a fixed name, and reads its description and version from the Messages bundle.
 */
package oracle.dbtools.extension.pushdpopddirs;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.extension.MultiCommandSQLCLService;
import oracle.dbtools.extension.pushdpopddirs.commands.Messages;
import oracle.dbtools.extension.pushdpopddirs.commands.dirs.DirsCommand;
import oracle.dbtools.extension.pushdpopddirs.commands.popd.PopdCommand;
import oracle.dbtools.extension.pushdpopddirs.commands.pushd.PushdCommand;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;

public class PushPopDirsExtension implements MultiCommandSQLCLService {

	@Override
	public List<Class<? extends CommandListener>> getCommandListeners() {
		List<Class<? extends CommandListener>> listeners = new ArrayList<>();
		listeners.add(PushdCommand.class);
		listeners.add(PopdCommand.class);
		listeners.add(DirsCommand.class);
		return listeners;
	}

	@Override
	public Class<? extends CommandListener> getCommandListener() {
		// Returns null; the three commands are offered only through the list from
		// getCommandListeners.
		return null;
	}

	public java.lang.String getExtensionDescription() {
		return Messages.getString("EXTENSION_DESCRIPTION");
	}

	public java.lang.String getExtensionName() {
		// Fixed display name; unlike the description and version, it is not read from the bundle.
		return "Utilities";
	}

	public java.lang.String getExtensionVersion() {
		// The version is a bundle entry, so it changes with the resource file rather than with the
		// code.
		return Messages.getString("SQLclVersion.VERSION");
	}
}
