/*
 * Exposes the cloud storage command handling under the shorter command word CS.
 */
package oracle.dbtools.net.commands.cloudstorage;

public class CSCommand extends CloudStorageCommand
{

  @Override
  public String getCommand() {
    return "CS";
  }

}
