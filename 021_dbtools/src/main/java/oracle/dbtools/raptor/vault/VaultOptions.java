/*
 * Holds the short abbreviations for each VAULT subcommand and the parameters those subcommands
 * accept, all of which VaultType wires into the command grammar. The Parameters enum changes the
 * names it inherits from Id: underscores become hyphens in the parameter name, and hyphens become
 * underscores in the help id.
 */
package oracle.dbtools.raptor.vault;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parameter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParameterBuilder;

public class VaultOptions {
	//Vault
    public static final String VAULT_S = "vt";
    
    //Config
    public static final String CONFIG_S = "cfg";
    
    
    //Base 
    public static final String BASE_S = "bs";
    
    // List
    public static final String LIST_S = "ls";
    
    // Store
    public static final String STORE_S = "str";
    
    // Delete
    public static final String DELETE_S = "dlt";
    
    // AutoStore
    public static final String AUTO_STORE_S = "ast";
    
    
    public static enum Parameters implements Id {
    	BASE_PATH,
    	LIST_FILTER,
    	STORE_PATH,
    	DELETE_PATH,
    	AUTO_STORE_VALUE;
    	
    	@Override
        public String getName() {
            return Id.super.getName().replace("_", "-");
        }

        @Override
        public String getHelpId() {
            return Id.super.getHelpId().replace("-", "_");
        }	
    }
    

    //Vault Commands
    public static final Parameter<String> BASE_PATH_P = Factory.parameter(Parameters.BASE_PATH).dataType(String.class).defaultValue("/cubbyhole/").build();
    /**
     * Has no default; VaultCmd.list lists every entry when the filter is null.
     */
    public static final Parameter<String> LIST_FILTER_P = Factory.parameter(Parameters.LIST_FILTER).dataType(String.class).build();
    /**
     * Has no default; the requested path, if any, is handed to store2vault, which returns the path
     * it used.
     */
    public static final Parameter<String> STORE_PATH_P = Factory.parameter(Parameters.STORE_PATH).dataType(String.class).build();
    /**
     * The only parameter marked required, since DELETE has nothing to act on without a path.
     */
    public static final Parameter<String> DELETE_PATH_P = Factory.parameter(Parameters.DELETE_PATH).dataType(String.class).required().build();
    /**
     * Defaults to false; VaultCmd reads the value as a Boolean and stores it under
     * vault.auto.store.
     */
    public static final Parameter<String> AUTO_STORE_P = Factory.parameter(Parameters.AUTO_STORE_VALUE).dataType(Boolean.class).defaultValue(Boolean.FALSE).build();
    
}
