/*
 * Supplies localized text for the delete command. A single private instance binds the resource
 * bundle named by BUNDLE_NAME through this class's loader, and each static method delegates to it.
 * The key constants name bundle entries, which callers pass to format along with the values to
 * insert.
 */
package oracle.dbtools.extension.model.commands.delete;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class DeleteMessages extends MessagesBase {

    
    public static final String FILE_NOT_FOUND = "FILE_NOT_FOUND";
    public static final String DELETING_DOCUMENT = "DELETING_DOCUMENT";
    public static final String DOCUMENT_DELETED = "DOCUMENT_DELETED";
    public static final String DELETION_ELIGIBILITY_CHECK = "DELETION_ELIGIBILITY_CHECK";
    public static final String NO_DOCUMENT_FOUND_FOR_TABLE = "NO_DOCUMENT_FOUND_FOR_TABLE";
    private static final String BUNDLE_NAME = "oracle.dbtools.extension.model.commands.delete.DeleteMessages";
    /**
     * Created eagerly when the class loads, so every static call shares this one bundle binding.
     */
    private static final DeleteMessages INSTANCE = new DeleteMessages();

    private DeleteMessages() {
        super(BUNDLE_NAME, DeleteMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Same result as getString.
     */
    public static String get(String key) {
        return getString(key);
    }

    /**
     * Arguments are passed in order to the inherited formatter, for example path, table and row
     * count for DOCUMENT_DELETED.
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
