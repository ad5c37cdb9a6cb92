/*
 * Turns the raw password into a TextSecret. A raw value that is already a TextSecret is returned
 * unchanged; anything else is unquoted and wrapped.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.function.Consumer;

import oracle.dbtools.core.secrets.Secrets;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.RawPropertyValues;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.StringProperty;

/**
 * The password, kept as a secret and never shown.
 */
public enum PasswordProperty implements Property<TextSecret> {
	PASSWORD;

	@Override
	public boolean isRedacted() {
		return true;
	}

	@Override
	public boolean matchesNull() {
		return true;
	}

	@Override
	public TextSecret createValue(ScriptRunnerContext runnerContext, RawPropertyValues rawValues,
			Consumer<String> errorConsumer) {
		Object raw = rawValues.getValue(this);
		if (raw == null) {
			return null;
		}
		if (raw instanceof TextSecret) {
			return (TextSecret) raw;
		}
		// Unlike StringProperty, the text is not trimmed and an empty value still yields a secret,
		// so spaces around a password are kept. For example, 'pw' in quotes becomes pw.
		String value = StringProperty.unquote(raw.toString());
		return Secrets.instance().of(value.toCharArray(), true);
	}
}
