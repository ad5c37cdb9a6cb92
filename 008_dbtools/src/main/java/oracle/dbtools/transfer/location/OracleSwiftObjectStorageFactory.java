/*
 * Supplies storage locations by URL for the static lookup and bucket-test helpers. Only find has
 * to be implemented, and by default there is no prompting. getInfo wraps find's result in an info
 * that always reports enabled and keeps the canPromptUserForAdd value from the moment it was
 * called.
 */
package oracle.dbtools.transfer.location;

public interface OracleSwiftObjectStorageFactory {

    OracleSwiftObjectStorage find(String swiftUrl);

    default boolean promptUserForAdd(String swiftUrl) {
        return false;
    }

    default boolean canPromptUserForAdd() {
        return false;
    }

    public default OracleSwiftObjectStorageInfo getInfo(String swiftUrl) {
        boolean canPrompt = canPromptUserForAdd();
        OracleSwiftObjectStorage storage = find(swiftUrl);
        return new OracleSwiftObjectStorageInfo() {
            @Override
            public OracleSwiftObjectStorage getStorage() {
                return storage;
            }

            @Override
            public boolean isEnabled() {
                return true;
            }
            
            @Override
            public boolean canPrompt() {
                return canPrompt;
            }
        };
    }
}
