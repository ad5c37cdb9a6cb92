/*
 * Gives static access to the rcv command message bundle through one shared instance. The instance
 * is created when the class loads, using the bundle name below and this class's loader, and every
 * static method forwards to it.
 */
package oracle.dbtools.extension.rcv.commands;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * MesssageBase class for retrieving rcv command messages.
 */
public class RcvMessages extends MessagesBase {
	private static final String BUNDLE_NAME = "oracle.dbtools.extension.rcv.commands.RcvMessages"; //$NON-NLS-1$

	private static final RcvMessages INSTANCE = new RcvMessages();

	private RcvMessages() {
		super(BUNDLE_NAME, RcvMessages.class.getClassLoader());
	}

	public static ResourceBundle getBundle() {
		return INSTANCE.getResourceBundle();
	}
	public static String getString(String key) {
		return INSTANCE.getStringImpl(key);
	}
	/**
	 * Alias of getString.
	 */
	public static String get(String key) {
		return getString(key);
	}
	public static String format(String key, Object... arguments) {
		return INSTANCE.formatImpl(key, arguments);
	}
	public static Integer getInteger(String key) {
		return INSTANCE.getIntegerImpl(key);
	}
}
