package oracle.dbtools.extension.project.commands.handler;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Help resource bundle
 * <p>
 * This class contains constants that map to the keys in the Help.properties file.
 */
public class Help extends MessagesBase {
  // Constant definitions. Can be referenced using {@link #get(String key)}
  public static final String REL_INCLUDE_SH = "REL_INCLUDE_SH";
  /**
   * Each constant's value is the same as its name and must match a key in Help.properties exactly;
   * renaming one without the properties file makes that lookup fail.
   */
  public static final String EXPORT = "EXPORT";
  public static final String TYPE_SH = "TYPE_SH";
  public static final String BRANCH_NAME_SH = "BRANCH_NAME_SH";
  public static final String OBJECTS_SH = "OBJECTS_SH";
  public static final String FORMAT_SH = "FORMAT_SH";
  public static final String DEPLOY_EX = "DEPLOY_EX";
  public static final String CONFIG = "CONFIG";
  public static final String FORCE_SH = "FORCE_SH";
  public static final String GEN_ARTIFACT = "GEN_ARTIFACT";
  public static final String ADD_CUSTOM_EX = "ADD_CUSTOM_EX";
  public static final String RELEASE_NAME_SH = "RELEASE_NAME_SH";
  public static final String VALUE_SH = "VALUE_SH";
  public static final String THREADS_SH = "THREADS_SH";
  public static final String DEPLOY = "DEPLOY";
  public static final String MAKEROOT_SH = "MAKEROOT_SH";
  public static final String TEST_SH = "TEST_SH";
  public static final String GEN_ARTIFACT_SH = "GEN_ARTIFACT_SH";
  public static final String PROJECT = "PROJECT";
  public static final String SERVICE_SH = "SERVICE_SH";
  public static final String COMPARED_BRANCH_NAME_SH = "COMPARED_BRANCH_NAME_SH";
  public static final String DEPLOY_SH = "DEPLOY_SH";
  public static final String RELEASE = "RELEASE";
  public static final String DEBUG_SH = "DEBUG_SH";
  public static final String LOG_PATH_SH = "LOG_PATH_SH";
  public static final String FILE_SH = "FILE_SH";
  public static final String VERIFY_STAGE_EX = "VERIFY_STAGE_EX";
  public static final String INIT_EX = "INIT_EX";
  public static final String INIT = "INIT";
  public static final String LIST_SH = "LIST_SH";
  public static final String STAGE_EX = "STAGE_EX";
  public static final String NO_RESORT_SH = "NO_RESORT_SH";
  public static final String VERIFY_EX = "VERIFY_EX";
  public static final String SQL_SH = "SQL_SH";
  public static final String NAME_CFG_SET_SH = "NAME_CFG_SET_SH";
  public static final String ADD_CUSTOM_SH = "ADD_CUSTOM_SH";
  public static final String NAME_CFG_SH = "NAME_CFG_SH";
  public static final String ARTIFACT_VERSION_SH = "ARTIFACT_VERSION_SH";
  public static final String NAME_CFG_SH_SH = "NAME_CFG_SH_SH";
  public static final String GEN_ARTIFACT_EX = "GEN_ARTIFACT_EX";
  public static final String SET = "SET";
  public static final String PROJECT_EX = "PROJECT_EX";
  public static final String SET_EX = "SET_EX";
  public static final String VERBOSE_SH = "VERBOSE_SH";
  public static final String SNAPSHOT_EX = "SNAPSHOT_EX";
  public static final String VERIFY = "VERIFY";
  public static final String FILE_NAME_SH = "FILE_NAME_SH";
  public static final String VERSION_SH = "VERSION_SH";
  public static final String DEFAULTS_FILE_SH = "DEFAULTS_FILE_SH";
  public static final String DIRECTORY_SH = "DIRECTORY_SH";
  public static final String DELETE = "DELETE";
  public static final String CONNECTION_NAME_SH = "CONNECTION_NAME_SH";
  public static final String ADD_CUSTOM = "ADD_CUSTOM";
  public static final String VERIFY_STAGE = "VERIFY_STAGE";
  public static final String STAGE_SH = "STAGE_SH";
  public static final String CONFIG_SH = "CONFIG_SH";
  public static final String VERIFY_SH = "VERIFY_SH";
  public static final String LIST_TESTS_SH = "LIST_TESTS_SH";
  public static final String LIST_CFG_SH = "LIST_CFG_SH";
  public static final String SCHEMAS_SH = "SCHEMAS_SH";
  public static final String ARTIFACT_NAME = "ARTIFACT_NAME";
  public static final String EXPORT_EX = "EXPORT_EX";
  public static final String PACKAGE_INIT_SH = "PACKAGE_INIT_SH";
  public static final String LIST_CFG_SH_SH = "LIST_CFG_SH_SH";
  public static final String GROUP_SH = "GROUP_SH";
  public static final String SNAPSHOT = "SNAPSHOT";
  public static final String SET_SH = "SET_SH";
  public static final String LIST_GROUPS_SH = "LIST_GROUPS_SH";
  public static final String STAGE = "STAGE";
  public static final String NAME_SH = "NAME_SH";
  public static final String VERSION_EX = "VERSION_EX";
  public static final String DELETE_EX = "DELETE_EX";
  public static final String CONNECTION_SH = "CONNECTION_SH";
  public static final String FILTER_SH = "FILTER_SH";
  public static final String REL_VERION_SH = "REL_VERION_SH";
  public static final String CONFIG_EX = "CONFIG_EX";
  public static final String RELEASE_EX = "RELEASE_EX";
  public static final String LOG_SH = "LOG_SH";
  public static final String REL_EXCLUDE_SH = "REL_EXCLUDE_SH";
  public static final String CHANGELOG_SH = "CHANGELOG_SH";

