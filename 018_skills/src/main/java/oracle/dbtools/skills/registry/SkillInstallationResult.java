// Stand-in for the maker's skills registry library (module oracle.dbtools.skills): one skill copied (or not) for one agent.
package oracle.dbtools.skills.registry;

import java.nio.file.Path;

/**
 * What happened to one skill ({@code entryName}) for one agent: INSTALLED, UPDATED or CONFLICT
 * (an existing folder the registry did not install, left alone without force).
 */
public record SkillInstallationResult(String status, SkillAgent agent, String entryName, Path targetPath) {
}
