/*
 * Gives the connection adapter code static access to its localized messages. A single private
 * instance is built when the class initializes and bound to the bundle named after this class,
 * loaded through this class's class loader. Every static accessor delegates to that instance.
 */
package oracle.dbtools.connections.db;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Class to maintain conveniently accessible L8N String values.
 * 
 */
public class DBAdapterBundle extends MessagesBase {
	/**
	 * Message keys; each value equals its constant name and must exist as a key in the bundle.
	 */
	final public static String KERBEROS_CREDENTIALS = "KERBEROS_CREDENTIALS";
	final public static String ERROR_INVALID_URL = "ERROR_INVALID_URL";
	final public static String KERBEROS_FILE_CONFIG_ERROR = "KERBEROS_FILE_CONFIG_ERROR";
	final public static String ERROR_DRIVER_CLASS_NOT_FOUND = "ERROR_DRIVER_CLASS_NOT_FOUND";
	final public static String UNRECOGNISED_CALLBACK = "UNRECOGNISED_CALLBACK";
	final public static String ERROR_NO_ENCRYPTION = "ERROR_NO_ENCRYPTION";
	final public static String ERROR_MISSING_PASS = "ERROR_MISSING_PASS";
	final public static String ERROR_INVALID_SUBTYPE = "ERROR_INVALID_SUBTYPE";
	final public static String ERROR_UNSUPPORTED_ORACLE_VERSION = "ERROR_UNSUPPORTED_ORACLE_VERSION";
	final public static String ERROR_SID_SERVICE_NAME = "ERROR_SID_SERVICE_NAME";

	private static final String BUNDLE_NAME = "oracle.dbtools.connections.db.DBAdapterBundle";
	/**
	 * Created once during class initialization, so the static accessors need no lazy setup or
	 * locking.
	 */
	private static final DBAdapterBundle INSTANCE = new DBAdapterBundle();

	private DBAdapterBundle() {
		super(BUNDLE_NAME, DBAdapterBundle.class.getClassLoader());
	}

	public static ResourceBundle getBundle() {
		return INSTANCE.getResourceBundle();
	}

	public static String getString(final String key) {
		return INSTANCE.getStringImpl(key);
	}

	public static String get(final String key) {
		return DBAdapterBundle.getString(key);
	}

	/**
	 * Delegates to formatImpl with the key and the argument array unchanged.
	 */
	public static String format(final String key, final Object... arguments) {
		return INSTANCE.formatImpl(key, arguments);
	}

	public static Integer getInteger(final String key) {
		return INSTANCE.getIntegerImpl(key);
	}
}
