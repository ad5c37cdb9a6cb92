// Stand-in for the maker's skills registry library (module oracle.dbtools.skills): a recorded installation.
package oracle.dbtools.skills.registry;

/**
 * One skill copied into one agent's skill folder; {@code targetPath} starts with {@code ~/} when
 * it lies under the user's home.
 */
public record SkillInstallation(String skillName, String agent, String targetPath, String repository,
        String commit, String installedAt) {
}
