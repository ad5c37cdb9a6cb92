/*
 * Builds the parse grammar for the VAULT command: a root type abbreviated vt, with six subcommands
 * that each carry their own abbreviation and at most one parameter from VaultOptions.
 * VaultCmd.createType returns this grammar, and handleEvent dispatches on the id of whichever
 * subcommand was parsed.
 */
package oracle.dbtools.raptor.vault;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public class VaultType {

    /**
     * Builds a new Type on every call; CONFIG is the only subcommand without a parameter.
     */
    public static Type commandType() {
        return Factory.type(VaultCommands.VAULT).abbrevs(VaultOptions.VAULT_S)
	        		.add(Factory.type(VaultCommands.CONFIG).abbrevs(VaultOptions.CONFIG_S).build())
	        		.add(Factory.type(VaultCommands.BASE).abbrevs(VaultOptions.BASE_S)
	        				.add(VaultOptions.BASE_PATH_P)
	        				.build())
	        	    .add(Factory.type(VaultCommands.LIST).abbrevs(VaultOptions.LIST_S)
	        				.add(VaultOptions.LIST_FILTER_P)
	        				.build())
	        	    .add(Factory.type(VaultCommands.STORE).abbrevs(VaultOptions.STORE_S)
	        				.add(VaultOptions.STORE_PATH_P)
	        				.build())
	        	    .add(Factory.type(VaultCommands.DELETE).abbrevs(VaultOptions.DELETE_S)
	        				.add(VaultOptions.DELETE_PATH_P)
	        				.build())
	        	    .add(Factory.type(VaultCommands.AUTO_STORE).abbrevs(VaultOptions.AUTO_STORE_S)
	        				.add(VaultOptions.AUTO_STORE_P)
	        				.build())
                .build();
    }
}
