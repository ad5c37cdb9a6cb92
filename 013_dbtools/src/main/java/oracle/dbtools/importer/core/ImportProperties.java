package oracle.dbtools.importer.core;

import java.util.HashMap;

/**
 * The settings of one import, by {@link ImportKeys} key.
 */
public class ImportProperties extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
