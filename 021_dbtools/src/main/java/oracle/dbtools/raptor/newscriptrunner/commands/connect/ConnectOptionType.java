package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.List;

/**
 * A named group of connect properties: a connector type or a connect plugin type.
 */
public interface ConnectOptionType extends NamedObject {

	/**
	 * The properties accepted with this type, its selector first.
	 */
	List<Property<?>> getProperties();
}
