/*
 * Resolves message keys for the settings code against one resource bundle, through one shared
 * instance created when the class loads. Each static method hands its key and any arguments to an
 * inherited helper on that instance, so callers never construct the class. Keys are plain string
 * constants whose values equal their own names.
 */
package oracle.dbtools.raptor.newscriptrunner.settings;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Typed accessor for the settings message bundle
 * ({@code SettingMessages.properties}).
 *
 * <p>Provides one {@code String} constant per message key, plus the static
 * {@code SettingMessages.get(key)} / {@code format(key, args)} helpers, backed by
 * the {@link MessagesBase} instance-level helpers.
 */
public class SettingMessages extends MessagesBase {
    /**
     * Each constant's value is identical to its name, so passing the constant or the same literal
     * text (as the replay code does with "SETTING_APPLY_FAILED") resolves the same bundle entry.
     */
    public static final String SP_STRING_EXPECTED = "SP_STRING_EXPECTED";
    public static final String SETTING_NOT_SETTABLE = "SETTING_NOT_SETTABLE";
    public static final String SETTING_APPLY_FAILED_WITH_REASON = "SETTING_APPLY_FAILED_WITH_REASON";
    public static final String DEFAULTS_LOAD_FAILED = "DEFAULTS_LOAD_FAILED";
    public static final String EXPECTED_ON_OR_OFF = "EXPECTED_ON_OR_OFF";
    public static final String HIGH_LONG_MEM_WARNING = "HIGH_LONG_MEM_WARNING";
    public static final String DEFAULT_SETTING_NOT_PERSISTABLE = "DEFAULT_SETTING_NOT_PERSISTABLE";
    public static final String SP_BLOCKTERMINATOR_TOO_LONG = "SP_BLOCKTERMINATOR_TOO_LONG";
    public static final String DEFAULT_SET_OPTION_UNKNOWN = "DEFAULT_SET_OPTION_UNKNOWN";
    public static final String MISSING_SET_OPTION = "MISSING_SET_OPTION";
    public static final String SETTING_NOT_FOUND = "SETTING_NOT_FOUND";
    public static final String DEFAULTS_READ_FAILED = "DEFAULTS_READ_FAILED";
    public static final String DEFAULTS_FILE_HEADER = "DEFAULTS_FILE_HEADER";
    public static final String NAMESPACE_NOT_FOUND = "NAMESPACE_NOT_FOUND";
    public static final String DEFAULTS_WRITE_FAILED = "DEFAULTS_WRITE_FAILED";
    public static final String DEFAULTS_EMPTY = "DEFAULTS_EMPTY";
    public static final String SP_MUST_BE_ON_OR_OFF = "SP_MUST_BE_ON_OR_OFF";
    public static final String SP_INVALID_NUMBER_FORMAT = "SP_INVALID_NUMBER_FORMAT";
    public static final String SETTING_APPLY_FAILED = "SETTING_APPLY_FAILED";
    public static final String SETTING_NOT_FOUND_WITH_PATH = "SETTING_NOT_FOUND_WITH_PATH";
    public static final String SP_OUT_OF_RANGE_FORMAT = "SP_OUT_OF_RANGE_FORMAT";
    public static final String SP_BLOCKTERMINATOR_ALPHANUMERIC_OR_WHITESPACE = "SP_BLOCKTERMINATOR_ALPHANUMERIC_OR_WHITESPACE";
    public static final String INVALID_SET_SYNTAX = "INVALID_SET_SYNTAX";
    public static final String INVALID_RESTRICT_LEVEL = "INVALID_RESTRICT_LEVEL";
    public static final String SQLCL_VERSION = "SQLCL_VERSION";

    /**
     * The bundle base name is this class's own qualified name; it is passed to the superclass
     * together with this class's loader.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.newscriptrunner.settings.SettingMessages";
    /**
     * Built eagerly during class initialisation. BUNDLE_NAME is a compile-time constant declared
     * above, so it is already available when this constructor runs.
     */
    private static final SettingMessages INSTANCE = new SettingMessages();

    /**
     * Private, so INSTANCE is the only object; every public entry point is static and routes
     * through it.
     */
    private SettingMessages() {
        super(BUNDLE_NAME, SettingMessages.class.getClassLoader());
    }

    /** The resource bundle backing these messages. */
    public static ResourceBundle getBundle() {
        // Returns the bundle the shared instance was built with, for callers that need direct
        // access rather than single-key lookups.
        return INSTANCE.getResourceBundle();
    }

    /**
     * Resolves {@code key} against the settings bundle.
     */
    public static String getString(String key) {
        // Looks the key up through the shared instance; get(key) routes here as well, so both
        // names give the same result.
        return INSTANCE.getStringImpl(key);
    }

    /** Alias of {@link #getString(String)}. */
    public static String get(String key) {
        return getString(key);
    }

    /** Resolves {@code key} and formats it with {@code arguments}. */
    public static String format(String key, Object... arguments) {
        // The variable arguments are passed through unchanged, so the number and order of
        // arguments must match the placeholders of the chosen message, e.g. one path for
        // SETTING_APPLY_FAILED.
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * Resolves {@code key} as an integer.
     */
    public static Integer getInteger(String key) {
        // Delegates to the inherited integer lookup on the shared instance, for keys whose message
        // text holds a number.
        return INSTANCE.getIntegerImpl(key);
    }
}
