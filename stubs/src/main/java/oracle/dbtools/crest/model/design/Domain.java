// Stand-in for the maker's modeling engine (oracle.dbtools.crest): a domain (a named, constrained data type).
package oracle.dbtools.crest.model.design;

import java.util.ArrayList;
import java.util.List;

/**
 * A domain: a logical type with size, precision and scale, optionally limited to a list of values
 * or a range.
 */
public class Domain extends DesignObject {
    private String logicalType;
    private Integer size;
    private Integer precision;
    private Integer scale;
    private final List<String> values = new ArrayList<>();
    private String minValue;
    private String maxValue;

    public Domain() {
    }

    public Domain(String name) {
        super(name);
    }

    public String getDatatypeString(String rdbmsType, Design design) {
        return DataTypedObject.nativeType(design, logicalType, size, precision, scale, rdbmsType);
    }

    /** The logical type with its sizes, e.g. "VARCHAR (10)". */
    public String getLogicalTypeString() {
        return DataTypedObject.nativeType(null, logicalType, size, precision, scale, null);
    }

    /**
     * The check condition on a column of this domain, e.g. "STATUS IN ('NEW', 'PAID')"; null when
     * the domain has no list of values and no range.
     */
    public String getCheckCondition(String columnName) {
        if (!values.isEmpty()) {
            StringBuilder sb = new StringBuilder(columnName).append(" IN (");
            for (int i = 0; i < values.size(); i++) {
                sb.append(i > 0 ? ", " : "").append(literal(values.get(i)));
            }
            return sb.append(")").toString();
        }
        if (minValue != null && maxValue != null) {
            return columnName + " BETWEEN " + literal(minValue) + " AND " + literal(maxValue);
        }
        if (minValue != null) {
            return columnName + " >= " + literal(minValue);
        }
        if (maxValue != null) {
            return columnName + " <= " + literal(maxValue);
        }
        return null;
    }

    private String literal(String value) {
        boolean numeric = logicalType != null && (logicalType.equalsIgnoreCase("NUMERIC") || logicalType.equalsIgnoreCase("INTEGER")
                || logicalType.equalsIgnoreCase("SMALLINT") || logicalType.equalsIgnoreCase("NUMBER"));
        return numeric ? value : "'" + value.replace("'", "''") + "'";
    }

    public String getLogicalType() {
        return logicalType;
    }

    public void setLogicalType(String logicalType) {
        this.logicalType = logicalType;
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

    public List<String> getValues() {
        return values;
    }

    public String getMinValue() {
        return minValue;
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }
}
