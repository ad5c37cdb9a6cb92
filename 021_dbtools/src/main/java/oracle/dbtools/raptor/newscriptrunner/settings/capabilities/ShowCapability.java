package oracle.dbtools.raptor.newscriptrunner.settings.capabilities;

import java.util.Objects;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Capability hook for enhanced SHOW behavior.
 * 
 * <p>Create via {@link ShowSettingsProvider.Builder#showCapability(ShowCapability)} to opt into show overrides.</p>
 */
public final class ShowCapability implements Capability {
    private static final Formatter DEFAULT_FORMATTER = new DefaultFormatter();

    private final Formatter formatter;
    private final ValueRefresher valueRefresher;

    private ShowCapability(final Builder builder) {
        // A null formatter, whether never set or set to null explicitly, falls back to the shared
        // default.
        this.formatter = builder.formatter != null ? builder.formatter : DEFAULT_FORMATTER;
        this.valueRefresher = builder.valueRefresher;
    }

    /**
     * Access show formatter (default formatter when not explicitly supplied).
     *
     * @return configured formatter
     */
    public Formatter formatter() {
        return formatter;
    }

    /**
     * Access optional live-value refresher.
     *
     * @return live refresher when configured
     */
    public Optional<ValueRefresher> valueRefresher() {
        // When no refresher is configured, SHOW uses the stored value as is.
        return Optional.ofNullable(valueRefresher);
    }

    /**
     * Create default show capability.
     *
     * @return default show capability instance
     */
    public static ShowCapability getDefault() {
        return builder().build();
    }

    /**
     * Start building a new capability set.
     *
     * @return new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for {@link ShowCapability}.
     */
    public static final class Builder {
        private Formatter formatter;
        private ValueRefresher valueRefresher;

        private Builder() {
        }

        /**
         * Provide custom formatting for {@code SHOW <option>}.
         */
        public Builder formatter(Formatter formatter) {
            this.formatter = formatter;
            return this;
        }

        /**
         * Fetch a live {@code SHOW} value before formatting/using a stored value.
         */
        public Builder valueRefresher(ValueRefresher valueRefresher) {
            this.valueRefresher = valueRefresher;
            return this;
        }

        /**
         * Build the immutable show capability.
         *
         * @return show capability instance
         */
        public ShowCapability build() {
            return new ShowCapability(this);
        }
    }

    @FunctionalInterface
    /**
     * Live-value refresher hook used when a setting overrides {@code SHOW <option>}.
     *
     * <p>Implementations are called with the active {@link SettingsContext} and resolved {@link SettingPath}.
     * Return a refreshed value when {@code SHOW} should use the latest runtime state. Returning empty keeps the
     * previously stored value.</p>
     */
    public interface ValueRefresher {
        Optional<Object> refresh(SettingsContext ctx, SettingPath settingPath);
    }

    /**
     * Default formatter for {@code SHOW} single-option output.
     *
     * <p>Renders the option's short name followed by the value. Non-null values are formatted using the
     * option's transformer (when present); {@code null} is rendered as {@code "null"}.</p>
     */
    private static final class DefaultFormatter implements Formatter {
        @Override
        public String format(SettingsContext ctx, SettingPath settingPath, Object value) {
            Objects.requireNonNull(settingPath, "setting path must not be null");
            Objects.requireNonNull(ctx, "settings context must not be null");
            ScriptRunnerContext scriptRunnerContext = Objects.requireNonNull(ctx.getScriptRunnerContext(),
                "script runner context must not be null");
            Settings settings = scriptRunnerContext.getService(Settings.class);
            if (settings == null) {
                throw new IllegalStateException("Settings service is not available");
            }
            Option<?> option = settings.getSetting(settingPath)
                .orElseThrow(() -> new IllegalArgumentException(
                    "No setting found for path: " + settingPath.fullPath()));
            // A null value is printed as "null" and never reaches the transformer.
            String formattedValue = String.valueOf(value);
            if (value != null && option.getTransformer() != null) {
                // Unchecked cast: the transformer is assumed to accept the stored value's runtime
                // type.
                formattedValue = ((Transformer<String, Object>) option.getTransformer()).toString(value);
            }
            // Prints only the last path segment of the option name, followed by a space and the
            // value.
            return SettingPath.of(option.getName()).last() + " " + formattedValue;
        }
    }
}
