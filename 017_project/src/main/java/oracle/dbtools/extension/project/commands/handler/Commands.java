/*
 * Project subcommand ids that ProjectCommand compares against; ADD_CUSTOM's name has a dash where
 * the constant has an underscore.
 */
package oracle.dbtools.extension.project.commands.handler;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

public enum Commands implements Id {
	PROJECT, 
	INIT,
	EXPORT,
	DEPLOY,
	STAGE,
	ADD_CUSTOM,
	VERIFY,
	RELEASE,
	CONFIG,
	DML_DIFF,
	GEN_ARTIFACT,
	VERIFY_STAGE,
	SNAPSHOT,
	SET,
	DELETE;

	// command names use dashes where the constants use underscores
	@Override
	public String getName() {
		return Id.super.getName().replace("_", "-");
	}
	
	/**
	 * Turns any dash in the default help id into an underscore, matching keys such as ADD_CUSTOM
	 * in Help.
	 */
	@Override
	public String getHelpId() {
		return Id.super.getHelpId().replace("-", "_");
	}
}
