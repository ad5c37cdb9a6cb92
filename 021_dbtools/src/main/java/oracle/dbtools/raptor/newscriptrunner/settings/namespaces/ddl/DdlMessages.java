/*
 * Gives static access to the localized messages of the DDL settings namespace. One private
 * instance is built when the class loads and reads the bundle through this class's class loader.
 * The string constants are the keys passed to the lookup methods.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.ddl;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class DdlMessages extends MessagesBase {
public static final java.lang.String SET_DDL_RESET = "SET_DDL_RESET";
public static final java.lang.String INVALID_VALUE = "INVALID_VALUE";
public static final java.lang.String INVALID_CONNECTION = "INVALID_CONNECTION";
public static final java.lang.String INVALID_COMMAND = "INVALID_COMMAND";
public static final java.lang.String INVALID_PARAM = "INVALID_PARAM";
public static final java.lang.String SETDDL = "SETDDL";
public static final java.lang.String SETDDL_ERROR = "SETDDL_ERROR";
public static final java.lang.String SET_DDL_OUTPUT = "SET_DDL_OUTPUT";

  /**
   * The bundle base name equals this class's qualified name.
   */
  private static final String BUNDLE_NAME = "oracle.dbtools.raptor.newscriptrunner.settings.namespaces.ddl.DdlMessages";//$NON-NLS-1$

  private static final DdlMessages INSTANCE = new DdlMessages();

  private DdlMessages() {
    super(BUNDLE_NAME, DdlMessages.class.getClassLoader());
  }

  public static ResourceBundle getBundle() {

    return INSTANCE.getResourceBundle();
  }

  public static String getString(String key) {

    return INSTANCE.getStringImpl(key);
  }

  /**
   * Alias of getString, with the same lookup and result.
   */
  public static String get(String key) {

    return getString(key);
  }

  /**
   * Arguments fill the placeholders of the message found under the key.
   */
  public static String format(String key, Object... arguments) {

    return INSTANCE.formatImpl(key, arguments);
  }

  /**
   * Reads the entry under the key as an Integer, through the base class.
   */
  public static Integer getInteger(String key) {

    return INSTANCE.getIntegerImpl(key);
  }
}
