/*
 * Looks up SQL text by id in an XML query file packaged with the extension. The file is loaded on
 * first use and cached in a static field. getSql passes the connection on to
 * QueryXMLSupport.getQuery and throws IllegalStateException when no query is returned, so an
 * unknown id fails at once instead of preparing null SQL.
 */
package oracle.dbtools.extension.dependency.command;

import java.sql.Connection;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.raptor.query.Query;
import oracle.dbtools.raptor.query.QueryXMLSupport;

final class DependencyQueries {
    /**
     * Each id must exist in DependencyQueries.xml, or getSql throws.
     */
    static final String OBJECTS = "dependency.objects";
    static final String SYNONYMS = "dependency.synonyms";
    static final String UPSTREAM = "dependency.upstream";
    static final String DOWNSTREAM = "dependency.downstream";
    static final String OBJECTS_BY_TYPE = "dependency.objects-by-type";

    private static QueryXMLSupport xmlQueries;

    private DependencyQueries() {
    }

    /** Resolves the SQL text from the packaged XML query definitions. */
    static String getSql(String id, Connection connection) {
        Query query = getXmlQueries().getQuery(id, connection);
        if (query == null) {
            throw new IllegalStateException("Missing dependency query: " + id);
        }
        return query.getSql();
    }

    /**
     * Synchronized so that concurrent first calls load the XML only once; later calls return the
     * cached instance.
     */
    static synchronized QueryXMLSupport getXmlQueries() {
        if (xmlQueries == null) {
            xmlQueries = QueryXMLSupport.getQueryXMLSupport(new MetaResource(
                    DependencyQueries.class.getClassLoader(),
                    "oracle/dbtools/extension/dependency/command/DependencyQueries.xml"));
        }
        return xmlQueries;
    }
}
