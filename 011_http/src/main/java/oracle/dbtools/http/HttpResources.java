/*
 * Supplies localized message text for the http package. The constants name keys in a resource
 * bundle, and one instance, created when the class loads, backs every static accessor by
 * delegating to the MessagesBase implementation methods. Callers such as JSONProtocolException
 * pass a key and arguments to format to fill the message placeholders.
 */
package oracle.dbtools.http;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class HttpResources extends MessagesBase {
	/**
	 * Each key's value equals its constant name, so the bundle entries carry the same text as
	 * these identifiers.
	 */
	public static final String CS_URL_OBJECT_ON_NS = "CS_URL_OBJECT_ON_NS";
	public static final String CS_URL_OBJECT_CONFLICT = "CS_URL_OBJECT_CONFLICT";
	public static final String ERROR_NO_PWD = "ERROR_NO_PWD";
	public static final String CS_URL_INVALID_QUALIFIER = "CS_URL_INVALID_QUALIFIER";
	public static final String MESSAGE_INVALID_JSON = "MESSAGE_INVALID_JSON";
	public static final String CS_URL_UNSUPPORTED = "CS_URL_UNSUPPORTED";
	public static final String CS_URL_INCOMPLETE = "CS_URL_INCOMPLETE";
	public static final String MESSAGE_UNKNOWN_HOST = "MESSAGE_UNKNOWN_HOST";
	public static final String CS_URL_N = "CS_URL_N";
	public static final String CS_URL_BUCKET_CONFLICT = "CS_URL_BUCKET_CONFLICT";
	public static final String CS_URL_HOST_MISSING = "CS_URL_HOST_MISSING";
	public static final String MESSAGE_MISSING_JSON_ELEMENT = "MESSAGE_MISSING_JSON_ELEMENT";
	public static final String ERROR_NO_USERNAME = "ERROR_NO_USERNAME";
	public static final String CS_URL_NAMESPACE_CONFLICT = "CS_URL_NAMESPACE_CONFLICT";
	public static final String CS_URL_V1 = "CS_URL_V1";
	public static final String CS_URL_MISSING = "CS_URL_MISSING";
	public static final String CS_URL_UNEXPECTED = "CS_URL_UNEXPECTED";
	public static final String CS_URL_NAMESPACE_MISSING = "CS_URL_NAMESPACE_MISSING";
	public static final String CS_URL_NAMESPACE_ERROR = "CS_URL_NAMESPACE_ERROR";
	public static final String CS_URL_BUCKET_ERROR = "CS_URL_BUCKET_ERROR";
	public static final String CS_URL_HOST_CONFLICT = "CS_URL_HOST_CONFLICT";
	public static final String CS_URL_BUCKET_ON_NS = "CS_URL_BUCKET_ON_NS";
	public static final String CS_URL_OBJECT_ERROR = "CS_URL_OBJECT_ERROR";

	/**
	 * The bundle base name is the same as this class's fully qualified name.
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.http.HttpResources"; 

	/**
	 * Built during class initialization, so the static methods below can use it on their first
	 * call.
	 */
	private static final HttpResources INSTANCE = new HttpResources();

	/**
	 * The constructor is private, so INSTANCE is the only instance, and it loads the bundle with
	 * this class's loader.
	 */
	private HttpResources() {
		super(BUNDLE_NAME, HttpResources.class.getClassLoader());
	}

	public static ResourceBundle getBundle() {
		return INSTANCE.getResourceBundle();
	}
	
	public static String getString(String key) {
		return INSTANCE.getStringImpl(key);
	}
	
	/**
	 * Short alias that returns the same result as getString.
	 */
	public static String get(String key) {
		return getString(key);
	}
	
	/**
	 * Fills the message's placeholders in order from arguments, as with MESSAGE_INVALID_JSON and
	 * its two values.
	 */
	public static String format(String key, Object... arguments) {
		return INSTANCE.formatImpl(key, arguments);
	}
	
	public static Integer getInteger(String key) {
		return INSTANCE.getIntegerImpl(key);
	}
}
