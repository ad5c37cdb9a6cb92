package oracle.dbtools.raptor.newscriptrunner.commands.connect;

/**
 * The values of connector properties: those of the context (set with SET or on the command line)
 * and, as copies, those of each connection.
 */
public interface PropertyValues {

	<T> T getValueOf(Property<T> property);

	<T> void setValueOf(Property<T> property, Object value);

	/**
	 * A copy holding the same values; later changes to either do not show in the other.
	 */
	PropertyValues createCopy();

	/**
	 * "type: &lt;connector&gt;" followed by each non-redacted, non-blank property value of the
	 * connector type, one "name: value" per separator.
	 */
	String asStringFor(ConnectorType connectorType, String separator);

	/**
	 * Takes the connector options out of command line arguments and stores their values; returns
	 * the options as connect command text, or null when a value was invalid.
	 */
	String loadFromArgs(String[] args);

	/**
	 * Contained means a non-null value; a value read back as null is not contained.
	 */
	default boolean contains(Property<?> property) {
		return getValueOf(property) != null;
	}
}
