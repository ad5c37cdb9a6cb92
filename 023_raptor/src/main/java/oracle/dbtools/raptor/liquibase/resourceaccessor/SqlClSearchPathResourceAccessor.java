package oracle.dbtools.raptor.liquibase.resourceaccessor;

import liquibase.resource.ResourceAccessor;
import liquibase.resource.SearchPathResourceAccessor;

/**
 * The lb search path: the folders a command looks in for changelogs and the files they name (the
 * current directory, the script's directory, then -search-path entries), each added with
 * {@link #addResourceAccessor(String)} in that order.
 */
public class SqlClSearchPathResourceAccessor extends SearchPathResourceAccessor {

    /**
     * The null path and the empty array mean no folder is searched until one is added.
     */
    public SqlClSearchPathResourceAccessor() {
        // no path from liquibase's own searchPath setting: the folders are added one by one
        super((String) null, new ResourceAccessor[0]);
    }
}
