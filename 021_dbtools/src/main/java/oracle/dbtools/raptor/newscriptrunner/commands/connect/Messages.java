/*
 * Resolves the connect package's localized message texts by key from the resource bundle named
 * after this class. getString goes through NLSMessages with the current context's connection when
 * a script runner context exists, and reads the bundle directly otherwise. format always reads the
 * bundle and fills MessageFormat placeholders. A missing key yields the key wrapped in exclamation
 * marks, such as !ARCHIVE_FILE_MISSING!, instead of an exception.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.utils.NLSMessages;

final class Messages extends NLSMessages {

	/**
	 * Constant names are used verbatim as bundle keys, so each one needs a matching bundle entry
	 * or lookups fall back to the !KEY! form.
	 */
	enum Key {
		CONNECTION_WARNINGS,
		CONNECTED_TO,
		DUPLICATE_OPTION,
		AMBIGUOUS_CONNECT_REQUEST,
		UNRECOGNIZED_CONNECT_REQUEST,
		OPTION_OVERRIDE,
		MISSING_OPTION_VALUE,
		UNEXPECTED_VALUE,
		PROPERTY_NOT_SETTABLE,
		INVALID_SET_CONNECT_VALUE,
		NO_CONNECTION_TO_CLONE,
		NO_CONNECTION_TO_SAVE,
		CONNECTION_DESCRIPTION,
		DISCONNECT_DESCRIPTION,

		ARCHIVE_DEST_IS_DIRECTORY,
		ARCHIVE_FILE_EXISTS,
		ARCHIVE_PARENT_DIR_INVALID,

		ARCHIVE_NO_CONNECTIONS,
		ARCHIVE_EXPORT_SUCCESS,
		ARCHIVE_CLEANUP_WARNING,
		ARCHIVE_CREATE_FAILED,
		ARCHIVE_CONN_NOT_FOUND,
		ARCHIVE_WALLET_CREATE_FAILED,
		ARCHIVE_WALLET_SAVE_FAILED,
		ARCHIVE_LOAD_CONN_WARNING,
		ARCHIVE_ADD_ZIP_WARNING,

		ARCHIVE_WALLET_DIR_MISSING,
		ARCHIVE_WALLET_OPEN_FAILED,
		ARCHIVE_NO_DATA_IN_WALLET,
		ARCHIVE_WALLET_EXTRACT_FAILED,
		ARCHIVE_FILE_MISSING,
		ARCHIVE_INVALID_ENTRY,

		ARCHIVE_LIST_PROPS_MISSING,
		ARCHIVE_LIST_PROPS_READ_ERROR,
		ARCHIVE_UNKNOWN_TYPE,
	}
	
	private static final String BUNDLE_NAME = Messages.class.getName();
	/**
	 * Loaded once at class initialisation; a missing bundle fails class loading rather than
	 * individual lookups.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	
	private Messages() {
	}
	
	static String getString(Key key) {
		try {
			if (ScriptRunnerContext.getCurrentContext() != null) {
				Connection conn = ScriptRunnerContext.getCurrentContext().getCurrentConnection();
				// The connection may be null here when the context has no current connection.
				return NLSMessages.getString(BUNDLE_NAME, key.toString(), conn);
			}
			return RESOURCE_BUNDLE.getString(key.toString());
		}
		catch (MissingResourceException e) {
			return '!' + key.toString() + '!';
		}
	}
	
	static String format(Key key, Object... args) {
		try {
			String pattern = RESOURCE_BUNDLE.getString(key.toString());
			// MessageFormat treats single quotes in a pattern as escapes, so a literal apostrophe
			// must be doubled in the bundle text.
			return MessageFormat.format(pattern, args);
		}
		catch (MissingResourceException e) {
			return '!' + key.toString() + '!';
		}
	}
}
