/*
 * Gives static access to the localized help texts of the DDL settings namespace through a single
 * instance created when the class loads. The string constants name the keys of those texts, one
 * per topic such as STORAGE, PRETTY or SQLTERMINATOR. The lookup methods all delegate to the base
 * class using that instance.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.ddl;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class Help extends MessagesBase {
/**
 * Each key's value equals its constant name, so it must match an entry in the help bundle exactly.
 */
public static final java.lang.String STORAGE = "STORAGE";
public static final java.lang.String INHERIT = "INHERIT";
public static final java.lang.String COLLATION_CLAUSE = "COLLATION_CLAUSE";
public static final java.lang.String EMIT_SCHEMA = "EMIT_SCHEMA";
public static final java.lang.String SQLTERMINATOR = "SQLTERMINATOR";
public static final java.lang.String OID = "OID";
public static final java.lang.String SPECIFICATION = "SPECIFICATION";
public static final java.lang.String RESET = "RESET";
public static final java.lang.String DDL = "DDL";
public static final java.lang.String TABLESPACE = "TABLESPACE";
public static final java.lang.String SIZE_BYTE_KEYWORD = "SIZE_BYTE_KEYWORD";
public static final java.lang.String PRETTY = "PRETTY";
public static final java.lang.String REF_CONSTRAINTS = "REF_CONSTRAINTS";
public static final java.lang.String FORCE = "FORCE";
public static final java.lang.String PARTITIONING = "PARTITIONING";
public static final java.lang.String CONSTRAINTS = "CONSTRAINTS";
public static final java.lang.String INSERT = "INSERT";
public static final java.lang.String BODY = "BODY";
public static final java.lang.String CONSTRAINTS_AS_ALTER = "CONSTRAINTS_AS_ALTER";
public static final java.lang.String SEGMENT_ATTRIBUTES = "SEGMENT_ATTRIBUTES";

  private static final String BUNDLE_NAME = "oracle.dbtools.raptor.newscriptrunner.settings.namespaces.ddl.Help";//$NON-NLS-1$

  /**
   * Built eagerly, so the bundle's class loader and name are fixed before any static method runs.
   */
  private static final Help INSTANCE = new Help();

  /**
   * The private constructor leaves INSTANCE as the only object and binds it to this class's class
   * loader.
   */
  private Help() {
    super(BUNDLE_NAME, Help.class.getClassLoader());
  }

  public static ResourceBundle getBundle() {

    return INSTANCE.getResourceBundle();
  }

  public static String getString(String key) {

    return INSTANCE.getStringImpl(key);
  }

  /**
   * Same as getString, kept as a shorter name.
   */
  public static String get(String key) {

    return getString(key);
  }

  /**
   * Fills the placeholders of the help text found under the key with the given arguments, in
   * order.
   */
  public static String format(String key, Object... arguments) {

    return INSTANCE.formatImpl(key, arguments);
  }

  /**
   * Returns the entry under the key read as an Integer, as the base class converts it.
   */
  public static Integer getInteger(String key) {

    return INSTANCE.getIntegerImpl(key);
  }
}
