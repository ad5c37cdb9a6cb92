/*
 * Uses the same lazy, synchronized loading as AutoAnnotateUtils, but for the API query XML
 * resource. The cached field is package-visible, so other code in this package can read or replace
 * it directly.
 */
package oracle.dbtools.extension.aienrichment.util;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.extension.aienrichment.command.AIEnrichCommand;
import oracle.dbtools.raptor.query.QueryXMLSupport;

public class QueryUtils {

    static QueryXMLSupport sxml;

    private QueryUtils() {
    }

    public static synchronized QueryXMLSupport getXMLQueries() {
        if (null == sxml) {
            sxml = QueryXMLSupport.getQueryXMLSupport(new MetaResource(AIEnrichCommand.class.getClassLoader(),
                                                                       "oracle/dbtools/extension/aienrichment/sql/apiQueries.xml"));
        }
        return sxml;
    }

}
