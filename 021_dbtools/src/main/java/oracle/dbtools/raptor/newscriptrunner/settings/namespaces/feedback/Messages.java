/*
 * Supplies the localized texts that FeedbackNamespace reports, through one shared MessagesBase
 * instance that loads the Messages bundle with this class's loader. FEEDBACK_INVALID_RANGE is
 * formatted with the rejected number, and FEEDBACK_INVALID_BOUNDARY with the mode text.
 * FEEDBACK_FOR_ROWS takes a label and a row count, and FEEDBACK_SHOW takes that text plus ON or
 * OFF for sql_id.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.feedback;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class Messages extends MessagesBase {
  public static final String FEEDBACK_INVALID_BOUNDARY = "FEEDBACK_INVALID_BOUNDARY";
  public static final String FEEDBACK_INVALID_VALUE = "FEEDBACK_INVALID_VALUE";
  public static final String FEEDBACK_INVALID_RANGE = "FEEDBACK_INVALID_RANGE";
  public static final String FEEDBACK_SHOW = "FEEDBACK_SHOW";
  public static final String FEEDBACK_FOR_ROWS = "FEEDBACK_FOR_ROWS";
  private static final String BUNDLE_NAME =
      "oracle.dbtools.raptor.newscriptrunner.settings.namespaces.feedback.Messages";
  private static final Messages INSTANCE = new Messages();

  private Messages() {
    super(BUNDLE_NAME, Messages.class.getClassLoader());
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
