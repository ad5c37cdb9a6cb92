// Stand-in for the maker's OCI client library: structured search queries.
package oracle.dbtools.core.oci.search;

public final class ResourceQuery {
    private final String query;

    private ResourceQuery(String query) {
        this.query = query;
    }

    /** Database Tools connections matching the condition. */
    public static ResourceQuery databaseToolsQuery(String condition) {
        return new ResourceQuery("query databasetoolsconnection resources" + (condition == null || condition.isEmpty() ? "" : " where " + condition));
    }

    /** A case-insensitive match of a field: {@code field =~ 'value'}. */
    public static String matchConstraint(String field, String value) {
        return field + " =~ '" + value.replace("'", "\\'") + "'";
    }

    public String getQuery() {
        return query;
    }

    @Override
    public String toString() {
        return query;
    }
}
