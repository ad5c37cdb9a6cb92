/*
 * Registers ProjectCommand and ShowProject with SQLcl as one multi-command extension, taking its
 * name, description and version from ProjectMessages.
 */
package oracle.dbtools.extension.project.commands.handler;

import java.util.List;

import oracle.dbtools.extension.MultiCommandSQLCLService;
import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.commands.show.ShowProject;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;

public class ProjectExtension implements MultiCommandSQLCLService {

  @Override
  public List<Class<? extends CommandListener>> getCommandListeners() {
    return List.of(ProjectCommand.class, ShowProject.class);
  }

  @Override
  public Class<? extends CommandListener> getCommandListener() {
    // Returns null; registration goes through getCommandListeners instead of this single-listener
    // method.
    return null;
  }

  @Override
  public String getExtensionDescription() {
    return ProjectMessages.getString("PROJECT_CMD_DESC");
  }

  @Override
  public String getExtensionName() {
    return ProjectMessages.getString("PROJECT_CMD_NAME");
  }

  @Override
  public String getExtensionVersion() {
    return ProjectMessages.getString("SQLclVersion.VERSION");
  }

}
