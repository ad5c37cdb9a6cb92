// Stand-in for the maker's deployment library: messages of the database cloud package calls.
package oracle.dbtools.raptor.deployment;

import oracle.dbtools.core.l8n.MessagesBase;

public final class DbmsCloudResources extends MessagesBase {
    private static final DbmsCloudResources INSTANCE = new DbmsCloudResources();

    private DbmsCloudResources() {
        super("oracle.dbtools.raptor.deployment.DbmsCloudResources", DbmsCloudResources.class.getClassLoader());
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String format(String key, Object... args) {
        return INSTANCE.formatImpl(key, args);
    }
}
