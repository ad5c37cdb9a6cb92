/*
 * Provides string keys for the localized messages of the liquibase commands, plus static lookups
 * that all go through one shared instance tied to a single resource bundle. Callers pass one of
 * the constants to get, getString, format or getInteger, and each of these hands the key to the
 * matching inherited implementation on INSTANCE. The instance is built during class
 * initialization, so the bundle name and class loader are fixed before any static method runs. No
 * per-call state is kept here; what happens on a missing key is decided by the base class.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * This class contains mnemonics for the localized text strings of the liquibase commands.
 */

public class Messages extends MessagesBase
{
  /**
   * Unlike the other keys, this value differs from its constant name: the name has an underscore
   * where the key string has a dot, so the bundle entry must use the dotted form.
   */
  public static final String SQLclVersion_VERSION            = "SQLclVersion.VERSION";   //NOTRANS
  public static final String SQLCLVERSION                    = "SQLCLVERSION";           //NOTRANS
  public static final String BAD_VIEW_PERMISSION             = "BAD_VIEW_PERMISSION";    //NOTRANS
  /**
   * Each key from here on is a string identical to its constant name, so an entry in the bundle
   * must carry exactly that text; changing a value without renaming the bundle entry breaks the
   * lookup for that message.
   */
  public static final String LB_GENERIC_ERROR                = "LB_GENERIC_ERROR";
  public static final String LB_REPARSED                     = "LB_REPARSED";
  public static final String CHANGELOG_GENERATED             = "CHANGELOG_GENERATED";
  public static final String LB_FILE_CREATED                 = "LB_FILE_CREATED";
  public static final String LB_DBDOC_NOT_A_DIRECTORY        = "LB_DBDOC_NOT_A_DIRECTORY";
  public static final String LB_EXTRA_PARAM                  = "LB_EXTRA_PARAM";
  public static final String LB_SYNS                         = "LB_SYNS";
  public static final String LB_FLAGS                        = "LB_FLAGS";
  public static final String LB_TAG_SUCCESS                  = "LB_TAG_SUCCESS";
  public static final String LB_UNKNOWN_PARAM                = "LB_UNKNOWN_PARAM";
  public static final String LB_FILE_NOT_CREATED             = "LB_FILE_NOT_CREATED";
  public static final String LB_ERROR                        = "LB_ERROR";
  public static final String LB_TRANSFORM_ERROR              = "LB_TRANSFORM_ERROR";
  public static final String HELP_ERROR                      = "HELP_ERROR";
  public static final String OBJECT_NOT_FOUND                = "OBJECT_NOT_FOUND";
  public static final String LB_ENCODING_ERROR               = "LB_ENCODING_ERROR";
  public static final String CONTROLLER_CREATED              = "CONTROLLER_CREATED";
  public static final String LB_NO_ROLLBACK                  = "LB_NO_ROLLBACK";
  public static final String NO_APEX                         = "NO_APEX";
  public static final String LB_IO_ERROR                     = "LB_IO_ERROR";
  public static final String MIGRATION_FAILED                = "MIGRATION_FAILED";
  public static final String LB_NO_OBJECT                    = "LB_NO_OBJECT";
  public static final String FILE_GENERATED                  = "FILE_GENERATED";
  public static final String LB_NO_PARSE                     = "LB_NO_PARSE";
  public static final String LB_NO_UPDATESQL                 = "LB_NO_UPDATESQL";
  public static final String LB_BAD_FILTER                   = "LB_BAD_FILTER";
  public static final String LB_SQL_ERROR                    = "LB_SQL_ERROR";
  public static final String BAD_CL_DATA                     = "BAD_CL_DATA";
  public static final String LP_PARSE_ISSUE                  = "LP_PARSE_ISSUE";
  public static final String LB_FILE_VALID                   = "LB_FILE_VALID";
  public static final String LB_OPERATION_SUCCESS            = "LB_OPERATION_SUCCESS";
  public static final String LB_OBJECT_TYPES                 = "LB_OBJECT_TYPES";
  public static final String LB_PARSER_ERROR                 = "LB_PARSER_ERROR";
  public static final String LB_DATA_OUTPUT_DIRECTORY_NOT_A_DIRECTORY = "LB_DATA_OUTPUT_DIRECTORY_NOT_A_DIRECTORY";
  public static final String NO_ROLLBACK                     = "NO_ROLLBACK";
  public static final String LB_PARAMETER_ISSUE              = "LB_PARAMETER_ISSUE";
  public static final String CHANGELOG_CREATED               = "CHANGELOG_CREATED";
  public static final String UNABLE_CREATE_LOGFILE           = "UNABLE_CREATE_LOGFILE";
  public static final String LB_DBDOC_DIRECTORY_CREATION_FAILED = "LB_DBDOC_DIRECTORY_CREATION_FAILED";
  public static final String NO_OUTPUT                       = "NO_OUTPUT";
  public static final String LB_GRANTS                       = "LB_GRANTS";
  public static final String LB_NO_CONTEXT                   = "LB_NO_CONTEXT";
  public static final String LB_EXTENTION_DESC               = "LB_EXTENTION_DESC";
  public static final String SYS_UNSUPPORTED                 = "SYS_UNSUPPORTED";
  public static final String LB_UNKNOWN_COMMAND              = "LB_UNKNOWN_COMMAND";
  public static final String LB_BAD_COMMAND                  = "LB_BAD_COMMAND";
  public static final String LB_LOGFILE_ERROR                = "LB_LOGFILE_ERROR";
  public static final String LB_NO_LOCKS                     = "LB_NO_LOCKS";
  public static final String LB_DB_ERROR                     = "LB_DB_ERROR";
  public static final String LB_DIFF_CHANGELOG_FILE_NOT_GENERATED_NO_DIFFS = "LB_DIFF_CHANGELOG_FILE_NOT_GENERATED_NO_DIFFS";
  public static final String VALIDATE_PASS                   = "VALIDATE_PASS";
  public static final String LB_NO_CONNECTION                = "LB_NO_CONNECTION";
  public static final String COMMAND_ERROR                   = "COMMAND_ERROR";
  /**
   * A distinct key from LB_GENERIC_ERROR, so the two resolve to separate bundle entries even
   * though the names differ only by the suffix.
   */
  public static final String LB_GENERIC_ERROR2               = "LB_GENERIC_ERROR2";
  public static final String LB_LOGGING_ERROR                = "LB_LOGGING_ERROR";
  public static final String SERVICE_ERROR                   = "SERVICE_ERROR";
  public static final String LB_FAILED_PARSE                 = "LB_FAILED_PARSE";
  public static final String LB_CHECK_SUCCESS                = "LB_CHECK_SUCCESS";
  public static final String LB_LOCK_SUCCESS                 = "LB_LOCK_SUCCESS";
  public static final String LB_TAGCHECK_SUCCESS             = "LB_TAGCHECK_SUCCESS";
  public static final String LB_DBDOC_DONE                   = "LB_DBDOC_DONE";
  public static final String LB_TAGCHECK_FAIL                = "LB_TAGCHECK_FAIL";
  public static final String BAD_PERMISSION                  = "BAD_PERMISSION";
  public static final String LB_MISSING_PARAM                = "LB_MISSING_PARAM";
  public static final String LB_DATA_OUTPUT_DIRECTORY_CREATION_FAILED = "LB_DATA_OUTPUT_DIRECTORY_CREATION_FAILED";

