package oracle.dbtools.extension.mcp.utils;

import java.util.Locale;

import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.connections.storage.PropertyNames;

/**
 * A test on a saved connection definition; a listing keeps the definitions every filter accepts.
 */
@FunctionalInterface
public interface ConnectionFilter {

    /** Accepts every definition. */
    ConnectionFilter DEFAULT_FILTER = definition -> true;

    /**
     * Returns true to keep the definition; a listing keeps a definition only when every non-null
     * filter returns true.
     */
    boolean accept(ConnectionDefinition definition);

    /** Connections whose name contains the text, ignoring case. */
    final class NameFilter {
        private NameFilter() {
        }

        public static ConnectionFilter of(String name) {
            // The wanted text is lowered once, with the root locale, so the match does not change
            // with the default locale; a null name throws here, when the filter is made.
            String wanted = name.toLowerCase(Locale.ROOT);
            return definition -> definition.getConnectionName().toLowerCase(Locale.ROOT).contains(wanted);
        }
    }

    /** Connections of the definition type (ALL takes any). */
    final class ConnectionTypeFilter {
        private ConnectionTypeFilter() {
        }

        public static ConnectionFilter of(ConnectionType type) {
            // A null type throws only when the filter is first applied, not when it is made.
            return definition -> type.accepts(definition.getConnectionType());
        }
    }

    /** Connections saved for the database user, ignoring case. */
    final class UserFilter {
        private UserFilter() {
        }

        public static ConnectionFilter of(String username) {
            // A definition with no saved user name never matches, since equalsIgnoreCase is false
            // for null; a null username throws on first use.
            return definition -> username.equalsIgnoreCase(
                    definition.getDbtoolsProperties().getProperty(PropertyNames.USER_NAME));
        }
    }
}
