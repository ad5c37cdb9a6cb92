/*
 * Gives static access to the localized texts of the REST tooling, loaded from the resource bundle
 * named by BUNDLE_NAME. All lookups go through one instance created when the class loads, which
 * delegates to inherited MessagesBase methods. The public constants are bundle keys, and each
 * one's value equals its own name, so a key can be passed as RestMessages.METHOD_GET. get and
 * getString are interchangeable. format fills arguments into the looked-up text.
 */
package oracle.dbtools.rest;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class RestMessages extends MessagesBase{

  /**
   * Each key's value must match an entry in the bundle; renaming a constant's value without
   * changing the bundle breaks that lookup.
   */
  public static final String SOURCE_FEED="SOURCE_FEED"; //$NON-NLS-1$
  public static final String DATA_TYPE_BOOLEAN="DATA_TYPE_BOOLEAN"; //$NON-NLS-1$
  public static final String SOURCE_TYPE_RESPONSE="SOURCE_TYPE_RESPONSE"; //$NON-NLS-1$
  public static final String SWAGGER_ILLEGAL_CHARACTER_PARAM_URI="SWAGGER_ILLEGAL_CHARACTER_PARAM_URI"; //$NON-NLS-1$
  public static final String DATA_TYPE_STRING="DATA_TYPE_STRING"; //$NON-NLS-1$
  public static final String ENTITY_TAG_NONE="ENTITY_TAG_NONE"; //$NON-NLS-1$
  public static final String SOURCE_MEDIA="SOURCE_MEDIA"; //$NON-NLS-1$
  public static final String SOURCE_PLSQL="SOURCE_PLSQL"; //$NON-NLS-1$
  public static final String ACCESS_METHOD_OUT="ACCESS_METHOD_OUT"; //$NON-NLS-1$
  public static final String ACCESS_METHOD_IN="ACCESS_METHOD_IN"; //$NON-NLS-1$
  public static final String FORMAT_CSV="FORMAT_CSV"; //$NON-NLS-1$
  public static final String SOURCE_COLLECTION_QUERY_ITEM="SOURCE_COLLECTION_QUERY_ITEM"; //$NON-NLS-1$
  public static final String ENTITY_TAG_QUERY="ENTITY_TAG_QUERY"; //$NON-NLS-1$
  public static final String DATA_TYPE_INTEGER="DATA_TYPE_INTEGER"; //$NON-NLS-1$
  public static final String SOURCE_TYPE_HEADER="SOURCE_TYPE_HEADER"; //$NON-NLS-1$
  public static final String SOURCE_TYPE_URI="SOURCE_TYPE_URI"; //$NON-NLS-1$
  public static final String DATA_TYPE_LONG="DATA_TYPE_LONG"; //$NON-NLS-1$
  public static final String METHOD_DELETE="METHOD_DELETE"; //$NON-NLS-1$
  public static final String SOURCE_QUERY_ONE_ROW="SOURCE_QUERY_ONE_ROW"; //$NON-NLS-1$
  public static final String SOURCE_COLLECTION_QUERY="SOURCE_COLLECTION_QUERY"; //$NON-NLS-1$
  public static final String METHOD_POST="METHOD_POST"; //$NON-NLS-1$
  public static final String DATA_TYPE_RESULTSET="DATA_TYPE_RESULTSET"; //$NON-NLS-1$
  public static final String DATA_TYPE_DOUBLE="DATA_TYPE_DOUBLE"; //$NON-NLS-1$
  public static final String SWAGGER_PROPERTY_EMPTY="SWAGGER_PROPERTY_EMPTY"; //$NON-NLS-1$
  public static final String ACCESS_METHOD_INOUT="ACCESS_METHOD_INOUT"; //$NON-NLS-1$
  public static final String FORMAT_JSON="FORMAT_JSON"; //$NON-NLS-1$
  public static final String SOURCE_QUERY="SOURCE_QUERY"; //$NON-NLS-1$
  public static final String METHOD_PUT="METHOD_PUT"; //$NON-NLS-1$
  public static final String GEN_GROUP_FILE_NOT_FOUND="GEN_GROUP_FILE_NOT_FOUND"; //$NON-NLS-1$
  public static final String DATA_TYPE_TIMESTAMP="DATA_TYPE_TIMESTAMP"; //$NON-NLS-1$
  public static final String GEN_TEMPLATE_NOT_FOUND="GEN_TEMPLATE_NOT_FOUND"; //$NON-NLS-1$
  public static final String METHOD_GET="METHOD_GET"; //$NON-NLS-1$
  public static final String ENTITY_TAG_HASH="ENTITY_TAG_HASH"; //$NON-NLS-1$



  /**
   * Bundle base name, resolved through the class loader passed in the constructor.
   */
  private static final String BUNDLE_NAME="oracle.dbtools.rest.RestMessages"; //$NON-NLS-1$

  /**
   * Created during class initialization, so the bundle is set up before any static lookup runs.
   */
  private static final RestMessages INSTANCE=new RestMessages();

  /**
   * The constructor is private, so only INSTANCE exists; this class's own loader is used to find
   * the bundle.
   */
  private RestMessages() {
    super(BUNDLE_NAME, RestMessages.class.getClassLoader());
  }

  /**
   * Exposes the underlying bundle for callers that need direct access.
   */
  public static ResourceBundle getBundle() {
    return INSTANCE.getResourceBundle();
  }

  public static String getString(String key) {
    return INSTANCE.getStringImpl(key);
  }

  /**
   * Shorter alias that gives exactly the same result as getString.
   */
  public static String get(String key) {
    return getString(key);
  }

  /**
   * Looks up the text for key and fills in the arguments through the inherited formatImpl.
   */
  public static String format(String key, Object... arguments) {
    return INSTANCE.formatImpl(key, arguments);
  }

  /**
   * Reads the bundle entry for key as an Integer through the inherited getIntegerImpl.
   */
  public static Integer getInteger(String key) {
    return INSTANCE.getIntegerImpl(key);
  }


}