  // Private constructor for Help object
  private Help() {
    // The bundle is loaded through this class's own class loader, so Help.properties must be on
    // the same classpath as this class.
    super(BUNDLE_NAME, Help.class.getClassLoader());
  }
  
  // Message resource bundle name
  private static final String BUNDLE_NAME = "oracle.dbtools.extension.project.commands.handler.Help";
  
  /**
   * A single shared instance created when the class loads; every static accessor delegates to it.
   */
  private static final Help INSTANCE = new Help();

  /**
   * Get the resource bundle for the Help.properties file.
   * @return The ResourceBundle instance
   */
  public static ResourceBundle getBundle() {
    // Gives callers the whole bundle, for example to list or iterate over its keys.
    return INSTANCE.getResourceBundle();
  }

  /**
   * Get a string by its message ID from the Help.properties resource bundle.
   * @param key The message ID Key name
   * @return The localized message
   */
  public static String getString(String key) {
    // Looks up one help text by key; use the constants above as keys.
    return INSTANCE.getStringImpl(key);
  }

  /**
   * Get a string by its message ID from the Help.properties resource bundle.
   * @param key The message ID Key name
   * @return The localized message
   */
  public static String get(String key) {
    // Short alias for getString, so both calls return the same text.
    return getString(key);
  }
  
  /**
   * Get a string by its message ID from the Help.properties resource bundle.
   * Allows for a variable number of substitution parameters.
   * @param key The message ID Key name
   * @param arguments A variable number of substitution objects
   * @return The formatted and localized message
   */
  public static String format(String key, Object... arguments) {
    // Inserts the arguments into the looked-up message as substitution parameters.
    return INSTANCE.formatImpl(key, arguments);
  }
  
  /**
   * Get an Integer by its message ID from the Help.properties resource bundle.
   * @param key The message ID Key name
   * @return The Integer value of the message
   */
  public static Integer getInteger(String key) {
    // Returns the message value parsed as an Integer, for keys whose text is a number.
    return INSTANCE.getIntegerImpl(key);
  }
}
