package oracle.dbtools.core.jdbc.tns;

import java.util.Objects;

/**
 * One tnsnames.ora entry: the connect descriptor text an alias stands for, e.g.
 * "(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=localhost)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=x)))".
 */
public final class TNSEntry {

	public static final class Builder {

		private final String connectionDescriptor;

		private Builder(String connectionDescriptor) {
			this.connectionDescriptor = connectionDescriptor;
		}

		public TNSEntry build() {
			return new TNSEntry(connectionDescriptor);
		}
	}

	/**
	 * A null or blank descriptor is rejected when the entry is built.
	 */
	public static Builder builder(String connectionDescriptor) {
		// The descriptor is checked here, so builder() itself throws IllegalArgumentException
		// before any build.
		if (connectionDescriptor == null || connectionDescriptor.trim().isEmpty()) {
			throw new IllegalArgumentException("empty connection descriptor");
		}
		// Trimmed, so descriptors that differ only in surrounding whitespace compare equal and the
		// URL has no stray spaces.
		return new Builder(connectionDescriptor.trim());
	}

	private final String connectionDescriptor;

	private TNSEntry(String connectionDescriptor) {
		this.connectionDescriptor = connectionDescriptor;
	}

	public String getConnectionDescriptor() {
		return connectionDescriptor;
	}

	/** The JDBC thin URL that connects through this descriptor. */
	public String getJDBCUrl() {
		// The text is appended as is: an alias "orcl" gives "jdbc:oracle:thin:@orcl".
		return "jdbc:oracle:thin:@" + connectionDescriptor;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TNSEntry && Objects.equals(((TNSEntry) o).connectionDescriptor, connectionDescriptor);
	}

	@Override
	public int hashCode() {
		// The builder check means the descriptor is never null here; the hash follows the same
		// field as equals.
		return connectionDescriptor.hashCode();
	}

	@Override
	public String toString() {
		return connectionDescriptor;
	}
}
