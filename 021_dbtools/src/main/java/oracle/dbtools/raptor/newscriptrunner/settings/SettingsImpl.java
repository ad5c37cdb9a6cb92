/*
 * Holds the settings registry for a fixed set of namespaces, plus the values set at runtime. The
 * constructor builds a synonym index and a flat map of every setting by normalised path, failing
 * on synonym collisions and duplicate paths. Lookups take the namespace from a path's first
 * segment (or "global" when the path has one segment) and the setting from its last segment.
 * setValue validates and normalises a value by data type or transformer, then stores it under a
 * key built from registered names. getSettingValue reads that key and falls back to the setting's
 * default.
 */
package oracle.dbtools.raptor.newscriptrunner.settings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.util.SettingPaths;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;

/**
 * Concrete implementation of {@link Settings}, initialized only from pre-built namespaces.
 *
 * <p>Name / alias keys are stored in lowercase so lookups are case-insensitive.
 */
final class SettingsImpl implements Settings {

    private final List<Namespace> namespaces;
    /**
     * Keys are lower-cased synonyms only. getNamespace searches nothing else, so a namespace can
     * be found only under the synonyms it declares.
     */
    private final Map<String, Namespace> namespacesWithAliases;
    /**
     * Keyed by the normalised path of the namespace name plus the setting id; frozen after
     * construction.
     */
    private final Map<SettingPath, Option<?>> allSettings;
    /**
     * Concurrent map of values set at runtime, keyed by canonicalPath. A missing entry means the
     * default applies.
     */
    private final Map<SettingPath, Object> currentSettingsValues = new ConcurrentHashMap<>();

    public SettingsImpl(Collection<Namespace> namespaces) {
        // List.copyOf takes a snapshot and rejects null entries, so later changes to the caller's
        // collection do not show through.
        this.namespaces = List.copyOf(namespaces);

        Map<String, Namespace> mutableNamespacesWithAliases = new HashMap<>();
        Map<SettingPath, Option<?>> mutableAllSettings = new HashMap<>();

        for (Namespace n : namespaces) {
            for (String synonym : n.getSynonyms().get()) {
                // Both this key and the lookup in getNamespace use the default locale, so they
                // match. Repeating a synonym within one namespace (e.g. "Ed" and "ed") is
                // tolerated because previous == n; the same synonym in two namespaces throws.
                Namespace previous = mutableNamespacesWithAliases.putIfAbsent(synonym.toLowerCase(), n);
                if (previous != null && previous != n) {
                    throw new IllegalStateException(
                            "namespace token collision for '" + synonym + "' between namespaces: "
                                    + previous + " and " + n);
                }
            }
            for (Map.Entry<String, Option<?>> e : n.getSettings().entrySet()) {
                String settingId = e.getKey();
                Option<?> setting = e.getValue();

                // SettingPath.of lower-cases the parts and requires each one to match the segment
                // pattern, so a setting id containing a dot or a space throws
                // IllegalArgumentException here.
                SettingPath settingPath = SettingPath.of(n.getName(), settingId);
                SettingPath normalizedPath = SettingPaths.normalize(settingPath);

                // The check runs on the normalised path, so two ids that normalise to the same
                // path fail construction, even across namespaces.
                if (mutableAllSettings.containsKey(normalizedPath)) {
                    throw new IllegalStateException("duplicate setting path '" + normalizedPath + "'");
                }

                mutableAllSettings.put(normalizedPath, setting);
            }
        }

        // Both maps become immutable, so getAllSettings can return the field without copying.
        this.namespacesWithAliases = Map.copyOf(mutableNamespacesWithAliases);
        this.allSettings = Map.copyOf(mutableAllSettings);
    }

    @Override
    public Map<SettingPath, Option<?>> getAllSettings() {
        return allSettings;
    }

