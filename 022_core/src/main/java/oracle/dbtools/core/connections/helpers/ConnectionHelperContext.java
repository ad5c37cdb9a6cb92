// Stand-in for the maker's connection helper input (kept in 022: it carries a ConnectionDefinition).
package oracle.dbtools.core.connections.helpers;

import java.util.Objects;
import java.util.function.Consumer;

import oracle.dbtools.core.connections.storage.ConnectionDefinition;

/**
 * What a {@link ConnectionHelper} is made from: the saved connection and where to send messages
 * for the user.
 */
public final class ConnectionHelperContext {
    /**
     * Required; the context cannot be built without a definition.
     */
    private final ConnectionDefinition definition;
    private final Consumer<String> messageLogger;

    private ConnectionHelperContext(Builder b) {
        // The builder accepts null, so a missing definition is only caught here, when build throws
        // a NullPointerException.
        this.definition = Objects.requireNonNull(b.definition);
        // A null logger is replaced with one that ignores messages, so users of the context can
        // call accept without a null check.
        this.messageLogger = b.messageLogger != null ? b.messageLogger : m -> { };
    }

    /**
     * This shortcut goes through the builder, so it follows the same null rules.
     */
    public static ConnectionHelperContext of(ConnectionDefinition definition, Consumer<String> messageLogger) {
        return builder(definition).messageLogger(messageLogger).build();
    }

    public static Builder builder(ConnectionDefinition definition) {
        return new Builder(definition);
    }

    public ConnectionDefinition getDefinition() {
        return definition;
    }

    public Consumer<String> getMessageLogger() {
        return messageLogger;
    }

    public static final class Builder {
        private final ConnectionDefinition definition;
        private Consumer<String> messageLogger;

        private Builder(ConnectionDefinition definition) {
            this.definition = definition;
        }

        /**
         * A later call replaces an earlier one; the builder is returned so calls can be chained.
         */
        public Builder messageLogger(Consumer<String> messageLogger) {
            this.messageLogger = messageLogger;
            return this;
        }

        /**
         * Each call creates a new context from the builder's current values.
         */
        public ConnectionHelperContext build() {
            return new ConnectionHelperContext(this);
        }
    }
}
