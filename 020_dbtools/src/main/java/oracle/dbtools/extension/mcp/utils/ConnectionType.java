package oracle.dbtools.extension.mcp.utils;

/**
 * The definition types a connection listing can be narrowed to; ALL takes every type.
 */
public enum ConnectionType {
    ALL,
    ORACLE_DATABASE;

    /** True when a saved definition of the type (its dbtools.properties "type") is included. */
    public boolean accepts(String definitionType) {
        // Compared by name, ignoring case, so a stored "oracle_database" matches; a null type
        // matches only ALL.
        return this == ALL || name().equalsIgnoreCase(definitionType);
    }
}
