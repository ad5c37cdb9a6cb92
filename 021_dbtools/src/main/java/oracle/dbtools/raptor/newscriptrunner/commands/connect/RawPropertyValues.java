package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * The values given for properties before they are turned into typed values, looked up by property
 * name (or short name), ignoring case.
 */
public abstract class RawPropertyValues {

	/**
	 * Raw value stored under exactly this name (ignoring case), or null.
	 */
	public abstract Object getValue(String name);

	/**
	 * Raw value for the property, under its name or else its short name.
	 */
	public Object getValue(Property<?> property) {
		Object value = getValue(property.getName());
		// The short name is only tried when the full name gives nothing, so a value under the full
		// name wins.
		if (value == null && property.getShortName() != null) {
			value = getValue(property.getShortName());
		}
		return value;
	}

	public boolean contains(Property<?> property) {
		return getValue(property) != null;
	}

	public static RawPropertyValues create(final ParsedCommand parsedCommand) {
		return new RawPropertyValues() {
			@Override
			public Object getValue(String name) {
				// TextId equality ignores case, in line with the case-insensitive lookup promised
				// for names.
				return name == null ? null : parsedCommand.getOptionValue(new TextId(name));
			}
		};
	}

	public static RawPropertyValues create(Map<String, Object> values) {
		// A case-insensitive copy: later changes to the given map do not show, and keys that
		// differ only by case collapse into one entry.
		final Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// A null map gives a lookup where every name has a null value.
		if (values != null) {
			map.putAll(values);
		}
		return new RawPropertyValues() {
			@Override
			public Object getValue(String name) {
				return name == null ? null : map.get(name);
			}
		};
	}
}
