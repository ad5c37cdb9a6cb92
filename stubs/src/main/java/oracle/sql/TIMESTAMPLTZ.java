// Stand-in for the maker's driver TIMESTAMP WITH LOCAL TIME ZONE value type.
package oracle.sql;

import java.sql.Connection;
import java.sql.Timestamp;

public class TIMESTAMPLTZ extends Datum {

    private final Timestamp value;

    public TIMESTAMPLTZ(Timestamp value) {
        this.value = value;
    }

    /**
     * This stub ignores conn, unlike the driver, which uses the connection's session time zone.
     */
    public Timestamp timestampValue(Connection conn) {
        return value;
    }

    @Override
    public Object toJdbc() {
        return value;
    }
}
