package oracle.dbtools.raptor.newscriptrunner;

import java.util.List;

/**
 * Supplies the folders searched for scripts (SQLPATH) when a host application wants to set them
 * itself instead of the environment variable.
 */
public interface ProviderForSQLPATH {

    /** The folders to search, in order. */
    List<String> getSQLPATH();
}
