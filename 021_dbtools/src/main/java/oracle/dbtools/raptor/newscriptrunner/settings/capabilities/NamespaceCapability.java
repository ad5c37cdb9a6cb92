package oracle.dbtools.raptor.newscriptrunner.settings.capabilities;

/**
 * Capability hook for namespace-level behaviour.
 */
public interface NamespaceCapability extends Capability {
    // Marker interface
}
