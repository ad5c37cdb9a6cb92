package oracle.dbtools.extension.rcv.models;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lightweight connect string model allowing incremental construction via the 
 * {@link Builder}.
 *
 */
public class ConnectString {

    /** Database user name (may be blank for EZConnect/alias usage). */
    private String username;

    /** User password (may be null when omitted intentionally). */
    private String password;

    /** Connect descriptor host name. */
    private String host;

    /** Connect descriptor port. */
    private int port;

    /** Optional EZConnect service name. */
    private String serviceName;

    /** Optional SID. */
    private String sid;

    /** Optional wallet alias. */
    private String alias;

    /** Optional network protocol (tcps/mtls etc.). */
    private String protocol;

    /** Optional administrative privilege suffix (SYSDBA/SYSBACKUP). */
    private String privilege;

    /** Optional EZConnect query parameters. */
    private Map<String, String> ezConnectParameters;

    /**
     * Instantiates a connect string copying values from the supplied builder.
     *
     * @param builder builder containing connection properties
     */
	private ConnectString(Builder builder) {
		this.username = builder.username;
		this.password = builder.password;
		this.host = builder.host;
		this.port = builder.port;
		this.serviceName = builder.serviceName;
		this.alias = builder.alias;
		this.protocol = builder.protocol;
		this.privilege = builder.privilege;
		this.sid = builder.sid;
		// Copying the map means later changes to the builder never alter a connect string that was
		// already built; insertion order is kept, so parameters print in the order they were
		// added.
		this.ezConnectParameters = new LinkedHashMap<>(builder.ezConnectParameters);
	}

    /**
     * Fluent builder for producing {@link ConnectString} instances.
     */
	public static class Builder {

		/** Database user name (may be blank for EZConnect/alias usage). */
		private String username;

		/** User password (may be null when omitted intentionally). */
		private String password;

		/** Connect descriptor host name. */
		private String host;

		/** Connect descriptor port. */
		private int port;

		/** Optional EZConnect service name. */
		private String serviceName;

		/** Optional SID. */
		private String sid;

		/** Optional wallet alias. */
		private String alias;

		/** Optional network protocol (tcps/mtls etc.). */
		private String protocol;

		/** Optional administrative privilege suffix (SYSDBA/SYSBACKUP). */
		private String privilege;

		/** Optional EZConnect query parameters. */
		private Map<String, String> ezConnectParameters = new LinkedHashMap<>();

		/**
		 * Creates an empty builder.
		 */
		public Builder() {
		}

		/**
		 * Creates a builder pre-populated with an EZConnect endpoint.
		 *
		 * @param host ezconnect host
		 * @param port ezconnect port
		 * @param serviceName ezconnect service name
		 */
		public Builder(String host, int port, String serviceName) {
			this.host = host;
			this.port = port;
			this.serviceName = serviceName;
		}

		/**
		 * Creates a builder using credentials plus wallet alias.
		 *
		 * @param username wallet-backed user name
		 * @param password wallet-backed password
		 * @param alias wallet alias
		 */
		public Builder(String username, String password, String alias) {
			this.username = username;
			this.password = password;
			this.alias = alias;
		}

		/**
		 * Creates a builder using only the alias placeholder.
		 *
		 * @param alias wallet alias
		 */
		public Builder(String alias) {
			this.alias = alias;
		}

		/**
		 * Sets the Oracle SID.
		 *
		 * @param sid Oracle SID
		 * @return builder for fluent chaining
		 */
		public Builder sid(String sid) {
			this.sid = sid;
			return this;
		}

		/**
		 * Sets the username.
		 *
		 * @param username database user
		 * @return builder for fluent chaining
		 */
		public Builder username(String username) {
			this.username = username;
			return this;
		}

		/**
		 * Sets the password.
		 *
		 * @param password database password
		 * @return builder for fluent chaining
		 */
		public Builder password(String password) {
			this.password = password;
			return this;
		}

		/**
		 * Configures a wallet alias.
		 *
		 * @param alias wallet alias
		 * @return builder for fluent chaining
		 */
		public Builder alias(String alias) {
			this.alias = alias;
			return this;
		}

		/**
		 * Configures the connect descriptor protocol.
		 *
		 * @param protocol tcps/mtls or other protocol token
		 * @return builder for fluent chaining
		 */
		public Builder protocol(String protocol) {
			this.protocol = protocol;
			return this;
		}

		/**
		 * Appends an administrative privilege (SYSDBA/SYSBACKUP) to the connect string.
		 *
		 * @param privilege privilege token
		 * @return builder for fluent chaining
		 */
		public Builder privilege(String privilege) {
			this.privilege = privilege;
			return this;
		}

		/**
		 * Adds a single EZConnect query parameter.
		 *
		 * @param name parameter name
		 * @param value parameter value
		 * @return builder for fluent chaining
		 */
		public Builder ezConnectParameter(String name, String value) {
			// Pairs with a null or empty name or value are dropped silently, and a repeated name
			// overwrites the earlier value but keeps its first position.
			if (!isBlank(name) && !isBlank(value)) {
				this.ezConnectParameters.put(name, value);
			}
			return this;
		}

		/**
		 * Adds a batch of EZConnect query parameters.
		 *
		 * @param parameters name/value pairs to add
		 * @return builder for fluent chaining
		 */
		public Builder ezConnectParameters(Map<String, String> parameters) {
			// A null or empty map is treated as "nothing to add" rather than as an error.
			if (parameters == null || parameters.isEmpty()) {
				return this;
			}
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				ezConnectParameter(entry.getKey(), entry.getValue());
			}
			return this;
		}

