// Stand-in for the maker's driver TIMESTAMP value type.
package oracle.sql;

import java.sql.Timestamp;

public class TIMESTAMP extends Datum {

    private final Timestamp value;

    public TIMESTAMP(Timestamp value) {
        this.value = value;
    }

    public Timestamp timestampValue() {
        return value;
    }

    @Override
    public Object toJdbc() {
        return value;
    }
}