  /**
   * The base name matches this class's own package and simple name, so the bundle is looked up
   * under the same qualified name as the class.
   */
  private final static String BUNDLE_NAME = "oracle.dbtools.raptor.scriptrunner.commands.liquibase.Messages";
  /**
   * Created eagerly when the class is initialized. Every static method dereferences it, and it is
   * assigned once, before any of them can run.
   */
  private final static Messages INSTANCE  = new Messages();

  /**
   * Private so INSTANCE stays the only instance; passing this class's own loader has the bundle
   * resolved through the loader that loaded the class, not the caller's.
   */
  private Messages()
  {
    super(BUNDLE_NAME, Messages.class.getClassLoader());
  }

  /**
   * Static access to MessagesBase.getResourceBundle
   */
  public static ResourceBundle getBundle()
  {
    // Exposes the whole bundle for callers that need more than single-key lookups, for example
    // iterating its keys.
    return  INSTANCE.getResourceBundle();
  }

  /**
   * Static access to MessagesBase.getStringImpl
   */
  public static String getString(String key)
  {
    // The key is normally one of the constants above; the result comes entirely from getStringImpl
    // on the shared instance.
    return INSTANCE.getStringImpl(key);
  }

  /**
   * Short form for getString()
   */
  public static String get(String key)
  {
    // Adds no behaviour of its own, so get and getString always return the same result for the
    // same key.
    return getString(key);
  }

  /**
   * Static access to MessagesBase.formatImpl
   */
  public static String format(String key, Object... arguments)
  {
    // The varargs are forwarded as one array, so format(LB_FILE_CREATED, path) passes path as the
    // first and only argument to formatImpl. A call with no arguments forwards an empty array, not
    // null.
    return INSTANCE.formatImpl(key, arguments);
  }

  /**
   * Static access to MessagesBase.getIntegerImpl
   */
  public static Integer getInteger(String key)
  {
    // Returns the boxed Integer from getIntegerImpl unchanged, so callers unboxing it must handle
    // whatever that method yields for a missing or non-numeric entry.
    return INSTANCE.getIntegerImpl(key);
  }
}
