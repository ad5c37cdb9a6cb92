/*
 * Serves localized text for the commands through static lookups on one shared instance. That
 * instance is bound to the resource bundle named by BUNDLE_NAME. The public constants are the
 * bundle keys the commands pass in. Each constant holds its own name as text, except
 * SQLclVersion_VERSION, whose key contains a dot. Lookup, formatting and integer parsing are all
 * delegated to MessagesBase.
 */
package oracle.dbtools.extension.pushdpopddirs.commands;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class Messages extends MessagesBase {

	public static final String SQLclVersion_VERSION = "SQLclVersion.VERSION";
	public static final String DIRS_DIRECTORY_NOT_FOUND = "DIRS_DIRECTORY_NOT_FOUND";
	public static final String POPD_NO_SUCH_ENTRY_INDEX= "POPD_NO_SUCH_ENTRY_INDEX";
    public static final String DIRS_NO_SUCH_ENTRY= "DIRS_NO_SUCH_ENTRY";
    public static final String PUSHD_NO_ACTIVE_SCRIPT_DIRECTORY= "PUSHD_NO_ACTIVE_SCRIPT_DIRECTORY";
    public static final String PUSHD_SCRIPT_DIRECTORY_NOT_LOCAL= "PUSHD_SCRIPT_DIRECTORY_NOT_LOCAL";
    public static final String DIRS_DESCRIPTION= "DIRS_DESCRIPTION";
    public static final String DIRS_DIRECTORY_INVALID= "DIRS_DIRECTORY_INVALID";
    public static final String POPD_PARAMETER_NOT_RECOGNIZED= "POPD_PARAMETER_NOT_RECOGNIZED";
    public static final String POPD_INVALID_PARAMETER_FORMAT= "POPD_INVALID_PARAMETER_FORMAT";
    public static final String POPD_PERMISSION_DENIED_REMOVED= "POPD_PERMISSION_DENIED_REMOVED";
    public static final String POPD_NO_DIRECTORIES_TO_POP= "POPD_NO_DIRECTORIES_TO_POP";
    public static final String POPD_CANNOT_NAVIGATE= "POPD_CANNOT_NAVIGATE";
    public static final String DIRS_UNEXPECTED_ERROR= "DIRS_UNEXPECTED_ERROR";
    public static final String COMMAND_NOT_SUPPORTED= "COMMAND_NOT_SUPPORTED";
    public static final String POPD_INVALID_DIRECTORY_PATH= "POPD_INVALID_DIRECTORY_PATH";
    public static final String EXTENSION_DESCRIPTION= "EXTENSION_DESCRIPTION";
    public static final String POPD_INVALID_NUMBER_FORMAT= "POPD_INVALID_NUMBER_FORMAT";
    public static final String POPD_PERMISSION_DENIED_NAVIGATE= "POPD_PERMISSION_DENIED_NAVIGATE";
    public static final String DIRS_PERMISSION_DENIED= "DIRS_PERMISSION_DENIED";
    public static final String PUSHD_PARAMETER_NOT_RECOGNIZED= "PUSHD_PARAMETER_NOT_RECOGNIZED";



	/**
	 * Given to MessagesBase together with this class's own loader, which resolves the bundle.
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.extension.pushdpopddirs.commands.Messages"; //$NON-NLS-1$

	/**
	 * Created eagerly when the class loads; every static method goes through it, so the bundle is
	 * set up once.
	 */
	private static final Messages INSTANCE = new Messages();

	/**
	 * Private, so INSTANCE stays the only instance.
	 */
	private Messages() {
		super(BUNDLE_NAME, Messages.class.getClassLoader());
	}

	public static ResourceBundle getBundle() {
		return INSTANCE.getResourceBundle();
	}

	public static String getString(String key) {
		return INSTANCE.getStringImpl(key);
	}

	/**
	 * Alias of getString, with the same key lookup.
	 */
	public static String get(String key) {
		return getString(key);
	}

	/**
	 * Fills the key's text with the given parameters through MessagesBase.formatImpl.
	 */
	public static String format(String key, Object... parameters) {
		return INSTANCE.formatImpl(key, parameters);
	}

	/**
	 * Reads the key's text as an Integer through MessagesBase.getIntegerImpl.
	 */
	public static Integer getInteger(String key) {
		return INSTANCE.getIntegerImpl(key);
	}

}
