/*
 * Enumerates the symbols of the MLE command grammar; getName swaps underscores in the inherited
 * name for hyphens, and getHelpId swaps hyphens back to underscores.
 */
package oracle.dbtools.extension.mle.command;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

public enum MLESymbols implements Id {
	START,
	MLE,
	CREATE_MODULE,
	ALTER_MODULE,
	FILENAME,
	BUNDLER,
	BUNDLER_CONFIG,
	IF_NOT_EXISTS,
	IF_EXISTS,
	REPLACE,
	VERBOSE,
	LANGUAGE,
	VERSION,
	METADATA,
	METAFILE,
	SBOM,
	SCHEMA,
	MODULE_NAME;
	
	@Override
	public String getName() {
		return Id.super.getName().replace("_",  "-");
	}

	@Override
	public String getHelpId() {
		return Id.super.getHelpId().replace("-",  "_");
	}
}
