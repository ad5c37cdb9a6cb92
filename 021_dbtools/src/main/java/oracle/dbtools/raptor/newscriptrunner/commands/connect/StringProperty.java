/*
 * Text properties inherit createValue from here. The raw value is trimmed, then one matching pair
 * of quotes is removed, and an empty result becomes null.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A property holding plain text. Surrounding quotes are removed and an empty value counts as not
 * given.
 */
public interface StringProperty extends Property<String> {

	@Override
	default boolean matchesNull() {
		return true;
	}

	@Override
	default String createValue(ScriptRunnerContext runnerContext, RawPropertyValues rawValues,
			Consumer<String> errorConsumer) {
		Object raw = rawValues.getValue(this);
		if (raw == null) {
			return null;
		}
		// Trimming comes before unquoting, so a raw value of `  "a b"  ` gives `a b`, and `""`
		// gives an empty string, which is returned as null.
		String value = unquote(raw.toString().trim());
		return value.isEmpty() ? null : value;
	}

	static String unquote(String value) {
		// A lone quote character, or a mismatched pair such as "abc', is left as it is.
		if (value.length() >= 2) {
			char first = value.charAt(0);
			char last = value.charAt(value.length() - 1);
			if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
				return value.substring(1, value.length() - 1);
			}
		}
		return value;
	}
}
