// Stand-in for the maker's driver NUMBER value type.
package oracle.sql;

import java.math.BigDecimal;

public class NUMBER extends Datum {

    private final BigDecimal value;

    public NUMBER(BigDecimal value) {
        this.value = value;
    }

    public NUMBER(long value) {
        this(BigDecimal.valueOf(value));
    }

    public BigDecimal bigDecimalValue() {
        return value;
    }

    public int intValue() {
        return value.intValue();
    }

    public long longValue() {
        return value.longValue();
    }

    public double doubleValue() {
        return value.doubleValue();
    }

    @Override
    public Object toJdbc() {
        return value;
    }

    @Override
    public String stringValue() {
        return value.toPlainString();
    }
}
