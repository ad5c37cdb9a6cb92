/*
 * Looks up localized add-protected-database messages from a resource bundle through one shared
 * instance, and every static method hands its key to that instance's MessagesBase lookups.
 */
package oracle.dbtools.extension.rcv.workflows.addprotecteddatabase;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * MesssageBase class for retrieving add protected database messages.
 */
public class AddDatabaseMessages extends MessagesBase {
	/**
	 * Keys into the bundle, passed to getString, get or format.
	 */
	public static final String INVALID_PROTECTION_POLICY_NAME = "INVALID_PROTECTION_POLICY_NAME";
	public static final String REGISTER_DATABASE_FAILURE = "REGISTER_DATABASE_FAILURE";
	public static final String MULTIPLE_PROTECTION_POLICIES = "MULTIPLE_PROTECTION_POLICIES";
	public static final String MISSING_PROTECTION_POLICY = "MISSING_PROTECTION_POLICY";
	public static final String TIMED_OUT = "TIMED_OUT";
	public static final String FETCH_CONFIG_FAILURE = "FETCH_CONFIG_FAILURE";
	public static final String FAIL_TO_RESOLVE_PRIVATE_ENDPOINTS = "FAIL_TO_RESOLVE_PRIVATE_ENDPOINTS";
	public static final String METADATA_CREATION_FAILED = "METADATA_CREATION_FAILED";

	/**
	 * The bundle carries this class's own qualified name and is loaded with this class's class
	 * loader in the constructor.
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.extension.rcv.workflows.addprotecteddatabase.AddDatabaseMessages"; //$NON-NLS-1$

	/**
	 * Created once at class initialization, so the private constructor runs only here.
	 */
	private static final AddDatabaseMessages INSTANCE = new AddDatabaseMessages();

	private AddDatabaseMessages() {
		super(BUNDLE_NAME, AddDatabaseMessages.class.getClassLoader());
	}

	public static ResourceBundle getBundle() {
		return INSTANCE.getResourceBundle();
	}
	public static String getString(String key) {
		return INSTANCE.getStringImpl(key);
	}
	/**
	 * Returns the same text as getString for the same key.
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
