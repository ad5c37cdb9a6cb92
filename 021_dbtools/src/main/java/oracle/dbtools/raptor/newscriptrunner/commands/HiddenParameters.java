package oracle.dbtools.raptor.newscriptrunner.commands;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Undocumented tuning parameters, by name, that commands may consult (for example
 * "dbms_metadata_alters"). Empty unless something puts values in.
 */
public final class HiddenParameters {

    /**
     * A concurrent map, so it can be shared across threads; it accepts no null keys or values.
     */
    public static final Map<String, Object> parameters = new ConcurrentHashMap<>();

    private HiddenParameters() {
    }
}
