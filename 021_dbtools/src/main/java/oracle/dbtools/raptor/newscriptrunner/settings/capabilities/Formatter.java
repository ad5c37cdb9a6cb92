package oracle.dbtools.raptor.newscriptrunner.settings.capabilities;

import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;

/**
 * Capability hook for formatting a single option for display.
 *
 * <p>This formatter is used when a setting renders a single option (e.g. showing one option).</p>
 */
public interface Formatter {
    /**
     * Produce a display-ready line for the given option value.
     *
     * <p>The returned string should be stable and safe to print in SQLcl and tools. For custom formatting, return
     * a display-ready line (for example using markup) so callers can print directly (latestValue may be a {@code String}).</p>
     *
     * @param ctx            active settings context
     * @param settingPath     option path being formatted (for example {@code sqlformat})
     * @param latestValue latest stored value for the option (may be a display {@code String})
     * @return display line for the option
     */
    String format(SettingsContext ctx, SettingPath settingPath, Object latestValue);
}