		/**
		 * Builds the {@link ConnectString}.
		 *
		 * @return connect string instance
		 */
		public ConnectString build() {
			return new ConnectString(this);
		}

	}

    /**
     * Returns the optional administrative privilege suffix.
     *
     * @return privilege token or {@code null}
     */
    public String getPrivilege() {
        return this.privilege;
    }

	@Override
	public String toString() {
		return toString(false);
	}

    /**
     * Returns the descriptor string suitable for slash connect strings.
     *
     * @return descriptor-only payload
     */
    public String toDescriptorString() {
        // With an alias set, the alias is used as is; otherwise the full connect string is built,
        // including any credentials and privilege suffix.
        String base = this.hasAlias() ? this.alias : this.toString();
        if (isBlank(base)) {
            return "";
        }
        // The "/@" prefix is checked before "/" so an alias form such as "/@db" yields "db" and
        // not "@db".
        if (base.startsWith("/@")) {
            return base.substring(2);
        }
        if (base.startsWith("/")) {
            return base.substring(1);
        }
        return base;
    }

    /**
     * Returns a connect string with the password redacted.
     *
     * @return redacted EZConnect/alias string
     */
    public String toRedactedString() {
        return toString(true);
    }

    /**
     * Builds the connect string applying optional password redaction.
     *
     * @param redactPassword {@code true} to hide the password
     * @return formatted connect string
     */
    private String toString(boolean redactPassword) {
		StringBuilder connectionBuilder = new StringBuilder();
		// An alias takes precedence over every other field: username, password, host and
		// parameters are ignored once an alias is set.
		if (this.hasAlias()) {
			if (this.hasPrivilege()) {
				// With a privilege the whole string is wrapped in double quotes, for example
				// "/@prod as SYSDBA" including the quotes, so it stays one argument despite the
				// spaces.
				connectionBuilder.append("\"").append("/@").append(this.alias).append(" as ").append(this.privilege)
						.append("\"");
			} else {
				connectionBuilder.append("/@").append(this.alias);
			}
			return connectionBuilder.toString();
		}

		if (!isBlank(this.username)) {
			connectionBuilder.append(this.username);
		}
		// The slash is always written, so a connect string with no username, password or
		// descriptor is just "/".
		connectionBuilder.append("/");

		if (!isBlank(this.password)) {
			if (redactPassword) {
				connectionBuilder.append("***");
			} else {
				connectionBuilder.append(this.password);
			}
		}

		// The "@host:port" part is written only when host, a positive port and a service name or
		// SID are all present; otherwise it is left out entirely.
		if (hasConnectDescriptor()) {
            connectionBuilder.append("@");
			// Only tcps gets a scheme prefix; any other protocol value, such as mtls, is not
			// written.
			if (!isBlank(this.protocol) && this.protocol.equalsIgnoreCase("tcps")) {
				connectionBuilder.append("tcps://");
			}
			// Example: host db1, port 1521 and service orcl give "@db1:1521/orcl"; with only a SID
			// the separator is a colon instead, as in "@db1:1521:orcl".
			connectionBuilder.append(this.host).append(":").append(this.port);
			// When both are set the service name wins and the SID is ignored.
			if (!isBlank(this.serviceName)) {
				connectionBuilder.append("/").append(this.serviceName);
			} else if (!isBlank(this.sid)) {
				connectionBuilder.append(":").append(this.sid);
			}
			appendEzConnectParameters(connectionBuilder);
		}

		if (this.hasPrivilege()) {
			connectionBuilder.append(" as ").append(this.privilege);
		}

		return connectionBuilder.toString();
	}

    /**
     * Returns {@code true} when an alias is populated.
     *
     * @return {@code true} if an alias exists
     */
    private boolean hasAlias() {
        return !isBlank(this.alias);
    }

    /**
     * Returns {@code true} when administrative privileges are defined.
     *
     * @return {@code true} if privilege populated
     */
    private boolean hasPrivilege() {
        return !isBlank(this.privilege);
    }

    /**
     * Returns {@code true} when sufficient connect descriptor data exists.
     *
     * @return {@code true} when host, port and service/SID all populated
     */
    private boolean hasConnectDescriptor() {
        return !isBlank(this.host) && this.port > 0 && (!isBlank(this.serviceName) || !isBlank(this.sid));
    }

    /**
     * Checks whether a string is {@code null} or empty.
     *
     * @param value string value
     * @return {@code true} when {@code null} or empty
     */
    private static boolean isBlank(String value) {
        // Only null and "" count as blank; whitespace-only strings are treated as values.
        return value == null || value.isEmpty();
    }

    /**
     * Appends EZConnect query parameters to an existing connect string.
     *
     * @param builder builder being populated
     */
	private void appendEzConnectParameters(StringBuilder builder) {
		if (this.ezConnectParameters == null || this.ezConnectParameters.isEmpty()) {
			return;
		}

		boolean firstWritten = false;
		for (Map.Entry<String, String> entry : this.ezConnectParameters.entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();
			// Skipping here keeps "?" from being emitted when every remaining entry is blank.
			if (isBlank(name) || isBlank(value)) {
				continue;
			}

			// The first written pair opens with "?" and later pairs use "&", for example
			// "?a=1&b=2"; names and values are appended without encoding.
			if (!firstWritten) {
				builder.append("?");
				firstWritten = true;
			} else {
				builder.append("&");
			}
			builder.append(name).append("=").append(value);
		}
	}

}
