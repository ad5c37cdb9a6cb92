/*
 * Holds the connect command's shared state: a property-value map seeded from every property the
 * connector type cache knows, plus the current connector type, connection spec, property-value
 * override and command. Callers set these through the setters. cloneCurrentConnection later feeds
 * them into the current connector type to open a second connection with the same settings. The
 * inner value map also parses command-line style arguments, turning each recognised -name option
 * or flag into a typed value and rebuilding an echo string of the non-configuration options.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import oracle.dbtools.raptor.newscriptrunner.ICommandHistory;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * This provides the initial PropertyValues for the connector properties as well as tracking
 * the current connector type
 */
class ConnectionContextProvider implements ConnectionContext {

	/**
	 * Marks an option value whose remainder must be Base64-decoded before use; a value that is
	 * only the prefix is kept as is.
	 */
	private static final String BASE64_PREFIX = "base64:";

	private final ConnectorTypeCache connectorTypeCache;
	private final ScriptRunnerContext runnerContext;
	/**
	 * Created once in the constructor, so its initial values reflect the cache's properties at
	 * that moment; it is the fallback whenever no current property values are set.
	 */
	private final PropertyValues contextPropertyValues;
	private ConnectorType currentConnectorType;
	private String currentConnectionSpec;
	private PropertyValues currentPropertyValues;
	private ISQLCommand currentCommand;
	
	ConnectionContextProvider(ConnectorTypeCache connectorTypeCache, ScriptRunnerContext runnerContext) {
		this.connectorTypeCache = connectorTypeCache;
		this.runnerContext = runnerContext;
		this.contextPropertyValues = new ModifiablePropertyValuesImpl();
	}

	@Override
	public PropertyValues getContextPropertyValues() {
		return contextPropertyValues;
	}

	@Override
	public ConnectorType getCurrentConnectorType() {
		return currentConnectorType;
	}

	@Override
	public void setCurrentConnectorType(ConnectorType currentConnectorType) {
		this.currentConnectorType = currentConnectorType;
	}

	@Override
	public String getCurrentConnectionSpec() {
		return this.currentConnectionSpec;
	}

	@Override
	public void setCurrentConnectionSpec(String currentConnectionSpec) {
		this.currentConnectionSpec = currentConnectionSpec;
	}

	@Override
	public PropertyValues getCurrentPropertyValues() {
		// A null override falls back to the context-wide values, so callers never get null here;
		// passing null to the setter restores this fallback.
		return currentPropertyValues != null ? currentPropertyValues : getContextPropertyValues();
	}

	@Override
	public void setCurrentPropertyValues(PropertyValues currentPropertyValues) {
		this.currentPropertyValues = currentPropertyValues;
	}

	@Override
	public ISQLCommand getCurrentCommand() {
		return currentCommand;
	}

	@Override
	public void setCurrentCommand(ISQLCommand currentCommand) {
		this.currentCommand = currentCommand;
	}

	@Override
	public Connection cloneCurrentConnection(BiConsumer<ConnectionProperty, String> propertyConsumer) {
		// Stays null when there is no current connector type, in which case the error goes to the
		// consumer instead; otherwise it holds whatever the connector's connect call yields.
		Connection clonedConnection = null;
		if (currentConnectorType != null) {
			// History is switched off while the connector runs, so the work done to connect is not
			// recorded; the earlier disabled state is saved for restoring.
			ICommandHistory history = (ICommandHistory)runnerContext.getProperty("sqlcl.ihistorycommand");
			boolean wasDisabled = false;					
			if (history != null) {
				wasDisabled = history.isDisabled();
				history.setDisabled(true);
			}				
			try {				
				// The connector gets the current spec, the effective property values, the runner
				// context and the command, so the clone is built from the same inputs as the
				// current connection, with messages going to propertyConsumer.
				Connector connector = currentConnectorType.createConnector(
					ConnectorArgs.create(currentConnectionSpec, getCurrentPropertyValues(), runnerContext,
						currentCommand, propertyConsumer));
				clonedConnection = connector.connect();				
			} finally {
				// Restoring in finally resets history even when createConnector or connect throws;
				// restoring the saved flag rather than false keeps history off if it was already
				// off.
				if (history != null) {
					history.setDisabled(wasDisabled);
				}				
			}
		} else {
			propertyConsumer.accept(ConnectionProperty.ERROR_MESSAGE,
				Messages.getString(Messages.Key.NO_CONNECTION_TO_CLONE));
		}
		return clonedConnection;
	}

	// When the connection context is created, all the available Property's are read from
	// connectorTypeCache and given their initial values. This class manages the in-memory
	// representation of the current state of these values by the contextPropertyValues value.
	private class ModifiablePropertyValuesImpl implements PropertyValues {

		private final Map<Property<?>, Object> valueMap;

