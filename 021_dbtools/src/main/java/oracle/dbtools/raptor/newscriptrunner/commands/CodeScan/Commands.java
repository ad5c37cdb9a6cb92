package oracle.dbtools.raptor.newscriptrunner.commands.CodeScan;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

/** Command Ids */
public enum Commands implements Id { 

	CODESCAN;

	 @Override
	    public String getName() {
	        // Underscores become hyphens in the command name a user types.
	        return Id.super.getName().replace("_", "-");
	    }	


	/**
	* The lookup identifier for this command, used to read commands text
	*/
	@Override
	public String getHelpId() {
	    // Help keys keep underscores, matching the constants in Help.
	    return Id.super.getHelpId().replace("-","_");
	}
}
