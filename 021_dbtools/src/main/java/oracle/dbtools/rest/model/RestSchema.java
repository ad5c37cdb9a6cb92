package oracle.dbtools.rest.model;

/**
 * A schema enabled for REST data services: its name, URL mapping pattern, status and the version
 * of the REST data services metadata it was read from.
 */
public class RestSchema {
    /**
     * With the no-argument constructor every field is null, or false, until set.
     */
    private String schemaName;
    private String pattern;
    private String status;
    /**
     * Defaults to false. The three-argument constructor sets neither this nor ordsSchemaVersion.
     */
    private boolean authRequired;
    /**
     * Kept as the text given; nothing here parses or compares it.
     */
    private String ordsSchemaVersion;

    public RestSchema() {
    }

    public RestSchema(String schemaName, String pattern, String status) {
        this.schemaName = schemaName;
        this.pattern = pattern;
        this.status = status;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isAuthRequired() {
        return authRequired;
    }

    public void setAuthRequired(boolean authRequired) {
        this.authRequired = authRequired;
    }

    public String getOrdsSchemaVersion() {
        return ordsSchemaVersion;
    }

    public void setOrdsSchemaVersion(String ordsSchemaVersion) {
        this.ordsSchemaVersion = ordsSchemaVersion;
    }
}
