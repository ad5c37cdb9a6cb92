// Stand-in for the maker's skills registry library (module oracle.dbtools.skills): where the registry keeps its files.
package oracle.dbtools.skills.registry;

import java.nio.file.Path;

/**
 * The registry's folder ({@code root}) with its registry file, cloned repositories and sync logs.
 */
public record SkillsRegistryPaths(Path root) {

    public Path registryFile() {
        return root.resolve("registry.json");
    }

    public Path repositoriesDirectory() {
        return root.resolve("repositories");
    }

    public Path logsDirectory() {
        return root.resolve("logs");
    }

    /** The working copy of the repository. */
    public Path resolveRepository(SkillRepository repository) {
        // Without its own local path, a repository is cloned into a folder named by its id. An
        // absolute local path replaces the repositories folder entirely, as Path.resolve does.
        String local = repository.localPath() == null ? repository.id() : repository.localPath();
        return repositoriesDirectory().resolve(local);
    }
}
