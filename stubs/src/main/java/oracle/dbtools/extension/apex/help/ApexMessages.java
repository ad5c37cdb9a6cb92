// Stand-in for the messages of the maker's APEX extension (oracle.dbtools.extension.apex.help.ApexMessages).
package oracle.dbtools.extension.apex.help;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Texts of the APEX extension, read from the ApexMessages bundle next to this class.
 */
public class ApexMessages extends MessagesBase {

    private static final String BUNDLE_NAME = "oracle.dbtools.extension.apex.help.ApexMessages";

    private static final ApexMessages INSTANCE = new ApexMessages();

    private ApexMessages() {
        super(BUNDLE_NAME, ApexMessages.class.getClassLoader());
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String format(String key, Object... args) {
        return INSTANCE.formatImpl(key, args);
    }
}
