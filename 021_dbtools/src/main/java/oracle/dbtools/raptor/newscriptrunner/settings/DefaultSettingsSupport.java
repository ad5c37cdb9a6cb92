package oracle.dbtools.raptor.newscriptrunner.settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import oracle.dbtools.core.io.file.HomeFolder;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.DefaultPersistCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.SetCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.util.SettingPaths;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.SQLPLUSTokenizer;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

public final class DefaultSettingsSupport {
    static final String DEFAULTS_LOADED = "SQLCL_DEFAULTS_LOADED";

    private static final String DEFAULTS_FILE_NAME = "defaults.sql";
    private static final String GLOBAL_NAMESPACE = "global";

    private DefaultSettingsSupport() {
    }

    public static Path defaultsFile() {
        return HomeFolder.ofSystem().path().resolve(DEFAULTS_FILE_NAME);
    }

    public static boolean isSetDefault(ISQLCommand cmd) {
        return startsWithTokens(cmd, "set", "default");
    }

    public static boolean isShowDefaults(ISQLCommand cmd) {
        return startsWithTokens(cmd, "show", "defaults");
    }

    /**
     * Sets one setting from a "set default" command, applies it and saves it to the defaults file.
     * If applying reports failure or anything throws, the previous value is put back so memory and
     * file stay in step.
     */
    public static boolean handleSetDefault(SettingsContext settingsContext, ISQLCommand cmd) {
        Objects.requireNonNull(settingsContext, "settingsContext must not be null");
        Objects.requireNonNull(cmd, "command must not be null");

        ScriptRunnerContext ctx = settingsContext.getScriptRunnerContext();
        Settings settings = ctx.getService(Settings.class);
        List<Token> tokens = tokenize(ctx, cmd.getSql());
        // Index 2 skips the leading "set" and "default" tokens.
        ParsedDefault parsed = parse(tokens, 2, settings);
        Option<?> setting = settings.getSetting(parsed.path())
                .orElseThrow(() -> new IllegalArgumentException(
                        SettingMessages.format("SETTING_NOT_FOUND", parsed.path().last())));
        // Settings without the persist capability are rejected before any value changes.
        if (!setting.hasCapability(DefaultPersistCapability.class)) {
            throw new IllegalStateException(
                    SettingMessages.format("DEFAULT_SETTING_NOT_PERSISTABLE", parsed.path()));
        }
        if (!setting.hasCapability(SetCapability.class)) {
            throw new IllegalStateException(SettingMessages.format("SETTING_NOT_SETTABLE", parsed.path()));
        }
        Object oldValue = settings.getSettingValue(parsed.path());
        try {
            settings.setValue(parsed.path(), parsed.value());
            boolean applied = SettingReplaySupport.applyCurrentValue(settings, settingsContext, parsed.path());
            if (!applied) {
                settings.setValue(parsed.path(), oldValue);
                return false;
            }
            // Persist runs only after a successful apply, so a value that could not be applied
            // never reaches the file.
            persist(ctx, settings, parsed.path());
            return true;
        } catch (RuntimeException ex) {
            settings.setValue(parsed.path(), oldValue);
            throw ex;
        }
    }

