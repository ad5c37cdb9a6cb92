// Stand-in for the maker's skills registry library (module oracle.dbtools.skills): an AI assistant with a skill folder.
package oracle.dbtools.skills.registry;

import java.nio.file.Path;
import java.util.List;

/**
 * An AI assistant that reads skills from a folder: {@code globalPath} under the user's home,
 * {@code projectPath} inside a project. It counts as found when its home folder exists.
 */
public record SkillAgent(String id, String displayName, String projectPath, String globalPath) {

    /**
     * This order is the order of installation and of the detected and missing agent lists.
     */
    static final List<SkillAgent> KNOWN = List.of(
            new SkillAgent("claude", "Claude Code", ".claude/skills", "~/.claude/skills"),
            new SkillAgent("codex", "OpenAI Codex", ".codex/skills", "~/.codex/skills"),
            new SkillAgent("gemini", "Gemini CLI", ".gemini/skills", "~/.gemini/skills"),
            new SkillAgent("copilot", "GitHub Copilot", ".github/skills", "~/.copilot/skills"),
            new SkillAgent("cursor", "Cursor", ".cursor/skills", "~/.cursor/skills"));

    /** The agent's skill folder under the home. */
    Path skillsDirectory(Path home) {
        // Requires globalPath to start with "~/". "~/.x/skills" becomes home/.x/skills.
        return home.resolve(globalPath.substring(2));
    }

    /** True when the agent's own folder (the skill folder's parent) exists under the home. */
    boolean isPresent(Path home) {
        // For "~/.x/skills" this checks home/.x; the skills folder itself need not exist.
        return java.nio.file.Files.isDirectory(skillsDirectory(home).getParent());
    }
}
