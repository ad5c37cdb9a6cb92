package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.StringProperty;

/**
 * The administrative role to connect with (SYSDBA, SYSOPER, ...), without the AS.
 */
public enum RoleProperty implements StringProperty {
	/**
	 * StandardFormConnector lower-cases the role and puts "as " in front of it.
	 */
	ROLE
}
