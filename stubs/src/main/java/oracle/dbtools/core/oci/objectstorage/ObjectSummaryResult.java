// Stand-in for the maker's OCI client library: one object of a listing.
package oracle.dbtools.core.oci.objectstorage;

public class ObjectSummaryResult {
    private final int statusCode;
    private final String objectName;
    private final Long objectSize;
    private final String etag, md5, timeCreated, timeModified, storageTier, archivalState;

    public ObjectSummaryResult(int statusCode, String objectName, Long objectSize, String etag, String md5, String timeCreated,
            String timeModified, String storageTier, String archivalState) {
        this.statusCode = statusCode;
        this.objectName = objectName;
        this.objectSize = objectSize;
        this.etag = etag;
        this.md5 = md5;
        this.timeCreated = timeCreated;
        this.timeModified = timeModified;
        this.storageTier = storageTier;
        this.archivalState = archivalState;
    }

    public int getStatusCode() { return statusCode; }
    /** The object's name (the spelling is the library's). */
    public String getObjecttName() { return objectName; }
    public Long getObjectSize() { return objectSize; }
    public String getEtag() { return etag; }
    public String getMd5() { return md5; }
    public String getTimeCreated() { return timeCreated; }
    public String getTimeModified() { return timeModified; }
    public String getStorageTier() { return storageTier; }
    public String getArchivalState() { return archivalState; }
}
