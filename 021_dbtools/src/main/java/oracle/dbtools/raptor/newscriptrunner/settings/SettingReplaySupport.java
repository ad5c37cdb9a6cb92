/*
 * Re-applies the stored value of settings through their replayable handlers. A handler is found by
 * following a setting's SetCapability to its events handler and then to the
 * REPLAYABLE_HANDLE_EVENT handler. replayAll applies every setting that has such a handler, in
 * path order, and turns each failure into a warning for the sink so the loop keeps going.
 * applyCurrentValue applies one setting using the value from getSettingValue, which is the stored
 * value or the default.
 */
package oracle.dbtools.raptor.newscriptrunner.settings;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.EventsHandler;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.SetCapability;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;

/**
 * Shared replayable-apply path that applies the current setting values through their handlers.
 */
public final class SettingReplaySupport {

    /**
     * Static helpers only; no instances.
     */
    private SettingReplaySupport() {
    }

    public static boolean applyCurrentValue(Settings settings, SettingsContext settingsContext, SettingPath path) {
        Objects.requireNonNull(settings, "settings must not be null");
        Objects.requireNonNull(settingsContext, "settingsContext must not be null");
        Objects.requireNonNull(path, "path must not be null");

        // An unknown path throws IllegalArgumentException here; during replayAll that exception is
        // caught in replayEntry and becomes a warning.
        Option<?> setting = settings.getSetting(path)
                .orElseThrow(() -> new IllegalArgumentException("No Setting found with the provided path: " + path.fullPath()));
        return applyValue(setting, settingsContext, path, settings.getSettingValue(path));
    }

    public static void replayAll(Settings settings, SettingsContext settingsContext, Consumer<String> warningSink) {
        Objects.requireNonNull(settings, "settings must not be null");
        Objects.requireNonNull(settingsContext, "settingsContext must not be null");
        Objects.requireNonNull(warningSink, "warningSink must not be null");

        // Settings without a replayable handler are dropped first. Sorting on the full dotted path
        // gives a repeatable order, e.g. "editor.timeout" is applied before "sql.echo".
        settings.getAllSettings().entrySet().stream()
                .filter(entry -> hasApplyHandler(entry.getValue()))
                .sorted(Comparator.comparing(entry -> entry.getKey().fullPath()))
                .forEach(entry -> replayEntry(settings, settingsContext, warningSink, entry));
    }

    private static void replayEntry(Settings settings, SettingsContext settingsContext, Consumer<String> warningSink,
                                    Map.Entry<SettingPath, Option<?>> entry) {
        SettingPath path = entry.getKey();
        try {
            // A handler that returns false produces the plain failure message naming the path.
            if (!applyCurrentValue(settings, settingsContext, path)) {
                warningSink.accept(SettingMessages.format("SETTING_APPLY_FAILED", path.fullPath()));
            }
        } catch (RuntimeException ex) {
            String message = ex.getMessage();
            // A null or blank exception message falls back to the plain failure text; otherwise
            // the reason is appended through the WITH_REASON message.
            warningSink.accept(message == null || message.isBlank()
                    ? SettingMessages.format("SETTING_APPLY_FAILED", path.fullPath())
                    : SettingMessages.format("SETTING_APPLY_FAILED_WITH_REASON", path.fullPath(), message));
        }
    }

    @SuppressWarnings({"rawtypes"})
    private static boolean applyValue(Option<?> setting, SettingsContext settingsContext, SettingPath path, Object value) {
        // If the capability, its handler or the replayable event handler is absent, nothing is
        // applied and the result is true, so settings without a handler count as applied.
        return setting.getCapability(SetCapability.class)
                .flatMap(SetCapability::handler)
                .flatMap(handler -> handler.getHandler(EventsHandler.EventType.REPLAYABLE_HANDLE_EVENT))
                .map(handler -> handler.handle(settingsContext, path, value))
                .orElse(true);
    }

    private static boolean hasApplyHandler(Option<?> setting) {
        return setting.getCapability(SetCapability.class)
                .flatMap(SetCapability::handler)
                .flatMap(handler -> handler.getHandler(EventsHandler.EventType.REPLAYABLE_HANDLE_EVENT))
                .isPresent();
    }
}
