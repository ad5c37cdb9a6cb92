/*
 * Lazily loads the auto-annotate query definitions from an XML resource, found through the command
 * class's class loader. The getter is synchronized, so concurrent first calls load the resource
 * only once.
 */
package oracle.dbtools.extension.aienrichment.util;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.extension.aienrichment.command.AIEnrichCommand;
import oracle.dbtools.raptor.query.QueryXMLSupport;

public final class AutoAnnotateUtils {

    private static QueryXMLSupport queries;

    private AutoAnnotateUtils() {
    }

    public static synchronized QueryXMLSupport getQueries() {
        if (null == queries) {
            queries = QueryXMLSupport.getQueryXMLSupport(
                new MetaResource(
                    AIEnrichCommand.class.getClassLoader(),
                    "oracle/dbtools/extension/aienrichment/sql/AutoAnnotateQueries.xml"));
        }
        return queries;
    }
}
