package oracle.dbtools.extension.dependency.command;

/** Database object taking part in a dependency. */
final class DependencyObject {
    private final String owner;
    private final String name;
    private final String type;

    /**
     * Creates an immutable {@linkplain DependencyObject}.
     * @param owner object owner
     * @param name object name
     * @param type object type
     */
    DependencyObject(String owner, String name, String type) {
        this.owner = owner;
        this.name = name;
        this.type = type;
    }

    /**
     * Returns the object owner.
     * @return owner name used by dictionary lookups
     */
    String owner() {
        return owner;
    }

    /**
     * Returns the object name.
     * @return object name used by dependency lookups
     */
    String name() {
        return name;
    }

    /**
     * Returns the Oracle object type.
     * @return type such as TABLE, VIEW, PACKAGE BODY, or SYNONYM
     */
    String type() {
        return type;
    }

    /** Returns {@code owner.name (type)} for trees and tables.
     * @return display label of the object
     */
    String displayName() {
        return owner + '.' + name + " (" + type + ')';
    }
}
