/*
 * Gives static access to one shared MessagesBase instance bound to the bundle named by
 * BUNDLE_NAME, and declares the keys callers look up through it. Every accessor delegates to that
 * instance, so no setup call is needed first; the instance is built when the class is initialized.
 */
package oracle.dbtools.extension.mle.command;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class MLEMessages extends MessagesBase {
	/**
	 * Keys passed to the accessors below; all but the first use the constant's own name as their
	 * value.
	 */
	public static final String SQLclVersion_VERSION = "SQLclVersion.VERSION";  //$NON-NLS-1$
	public static final String MOD_NOT_ALTERED = "MOD_NOT_ALTERED";  //$NON-NLS-1$
	public static final String BUNDLER_OPTS = "BUNDLER_OPTS";  //$NON-NLS-1$
	public static final String MLE_EXT_VER = "MLE_EXT_VER";  //$NON-NLS-1$
	public static final String INSERT_FAILED = "INSERT_FAILED";  //$NON-NLS-1$
	public static final String META_REQ_SBOM_ERR = "META_REQ_SBOM_ERR";  //$NON-NLS-1$
	public static final String MOD_FILE_EMPTY = "MOD_FILE_EMPTY";  //$NON-NLS-1$
	public static final String NO_ERR_PRIV = "NO_ERR_PRIV";  //$NON-NLS-1$
	public static final String EXTENSION_NAME = "EXTENSION_NAME";  //$NON-NLS-1$
	public static final String MOD_CREATED = "MOD_CREATED";  //$NON-NLS-1$
	public static final String INVALID_META = "INVALID_META";  //$NON-NLS-1$
	public static final String ROLLUP_FAILED = "ROLLUP_FAILED";  //$NON-NLS-1$
	public static final String MOD_WARNINGS = "MOD_WARNINGS";  //$NON-NLS-1$
	public static final String MOD_ALTERED = "MOD_ALTERED";  //$NON-NLS-1$
	public static final String TMPTAB_CREATE_FAILED = "TMPTAB_CREATE_FAILED";  //$NON-NLS-1$
	public static final String META_REQ_ERR = "META_REQ_ERR";  //$NON-NLS-1$
	public static final String NO_BUNDLER = "NO_BUNDLER";  //$NON-NLS-1$
	public static final String META_EXCL_SBOM_ERR = "META_EXCL_SBOM_ERR";  //$NON-NLS-1$
	public static final String USE_VERBOSE = "USE_VERBOSE";  //$NON-NLS-1$
	public static final String EXTENSION_DESC = "EXTENSION_DESC";  //$NON-NLS-1$
	public static final String META_EXCL_ERR = "META_EXCL_ERR";  //$NON-NLS-1$
	public static final String MOD_FILE_READ = "MOD_FILE_READ";  //$NON-NLS-1$
	public static final String NO_MLE_SUPPORT = "NO_MLE_SUPPORT";  //$NON-NLS-1$
	public static final String MOD_NOT_CREATED = "MOD_NOT_CREATED";  //$NON-NLS-1$

	/**
	 * Fully qualified bundle base name, matching this class's own package and name.
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.extension.mle.command.MLEMessages"; //$NON-NLS-1$
	/**
	 * Sole instance, since the constructor is private; built during class initialization, before
	 * any static accessor runs.
	 */
	private static final MLEMessages INSTANCE = new MLEMessages();

	private MLEMessages() {
		// Hands the bundle name and this class's loader to MessagesBase, which the static methods
		// below then query.
		super(BUNDLE_NAME, MLEMessages.class.getClassLoader());
	}

	public static ResourceBundle getBundle() {
		return INSTANCE.getResourceBundle();
	}

	public static String getString(String key) {
		return INSTANCE.getStringImpl(key);
	}

	/**
	 * Alias for getString.
	 */
	public static String get(String key) {
		return getString(key);
	}

	/**
	 * Delegates key and arguments to formatImpl; a call with no arguments passes an empty array.
	 */
	public static String format(String key, Object... arguments) {
		return INSTANCE.formatImpl(key, arguments);
	}

	public static Integer getInteger(String key) {
		return INSTANCE.getIntegerImpl(key);
	}
}
