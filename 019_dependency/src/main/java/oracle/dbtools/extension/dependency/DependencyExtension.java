/*
 * Service entry point that hands the host a single command listener class, DependencyCommand, and
 * reports the extension's name, description and version as text looked up in the
 * DependencyMessages resource bundle.
 */
package oracle.dbtools.extension.dependency;

import java.util.List;

import oracle.dbtools.extension.MultiCommandSQLCLService;
import oracle.dbtools.extension.dependency.command.DependencyCommand;
import oracle.dbtools.extension.dependency.command.DependencyMessages;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;

/**
 * Extension entry point, provided as a MultiCommandSQLCLService in module-info.java.
 */
public class DependencyExtension implements MultiCommandSQLCLService {

    @Override
    public List<Class<? extends CommandListener>> getCommandListeners() {
        // DependencyCommand is the only listener registered, so any further command class has to
        // be added to this list.
        return List.of(DependencyCommand.class);
    }

    @Override
    public Class<? extends CommandListener> getCommandListener() {
        return null; // the listeners come from getCommandListeners()
    }

    @Override
    public String getExtensionDescription() {
        return DependencyMessages.getString(DependencyMessages.EXTENSION_DESC);
    }

    @Override
    public String getExtensionName() {
        return DependencyMessages.getString(DependencyMessages.EXTENSION_NAME);
    }

    @Override
    public String getExtensionVersion() {
        // The raw key string equals DependencyMessages.SQLclVersion_VERSION.
        return DependencyMessages.getString("SQLclVersion.VERSION");
    }

}
