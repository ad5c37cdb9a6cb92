package oracle.dbtools.raptor.newscriptrunner.settings.capabilities;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;

/**
 * Custom SHOW rows for a namespace.
 *
 * <p>Use this hook when the namespace wants the normal {@code SHOW <namespace>} flow to render
 * caller-owned rows instead of the default per-setting output. Rows are returned in display order as
 * setting-name/value pairs, and the runtime prints them with the standard key/value formatting.</p>
 */
public interface NamespaceSettingsShowCapability extends NamespaceCapability {
    /**
     * Rows are printed in list order with the standard key/value formatting.
     */
    List<SettingsShowRow> rows(Settings settings, SettingsContext ctx, Namespace namespace);
}
