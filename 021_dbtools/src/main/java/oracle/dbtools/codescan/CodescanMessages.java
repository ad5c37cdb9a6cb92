/*
 * Gives static access to the code scanner's localised strings through one shared instance, which
 * loads the bundle named by BUNDLE_NAME using this class's class loader. Every static method
 * delegates to the inherited lookup on that instance.
 */
package oracle.dbtools.codescan;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Messages of the code scanner (command name, description, version), looked up in the bundle
 * named by BUNDLE_NAME.
 */
public class CodescanMessages extends MessagesBase {

  private static final String BUNDLE_NAME = "oracle.dbtools.codescan.CodescanMessages"; //$NON-NLS-1$

  private static final CodescanMessages INSTANCE = new CodescanMessages();

  private CodescanMessages() {
    super(BUNDLE_NAME, CodescanMessages.class.getClassLoader());
  }

  public static ResourceBundle getBundle() {
    return INSTANCE.getResourceBundle();
  }

  public static String getString(String key) {
    return INSTANCE.getStringImpl(key);
  }

  public static String get(String key) {
    // Same lookup as getString, under a shorter name.
    return getString(key);
  }

  public static String format(String key, Object... arguments) {
    return INSTANCE.formatImpl(key, arguments);
  }

  public static Integer getInteger(String key) {
    return INSTANCE.getIntegerImpl(key);
  }
}
