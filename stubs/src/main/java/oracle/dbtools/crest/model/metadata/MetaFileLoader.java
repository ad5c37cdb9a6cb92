// Stand-in for the maker's modeling engine (oracle.dbtools.crest): the loader of the engine's metadata files.
package oracle.dbtools.crest.model.metadata;

/**
 * Holds the engine's run mode.
 */
public class MetaFileLoader {
    /** True when the engine runs without a desktop (command line, web): nothing is shown on screen. */
    public static boolean DMWEB = false;

    private MetaFileLoader() {
    }
}
