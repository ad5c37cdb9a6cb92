package oracle.dbtools.net.commands.cloudstorage;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

/**
 * Commands in the cs-mode
 */
public enum Commands implements Id {
  /**
   * CLOUDSTORAGE, CS and CLOUD_STORAGE are separate entries; CLOUD_STORAGE is spelled
   * cloud-storage through getName.
   */
  CLOUDSTORAGE,
  CS,
  CLOUD_STORAGE,

  // cs delete
  DELETE,
  
  // cs get
  GET,
  
  // cs put
  PUT,
  
  // cs peek
  PEEK,
  
  // cs list
  LIST;

  // Underscores in the enum name become hyphens in the command name
  @Override
  public String getName() {
    return Id.super.getName().replace("_", "-");
  }

  @Override
  public String getHelpId() {
    return Id.super.getHelpId().replace("-", "_");
  }
}
