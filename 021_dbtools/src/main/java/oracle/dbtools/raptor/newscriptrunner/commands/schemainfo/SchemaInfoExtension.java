/*
 * Registers SchemaInfoCommand as this extension's one command listener, and supplies a localized
 * name and description along with a fixed version string.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.schemainfo;

import java.util.List;

import oracle.dbtools.extension.MultiCommandSQLCLService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.commands.Messages;

/**
 * SQLcl extension providing the SCHEMA_INFO command.
 */
public class SchemaInfoExtension implements MultiCommandSQLCLService {

    @Override
    public List<Class<? extends CommandListener>> getCommandListeners() {
        return List.of(SchemaInfoCommand.class);
    }

    @Override
    public Class<? extends CommandListener> getCommandListener() {
        // The single-listener form is left null; the command is offered only through the list
        // returned above.
        return null;
    }

    @Override
    public String getExtensionDescription() {
        return Messages.getString("SCHEMA_INFO_EXTENSION_DESCRIPTION");
    }

    @Override
    public String getExtensionName() {
        return Messages.getString("SCHEMA_INFO_EXTENSION_NAME");
    }

    @Override
    public String getExtensionVersion() {
        return "1.0";
    }
}
