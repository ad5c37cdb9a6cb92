package oracle.dbtools.app.injection;

/** Two values; used to chain flow function steps. */
class Tuple<A, B> {
    /**
     * There is no equals or hashCode, so tuples compare by identity.
     */
    final A first;
    final B second;

    Tuple(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        return "(" + first + "," + second + ")";
    }
}
