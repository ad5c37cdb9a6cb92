/*
 * Builds the parser type for the skills command: a base type with a list subcommand taking debug
 * and verbose flags, and a sync subcommand taking skill-name and version values plus force, debug
 * and verbose flags.
 */
package oracle.dbtools.extension.skills.commands;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public class SkillsType {
	private SkillsType() {
	}

	public static Type commandType() {
		// Only this option gets an explicit name; the others keep the name from their
		// SkillsOptions id.
		Option<String> skillName = Factory.option(SkillsOptions.SKILL_NAME).name("skill-name")
				.abbrevs(new String[] { SkillsOptions.SKILL_NAME.getShortName() }).build();
		Option<String> version = Factory.option(SkillsOptions.VERSION)
				.abbrevs(new String[] { SkillsOptions.VERSION.getShortName() }).build();
		// Built with flag() as Boolean options, unlike the String-valued skill-name and version.
		Option<Boolean> force = Factory.option(SkillsOptions.FORCE)
				.abbrevs(new String[] { SkillsOptions.FORCE.getShortName() }).flag().build();
		Option<Boolean> debug = Factory.option(SkillsOptions.DEBUG)
				.abbrevs(new String[] { SkillsOptions.DEBUG.getShortName() }).flag().build();
		Option<Boolean> verbose = Factory.option(SkillsOptions.VERBOSE)
				.abbrevs(new String[] { SkillsOptions.VERBOSE.getShortName() }).flag().build();
		// The same debug and verbose option objects are added to both subcommands.
		return Factory.type(SkillsCommands.SKILLS).abbrevs(new String[] { SkillsOptions.SKILLS.getShortName() }).base()
				.add(Factory.type(SkillsCommands.LIST).abbrevs(new String[] { SkillsOptions.LIST.getShortName() })
						.add(debug).add(verbose).build())
				.add(Factory.type(SkillsCommands.SYNC).abbrevs(new String[] { SkillsOptions.SYNC.getShortName() })
						.add(skillName).add(version).add(force).add(debug).add(verbose).build())
				.build();
	}
}
