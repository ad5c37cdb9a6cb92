/*
 * Backs the editor mode setting, whose values are always reduced to vi or emacs. Reads consult the
 * Settings service on the script runner context first, then the console controller stored under
 * the script.runner.jline property, then default to vi; writes push the normalized value into that
 * controller. The transformer validates input and offers completions built from the same two
 * candidates the completer uses, and the show and store formatters wrap the normalized value in
 * bundle messages.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.console.EditorModeController;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Support helper for the EDITOR setting.
 */
public final class EditorSettingSupport {
    public static final String SETTING_NAME = "editor";
    public static final String VI = "vi";
    public static final String EMACS = "emacs";
    public static final SettingPath SETTING_PATH = SettingPath.of(SETTING_NAME);

    private static final String INVALID_OPTION_MESSAGE = "EditorSetting.invalidOption";
    private static final String SHOW_MESSAGE = "EditorSetting.show";
    private static final String STORE_MESSAGE = "EditorSetting.store";

    /**
     * Shared stateless instances, handed out by transformer() and completer() to whatever
     * registers the setting.
     */
    private static final Transformer<String, String> TRANSFORMER = new EditorModeTransformer();

    private static final SemanticCompleter COMPLETER =
            (prefix, ctx, transformedOptionsMap) -> completionItems(prefix);

    private EditorSettingSupport() {
    }

    static Transformer<String, String> transformer() {
        return TRANSFORMER;
    }

    static SemanticCompleter completer() {
        return COMPLETER;
    }

    private static String invalidOptionMessage(String value) {
        return MessageFormat.format(
                oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString(INVALID_OPTION_MESSAGE), value);
    }

    /**
     * Resolution order: a present, non-null setting value wins; otherwise the controller's mode;
     * otherwise vi. Any stored value is normalized, so "EMACS" yields emacs and "nano" yields vi.
     */
    public static String getEditorMode(ScriptRunnerContext ctx, EditorModeController fallbackController) {
        Settings settings = ctx == null ? null : ctx.getService(Settings.class);
        if (settings != null && settings.getSetting(SETTING_PATH).isPresent()) {
            Object value = settings.getSettingValue(SETTING_PATH);
            if (value != null) {
                return normalize(value.toString());
            }
        }
        return getEditorMode(fallbackController);
    }

    public static String getEditorMode(ScriptRunnerContext ctx) {
        // Anything under the property that is not an EditorModeController, including an absent
        // property, counts as no controller.
        Object controller = ctx == null ? null : ctx.getProperty("script.runner.jline");
        return getEditorMode(ctx, controller instanceof EditorModeController
                ? (EditorModeController) controller
                : null);
    }

    /**
     * Always reports success, even when no controller is registered and nothing changes; the value
     * is normalized first, so the controller only ever receives vi or emacs.
     */
    static boolean applyEditorMode(SettingsContext settingsContext, SettingPath path, String value) {
        ScriptRunnerContext ctx = settingsContext.getScriptRunnerContext();
        Object controller = ctx == null ? null : ctx.getProperty("script.runner.jline");
        if (controller instanceof EditorModeController) {
            ((EditorModeController) controller).setEditorMode(normalize(value));
        }
        return true;
    }

    static String formatShowValue(Object value) {
        return MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString(SHOW_MESSAGE),
                normalize(String.valueOf(value)));
    }

    static String formatStoreValue(Object value) {
        return MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString(STORE_MESSAGE),
                normalize(String.valueOf(value)));
    }

    /**
     * With no controller the mode defaults to vi.
     */
    private static String getEditorMode(EditorModeController fallbackController) {
        if (fallbackController == null) {
            return VI;
        }
        return normalize(fallbackController.getEditorMode());
    }

    private static String normalize(String value) {
        // Any value other than emacs, in any case and including null, collapses to vi.
        return EMACS.equalsIgnoreCase(value) ? EMACS : VI;
    }

    private static List<CompletionItem> completionItems(String prefix) {
        // Only the prefix is lowercased because the candidates already are, so "Em" becomes "em"
        // and matches emacs, while a null or empty prefix matches both.
        String requestedPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        return java.util.List.of(VI, EMACS).stream()
                .filter(candidate -> candidate.startsWith(requestedPrefix))
                .map(candidate -> new CompletionItem(candidate, CompletionItem.Type.KEYWORD))
                .collect(Collectors.toList());
    }

    private static final class EditorModeTransformer implements Transformer<String, String> {
        @Override
        public String transform(String rawValue, TransformContext context, Environment environment) {
            // Completions are added before validation, so a partial value such as "v" still yields
            // suggestions even though it then fails as an invalid option; the context must be
            // non-null here.
            if (context.requiresCompletions()) {
                completionItems(rawValue).forEach(completion -> context.addCompletion(completion.entry));
            }
            if (rawValue == null) {
                context.addError(invalidOptionMessage(null));
                return null;
            }
            if (VI.equalsIgnoreCase(rawValue)) {
                return VI;
            }
            if (EMACS.equalsIgnoreCase(rawValue)) {
                return EMACS;
            }
            // Only the exact names are accepted, ignoring case; anything else records an
            // invalid-option error naming the input and returns null.
            context.addError(invalidOptionMessage(rawValue));
            return null;
        }

        @Override
        public String getFormat(Locale locale) {
            return "vi|emacs";
        }

        @Override
        public String toString(String transformedValue) {
            // Null passes through; otherwise the same normalization as reads applies.
            if (transformedValue == null) {
                return null;
            }
            return normalize(transformedValue);
        }
    }
}
