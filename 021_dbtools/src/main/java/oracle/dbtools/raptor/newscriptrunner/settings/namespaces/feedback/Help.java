/*
 * Gives static access to the Help resource bundle through one shared MessagesBase instance, loaded
 * by name with this class's loader. Every static method delegates to that instance. Three of its
 * key constants share names with the FeedbackNamespace parser ids.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.feedback;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class Help extends MessagesBase {
  public static final String SQL_ID_SH = "SQL_ID_SH";
  public static final String MODE = "MODE";
  public static final String SQL_ID = "SQL_ID";
  public static final String FEEDBACK = "FEEDBACK";
  private static final String BUNDLE_NAME =
      "oracle.dbtools.raptor.newscriptrunner.settings.namespaces.feedback.Help";
  private static final Help INSTANCE = new Help();

  private Help() {
    super(BUNDLE_NAME, Help.class.getClassLoader());
  }

  public static ResourceBundle getBundle() {
    return INSTANCE.getResourceBundle();
  }

  public static String getString(final String key) {
    return INSTANCE.getStringImpl(key);
  }

  /**
   * get is an alias for getString.
   */
  public static String get(final String key) {
    return getString(key);
  }

  public static String format(final String key, final Object... arguments) {
    return INSTANCE.formatImpl(key, arguments);
  }

  public static Integer getInteger(final String key) {
    return INSTANCE.getIntegerImpl(key);
  }
}
