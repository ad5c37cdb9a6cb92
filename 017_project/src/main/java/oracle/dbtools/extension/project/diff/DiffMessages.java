package oracle.dbtools.extension.project.diff;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Provides localized messages for the diff commands (dml-diff). Call getString with the key of the
 * message to be returned.
 */
@SuppressWarnings("javadoc")
public class DiffMessages extends MessagesBase
{
	/**
	 * Key for the elapsed-time message; it is looked up in the bundle named below.
	 */
	public static final String ELAPSED = "ELAPSED";

	/**
	 * Resource bundle base name used to load the messages
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.extension.project.diff.DiffMessages"; //$NON-NLS-1$

	/**
	 * Built once at class load; every static accessor delegates to this one instance, so the
	 * bundle is loaded a single time.
	 */
	private static final DiffMessages INSTANCE = new DiffMessages();

	private DiffMessages()
	{
		// Loads through this class's own class loader, so the bundle is looked up where the class
		// itself was loaded from.
		super(BUNDLE_NAME, DiffMessages.class.getClassLoader());
	}

	public static ResourceBundle getBundle()
	{
		return INSTANCE.getResourceBundle();
	}

	public static String getString(final String key)
	{
		return INSTANCE.getStringImpl(key);
	}

	public static String get(final String key)
	{
		return getString(key);
	}

	public static String format(String key, Object... arguments)
	{
	   return INSTANCE.formatImpl(key, arguments);
	}

	public static Integer getInteger(final String key)
	{
	   return INSTANCE.getIntegerImpl(key);
	}
}
