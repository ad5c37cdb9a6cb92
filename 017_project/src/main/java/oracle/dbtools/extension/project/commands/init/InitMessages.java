package oracle.dbtools.extension.project.commands.init;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Provides localized messages for the project init command. Call getString with
 * the key of the message to be returned.
 */
@SuppressWarnings("javadoc")
public class InitMessages extends MessagesBase
{
	/**
	 * Resource keys; each must exist in the bundle named below.
	 */
	public static final String PROJECT_VERIFY = "PROJECT_VERIFY";
	public static final String NO_SCHEMA = "NO_SCHEMA";
	public static final String PROJECT_NAME_RESULT = "PROJECT_NAME_RESULT";
	public static final String ROLLBACK_FAILED = "ROLLBACK_FAILED";

	/**
	 * Resource bundle base name used to load the messages
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.extension.project.commands.init.InitMessages"; //$NON-NLS-1$

	/**
	 * Singleton instance
	 */
	private static final InitMessages INSTANCE = new InitMessages();

	/**
	 * Private constructor to block instantiation.
	 */
	private InitMessages()
	{
		// call the super with the bundle name and the classloader
		super(BUNDLE_NAME, InitMessages.class.getClassLoader());
	}

	/**
	 * Retrieve the base resource bundle.
	 *
	 * @return The base Resource bundle
	 */
	public static ResourceBundle getBundle()
	{
		return INSTANCE.getResourceBundle();
	}
	
	/**
	 * Get the string for the specified key
	 * 
	 * @param key The resource key
	 * @return the resource value
	 */
	public static String getString(final String key)
	{
		return INSTANCE.getStringImpl(key);
	}
    
	/**
	 * Get the string for the specified key
	 * 
	 * @param key The resource key
	 * @return the resource value
	 */
	public static String get(final String key)
	{
		return getString(key);
	}
	
	/**
	 * Get the string for the specified key formatted with values inserted.
	 * 
	 * @param key The resource key
	 * @param arguments The values to insert
	 * @return The formatted string
	 */
	public static String format(String key, Object... arguments)
	{
	   return INSTANCE.formatImpl(key, arguments);
	}
	
	/**
	 * Get the integer for the specified key
	 * 
	 * @param key The resource key
	 * @return the integer value
	 */
	public static Integer getInteger(final String key)
	{
	   return INSTANCE.getIntegerImpl(key);
	}
}
