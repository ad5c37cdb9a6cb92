package oracle.dbtools.app.injection;

/** A named program element; its last assignment is the usage values flow from. */
class Symbol {
    final String name;
    /**
     * Null until the first setAssigned; each call replaces the previous usage.
     */
    private Usage assigned;

    Symbol(String name) {
        this.name = name;
    }

    Usage getAssigned() {
        return assigned;
    }

    void setAssigned(Usage assigned) {
        this.assigned = assigned;
    }
}
