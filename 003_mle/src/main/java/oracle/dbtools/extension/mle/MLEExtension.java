/*
 * Registers the MLE command with the command-line host: getCommandListeners returns a one-element
 * list holding MLECommand, and the name, description and version strings are looked up in
 * MLEMessages by key.
 */
package oracle.dbtools.extension.mle;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.extension.MultiCommandSQLCLService;
import oracle.dbtools.extension.mle.command.MLECommand;
import oracle.dbtools.extension.mle.command.MLEMessages;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;

public class MLEExtension
  implements MultiCommandSQLCLService
{
  public List<Class<? extends CommandListener>> getCommandListeners()
  {
    ArrayList<Class<? extends CommandListener>> list = new ArrayList<>();
    list.add(MLECommand.class);
    return list;
  }

  /**
   * Always returns null; the only listener is supplied through getCommandListeners.
   */
  public Class<? extends CommandListener> getCommandListener()
  {
    return null;
  }

  public String getExtensionDescription()
  {
    return MLEMessages.getString("EXTENSION_DESC");
  }

  public String getExtensionName()
  {
    return MLEMessages.getString("EXTENSION_NAME");
  }

  public String getExtensionVersion()
  {
    return MLEMessages.getString("MLE_EXT_VER");
  }
}
