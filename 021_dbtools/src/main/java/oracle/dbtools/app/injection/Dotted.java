package oracle.dbtools.app.injection;

import java.util.Arrays;
import java.util.List;

/** A dotted database name such as SCHEMA.PACKAGE.MEMBER, kept as its upper case parts. */
public class Dotted {
    private final List<String> parts;

    public Dotted(String... parts) {
        // Case-sensitive, order-sensitive fixed-size list, so equal names must be passed in the
        // same case and order.
        this.parts = Arrays.asList(parts);
    }

    public List<String> getParts() {
        return parts;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dotted && parts.equals(((Dotted) o).parts);
    }

    @Override
    public int hashCode() {
        return parts.hashCode();
    }

    @Override
    public String toString() {
        return String.join(".", parts);
    }
}
