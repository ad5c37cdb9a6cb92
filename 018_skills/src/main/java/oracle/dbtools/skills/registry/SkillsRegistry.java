// Stand-in for the maker's skills registry library (module oracle.dbtools.skills): the registry file's content.
package oracle.dbtools.skills.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The configured repositories and the recorded skill installations, as kept in the registry file.
 */
public record SkillsRegistry(List<SkillRepository> repositories, List<SkillInstallation> installations) {

    /**
     * Null lists become empty and given lists are copied into unmodifiable lists, so a registry
     * file without either array still loads, and later changes to a caller's list do not reach the
     * record.
     */
    public SkillsRegistry {
        repositories = repositories == null ? List.of() : List.copyOf(repositories);
        installations = installations == null ? List.of() : List.copyOf(installations);
    }

    static SkillsRegistry empty() {
        return new SkillsRegistry(List.of(), List.of());
    }

    /**
     * Returns the first repository whose id matches exactly, case included.
     */
    public Optional<SkillRepository> repository(String id) {
        return repositories.stream().filter(r -> r.id().equals(id)).findFirst();
    }

    /**
     * Drops any repository with the same id and appends the new one at the end; for example [x, y]
     * with a new x gives [y, x].
     */
    SkillsRegistry withRepository(SkillRepository repository) {
        List<SkillRepository> list = new ArrayList<>();
        repositories.stream().filter(r -> !r.id().equals(repository.id())).forEach(list::add);
        list.add(repository);
        return new SkillsRegistry(list, installations);
    }

    /**
     * An installation is keyed by skill name and agent together, so reinstalling skill a for one
     * agent replaces its old record and leaves a single entry at the end.
     */
    SkillsRegistry withInstallation(SkillInstallation installation) {
        List<SkillInstallation> list = new ArrayList<>();
        installations.stream()
                .filter(i -> !(i.skillName().equals(installation.skillName()) && i.agent().equals(installation.agent())))
                .forEach(list::add);
        list.add(installation);
        return new SkillsRegistry(repositories, list);
    }
}
