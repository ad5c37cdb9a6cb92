/*
 * Supplies localized object storage messages. Each public constant is a key into the resource
 * bundle named by BUNDLE_NAME. That bundle is loaded by one private instance through this class's
 * loader. Static methods delegate to the MessagesBase implementations: get is an alias for
 * getString, format fills placeholders with the given arguments, and getInteger reads a numeric
 * entry.
 */
package oracle.dbtools.net.commands.objectstorage;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class ObjectStorageMessages extends MessagesBase {
	/**
	 * Each key's value equals its constant name, so the key used in code and the key in the bundle
	 * are the same text.
	 */
	public static final String HEADER_LIST_SIZE = "HEADER_LIST_SIZE";
	public static final String ERR_SET_PARAMETER = "ERR_SET_PARAMETER";
	public static final String OBJECT_GET_SUCCESS = "OBJECT_GET_SUCCESS";
	public static final String HEADER_LIST_STORAGETIER = "HEADER_LIST_STORAGETIER";
	public static final String ERR_OPTION_ETAG_AND_AVOID_ETAG = "ERR_OPTION_ETAG_AND_AVOID_ETAG";
	public static final String ERR_AVOID_ETAG_MATCH = "ERR_AVOID_ETAG_MATCH";
	public static final String OBJECT_LIST_EMPTY = "OBJECT_LIST_EMPTY";
	public static final String HEADER_LIST_NAME = "HEADER_LIST_NAME";
	public static final String ERR_REQUIRE_OPTION_BUCKETNAME = "ERR_REQUIRE_OPTION_BUCKETNAME";
	public static final String ERR_UPLOAD_FILE = "ERR_UPLOAD_FILE";
	public static final String OBJECT_PUT_SUCCESS = "OBJECT_PUT_SUCCESS";
	public static final String ERR_CHECKSUM_CONTENT_MISSING = "ERR_CHECKSUM_CONTENT_MISSING";
	public static final String HEADER_LIST_MD5 = "HEADER_LIST_MD5";
	public static final String ERR_DOWNLOAD_FILE = "ERR_DOWNLOAD_FILE";
	public static final String HEADER_LIST_ARCHIVALSTATE = "HEADER_LIST_ARCHIVALSTATE";
	public static final String STATUS_CODE = "STATUS_CODE";
	public static final String HEADER_LIST_TIMEMODIFIED = "HEADER_LIST_TIMEMODIFIED";
	public static final String HEADER_LIST_ETAG = "HEADER_LIST_ETAG";
	public static final String ERR_REQUIRE_OPTION_FILE = "ERR_REQUIRE_OPTION_FILE";
	public static final String ERR_REQUIRE_OPTION_OBJECTNAME = "ERR_REQUIRE_OPTION_OBJECTNAME";
	public static final String ERR_ETAG_NO_OVERWRITE = "ERR_ETAG_NO_OVERWRITE";
	public static final String ERR_PROFILE_NOT_EXIST = "ERR_PROFILE_NOT_EXIST";
	public static final String ERR_LIST_OBJECT = "ERR_LIST_OBJECT";
	public static final String ERR_DELETE_OBJECT = "ERR_DELETE_OBJECT";
	public static final String OBJECT_DELETE_SUCCESS = "OBJECT_DELETE_SUCCESS";
	public static final String ERR_CHECKSUM_ALGORITHM_MISSING = "ERR_CHECKSUM_ALGORITHM_MISSING";
	public static final String HEADER_LIST_TIMECREATED = "HEADER_LIST_TIMECREATED";
	public static final String ERR_REQUIRE_OPTION_NAMESPACE = "ERR_REQUIRE_OPTION_NAMESPACE";

	/**
	 * The bundle base name is this class's own fully qualified name.
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.net.commands.objectstorage.ObjectStorageMessages"; //$NON-NLS-1$

	/**
	 * Created eagerly when the class initializes; the constructor is private, so every lookup goes
	 * through this one instance.
	 */
	private static final ObjectStorageMessages INSTANCE = new ObjectStorageMessages();
	private ObjectStorageMessages() {
		// Passing this class's loader makes the bundle resolve from the same classpath as this
		// class.
		super(BUNDLE_NAME, ObjectStorageMessages.class.getClassLoader());
	}
	
	public static ResourceBundle getBundle() {
		return INSTANCE.getResourceBundle();
	}
	
	public static String getString(String key) {
		return INSTANCE.getStringImpl(key);
	}
	
	/**
	 * get is shorthand for getString and is the form the command code uses for plain messages.
	 */
	public static String get(String key) {
		return getString(key);
	}
	
	/**
	 * Used for messages with placeholders, such as ERR_PROFILE_NOT_EXIST with the missing profile
	 * name as its argument.
	 */
	public static String format(String key, Object... arguments) {
		return INSTANCE.formatImpl(key, arguments);
	}
	
	public static Integer getInteger(String key) {
		return INSTANCE.getIntegerImpl(key);
	}

	
}
