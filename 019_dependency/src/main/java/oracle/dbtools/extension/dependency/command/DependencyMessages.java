package oracle.dbtools.extension.dependency.command;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Static facade over one shared bundle instance; keys are the constants below.
 */
public class DependencyMessages extends MessagesBase
{
  public static final String SQLclVersion_VERSION = "SQLclVersion.VERSION";

  public static final String EXTENSION_NAME = "EXTENSION_NAME";

  public static final String NO_TYPED_OBJECT = "NO_TYPED_OBJECT";

  public static final String EXTENSION_DESC = "EXTENSION_DESC";

  public static final String NO_OBJECT = "NO_OBJECT";

  public static final String QUERY_ERROR = "QUERY_ERROR";

  public static final String AMBIGUOUS_OBJECT = "AMBIGUOUS_OBJECT";

  private static final String BUNDLE_NAME = "oracle.dbtools.extension.dependency.command.DependencyMessages";
  /**
   * Created once, at class load time, from this class's own classloader so the bundle resolves
   * inside the module.
   */
  private static final DependencyMessages INSTANCE = new DependencyMessages();

  private DependencyMessages() {
    super(BUNDLE_NAME, DependencyMessages.class.getClassLoader());
  }

  /** Using this to get ResourceBundle when <b>NOT</b> using its static get/format methods. */
  public static ResourceBundle getBundle() {
    return INSTANCE.getResourceBundle();
  }

  /**
   * Returns the internationalized or localized message associated with the given key.
   * 
   * @param key the key
   * @return the internationalized or localized message
   */
  public static String getString(final String key) {
    return INSTANCE.getStringImpl(key);
  }

  public static String get(final String key) {
    return getString(key);
  }

  /**
   * Returns the internationalized or localized message with parameters substituted.
   * 
   * @param key the key
   * @param args values to insert into substitution parameters
   * @return the internationalized or localized message
   */
  public static String format(final String key, final Object... args) {
    return INSTANCE.formatImpl(key, args);
  }

  /**
   * Gets message and returns it as Integer. If no value exists it returns null and if value cannot
   * be made an Integer will throw NumberFormatException.
   * 
   * @param key the key
   * @return Integer
   */
  public static Integer getInteger(final String key) {
    return INSTANCE.getIntegerImpl(key);
  }

}
