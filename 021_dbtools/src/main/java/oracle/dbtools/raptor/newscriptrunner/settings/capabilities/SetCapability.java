package oracle.dbtools.raptor.newscriptrunner.settings.capabilities;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;

/**
 * Capability hook for enhanced {@code SET} behavior.
 *
 * <p>Create via {@link ShowSettingsProvider.Builder#setCapability(SetCapability)} to opt into watcher predicates and
 * watcher/event hooks.</p>
 */
public final class SetCapability implements Capability {
    private final EventsHandler handler;

    private SetCapability(EventsHandler handler) {
        this.handler = handler;
    }

    /**
     * Access optional {@code handler(...)} / {@link EventsHandler} wiring.
     *
     * @return event handler configuration, or empty when none is registered
     */
    public Optional<EventsHandler> handler() {
        // Empty only when the builder was built without any handler or predicate. getDefault
        // always supplies an empty EventsHandler instead.
        return Optional.ofNullable(handler);
    }

    /**
     * Create default set capability (no capabilities).
     *
     * @return default set capability instance
     */
    public static SetCapability getDefault() {
        return new SetCapability(EventsHandler.empty());
    }

    /**
     * Start building a new capability set.
     *
     * @return new builder instance
     */
    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    public static final class Builder<T> {
        private EventsHandler handler;

        private Builder() {
        }

        /**
         * Register {@link EventsHandler.EventType#REPLAYABLE_HANDLE_EVENT} handler for this setting.
         */
        public Builder<T> handler(Capability.Handler<? extends T> handler) {
            // The single-argument form registers the replayable handler, which must not depend on
            // watcher state.
            return handler(EventsHandler.EventType.REPLAYABLE_HANDLE_EVENT, handler);
        }

        /**
         * Register one event handler in the configured {@link EventsHandler}.
         */
        public Builder<T> handler(EventsHandler.EventType eventType, Capability.Handler<? extends T> handler) {
            Objects.requireNonNull(eventType, "eventType must not be null");
            Objects.requireNonNull(handler, "handler must not be null");
            // Creates the EventsHandler lazily on first use. Since EventsHandler is immutable, the
            // field is reassigned with each new copy.
            this.handler = (this.handler == null ? EventsHandler.empty() : this.handler).register(eventType, handler);
            return this;
        }

        /**
         * Enable watcher mode only when predicate returns true.
         */
        public Builder<T> watcherPredicate(Predicate<SettingsContext> predicate) {
            Objects.requireNonNull(predicate, "predicate must not be null");
            this.handler = (this.handler == null ? EventsHandler.empty() : this.handler).withWatcherPredicate(predicate);
            return this;
        }

        /**
         * Build the immutable set capability.
         *
         * @return set capability instance
         */
        public SetCapability build() {
            // With nothing registered, handler stays null. The result then differs from
            // getDefault, whose handler() is present but empty.
            return new SetCapability(handler);
        }
    }
}
