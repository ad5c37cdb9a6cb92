/*
 * Lists the skills command words and options, each paired with a short abbreviation used by
 * SkillsType; getName turns underscores in the inherited name into hyphens, while getHelpId turns
 * hyphens back into underscores.
 */
package oracle.dbtools.extension.skills.commands;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

public enum SkillsOptions implements Id {
	SKILLS("sk"),
	LIST("ls"),
	SYNC("sy"),
	SKILL_NAME("sn"),
	VERSION("ve"),
	FORCE("fo"),
	DEBUG("de"),
	VERBOSE("v");

	private final String shortName;

	SkillsOptions(String shortName) {
		this.shortName = shortName;
	}

	public String getShortName() {
		return shortName;
	}

	@Override
	public String getName() {
		return Id.super.getName().replace("_", "-");
	}

	@Override
	public String getHelpId() {
		return Id.super.getHelpId().replace("-", "_");
	}
}
