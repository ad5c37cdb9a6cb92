/*
 * Gives static access to one shared instance bound to this bundle name and loaded through this
 * class's class loader; each static method passes its call to the matching method of that
 * instance.
 */
package oracle.dbtools.net.commands;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Messages of the cloud storage and OCI commands, from the bundle of the same name.
 */
public class CommandMessages extends MessagesBase {

	private static final String BUNDLE_NAME = "oracle.dbtools.net.commands.CommandMessages"; //$NON-NLS-1$

	/**
	 * Created eagerly when the class is initialised, so every static call uses the same bundle.
	 */
	private static final CommandMessages INSTANCE = new CommandMessages();

	private CommandMessages() {
		super(BUNDLE_NAME, CommandMessages.class.getClassLoader());
	}

	public static ResourceBundle getBundle() {
		return INSTANCE.getResourceBundle();
	}

	public static String getString(String key) {
		return INSTANCE.getStringImpl(key);
	}

	/**
	 * Same result as `getString`.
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
