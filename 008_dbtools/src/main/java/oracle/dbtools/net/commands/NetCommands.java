/*
 * Registers four command listener classes with the shell as one extension and supplies its name,
 * description and version. `getCommandListener` returns null, so the commands are supplied only
 * through `getCommandListeners`.
 */
package oracle.dbtools.net.commands;

import java.util.List;

import oracle.dbtools.extension.MultiCommandSQLCLService;
import oracle.dbtools.net.commands.cloudstorage.CSCommand;
import oracle.dbtools.net.commands.cloudstorage.CloudStorageCommand;
import oracle.dbtools.net.commands.objectstorage.ObjectStorageCommand;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;

/**
 * Joins the OCI, CLOUDSTORAGE/CS and OBJECTSTORAGE commands to the shell.
 */
public class NetCommands implements MultiCommandSQLCLService {

	@Override
	public List<Class<? extends CommandListener>> getCommandListeners() {
		// The list is immutable, and its order is the order in which the classes are handed over.
		return List.of(OCICommand.class, CloudStorageCommand.class, CSCommand.class, ObjectStorageCommand.class);
	}

	@Override
	public Class<? extends CommandListener> getCommandListener() {
		return null;
	}

	@Override
	public String getExtensionName() {
		return "Net Extension";
	}

	@Override
	public String getExtensionDescription() {
		return "OCI, cloud storage and object storage commands";
	}

	@Override
	public String getExtensionVersion() {
		return "1.0";
	}
}
