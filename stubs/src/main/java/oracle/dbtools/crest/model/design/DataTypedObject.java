// Stand-in for the maker's modeling engine (oracle.dbtools.crest): a typed element (column or attribute) of a design.
package oracle.dbtools.crest.model.design;

import java.util.Map;

/**
 * A column of a table or an attribute of an entity: typed either by a domain or by a logical
 * type with size, precision and scale.
 */
public class DataTypedObject extends DesignObject {
    /** getUse(): the type comes from a domain. */
    public static final int USE_DOMAIN = 0;
    /** getUse(): the type is a logical type. */
    public static final int USE_LOGICAL_TYPE = 1;

    private String logicalType;
    private String domainName;
    private Integer size;
    private Integer precision;
    private Integer scale;
    private boolean mandatory;
    private boolean primaryKey;
    private String defaultValue;
    private String nativeDataType;

    public DataTypedObject() {
    }

    public DataTypedObject(String name) {
        super(name);
    }

    /** USE_DOMAIN when a domain types the element, else USE_LOGICAL_TYPE. */
    public int getUse() {
        return domainName != null ? USE_DOMAIN : USE_LOGICAL_TYPE;
    }

    public Domain getDomain() {
        Design design = getOwner() == null ? null : getOwner().getDesign();
        return design == null || domainName == null ? null : design.getDomainSet().getByName(domainName);
    }

    /**
     * The data type as the given RDBMS (e.g. "Oracle Database 21c") writes it, e.g. "VARCHAR2
     * (40)"; a domain's type when the element uses a domain.
     */
    public String getDatatypeString(String rdbmsType) {
        Design design = getOwner() == null ? null : getOwner().getDesign();
        Domain domain = getDomain();
        if (domain != null) {
            return domain.getDatatypeString(rdbmsType, design);
        }
        if (domainName != null) {
            // a domain the design does not define: its name is all that is known
            return domainName;
        }
        return nativeType(design, logicalType, size, precision, scale, rdbmsType);
    }

    /** The native type of a logical type for an RDBMS, through the design's logical types. */
    public static String nativeType(Design design, String logicalType, Integer size, Integer precision, Integer scale, String rdbmsType) {
        if (logicalType == null) {
            return "UNKNOWN";
        }
        String pattern = null;
        if (design != null) {
            Map<String, String> byRdbms = design.getLogicalTypes().get(logicalType.toUpperCase());
            if (byRdbms != null) {
                pattern = rdbmsType == null ? null : byRdbms.get(rdbmsType);
                if (pattern == null) {
                    pattern = byRdbms.get("*");
                }
            }
        }
        if (pattern == null) {
            // not a logical type: taken as a native type, sized the way it was given
            pattern = logicalType + (precision != null ? "|P" : size != null ? "|S" : "");
        }
        int bar = pattern.indexOf('|');
        String nat = bar < 0 ? pattern : pattern.substring(0, bar);
        String kind = bar < 0 ? "" : pattern.substring(bar + 1);
        if ("S".equals(kind) && size != null) {
            return nat + " (" + size + ")";
        }
        if ("P".equals(kind) && precision != null) {
            return nat + " (" + precision + (scale != null ? "," + scale : "") + ")";
        }
        return nat;
    }

    /** The type as the design gives it: the domain name or the logical type with its sizes. */
    public String getTypeDescription() {
        if (domainName != null) {
            return "Domain " + domainName;
        }
        return nativeType(null, logicalType, size, precision, scale, null);
    }

    public String getLogicalType() {
        return logicalType;
    }

    public void setLogicalType(String logicalType) {
        this.logicalType = logicalType;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The native type set for the selected RDBMS site; null until one is set. */
    public String getNativeDataType() {
        return nativeDataType;
    }

    public void setNativeDataType(String nativeDataType) {
        this.nativeDataType = nativeDataType;
    }
}
