/*
 * Turns a deleted APEX application entry into two staged artifacts: a Liquibase-formatted SQL
 * changelog holding a commented-out drop, and an XML installer rendered over a borrowed database
 * connection. handleApexEntry is the entry point and decides whether the entry is APEX at all.
 * requiresSerializedHandling lets a caller learn beforehand whether an APEX delete depends on a
 * connection that cannot be cloned. The collaborators are injected once and held for the handler's
 * lifetime.
 */
package oracle.dbtools.extension.project.commands.stage.services;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.extension.project.commands.stage.generators.DropDdlGenerator;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogServiceException;
import oracle.dbtools.extension.project.core.exceptions.ChangelogGenerationException;
import oracle.dbtools.extension.project.core.exceptions.CreateFileException;

import org.apache.commons.io.FilenameUtils;

public class StageApexDropHandler {

    private final StageChangeScriptService stageChangeScriptService;
    private final StageChangelogService stageChangelogService;
    private final StageSupplementalArtifactService stageSupplementalArtifactService;
    private final StageSupplementalArtifactService.StageConnectionBorrower stageConnectionBorrower;
    private final StageSupplementalArtifactService.ApexControllerRenderer apexControllerRenderer;

    public StageApexDropHandler(
            StageChangeScriptService stageChangeScriptService,
            StageChangelogService stageChangelogService,
            StageSupplementalArtifactService stageSupplementalArtifactService,
            StageSupplementalArtifactService.StageConnectionBorrower stageConnectionBorrower,
            StageSupplementalArtifactService.ApexControllerRenderer apexControllerRenderer
    ) {
        this.stageChangeScriptService = stageChangeScriptService;
        this.stageChangelogService = stageChangelogService;
        this.stageSupplementalArtifactService = stageSupplementalArtifactService;
        this.stageConnectionBorrower = stageConnectionBorrower;
        this.apexControllerRenderer = apexControllerRenderer;
    }

    /**
     * Returns true only for an APEX or APEX_APPLICATIONS entry whose action is exactly "DELETE"
     * while the borrower cannot hand out cloned connections; a null entry or any other action
     * gives false.
     */
    public boolean requiresSerializedHandling(StageEntryDescriptor entry, String action) {
        if (entry == null || !"DELETE".equals(action)) {
            return false;
        }
        String type = entry.objectType();
        return ("APEX".equalsIgnoreCase(type) || "APEX_APPLICATIONS".equalsIgnoreCase(type))
                && !stageConnectionBorrower.supportsClonedConnections();
    }

    /**
     * There are three outcomes: an empty Optional for non-APEX types, so the caller can use its
     * own handling; an empty list for an APEX entry with any action other than "DELETE" (compared
     * case-sensitively); and the two drop artifacts for an APEX delete.
     */
    public Optional<List<StageGeneratedArtifact>> handleApexEntry(StageEntryDescriptor entry, String action)
            throws ChangeLogServiceException, CreateFileException, ChangelogGenerationException {
        String type = entry.objectType();
        if (!"APEX".equalsIgnoreCase(type) && !"APEX_APPLICATIONS".equalsIgnoreCase(type)) {
            return Optional.empty();
        }

        if ("DELETE".equals(action)) {
            return Optional.of(processApexDrop(entry));
        }

        return Optional.of(List.of());
    }

    private List<StageGeneratedArtifact> processApexDrop(StageEntryDescriptor entry)
            throws CreateFileException, ChangeLogServiceException, ChangelogGenerationException {
        try {
            // The old path is used because a deleted entry is described by where it used to live.
            Path releasePath = stageSupplementalArtifactService.constructReleasePath(Path.of(entry.diffEntry().getOldPath()));

            // The text is built in this order: the header with the release logical path, the
            // snapshot line, a blank line, then the wrapped drop. For a DELETE entry the snapshot
            // line records the old path and master hash with a null new hash. The wrapper is
            // called without an entry, so no code changelog note is added.
            String changelog = stageChangeScriptService.genChangeLogHeader(
                    entry, stageSupplementalArtifactService.toReleaseLogicalPath(releasePath))
                    + stageChangeScriptService.generateSqlSnapshot(
                    entry, stageChangeScriptService.wrapDropSql(DropDdlGenerator.getAPEXDrop(entry)))
                    + "\n\n"
                    + stageChangeScriptService.wrapDropSql(DropDdlGenerator.getAPEXDrop(entry));

            // The application id is the release path's parent directory name with each "f"
            // removed; for example, a parent named "f100" gives "100".
            String appId = releasePath.getParent().getFileName().toString().replace("f", "");
            String installer;
            // Try-with-resources closes the borrowed connection as soon as the installer text is
            // rendered, including when rendering throws.
            try (StageSupplementalArtifactService.BorrowedConnection borrowedConnection =
                         stageConnectionBorrower.borrowConnection()) {
                installer = apexControllerRenderer.generate(
                        appId, releasePath.toString(), borrowedConnection.connection());
            }

            // The installer shares the changelog's path with the extension replaced; for example,
            // "x/f100/f100.sql" becomes "x/f100/f100.xml".
            return List.of(
                    new StageGeneratedArtifact(releasePath, changelog, null, true),
                    new StageGeneratedArtifact(
                            Paths.get(FilenameUtils.removeExtension(releasePath.toString()) + ".xml"),
                            installer, null, true)
            );
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new CreateFileException(e.getMessage());
        } catch (SQLException e) {
            throw new ChangelogGenerationException(e);
        }
    }
}
