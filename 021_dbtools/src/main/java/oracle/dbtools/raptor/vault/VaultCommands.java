/*
 * Ids for VAULT and its subcommands, matched in VaultCmd.handleEvent.
 */
package oracle.dbtools.raptor.vault;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

public enum VaultCommands implements Id {
	VAULT,
	CONFIG,
	BASE,
	LIST,
	STORE,
	DELETE,
	AUTO_STORE
}
