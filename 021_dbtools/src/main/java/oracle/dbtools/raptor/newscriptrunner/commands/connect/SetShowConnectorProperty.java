/*
 * Handles "set <property> ..." and "show <property>" script commands for connector properties.
 * handleEvent parses the command text against the ConnectorTypeCache service into a ParseInfo. It
 * then either stores the parsed values in the ConnectionContext property values or prints the
 * current ones. Errors are collected in a list rather than thrown, so every problem found is
 * written to the context at the end.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class SetShowConnectorProperty extends CommandListener {
	private static enum CommandType {SET, SHOW};

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		List<String> errors = new ArrayList<>();
		// Parsing returns null for anything that is not set or show of a known settable property,
		// and handleEvent then returns false without writing anything.
		ParseInfo pi = parse(ctx.getService(ConnectorTypeCache.class), cmd.getSql().trim(), errors::add);
		if (pi == null) {
			return false;
		}
		// Any parse error, such as a duplicate option, a missing option value or an extra show
		// argument, skips both setting and showing; the errors are still printed and true is
		// returned.
		if (errors.isEmpty()) {
			switch (pi.commandType) {
			case SET:
				setProperty(pi.property, ctx, ctx.getService(ConnectionContext.class).getContextPropertyValues(), pi.rawValues, errors);
				break;
			case SHOW:
				showProperty(pi.property, false, ctx);
				break;
			}
		}
		for (String error : errors) {
			ctx.write(error + "\n");
		}
		return true;
	}

	/**
	 * The errors list is shared with parsing and with each createValue call, so once any error is
	 * recorded no later value is stored, while values already stored stay. Options are created
	 * after the main property, in getOptions order. Properties that are not SETTABLE are ignored
	 * without an error.
	 */
	private void setProperty(Property<?> property, ScriptRunnerContext ctx, PropertyValues propertyValues, Map<String, Object> rawValuesMap, List<String> errors) {
		final RawPropertyValues rawValues = RawPropertyValues.create(rawValuesMap);
		if (property.getSetType() == SetType.SETTABLE) {
			Object value = property.createValue(ctx, rawValues, errors::add);
			if (errors.isEmpty()) {
				propertyValues.setValueOf(property, value);
			}
			for (Property<?> option : property.getOptions()) {
				Object optVal = option.createValue(ctx, rawValues, errors::add);
				if (errors.isEmpty()) {
					propertyValues.setValueOf(option, optVal);
				}
			}
		}
	}

	/**
	 * Prints the lower-cased name and the value, then one line for each option whose value is not
	 * empty; redacted values print as ***. Nothing is printed when the main value's string form is
	 * empty, even if options have values.
	 */
	private void showProperty(Property<?> property, boolean showName, ScriptRunnerContext ctx) {
		if (property.getSetType() != SetType.NONE) {
			final PropertyValues properties = ctx.getService(ConnectionContext.class).getContextPropertyValues();
			final String valueRep = property.asString(properties);
			if (!valueRep.isEmpty()) {
				final StringBuilder buff = new StringBuilder();
				buff.append(property.getName().toLowerCase()).append(": ");
				if (property.isRedacted()) {
					buff.append("***");
				} else {
					buff.append(valueRep);
				}
				for (Property<?> option : property.getOptions()) {
					final String optValueRep = option.asString(properties);
					if (!optValueRep.isEmpty()) {
						buff.append("\n").append(option.getName().toLowerCase()).append(": ");
						if (option.isRedacted()) {
							buff.append("***");
						} else {
							buff.append(optValueRep);
						}
					}
				}
				if (buff.length() > 0) {
					ctx.write(buff.toString() + "\n");
				}
			}
		}
	}
	
	/**
	 * Parse result: the command kind, the resolved property, and raw values keyed by option name
	 * or property name.
	 */
	private class ParseInfo {
		CommandType commandType;
		Property<?> property;
		Map<String, Object> rawValues;
		ParseInfo(CommandType commandType, Property<?> property, Map<String, Object> rawValues) {
			this.commandType = commandType;
			this.property = property;
			this.rawValues = rawValues;
		}
	}

	/**
	 * Example: "set p -a=1 -b 2 x y", where b is not a flag, gives a="1" and b="2", stops at "x",
	 * and stores p="x y" under the property name.
	 */
	private ParseInfo parse(ConnectorTypeCache cache, final String command, Consumer<String> errorConsumer) {
		// Splits on spaces only, so a tab stays inside a word.
		String[] words = command.trim().split("[ ]+");
		if (words.length < 2) {
			return null;
		}
		String commandName = words[0];
		CommandType commandType;
		if ("set".equalsIgnoreCase(commandName)) {
			commandType = CommandType.SET;
		} else if ("show".equalsIgnoreCase(commandName)) {
			commandType = CommandType.SHOW;
		} else {
			return null;
		}
		// Case-insensitive keys make "-A" and "-a" count as the same option, so the second one is
		// reported as a duplicate.
		Map<String, Object> rawValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		String propertyName = words[1];
		Property<?> property = cache.getProperty(propertyName);
		// Both set and show require a SETTABLE property here.
		if (property == null || property.getSetType() != SetType.SETTABLE) {
			return null;
		}
		switch (commandType) {
		case SET:
			int wordNo = 2; //ignore first word and property name
			for (; wordNo < words.length; wordNo++) {
				String word = words[wordNo];
				// The first word without a leading dash ends the option list and starts the
				// property value.
				if (!word.startsWith("-")) {
					break;
				}
				word = word.substring(1); //skip dash
				String value = null;
				// "-name=value" gives two parts; any other count, including "-a=b=c", uses the
				// whole word as the name.
				String[] parts = word.split("=");
				String name;
				if (parts.length == 2) {
					name = parts[0];
					value = parts[1];
				} else {
					name = word;
				}
				if (rawValues.containsKey(name)) {
					errorConsumer.accept(MessageFormat.format(Messages.getString(Messages.Key.DUPLICATE_OPTION), name) + "\n");
				} else if (cache.isFlagProperty(name)) {
					rawValues.put(name, "true");
				} else {
					// In the "-name value" form the next word is consumed even if it starts with a
					// dash.
					if (parts.length == 1 && wordNo + 1 < words.length) {
						value = words[++wordNo]; //peek & consume
					}
					if (value != null) {
						rawValues.put(name, value);
					} else {
						errorConsumer.accept(MessageFormat.format(Messages.getString(Messages.Key.MISSING_OPTION_VALUE), name + "\n"));
					}
				}
			}
			// Remaining words are joined with single spaces, so runs of spaces in the value
			// collapse to one.
			String propertyValue = String.join(" ", Arrays.copyOfRange(words, wordNo, words.length));
			if (propertyValue != null && !propertyValue.isEmpty()) {
				rawValues.put(propertyName, propertyValue);
			}
			break;
		default:
			// Show takes no value, so any words after the property name are reported as
			// unexpected.
			if (words.length > 2) {
				errorConsumer.accept(MessageFormat.format(
						Messages.getString(Messages.Key.UNEXPECTED_VALUE),
						String.join(" ", Arrays.copyOfRange(words, 2, words.length))));
			}
		}
		return new ParseInfo(commandType, property, rawValues);
	}

}
