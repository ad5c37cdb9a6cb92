package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the connector types, from the Messages bundle of this package.
 */
final class Messages {

	enum Key {
		ERROR_AUTHENTICATION_TYPE_MISSING,
		ERROR_TOO_MANY_AUTHENTICATION_TYPES,
		INVALID_USERNAME,
		URL_UNAVAILABLE
	}

	/**
	 * The class name doubles as the bundle base name.
	 */
	private static final String BUNDLE_NAME = Messages.class.getName();

	private Messages() {
	}

	/**
	 * A missing bundle or key shows as !KEY! instead of failing.
	 */
	static String getString(Key key) {
		try {
			// The bundle is looked up on every call, with the default locale and this class's
			// loader.
			return ResourceBundle.getBundle(BUNDLE_NAME, java.util.Locale.getDefault(), Messages.class.getClassLoader())
					.getString(key.name());
		} catch (MissingResourceException e) {
			return '!' + key.name() + '!';
		}
	}
}
