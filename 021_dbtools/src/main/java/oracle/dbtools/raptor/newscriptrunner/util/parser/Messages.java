package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the parser's messages from the resource bundle named after this class. A key missing
 * from the bundle (or a missing bundle) falls back to the English text held by the key.
 */
final class Messages {

    enum Key {
        /** {0}: the command path. */
        BASE_COMMAND("{0} requires a subcommand"),
        /** {0}: the value, {1}: its position, {2}: the expected syntax, {3}: the details. */
        FORMAT_ERROR("Invalid value ''{0}'' at position {1} for {2}:\n{3}"),
        /**
         * Keys without placeholders are plain text. Passed through format instead, quotes in them
         * would be taken as MessageFormat quoting.
         */
        MISSING_OPTION_VALUE("missing option value"),
        /** {0}: the command name. */
        MISSING_TOKEN("{0}: missing argument"),
        /** {0}: the option name. */
        REQUIRED_OPTION("Missing required option: {0}"),
        /** {0}: the parameter name. */
        REQUIRED_PARAMETER("Missing required parameter: {0}"),
        /** {0}: the token (or <eol>), {1}: its position, {2}: what is wrong. */
        SYNTAX_ERROR("Syntax error at ''{0}'' (position {1}): {2}"),
        UNEXPECTED_TOKEN("unexpected token"),
        UNRECOGNIZED_COMMAND("unrecognized command"),
        UNRECOGNIZED_OPTION("unrecognized option"),
        /**
         * Holds single quotes literally; through format they would vanish.
         */
        ZERO_LENGTH_OPTION("missing option name after '-'"),
        /** {0}: the syntax of the element that was expected. */
        EXPECTED("expected {0}");

        private final String defaultText;

        Key(String defaultText) {
            this.defaultText = defaultText;
        }
    }

    private Messages() {
        // hide constructor
    }

    /**
     * A null locale means the JVM default; the bundle is looked up with this class's loader.
     */
    static String getString(final Key key, final Locale locale) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(Messages.class.getName(),
                    locale != null ? locale : Locale.getDefault(), Messages.class.getClassLoader());
            if (bundle.containsKey(key.name())) {
                return bundle.getString(key.name());
            }
        } catch (MissingResourceException e) {
            // fall back to the built-in text
        }
        return key.defaultText;
    }

    static String format(final Key key, final Locale locale, final Object... args) {
        // MessageFormat rules apply: '' gives one quote and {n} the nth argument. For example,
        // FORMAT_ERROR with x, 4, n, d gives "Invalid value 'x' at position 4 for n:" and then d
        // on a new line.
        return MessageFormat.format(getString(key, locale), args);
    }
}
