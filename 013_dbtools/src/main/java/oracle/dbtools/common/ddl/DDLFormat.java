package oracle.dbtools.common.ddl;

/**
 * The options of the DDL an extract writes, as DBMS_METADATA transform parameters: schema names,
 * segment attributes, partitioning, tablespaces, SQL terminators, pretty printing, the BYTE
 * keyword, FORCE, constraints and referential constraints, and the version of the DDL. An extract
 * that writes data only turns them all off.
 */
public class DDLFormat {
    /** The DDL version that matches the database's compatibility level. */
    public static final String COMPATIBLE = "COMPATIBLE"; //$NON-NLS-1$

    private boolean schema;
    private boolean segments;
    private boolean partitioning;
    private boolean tablespace;
    private boolean terminator;
    private boolean pretty;
    private boolean byteKeyword;
    private boolean force;
    private boolean constraints;
    private boolean refConstraints;
    /**
     * Defaults to the version matching the database's compatibility level.
     */
    private String version = COMPATIBLE;

    /** The defaults of DBMS_METADATA, plus SQL terminators. */
    public DDLFormat() {
        // The BYTE keyword must be turned off after this call, since setting all options turns it
        // on too.
        setAllOptionsEnabled(true);
        byteKeyword = false;
    }

    /**
     * Switches all ten flags together, the BYTE keyword included. The version is left unchanged. A
     * data-only extract passes false here.
     */
    public void setAllOptionsEnabled(boolean enabled) {
        schema = enabled;
        segments = enabled;
        partitioning = enabled;
        tablespace = enabled;
        terminator = enabled;
        pretty = enabled;
        // Unlike the constructor, enabling all options here turns the BYTE keyword on as well.
        byteKeyword = enabled;
        force = enabled;
        constraints = enabled;
        refConstraints = enabled;
    }

    public boolean getSchema() {
        return schema;
    }

    public void setSchema(boolean schema) {
        this.schema = schema;
    }

    public boolean getSegments() {
        return segments;
    }

    public void setSegments(boolean segments) {
        this.segments = segments;
    }

    public boolean getPartitioning() {
        return partitioning;
    }

    public void setPartitioning(boolean partitioning) {
        this.partitioning = partitioning;
    }

    public boolean getTablespace() {
        return tablespace;
    }

    public void setTablespace(boolean tablespace) {
        this.tablespace = tablespace;
    }

    public boolean getTerminator() {
        return terminator;
    }

    public void setTerminator(boolean terminator) {
        this.terminator = terminator;
    }

    public boolean getPretty() {
        return pretty;
    }

    public void setPretty(boolean pretty) {
        this.pretty = pretty;
    }

    public boolean getByte() {
        return byteKeyword;
    }

    public void setByte(boolean byteKeyword) {
        this.byteKeyword = byteKeyword;
    }

    public boolean getForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean getConstraints() {
        return constraints;
    }

    public void setConstraints(boolean constraints) {
        this.constraints = constraints;
    }

    public boolean getRefConstraints() {
        return refConstraints;
    }

    public void setRefConstraints(boolean refConstraints) {
        this.refConstraints = refConstraints;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
