/*
 * Holds one named step of a dependency chain with its Loc and a zero-based line and column pair.
 * Equality and hashing use only the name and the pair, so the Loc plays no part when links are
 * compared or used as keys.
 */
package oracle.dbtools.app.injection;

import java.util.Objects;

/** One step of a dependency chain: a name, where it is, and its line and column. */
public class DependencyLink {
    private final String name;
    private final Loc loc;
    private final LocationTuple location;

    /** Line and column (zero based) of a location. */
    public static class LocationTuple {
        public final int line;
        public final int col;

        public LocationTuple(int line, int col) {
            this.line = line;
            this.col = col;
        }

        @Override
        public boolean equals(Object o) {
            // Compares line and column only; a null or non-LocationTuple argument gives false.
            return o instanceof LocationTuple && line == ((LocationTuple) o).line && col == ((LocationTuple) o).col;
        }

        @Override
        public int hashCode() {
            return Objects.hash(line, col);
        }

        @Override
        public String toString() {
            return (line + 1) + ":" + (col + 1);
        }
    }

    DependencyLink(String name, Loc loc, LocationTuple location) {
        this.name = name;
        this.loc = loc;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public Loc getLoc() {
        return loc;
    }

    public LocationTuple getLocation() {
        return location;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DependencyLink)) {
            return false;
        }
        DependencyLink d = (DependencyLink) o;
        // Loc is left out on purpose here and in hashCode, so two links that differ only in Loc
        // are equal.
        return Objects.equals(name, d.name) && Objects.equals(location, d.location);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, location);
    }

    @Override
    public String toString() {
        return name + (location == null ? "" : ":" + location);
    }
}
