/*
 * Static methods delegate to one shared instance bound to the ShowMessages bundle, loaded through
 * this class's class loader. The two public constants are keys into that bundle, and get is simply
 * an alias of getString.
 */
package oracle.dbtools.extension.project.commands.show;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Message bundle access for show-command user-facing output.
 */
public class ShowMessages extends MessagesBase {
	public static final String SHOW_PROJECT = "SHOW_PROJECT";
	public static final String NO_PROJECT_AVAILABLE = "NO_PROJECT_AVAILABLE";

	private static final String BUNDLE_NAME = "oracle.dbtools.extension.project.commands.show.ShowMessages";
	/**
	 * Created once during class initialization; the private constructor keeps it the only instance
	 * that the static accessors use.
	 */
	private static final ShowMessages INSTANCE = new ShowMessages();

	private ShowMessages() {
		super(BUNDLE_NAME, ShowMessages.class.getClassLoader());
	}

	public static ResourceBundle getBundle() {
		return INSTANCE.getResourceBundle();
	}

	public static String getString(String key) {
		return INSTANCE.getStringImpl(key);
	}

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
