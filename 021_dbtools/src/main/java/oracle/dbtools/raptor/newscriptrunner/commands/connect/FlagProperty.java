package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A property that is either given (FlagValue.PRESENT) or absent (null).
 */
public interface FlagProperty extends Property<FlagValue> {

	@Override
	default boolean isFlag() {
		return true;
	}

	/**
	 * A flag may always be left out.
	 */
	@Override
	default boolean matchesNull() {
		return true;
	}

	@Override
	default FlagValue createValue(ScriptRunnerContext runnerContext, RawPropertyValues rawValues,
			Consumer<String> errorConsumer) {
		Object raw = rawValues.getValue(this);
		// A Boolean false is treated like a missing value, so the flag stays absent rather than
		// PRESENT.
		if (raw == null || Boolean.FALSE.equals(raw)) {
			return null;
		}
		String text = raw.toString().trim();
		// The words false, off and no, in any case and with blanks around them, also mean absent;
		// other text such as yes or 1 gives PRESENT.
		if (text.equalsIgnoreCase("false") || text.equalsIgnoreCase("off") || text.equalsIgnoreCase("no")) {
			return null;
		}
		return FlagValue.PRESENT;
	}
}