    @Override
    public Optional<Namespace> getNamespace(String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("namespace name can not be null or blank");
        }
        Namespace namespace = namespacesWithAliases.get(name.toLowerCase());
        return Optional.ofNullable(namespace);
    }

    @Override
    public List<Namespace> getNamespaces() {
        return namespaces;
    }

    @Override
    public Optional<Option<?>> getSetting(SettingPath path) {
        // A one-segment path such as "timeout" is looked up in the "global" namespace. A longer
        // path uses its first and last segments only, e.g. "a.b.c" looks up setting "c" in
        // namespace "a". A null result from the namespace gives an empty Optional.
        Optional<Namespace> namespaceOpt = getNamespace(path.namespaceId().orElse("global"));
        return namespaceOpt.map(namespace -> namespace.getSetting(path.last()));
    }

    /**
     * Stores a value after type validation/normalization.
     */
    @Override
    public boolean setValue(SettingPath path, Object value) {
        Option<?> setting = requireSetting(path);
        return storeValue(setting, path, value);
    }

    private boolean storeValue(Option<?> setting, SettingPath path, Object value) {
        // Validation runs first, so an invalid value throws before the map is touched.
        Object normalized = validateAndNormalize(setting, path, value);
        SettingPath canonicalPath = canonicalPath(path);
        // ConcurrentHashMap accepts no null values, so a null (reset) removes the entry instead,
        // and reads then fall back to the default.
        if (normalized == null) {
            currentSettingsValues.remove(canonicalPath);
        } else {
            currentSettingsValues.put(canonicalPath, normalized);
        }
        // Every failure is reported as an exception, so a normal return is always true.
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Option<?> requireSetting(SettingPath path) {
        return getSetting(Objects.requireNonNull(path))
            .orElseThrow(() -> new IllegalArgumentException("No Setting found with the provided path: " + path));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object validateAndNormalize(Option<?> setting, SettingPath path, Object value) {
        // null => reset/unset
        if (value == null) {
            return null;
        }

        Class<?> type = setting.getDataType();

        // Values already of a non-String data type are stored as-is
        if (type != null && type.isInstance(value) && type != String.class) {
            return value;
        }

        // If no transformer, do a lightweight instanceof check
        if (setting.getTransformer() == null) {
            // Without a transformer, a value of the declared type is returned unchanged.
            if (type != null && type.isInstance(value)) {
                return value;
            }
            // A declared data type must match; without one the value is accepted as-is
            if (value != null && type != null && !type.isInstance(value)) {
                throw new IllegalArgumentException(
                    "value type '" + value.getClass().getName()
                        + "' does not match '" + type.getName()
                        + "' for '" + path + "'"
                );
            }
            return value;
        }

        // We have a transformer: validate/normalize the input
        List<String> errors = new ArrayList<>();
        // Transformer errors are collected into a local list and then checked once the transform
        // returns.
        TransformContext tc = new TransformContextImpl(errors::add);
        Environment env = getEnvironment();
        // Values reach the transformer as text, e.g. Integer 5 for a String-typed setting becomes
        // "5".
        String rawValue = String.valueOf(value);
        Object transformed = setting.getTransformer().transform(rawValue, tc, env);

        // Fails when any error was reported or the transformer returned null. Several errors are
        // joined, e.g. "bad" and "range" give "bad; range".
        if (!errors.isEmpty() || (rawValue != null && transformed == null)) {
            String msg = errors.isEmpty()
                ? "Invalid value '" + rawValue + "' for setting " + path
                : String.join("; ", errors);
            throw new IllegalArgumentException(msg);
        }

        // If transformer returned a different representation, store the normalized one
        return transformed;
    }

    /**
     * Minimal context for transforms: non-null errors are forwarded to the supplied consumer,
     * completions are discarded and requiresCompletions is false.
     */
    private static class TransformContextImpl implements TransformContext {

        private final Consumer<String> errors;

        TransformContextImpl(Consumer<String> errors) {
            this.errors = errors;
        }

        @Override
        public void addError(String error) {
            if (error != null) {
                errors.accept(error);
            }
        }

        @Override
        public void addCompletion(String completion) {
        }

        @Override
        public boolean requiresCompletions() {
            return false;
        }
    }

    /**
     * Prefers the current script runner's environment. The fallback resolves paths against the
     * working directory and reports no connection, a line width of 120, the default locale and a
     * null context.
     */
    private Environment getEnvironment() {
        ScriptRunnerContext ctx = ScriptRunnerContext.getCurrentContext();
        if (ctx != null && ctx.getEnvironment() != null) {
            return ctx.getEnvironment();
        }

        return new Environment() {
            @Override
            public Path getAbsolutePath(String filePath) {
                return Paths.get(filePath).toAbsolutePath();
            }

            @Override
            public Optional<Connection> getConnection() {
                return Optional.empty();
            }

            @Override
            public int getConsoleLineSize() {
                return 120;
            }

            @Override
            public Locale getLocale() {
                return Locale.getDefault();
            }

            @Override
            public ScriptRunnerContext getCtx() {
                return null;
            }
        };
    }

    /**
     * Returns the in-memory runtime value; falls back to the setting default when unset.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Object getSettingValue(SettingPath path) {
        Option<?> setting = getSetting(Objects.requireNonNull(path))
            .orElseThrow(() -> new IllegalArgumentException("No Setting found with the provided path: " + path));

        SettingPath canonicalPath = canonicalPath(path);
        // A value that has never been set, or has been reset, returns setting.getDefaultValue(),
        // which may itself be null.
        return currentSettingsValues.getOrDefault(canonicalPath, setting.getDefaultValue());
    }

    @Override
    public Optional<String> getSettingDescription(SettingPath path, Environment environment) {
        // Resolves the namespace the same way getSetting does; an unknown namespace yields an
        // empty result rather than an exception.
        Optional<Namespace> namespace = getNamespace(path.namespaceId().orElse("global"));
        if (namespace.isPresent()) {
            return namespace.get().getSettingDescription(path.last(), environment);
        }
        return Optional.empty();
    }

    /**
     * Rebuilds the key from the namespace's registered name and the setting's own name. Paths
     * reaching one setting through different synonyms therefore share one stored value, e.g.
     * "ed.timeout" and "editor.timeout" when "ed" and "editor" are synonyms of the same namespace.
     */
    private SettingPath canonicalPath(SettingPath path) {
        Objects.requireNonNull(path, "path can not be null");

        Optional<Namespace> namespaceOpt = getNamespace(path.namespaceId().orElse("global"));
        if (namespaceOpt.isEmpty() || getSetting(path).isEmpty()) {
            throw new IllegalArgumentException("No Setting found with the provided path: " + path);
        }

        Namespace namespace = namespaceOpt.get();
        Option<?> setting = getSetting(path).get();
        return SettingPaths.normalize(SettingPath.of(namespace.getName(), setting.getName()));
    }
}
