// Stand-in for the maker's data type library: a value's text, cut to a maximum length (negative: no limit).
package oracle.dbtools.raptor.datatypes.util;

public class StringValue {

    private final String value;
    private final boolean truncated;

    public StringValue(String value, int maxLen) {
        if (value != null && maxLen >= 0 && value.length() > maxLen) {
            this.value = value.substring(0, maxLen);
            this.truncated = true;
        } else {
            this.value = value;
            this.truncated = false;
        }
    }

    public boolean isTruncated() {
        return truncated;
    }

    public boolean isNull() {
        return value == null;
    }

    @Override
    public String toString() {
        return value;
    }
}
