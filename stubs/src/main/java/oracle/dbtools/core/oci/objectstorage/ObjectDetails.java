// Stand-in for the maker's OCI client library: object attribute values.
package oracle.dbtools.core.oci.objectstorage;

public final class ObjectDetails {
    private ObjectDetails() {
    }

    /** Checksum algorithms; the header carrying the value is opc-content-<name in lower case>. */
    public enum ChecksumAlgorithm { CRC32C, SHA256, SHA384 }

    public enum StorageTier { Standard, InfrequentAccess, Archive }
}
