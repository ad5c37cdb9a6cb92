package oracle.dbtools.raptor.newscriptrunner.settings.capabilities;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;

/**
 * Selects which 'watcher' and 'option change' hooks a setting reacts to.
 *
 * <p>
 * Most users should treat this as internal wiring unless you're building tooling around command execution,
 * state contribution or persistence. Most modules should use {@link SetCapability} and/or {@link ShowCapability}.
 * </p>
 *
 * <ul>
 * <li>Use {@link EventType#BEGIN_WATCHER} to decide whether an option should participate before it is resolved.</li>
 * <li>Use {@link EventType#HANDLE_WATCHER} for setting some state to prepare an event. Returning {@code false} will prevent handler execution.</li>
 * <li>Use {@link EventType#END_WATCHER} to clear state.</li>
 * 
 * <li>Use {@link EventType#BEGIN_EVENT} as first event for processing your events.</li>
 * <li>Use {@link EventType#HANDLE_EVENT} to handle your event's logic.</li>
 * <li>Use {@link EventType#END_EVENT} as optional phase to do any logic that needs to happen last in your events.</li>
 * </ul>
 */
public final class EventsHandler {

    private final Map<EventType, Capability.Handler<?>> handlers;
    private final Predicate<SettingsContext> watcherPredicate;

    /**
     * Map.copyOf rejects null keys and values and yields an unmodifiable map, so getHandlers can
     * hand it out without copying. The predicate may be null, meaning watchers are disabled.
     */
    private EventsHandler(Map<EventType, Capability.Handler<?>> handlers, Predicate<SettingsContext> watcherPredicate) {
        this.handlers = Map.copyOf(handlers);
        this.watcherPredicate = watcherPredicate;
    }

    /**
     * Create an empty event configuration.
     */
    public static EventsHandler empty() {
        // No handlers and no predicate, so isWatcherEnabled is false for every context.
        return new EventsHandler(Map.of(), null);
    }

    /**
     * Create event configuration with one handler.
     */
    public static EventsHandler of(EventType eventType, Capability.Handler<?> handler) {
        return empty().register(eventType, handler);
    }

    /**
     * Register or replace a handler for the given event.
     */
    public EventsHandler register(EventType eventType, Capability.Handler<?> handler) {
        Objects.requireNonNull(eventType, "eventType must not be null");
        Objects.requireNonNull(handler, "handler must not be null");
        // Instances are immutable: each registration copies into a new EnumMap and returns a new
        // object. Registering the same event type twice keeps only the last handler.
        Map<EventType, Capability.Handler<?>> updated = new EnumMap<>(EventType.class);
        updated.putAll(handlers);
        updated.put(eventType, handler);
        // The existing watcher predicate carries over, so register and withWatcherPredicate can be
        // called in any order.
        return new EventsHandler(updated, watcherPredicate);
    }

    /**
     * Set the watcher predicate for this event capability.
     *
     * @param predicate predicate deciding whether watchers should run for this setting and context
     */
    public EventsHandler withWatcherPredicate(Predicate<SettingsContext> predicate) {
        Objects.requireNonNull(predicate, "predicate must not be null");
        // Handlers carry over unchanged; calling this again replaces the previous predicate.
        return new EventsHandler(handlers, predicate);
    }

    /**
     * Declaration order mirrors the documented phase order, but nothing in this class enforces it;
     * the ordering lives in the callers.
     */
    public enum EventType {
        /**
         * Executed when {@code SET <from> <to>} is being consumed by the tokenizer, before {@link EventType#HANDLE_WATCHER}.
         */
        BEGIN_WATCHER,
        /**
         * Executed when {@code SET <from> <to>} is being consumed by the tokenizer, after {@link EventType#BEGIN_WATCHER}
         * and before {@link EventType#END_WATCHER}.
         * <br><br>
         * If this phase returns {@code false},
         * the setting handlers ({@link EventType#REPLAYABLE_HANDLE_EVENT} and {@link EventType#HANDLE_EVENT}) will not run.
         */
        HANDLE_WATCHER,
        /**
         * End of the watcher phase, must clear any state set by {@link EventType#BEGIN_WATCHER} and {@link EventType#HANDLE_WATCHER}.
         */
        END_WATCHER,
        /**
         * Event handler for replaying the event ({@code cs} executed). Must not use any state contributed by {@link EventType#BEGIN_WATCHER} and {@link EventType#HANDLE_WATCHER}.
         */
        REPLAYABLE_HANDLE_EVENT,
        /**
         * Begin of the event phase, triggered after {@link EventType#HANDLE_WATCHER} and may use state contributed by {@link EventType#BEGIN_WATCHER} and {@link EventType#HANDLE_WATCHER}.
         */
        BEGIN_EVENT,
        /**
         * Event handler, triggered after {@link EventType#BEGIN_EVENT} and may use state contributed by {@link EventType#BEGIN_WATCHER} and {@link EventType#HANDLE_WATCHER}.
         */
        HANDLE_EVENT,
        /**
         * End of the event phase, must clear any state set by {@link EventType#BEGIN_EVENT} and {@link EventType#HANDLE_EVENT}.
         */
        END_EVENT;
    }

    /**
     * Evaluate the configured watcher predicate.
     *
     * @param ctx active settings context for the SET request
     * @return {@code true} when watchers should run for this SET
     */
    public boolean isWatcherEnabled(SettingsContext ctx) {
        // With no predicate configured, watchers never run, even when watcher handlers are
        // registered.
        return watcherPredicate != null && watcherPredicate.test(ctx);
    }

    /**
     * Access the configured watcher predicate.
     *
     * @return optional watcher predicate
     */
    public Optional<Predicate<SettingsContext>> getWatcherPredicate() {
        return Optional.ofNullable(watcherPredicate);
    }

    /**
     * Access all configured capability handlers.
     *
     * @return immutable map of handlers keyed by event type
     */
    public Map<EventType, Capability.Handler<?>> getHandlers() {
        return handlers;
    }

    /**
     * Access one handler by event type.
     *
     * @param eventType event key
     * @return handler or empty when none is configured
     */
    public Optional<Capability.Handler> getHandler(EventType eventType) {
        // Returns a raw Handler so callers can invoke it with any value type; the type argument is
        // unchecked at that point.
        return Optional.ofNullable(handlers.get(eventType));
    }
}
