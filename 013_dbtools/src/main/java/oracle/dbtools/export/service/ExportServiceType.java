package oracle.dbtools.export.service;

/**
 * How an export runs: STANDARD writes through the formatters on the client.
 */
public enum ExportServiceType {
    /**
     * The only value, and the default in ExportParms.
     */
    STANDARD
}
