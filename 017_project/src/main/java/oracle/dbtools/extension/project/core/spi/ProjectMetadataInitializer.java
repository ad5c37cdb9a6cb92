package oracle.dbtools.extension.project.core.spi;

import java.nio.file.Path;

/**
 * Initializes metadata for a workspace project.
 */
public interface ProjectMetadataInitializer {

    /**
     * Returns the path to the metadata file managed by the implementation.
     *
     * @param projectRoot the root directory of the project
     * @return the path to the metadata file
     */
    Path metadataPath(Path projectRoot);

    /**
     * Initializes metadata for the provided project root.
     *
     * @param projectRoot the root directory of the project
     * @return the path to the metadata file
     * @throws Exception if initialization fails
     */
    Path initialize(Path projectRoot) throws Exception;
}
