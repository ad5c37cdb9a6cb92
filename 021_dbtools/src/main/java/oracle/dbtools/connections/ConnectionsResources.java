/*
 * Provides localized connection messages through static methods that delegate to one eagerly
 * created instance, bound to the resource bundle named after this class and loaded with this
 * class's own class loader.
 */
package oracle.dbtools.connections;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Class to maintain conveniently accessible L8N String values.
 * 
 */
public class ConnectionsResources extends MessagesBase {

	/**
	 * Each key constant's value equals its own name, so it must match an entry key in that bundle.
	 */
	public final static String ERROR_UNEXPECTED_FORMAT = "ERROR_UNEXPECTED_FORMAT";
	public final static String NAME_EXISTS_ERROR = "NAME_EXISTS_ERROR";
	public final static String READ_PERMISSION_DENIED = "READ_PERMISSION_DENIED";
	public final static String WRITE_PERMISSION_DENIED = "WRITE_PERMISSION_DENIED";
	public final static String DUPLICATED_CONNECTION_NAME = "DUPLICATED_CONNECTION_NAME";

	private static final String BUNDLE_NAME = "oracle.dbtools.connections.ConnectionsResources";
	private static final ConnectionsResources INSTANCE = new ConnectionsResources();

	private ConnectionsResources() {
		super(BUNDLE_NAME, ConnectionsResources.class.getClassLoader());
	}

	public static ResourceBundle getBundle() {
		return INSTANCE.getResourceBundle();
	}

	public static String getString(final String key) {
		return INSTANCE.getStringImpl(key);
	}

	/**
	 * Shorter alias for getString; both go through getStringImpl.
	 */
	public static String get(final String key) {
		return ConnectionsResources.getString(key);
	}

	public static String format(final String key, final Object... arguments) {
		return INSTANCE.formatImpl(key, arguments);
	}

	public static Integer getInteger(final String key) {
		return INSTANCE.getIntegerImpl(key);
	}
}
