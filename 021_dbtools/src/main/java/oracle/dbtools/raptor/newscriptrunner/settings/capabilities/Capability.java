package oracle.dbtools.raptor.newscriptrunner.settings.capabilities;

import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;

/**
 * Tag interface for optional setting features.
 */
public interface Capability {
    /**
     * The annotation sits before the Javadoc, so the Javadoc still documents Handler; keep exactly
     * one abstract method or the annotation fails to compile.
     */
    @FunctionalInterface
    /**
     * Capability hook used by extension point implementations.
     *
     * <p>Called after command tokens are split and before setting resolution (for watchers)
     * and setting change (for option handlers).</p>
     *
     * <p>Implementation notes:</p>
     * <ul>
     *   <li>Use {@link EventsHandler} to opt into watcher and option event hooks.</li>
     *   <li>Returned boolean indicates whether event processing should continue.</li>
     * </ul>
     */
    interface Handler<T> {
        /**
         * Handle an observed event.
         *
         * @param ctx         active settings context
         * @param path resolved setting handling the trigger
         * @param value  resolved trigger value
         * @return {@code true} to continue handling, {@code false} to stop
         */
        boolean handle(SettingsContext ctx, SettingPath path, T value);
    }
}