    /**
     * Replays the defaults file once per context. The flag is set before reading, so a failing or
     * missing file is not retried on later calls.
     */
    public static void load(ScriptRunnerContext ctx) {
        Objects.requireNonNull(ctx, "context must not be null");
        if (Boolean.TRUE.equals(ctx.getProperty(DEFAULTS_LOADED))) {
            return;
        }
        ctx.putProperty(DEFAULTS_LOADED, Boolean.TRUE);

        Path file = defaultsFile();
        if (!Files.isRegularFile(file)) {
            return;
        }
        Settings settings = ctx.getService(Settings.class);
        if (settings == null) {
            return;
        }
        // The null argument to SettingsContext.of is passed as shown.
        SettingsContext settingsContext = SettingsContext.of(ctx.getCurrentConnection(), ctx, null);
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // Comment and blank lines, and lines that are not "set default", are skipped
                // quietly; unknown or non-persistable settings are skipped too.
                if (!isLoadableLine(line)) {
                    continue;
                }
                List<Token> tokens = tokenize(ctx, line);
                if (!isSetDefaultTokens(tokens)) {
                    continue;
                }
                ParsedDefault parsed = parse(tokens, 2, settings);
                Option<?> setting = settings.getSetting(parsed.path()).orElse(null);
                if (setting == null || !setting.hasCapability(DefaultPersistCapability.class)) {
                    continue;
                }
                settings.setValue(parsed.path(), parsed.value());
                SettingReplaySupport.applyCurrentValue(settings, settingsContext, parsed.path());
            }
        } catch (IOException | RuntimeException ex) {
            ctx.writeln(SettingMessages.format("DEFAULTS_LOAD_FAILED", file, ex.getMessage()));
        }
    }

    public static void renderDefaults(ScriptRunnerContext ctx) {
        Map<SettingPath, String> persisted = readPersistedDefaults(ctx);
        if (persisted.isEmpty()) {
            ctx.writeln(SettingMessages.getString("DEFAULTS_EMPTY"));
            return;
        }
        persisted.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(SettingPath::fullPath)))
                .forEach(entry -> ctx.writeln(entry.getKey() + " " + entry.getValue()));
    }

    /**
     * Rewrites the whole file from what is currently persisted plus this one setting. A value
     * equal to the setting's default removes its entry instead of storing it.
     */
    private static void persist(ScriptRunnerContext ctx, Settings settings, SettingPath path) {
        SettingPath canonicalPath = canonicalPath(settings, path);
        Option<?> setting = settings.getSetting(canonicalPath)
                .orElseThrow(() -> new IllegalArgumentException(
                        SettingMessages.format("SETTING_NOT_FOUND_WITH_PATH", canonicalPath)));
        Object currentValue = settings.getSettingValue(canonicalPath);

        // Copied so the entry can be replaced or removed while other persisted lines keep their
        // values.
        Map<SettingPath, String> persisted = new LinkedHashMap<>(readPersistedDefaults(ctx));
        if (Objects.equals(currentValue, setting.getDefaultValue())) {
            persisted.remove(canonicalPath);
        } else {
            persisted.put(canonicalPath, formatValue(setting, currentValue));
        }
        writePersistedDefaults(persisted);
    }

    /**
     * Reads the file into path-to-formatted-value entries. A later line for the same path
     * overwrites an earlier one. Read errors are written out and the entries read so far are
     * returned.
     */
    private static Map<SettingPath, String> readPersistedDefaults(ScriptRunnerContext ctx) {
        Map<SettingPath, String> persisted = new LinkedHashMap<>();
        if (ctx == null) {
            return persisted;
        }
        Path file = defaultsFile();
        if (!Files.isRegularFile(file)) {
            return persisted;
        }
        Settings settings = ctx.getService(Settings.class);
        if (settings == null) {
            return persisted;
        }
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!isLoadableLine(line)) {
                    continue;
                }
                List<Token> tokens = tokenize(ctx, line);
                if (!isSetDefaultTokens(tokens)) {
                    continue;
                }
                ParsedDefault parsed = parse(tokens, 2, settings);
                Option<?> setting = settings.getSetting(parsed.path()).orElse(null);
                if (setting != null && setting.hasCapability(DefaultPersistCapability.class)) {
                    persisted.put(parsed.path(), formatValue(setting, parsed.value()));
                }
            }
        } catch (IOException | RuntimeException ex) {
            ctx.writeln(SettingMessages.format("DEFAULTS_READ_FAILED", file, ex.getMessage()));
        }
        return persisted;
    }

    /**
     * An empty map deletes the file rather than leaving one that holds only the header. Entries
     * are sorted by full path, so the output order is stable.
     */
    private static void writePersistedDefaults(Map<SettingPath, String> persisted) {
        Path file = defaultsFile();
        try {
            if (persisted.isEmpty()) {
                Files.deleteIfExists(file);
                return;
            }
            Files.createDirectories(file.getParent());
            List<String> lines = new ArrayList<>();
            lines.add(SettingMessages.getString("DEFAULTS_FILE_HEADER"));
            persisted.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey(Comparator.comparing(SettingPath::fullPath)))
                    .map(entry -> "set default " + entry.getKey() + " " + entry.getValue())
                    .forEach(lines::add);
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            // Write failures are turned into an unchecked exception, which handleSetDefault
            // catches to roll back the value.
            throw new IllegalStateException(SettingMessages.format("DEFAULTS_WRITE_FAILED", file), ex);
        }
    }

    /**
     * Accepts "namespace setting value" or "setting value". A namespace name is only treated as
     * one when at least two more tokens follow it. For example, "set default global foo 1" gives
     * global.foo, while "set default global 1" looks up a setting called "global".
     */
    private static ParsedDefault parse(List<Token> tokens, int index, Settings settings) {
        if (tokens.size() <= index) {
            throw new IllegalArgumentException(
                    SettingMessages.getString("DEFAULT_SET_OPTION_UNKNOWN"));
        }
        String first = tokens.get(index).getValue();
        Optional<Namespace> namespace = settings.getNamespace(first);
        SettingPath path;
        int valueIndex;
        if (namespace.isPresent() && tokens.size() > index + 2) {
            path = SettingPath.of(namespace.get().getName(), tokens.get(index + 1).getValue());
            valueIndex = index + 2;
        } else {
            path = SettingPath.of(GLOBAL_NAMESPACE, first);
            valueIndex = index + 1;
        }
        if (tokens.size() <= valueIndex) {
            throw new IllegalArgumentException(
                    SettingMessages.format("MISSING_SET_OPTION", path.last()));
        }
        // Both branches resolve to the canonical path, so synonyms and letter case map onto one
        // file entry.
        return new ParsedDefault(canonicalPath(settings, path), resolveStructuredValue(tokens, valueIndex));
    }

    /**
     * Throws if the namespace or the setting is unknown. The result uses the option's own name,
     * not the synonym that was typed.
     */
    private static SettingPath canonicalPath(Settings settings, SettingPath path) {
        Namespace namespace = settings.getNamespace(path.namespaceId().orElse(GLOBAL_NAMESPACE))
                .orElseThrow(() -> new IllegalArgumentException(
                        SettingMessages.format("NAMESPACE_NOT_FOUND", path.fullPath())));
        Option<?> option = settings.getSetting(path)
                .orElseThrow(() -> new IllegalArgumentException(
                        SettingMessages.format("SETTING_NOT_FOUND", path.last())));
        return SettingPaths.normalize(SettingPath.of(namespace.getName(), option.getName()));
    }

    /**
     * Tokens that touch with no gap are joined back into one raw substring. For example, tokens
     * spanning 5-7 and 7-9 become the text at 5-9. A lone bare symbol "null", in any case, becomes
     * a Java null.
     */
    private static Object resolveStructuredValue(List<Token> tokens, int valueIndex) {
        Token valueToken = tokens.get(valueIndex);
        int valueEnd = valueToken.getEnd();
        for (int i = valueIndex + 1; i < tokens.size(); i++) {
            var nextToken = tokens.get(i);
            if (nextToken.getStart() != valueEnd) {
                break;
            }
            valueEnd = nextToken.getEnd();
        }
        if (valueEnd != valueToken.getEnd()) {
            return valueToken.getLine().substring(valueToken.getStart(), valueEnd);
        }
        return valueToken.getType() == Token.Type.SYMBOL
                && "null".equalsIgnoreCase(valueToken.getValue())
                ? null
                : valueToken.getValue();
    }

    /**
     * Null is written as the literal null, which resolveStructuredValue turns back into null when
     * the file is read.
     */
    private static String formatValue(Option<?> setting, Object value) {
        if (value == null) {
            return "null";
        }
        String formatted = String.valueOf(value);
        if (setting.getTransformer() != null) {
            formatted = ((Transformer) setting.getTransformer()).toString(value);
        }
        return SQLPLUSTokenizer.quoteIfNeeded(formatted);
    }

    private static boolean startsWithTokens(ISQLCommand cmd, String first, String second) {
        if (cmd == null || cmd.getSql() == null) {
            return false;
        }
        List<Token> tokens = tokenize(ScriptRunnerContext.getCurrentContext(), cmd.getSql());
        return tokens.size() >= 2
                && first.equalsIgnoreCase(tokens.get(0).getValue())
                && second.equalsIgnoreCase(tokens.get(1).getValue());
    }

    private static boolean isSetDefaultTokens(List<Token> tokens) {
        return tokens.size() >= 2
                && "set".equalsIgnoreCase(tokens.get(0).getValue())
                && "default".equalsIgnoreCase(tokens.get(1).getValue());
    }

    private static List<Token> tokenize(ScriptRunnerContext ctx, String text) {
        List<String> errors = new ArrayList<>();
        List<Token> tokens = new SQLPLUSTokenizer().tokenize(
                text,
                ctx == null ? Locale.getDefault() : ctx.getEnvironment().getLocale(),
                errors::add);
        // Any tokenizer error turns the line into an empty list, which the callers then treat as
        // not being a "set default" line.
        return errors.isEmpty() ? tokens : List.of();
    }

    private static boolean isLoadableLine(String line) {
        if (line == null || line.isBlank()) {
            return false;
        }
        String trimmed = line.trim();
        // Skips "--" and "rem " comment lines, matched case-insensitively; "rem" with nothing
        // after it is not matched.
        return !trimmed.startsWith("--") && !trimmed.regionMatches(true, 0, "rem ", 0, 4);
    }

    private static final class ParsedDefault {
        private final SettingPath path;
        private final Object value;

        private ParsedDefault(SettingPath path, Object value) {
            this.path = path;
            this.value = value;
        }

        private SettingPath path() {
            return path;
        }

        private Object value() {
            return value;
        }
    }
}
