package oracle.dbtools.raptor.newscriptrunner.commands.connect;

/**
 * Something offered by the connect command under a name: a property (option) or a connect option
 * type (connector or plugin). The help id is the key looked up in the help container.
 */
public interface NamedObject {

	/**
	 * Also the default help id.
	 */
	String getName();

	/**
	 * Optional abbreviation accepted for the name; null when there is none.
	 */
	default String getShortName() {
		return null;
	}

	/**
	 * By default the help text is looked up under the name itself.
	 */
	default String getHelpId() {
		return getName();
	}

	/**
	 * The container holding the help text for getHelpId(); by default the connect package's Help
	 * bundle.
	 */
	default HelpContainerRef getHelpContainer() {
		return HelpContainerRef.DEFAULT;
	}
}
