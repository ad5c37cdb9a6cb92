package oracle.dbtools.raptor.newscriptrunner.settings.capabilities;

/**
 * Explicitly opt into the default type- or path-based persistence.
 */
public final class DefaultPersistCapability implements Capability {

    /**
     * Single shared instance; identity comparison with this object is therefore possible, and the
     * class holds no state.
     */
    private static final DefaultPersistCapability INSTANCE = new DefaultPersistCapability();

    private DefaultPersistCapability() {
    }

    public static DefaultPersistCapability getDefault() {
        return INSTANCE;
    }
}
