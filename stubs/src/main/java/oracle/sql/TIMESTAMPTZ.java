// Stand-in for the maker's driver TIMESTAMP WITH TIME ZONE value type.
package oracle.sql;

import java.sql.Connection;
import java.sql.Timestamp;
import java.time.OffsetDateTime;

public class TIMESTAMPTZ extends Datum {

    private final OffsetDateTime value;

    public TIMESTAMPTZ(OffsetDateTime value) {
        this.value = value;
    }

    public OffsetDateTime offsetDateTimeValue() {
        return value;
    }

    public Timestamp timestampValue(Connection conn) {
        return Timestamp.from(value.toInstant());
    }

    @Override
    public Object toJdbc() {
        return value;
    }
}
