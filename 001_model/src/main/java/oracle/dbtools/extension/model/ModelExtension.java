/*
 * Plugs the model command family into the host through the multi-command service, handing over
 * ModelCommand as its only listener class and reading the extension's name, description and
 * version from ModelCommandMessages keys.
 */
package oracle.dbtools.extension.model;

import java.util.List;

import oracle.dbtools.extension.MultiCommandSQLCLService;
import oracle.dbtools.extension.model.handler.ModelCommand;
import oracle.dbtools.extension.model.handler.ModelCommandMessages;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;

/**
 * Registers the `model` SQLcl extension command family.
 */
public class ModelExtension implements MultiCommandSQLCLService {

    @Override
    public List<Class<? extends CommandListener>> getCommandListeners() {
        // List.of returns an immutable one-element list, so any further listener classes must be
        // added in this call.
        return List.of(ModelCommand.class);
    }
    
    @Override
    public Class<? extends CommandListener> getCommandListener() {
        // Always returns null, because the listener is offered only through getCommandListeners.
        return null;
    }

    @Override
    public String getExtensionDescription() {
        return ModelCommandMessages.getString("MODEL_CMD_DESC");

    }

    @Override
    public String getExtensionName() {
        return ModelCommandMessages.getString("MODEL_CMD_NAME");
    }

    @Override
    public String getExtensionVersion() {
        return ModelCommandMessages.getString("MODEL_CMD_VERSION");
    }

}
