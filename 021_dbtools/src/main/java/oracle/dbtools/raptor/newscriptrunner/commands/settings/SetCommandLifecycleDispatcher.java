package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.Capability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.EventsHandler;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.SetCapability;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;

/**
 * Dispatches lifecycle callbacks across the three families of interest for
 * {@code SET}:
 *
 * <ul>
 *   <li>{@code BEGIN_EVENT} / {@code END_EVENT}</li>
 *   <li>{@code BEGIN_WATCHER} / {@code END_WATCHER}</li>
 *   <li>{@code HANDLE_WATCHER}</li>
 * </ul>
 *
 * <p>The callback matrix:</p>
 * <ul>
 *   <li>setting referenced by {@code SET} -> fire {@code BEGIN_EVENT} / {@code END_EVENT}</li>
 *   <li>other watcher-enabled settings -> fire {@code BEGIN_WATCHER} / {@code END_WATCHER}</li>
 *   <li>watcher-enabled settings not excluded -> fire {@code HANDLE_WATCHER}</li>
 * </ul>
 */
final class SetCommandLifecycleDispatcher {
    private final SetCommandResolver resolver;

    SetCommandLifecycleDispatcher(SetCommandResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Fires the lifecycle events for a statement.
     *
     * <p>Settings explicitly referenced by {@code SET} receive the command
     * lifecycle event. All other watcher-enabled settings receive the watcher
     * event.</p>
     *
     * @param settings runtime settings service
     * @param settingsContext transient context for the current statement
     * @param cmd source command
     * @param commandEvent event to fire for settings referenced by {@code SET}
     * @param watcherEvent event to fire for the remaining watcher-enabled settings
     */
    void dispatch(
        Settings settings,
        SettingsContext settingsContext,
        ISQLCommand cmd,
        EventsHandler.EventType commandEvent,
        EventsHandler.EventType watcherEvent) {
        if (CommandListener.matches("set", cmd.getSql())) {
            Set<SettingPath> referencedPaths = resolver.resolveReferencedSettingPaths(settings, settingsContext, cmd);
            // An empty referenced set falls through, so every watcher gets the watcher event as it
            // would for a non-SET statement.
            if (!referencedPaths.isEmpty()) {
                // Referenced settings get the command event; every other
                // watcher-enabled setting gets the watcher event.
                fireCommandLifecycleEvents(settings, settingsContext, referencedPaths, commandEvent);
                // Referenced paths are excluded here, so no setting gets both a command and a
                // watcher callback for the same phase.
                fireWatcherLifecycleEvents(settings, settingsContext, watcherEvent, referencedPaths);
                return;
            }
        }

        fireWatcherLifecycleEvents(settings, settingsContext, watcherEvent, Set.of());
    }

    /** Fires one callback per setting path referenced by this {@code SET}. */
    private void fireCommandLifecycleEvents(
        Settings settings,
        SettingsContext settingsContext,
        Set<SettingPath> referencedPaths,
        EventsHandler.EventType commandEvent) {
        for (SettingPath path : referencedPaths) {
            invokeLifecycleHandler(settings, settingsContext, path, commandEvent);
        }
    }

    /** Fires callbacks for watcher-enabled settings that are not excluded. */
    private void fireWatcherLifecycleEvents(
        Settings settings,
        SettingsContext settingsContext,
        EventsHandler.EventType watcherEvent,
        Set<SettingPath> excludedPaths) {
        // Every registered setting is scanned; only handlers that are enabled for this context and
        // define the event are invoked.
        for (Map.Entry<SettingPath, Option<?>> entry : settings.getAllSettings().entrySet()) {
            if (excludedPaths.contains(entry.getKey())) {
                continue;
            }
            Option<?> setting = entry.getValue();
            setting.getCapability(SetCapability.class)
                .flatMap(SetCapability::handler)
                .filter(handler -> handler.isWatcherEnabled(settingsContext))
                .flatMap(handler -> handler.getHandler(watcherEvent))
                .ifPresent(handler -> handler.handle(
                    settingsContext,
                    entry.getKey(),
                    settings.getSettingValue(entry.getKey())));
        }
    }

    /** Runs {@code HANDLE_WATCHER} for all eligible watchers and returns whether any handled the event. */
    boolean handleWatcherEvents(Settings settings, SettingsContext settingsContext, Set<SettingPath> excludedPaths) {
        boolean handled = false;
        for (Map.Entry<SettingPath, Option<?>> entry : settings.getAllSettings().entrySet()) {
            if (excludedPaths.contains(entry.getKey())) {
                continue;
            }
            Optional<Capability.Handler> handlerOpt = entry.getValue()
                .getCapability(SetCapability.class)
                .flatMap(SetCapability::handler)
                .filter(handler -> handler.isWatcherEnabled(settingsContext))
                .flatMap(handler -> handler.getHandler(EventsHandler.EventType.HANDLE_WATCHER));
            if (handlerOpt.isPresent()) {
                // Every eligible watcher runs; the result is not short-circuited, so later
                // watchers still run after one has handled the event.
                boolean currentHandled = handlerOpt.get().handle(
                    settingsContext,
                    entry.getKey(),
                    settings.getSettingValue(entry.getKey()));
                handled = handled || currentHandled;
            }
        }
        return handled;
    }

    /** Invokes one configured lifecycle handler for a single setting path. */
    private void invokeLifecycleHandler(
        Settings settings,
        SettingsContext settingsContext,
        SettingPath path,
        EventsHandler.EventType eventType) {
        // Paths with no setting or no handler for this event are skipped without error.
        settings.getSetting(path)
            .flatMap(setting -> setting.getCapability(SetCapability.class))
            .flatMap(SetCapability::handler)
            .flatMap(handler -> handler.getHandler(eventType))
            .ifPresent(handler -> handler.handle(settingsContext, path, settings.getSettingValue(path)));
    }
}
