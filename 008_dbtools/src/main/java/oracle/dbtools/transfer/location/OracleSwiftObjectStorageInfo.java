/*
 * Describes a lookup result: the storage found, plus enabled and prompt flags that default to
 * false.
 */
package oracle.dbtools.transfer.location;

public interface OracleSwiftObjectStorageInfo {

    OracleSwiftObjectStorage getStorage();
    
    default boolean isEnabled() {
        return false;
    }
    
    default boolean canPrompt() {
        return false;
    }
}
