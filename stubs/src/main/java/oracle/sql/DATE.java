// Stand-in for the maker's driver DATE value type (date and time to the second).
package oracle.sql;

import java.sql.Date;
import java.sql.Timestamp;

public class DATE extends Datum {

    private final Timestamp value;

    /**
     * Fractions of a second are kept here, unlike the driver's DATE, which drops them.
     */
    public DATE(Timestamp value) {
        this.value = value;
    }

    public DATE(Date value) {
        this(new Timestamp(value.getTime()));
    }

    public Date dateValue() {
        return new Date(value.getTime());
    }

    public Timestamp timestampValue() {
        return value;
    }

    @Override
    public Object toJdbc() {
        return value;
    }
}
