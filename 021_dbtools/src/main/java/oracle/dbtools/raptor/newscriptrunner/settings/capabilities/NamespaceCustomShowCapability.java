package oracle.dbtools.raptor.newscriptrunner.settings.capabilities;

import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;

/**
 * Custom SHOW renderer for a namespace.
 *
 * <p>Use this when the namespace owns a custom SQL*Plus-compatible {@code SHOW} format. Returning
 * {@link Optional#empty()} tells the runtime to fall back to {@link NamespaceSettingsShowCapability}
 * (if provided) or to the default row renderer.</p>
 */
public interface NamespaceCustomShowCapability extends NamespaceCapability {
    /**
     * Returning empty falls back to NamespaceSettingsShowCapability, or to the default row
     * renderer when that is absent.
     */
    Optional<String> render(Settings settings, ScriptRunnerContext ctx, Namespace namespace);
}
