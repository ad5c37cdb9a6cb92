/*
 * Renders a setting's current value as a "set <path> <value>" command line through a pluggable
 * Formatter that a builder supplies. The default formatter resolves the namespace and option
 * definition through the Settings service of the script runner context. It then rebuilds a
 * normalized path from their registered names, converts the value with the option's transformer
 * when one exists, and quotes the result.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.capabilities;

import java.util.Objects;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.settings.util.SettingPaths;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.SQLPLUSTokenizer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

public final class StoreCapability implements Capability {

	private static final Formatter DEFAULT_FORMATTER = new DefaultFormatter();

	private final Formatter formatter;

	private StoreCapability(Builder builder) {
		// A builder left without a formatter gets the one shared default instance.
		this.formatter = builder.formatter != null ? builder.formatter : DEFAULT_FORMATTER;
	}

	public Formatter formatter() {
		return formatter;
	}

	public static StoreCapability getDefault() {
		return builder().build();
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private Formatter formatter;

		private Builder() {
		}

		public Builder formatter(Formatter formatter) {
			this.formatter = formatter;
			return this;
		}

		public StoreCapability build() {
			return new StoreCapability(this);
		}
	}

	private static final class DefaultFormatter implements Formatter {
		/**
		 * Format any setting value according to its option definition.
		 */
		@Override
		public String format(SettingsContext context, SettingPath path, Object value) {
			Objects.requireNonNull(path, "setting path must not be null");
			Objects.requireNonNull(context, "settings context must not be null");
			ScriptRunnerContext scriptContext = Objects.requireNonNull(
					context.getScriptRunnerContext(),
					"script runner context must not be null");

			Settings settings = scriptContext.getService(Settings.class);
			if (settings == null) {
				throw new IllegalStateException("Settings service is not available");
			}

			// A path with no namespace id is resolved against the "global" namespace, and an
			// unknown namespace throws rather than producing output.
			Namespace namespace = settings
					.getNamespace(path.namespaceId().orElse("global"))
					.orElseThrow(() -> new IllegalArgumentException("No namespace found for path: " + path.fullPath()));

			@SuppressWarnings({ "rawtypes", "unchecked" })
			Option<?> formatter = settings.getSetting(path)
					.orElseThrow(() -> new IllegalArgumentException("No setting found for path: " + path.fullPath()));
			// The printed path comes from the registered namespace and option names, not from the
			// path as passed, and is then normalized.
			SettingPath fullPath = SettingPaths.normalize(SettingPath.of(namespace.getName(), formatter.getName()));

			if (value != null) {
				String valueStr = String.valueOf(value);

				if (formatter.getTransformer() != null) {
					@SuppressWarnings({ "rawtypes" })
					Transformer transformer = (Transformer) formatter.getTransformer();
					// The transformer's text replaces String.valueOf; if it returns null, quoting
					// is skipped and string concatenation prints "null".
					valueStr = transformer.toString(value);
				}

				if (valueStr != null) {
					// A String whose text is "null" in any letter case is always quoted as a
					// literal, keeping it apart from the bare null written for a real null. Other
					// text is quoted only when needed.
					valueStr = (value instanceof String && "null".equalsIgnoreCase(valueStr))
							? SQLPLUSTokenizer.quoteLiteral(valueStr)
							: SQLPLUSTokenizer.quoteIfNeeded(valueStr);
				}

				return "set " + fullPath + " " + valueStr;

			} else {
				// A null value produces the unquoted keyword, for example "set <path> null".
				return "set " + fullPath + " null";
			}
		}
	}
}
