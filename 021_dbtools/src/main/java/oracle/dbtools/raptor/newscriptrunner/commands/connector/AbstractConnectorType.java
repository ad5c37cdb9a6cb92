package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.text.MessageFormat;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorType;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.FlagProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ParseConnectionSpecArgs;

/**
 * Base of connector types: a selector flag plus properties. The base parse only checks that a
 * mandatory selector was given.
 */
public abstract class AbstractConnectorType extends AbstractConnectOptionType implements ConnectorType {

	protected AbstractConnectorType(FlagProperty selector) {
		super(selector);
	}

	/**
	 * True when the type is only chosen with its selector flag.
	 */
	protected boolean isSelectorMandatory() {
		// A selector that may be left out makes the type optional; FlagProperty allows null by
		// default, so this only holds if the selector overrides that.
		return !selector.matchesNull();
	}

	@Override
	public void parseConnectionSpec(ParseConnectionSpecArgs args) {
		if (isSelectorMandatory() && args.getPropertyValue(selector) == null) {
			// Example: a type named X with selector Y gives "X connections need the -y option".
			args.addError(MessageFormat.format("{0} connections need the -{1} option", getName(),
					selector.getName().toLowerCase()));
		}
	}
}
