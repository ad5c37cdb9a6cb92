package oracle.dbtools.raptor.newscriptrunner.settings.capabilities;

/**
 * Disables a capability that would otherwise be inherited (for example, type-based defaults).
 */
public final class DisabledCapability implements Capability {
    private DisabledCapability() {
    }

    /**
     * Returns a fresh instance on every call, unlike the persistence marker, so identity
     * comparison between two results is never equal.
     */
    public static DisabledCapability create() {
        return new DisabledCapability();
    }
}