		/**
		 * Seeds one entry per property name in the cache with that property's initial value, which
		 * is null unless the property overrides getInitialValue.
		 */
		ModifiablePropertyValuesImpl() {
			this.valueMap = new HashMap<>();
			for (String propertyName : connectorTypeCache.getPropertyNames()) {
				Property<?> property = connectorTypeCache.getProperty(propertyName);
				this.valueMap.put(property, property.getInitialValue());
			}
		}

		ModifiablePropertyValuesImpl(ModifiablePropertyValuesImpl propertyValues) {
			// Copies the map itself, so later setValueOf calls on either instance do not affect
			// the other; the value objects are shared.
			this.valueMap = new HashMap<>(propertyValues.valueMap);
		}

		@Override
		public PropertyValues createCopy() {
			return new ModifiablePropertyValuesImpl(this);
		}

		@Override
		public <T> void setValueOf(Property<T> property, Object value) {
			valueMap.put(property, value);
		}

		@Override
		public <T> T getValueOf(Property<T> property) {
			// Unchecked cast: setValueOf accepts any Object, so the stored value's real type is
			// whatever the caller put; a property absent from the map yields null.
			return (T) valueMap.get(property);
		}

		@Override
		public String asStringFor(ConnectorType connectorType, String separator) {
			// Produces "type: X" followed by separator-joined "name: value" pairs for the
			// connector type's own properties, skipping redacted ones and null or blank values;
			// names are lower-cased.
			StringBuilder buff = new StringBuilder();
			buff.append("type: ").append(connectorType.getName());
			for (Property property : connectorType.getProperties()) {
				if (!property.isRedacted()) {
					Object value = getValueOf(property);
					if (value != null && !value.toString().isBlank()) {
						buff.append(separator)
								.append(property.getName().toLowerCase())
								.append(": ")
								.append(value.toString());
					}
				}
			}
			return buff.toString();
		}

		@Override
		public String loadFromArgs(String[] args) {
			// If the args includes a flag or option that is marked as a connector property,
			// then assume it applies to this PropertyValues and load the value
			StringBuilder buff = new StringBuilder();
			// Case-insensitive keys put -User and -user in one entry, the later occurrence
			// winning.
			Map<String, Object> rawValuesMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (int argNo = 0; argNo < args.length; argNo++) {
				String arg = args[argNo];
				// Arguments without a leading dash, and dashed names the cache does not know, are
				// skipped.
				if (arg.startsWith("-")) {
					String name = arg.substring(1);
					Property<?> property = connectorTypeCache.getProperty(name);
					if (property != null) {
						if (property.isFlag()) {
							// Configuration-type settings are loaded but left out of the returned
							// echo string.
							if (property.getSetType() != SetType.CONFIGURATION) {
								if (buff.length() > 0) {
									buff.append(" ");
								}
								buff.append(arg);
							}
							// A flag takes no following argument and is recorded as the string
							// true.
							rawValuesMap.put(name, "true");
						} else if (argNo + 1 < args.length) {
							String value = args[argNo + 1];
							if (property.getSetType() != SetType.CONFIGURATION) {
								if (buff.length() > 0) {
									buff.append(" ");
								}
								// If the value starts with "base64:" then decode that way
								if (value.startsWith(BASE64_PREFIX) && value.length() > BASE64_PREFIX.length()) {
									String encodedStr = value.substring(BASE64_PREFIX.length());
									// new String here decodes the bytes with the platform default
									// charset.
									value = new String(Base64.getDecoder().decode(encodedStr));
								}
								// If the value contains whitespace and is not already quoted then surround with double quotes
								if (value.length() > 2 && value.matches("[^\\s]*\\s.*")) {
									char firstChar = value.charAt(0);
									char lastChar = value.charAt(value.length() - 1);
									boolean quoted = (firstChar == '\"' && lastChar == '\"') ||
										(firstChar == '\'' && lastChar == '\'');
									if (!quoted) {
										value = "\"" + value + "\"";
									}
								}
								buff.append(arg).append(" ").append(value);
							}
							rawValuesMap.put(name, value);
						}
					}
				}
			}
			// All options are collected before any value is built, so createValue can consult
			// other raw values whatever the argument order.
			RawPropertyValues rawValues = RawPropertyValues.create(rawValuesMap);
			// Update this PropertyValues with any specified flags and options
			List<String> errors = new ArrayList<>();
			for (String name : rawValuesMap.keySet()) {
				Property<?> property = connectorTypeCache.getProperty(name);
				// Properties with set type NONE are parsed but never stored.
				if (property != null && property.getSetType() != SetType.NONE) {
					Object value = property.createValue(runnerContext, rawValues, errors::add);
					setValueOf(property, value);
				}
			}
			// If any errors were reported don't return the arg string
			for( String error : errors) {
				// Each error goes to standard output followed by a blank line.
				System.out.println( error + "\n");
			}
			if (!errors.isEmpty()) {
				// Values already set before an error stay set; only the echo string is withheld,
				// with null signalling failure to the caller.
				return null;
			}
			return buff.toString();
		}
	}
}
