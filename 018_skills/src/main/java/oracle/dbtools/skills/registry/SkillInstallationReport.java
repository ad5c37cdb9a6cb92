// Stand-in for the maker's skills registry library (module oracle.dbtools.skills): the outcome of an installation run.
package oracle.dbtools.skills.registry;

import java.util.List;

/**
 * The results of installing skills into the agents found, with the agents not found, the
 * requested skills the repository lacks and the targets left alone.
 */
public record SkillInstallationReport(int installedCount, List<String> detectedAgentIds, List<String> missingAgentIds,
        List<String> missingSkillNames, List<String> conflictTargets, List<SkillInstallationResult> results) {
}
