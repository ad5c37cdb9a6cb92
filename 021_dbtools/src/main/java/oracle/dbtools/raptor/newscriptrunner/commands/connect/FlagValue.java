package oracle.dbtools.raptor.newscriptrunner.commands.connect;

/**
 * Value of a flag property that was given; an absent flag has the value null.
 */
public enum FlagValue {
	PRESENT;

	@Override
	public String toString() {
		// A given flag prints as "true", like a boolean option.
		return "true";
	}
}
