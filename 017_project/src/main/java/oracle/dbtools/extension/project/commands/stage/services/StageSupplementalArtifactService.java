/*
 * Turns a project's database source tree into supplemental release artifacts: APEX application
 * export scripts with XML install controllers, APEX language application directories with their
 * controllers, and per-schema ORDS scripts. Each process method returns StageGeneratedArtifact
 * values for the caller to write, and deletes only stale release directories itself. The static
 * ProjectApexLangSupport.isApexLangMode flag chooses between the export-file path and the
 * directory path in both the preflight and process entry points. The preflight methods write
 * nothing and throw CreateFileException when an existing release file or controller no longer
 * matches what staging would produce, so calling them before processApex lets a caller stop before
 * any artifact is produced. Connections and controller text come through the injectable
 * StageConnectionBorrower and ApexControllerRenderer, and discovered schema, APEX and ORDS paths
 * are cached once per instance.
 */
package oracle.dbtools.extension.project.commands.stage.services;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.commands.stage.context.StageContext;
import oracle.dbtools.extension.project.commands.stage.context.StagePaths;
import oracle.dbtools.extension.project.commands.stage.generators.ApexInstallScriptGenerator;
import oracle.dbtools.extension.project.commands.stage.objectclasses.SrcSnapShot;
import oracle.dbtools.extension.project.core.apex.ProjectApexLangSupport;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogServiceException;
import oracle.dbtools.extension.project.core.exceptions.ChangelogGenerationException;
import oracle.dbtools.extension.project.core.exceptions.CreateFileException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;

public class StageSupplementalArtifactService {

    /**
     * Matches a whole line that starts with "--", then "sqlcl_snapshot", then a brace-delimited
     * body. (?m) lets ^ and $ match at each line, and because . does not cross newlines the braces
     * must sit on that same line.
     */
    private static final Pattern SNAPSHOT_LINE_PATTERN = Pattern.compile("(?m)^--\\s*sqlcl_snapshot\\s*\\{.*\\}\\s*$");

    private final StageContext stageContext;
    private final StageConnectionBorrower stageConnectionBorrower;
    private final ApexControllerRenderer apexControllerRenderer;
    /**
     * Lazily filled by double-checked locking in getApexFiles, getOrdsFiles and getSchemaDirs and
     * never reset, so files created after the first lookup are not seen by this instance; volatile
     * makes a published list visible to other threads without taking the lock.
     */
    private volatile List<Path> cachedApexFiles;
    private volatile List<Path> cachedOrdsFiles;
    private volatile String[] cachedSchemaDirs;

    /**
     * Source of the database connection used for controller generation and APEX language checks; a
     * plain lambda only has to supply get().
     */
    @FunctionalInterface
    public interface StageConnectionBorrower {
        Connection get() throws ChangelogGenerationException;

        /**
         * Wraps the connection with closeOnExit false, so try-with-resources in this class leaves
         * a connection obtained from get() open for other callers.
         */
        default BorrowedConnection borrowConnection() throws ChangelogGenerationException {
            return new BorrowedConnection(get(), false);
        }

        /**
         * Reports false unless an implementation overrides it; nothing in this class reads it.
         */
        default boolean supportsClonedConnections() {
            return false;
        }
    }

    /**
     * Produces the expected controller text for an application and decides whether an existing
     * controller may be replaced; tests or callers can swap it in through the three-argument
     * constructor.
     */
    @FunctionalInterface
    public interface ApexControllerRenderer {
        String generate(String appId, String fileName, Connection conn) throws SQLException, java.io.IOException,
            NoSuchAlgorithmException;

        /**
         * Defaults to ApexInstallScriptGenerator's comparison, so a lambda renderer only has to
         * implement generate.
         */
        default boolean canOverwrite(String existingController, String expectedController) throws NoSuchAlgorithmException {
            return ApexInstallScriptGenerator.canOverwriteExistingController(existingController, expectedController);
        }
    }

    /**
     * Pairs a connection with a flag deciding whether close() really closes it, letting shared and
     * dedicated connections be handled by the same try-with-resources code.
     */
    public static final class BorrowedConnection implements AutoCloseable {
        private final Connection connection;
        private final boolean closeOnExit;

        public BorrowedConnection(Connection connection, boolean closeOnExit) {
            this.connection = connection;
            this.closeOnExit = closeOnExit;
        }

        public Connection connection() {
            return connection;
        }

        @Override
        public void close() throws SQLException {
            // A null connection or closeOnExit false makes close() a no-op, so closing a borrowed
            // shared connection leaves it open.
            if (closeOnExit && connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Default wiring: connections from StageHelpers.getConnection and controller text from
     * ApexInstallScriptGenerator.genApexController.
     */
    public StageSupplementalArtifactService(StageContext stageContext) {
        this(
            stageContext,
            StageHelpers::getConnection,
            new ApexControllerRenderer() {
                @Override
                public String generate(String appId, String fileName, Connection conn) throws SQLException,
                        java.io.IOException, NoSuchAlgorithmException {
                    return ApexInstallScriptGenerator.genApexController(appId, fileName, conn);
                }

                @Override
                public boolean canOverwrite(String existingController, String expectedController)
                        throws NoSuchAlgorithmException {
                    return ApexInstallScriptGenerator.canOverwriteExistingController(existingController, expectedController);
                }
            });
    }

    /**
     * The three collaborators are stored as given; stageContext supplies paths, exclusion rules
     * and the changelog service on each use rather than being copied.
     */
    public StageSupplementalArtifactService(StageContext stageContext,
                                            StageConnectionBorrower stageConnectionBorrower,
                                            ApexControllerRenderer apexControllerRenderer) {
        this.stageContext = stageContext;
        this.stageConnectionBorrower = stageConnectionBorrower;
        this.apexControllerRenderer = apexControllerRenderer;
    }

    /**
     * Checks that no edited APEX release file or controller would be replaced by processApex or by
     * deleting an application, throwing CreateFileException naming the edited file relative to the
     * project root. deleteEntries may be null or empty.
     */
    public void preflightApexControllers(List<StageEntryDescriptor> deleteEntries)
        throws java.io.IOException, CreateFileException, java.sql.SQLException, NoSuchAlgorithmException,
        ChangelogGenerationException {
        if (ProjectApexLangSupport.isApexLangMode()) {
            preflightApexLangControllers(deleteEntries);
            return;
        }
        ArrayList<ApexSourceWork> apexSourceWork = getProcessableApexSourceWork();
        boolean hasApexSourceWork = !apexSourceWork.isEmpty();
        boolean hasApexDeleteWork = hasApexDeleteEntries(deleteEntries);
        if (!hasApexSourceWork && !hasApexDeleteWork) {
            return;
        }
        // Release export files are checked before any connection is borrowed, so an edited export
        // fails fast without touching the database.
        if (hasApexSourceWork) {
            preflightApexSourceReleaseFiles(apexSourceWork);
        }
        // Only release paths whose .xml controller already exists need a comparison; if none do,
        // the method returns without borrowing a connection.
        List<Path> controllerPreflightPaths = collectControllerPreflightPaths(apexSourceWork, deleteEntries);
        if (controllerPreflightPaths.isEmpty()) {
            return;
        }
        // One connection serves every controller comparison, and because borrowConnection leaves
        // it open by default the try block only releases a dedicated one.
        try (BorrowedConnection borrowedConnection = stageConnectionBorrower.borrowConnection()) {
            for (Path releasePath : controllerPreflightPaths) {
                preflightApexController(releasePath, borrowedConnection.connection());
            }
        }
    }

    /**
     * Returns, for each changed or new APEX export, the copied export plus a freshly generated
     * controller, in getApexFiles order; an empty list means nothing needs staging and no
     * connection is borrowed.
     */
    public List<StageGeneratedArtifact> processApex()
        throws java.io.IOException, ChangeLogServiceException, CreateFileException, ChangelogGenerationException,
        SQLException, NoSuchAlgorithmException {
        if (ProjectApexLangSupport.isApexLangMode()) {
            return processApexLang();
        }
        ArrayList<ApexSourceWork> apexSourceWork = getProcessableApexSourceWork();
        if (apexSourceWork.isEmpty()) {
            return List.of();
        }

        // Controllers are rendered one after another on the same connection, and each work item
        // contributes exactly two artifacts.
        try (BorrowedConnection borrowedConnection = stageConnectionBorrower.borrowConnection()) {
            List<StageGeneratedArtifact> artifacts = new ArrayList<>();
            for (ApexSourceWork work : apexSourceWork) {
                artifacts.addAll(processApexFile(work, borrowedConnection.connection()));
            }
            return artifacts;
        }
    }

    /**
     * Variant of preflightApexControllers for directory-based applications: it warns about legacy
     * export content, verifies APEX language support on the database, then checks both source and
     * deleted applications' controllers.
     */
    private void preflightApexLangControllers(List<StageEntryDescriptor> deleteEntries)
        throws java.io.IOException, CreateFileException, java.sql.SQLException, NoSuchAlgorithmException,
        ChangelogGenerationException {
        ProjectApexLangSupport.warnIfLegacyContentPresent(getPaths().getRoot());
        ArrayList<ApexLangSourceWork> apexSourceWork = getProcessableApexLangSourceWork();
        boolean hasApexSourceWork = !apexSourceWork.isEmpty();
        boolean hasApexDeleteWork = hasApexDeleteEntries(deleteEntries);
        if (!hasApexSourceWork && !hasApexDeleteWork) {
            return;
        }
        // The connection is needed only for assertApexLangAvailable and is released before the
        // file comparisons, which run without the database.
        try (BorrowedConnection borrowedConnection = stageConnectionBorrower.borrowConnection()) {
            ProjectApexLangSupport.assertApexLangAvailable(borrowedConnection.connection());
        }
        for (ApexLangSourceWork work : apexSourceWork) {
            preflightApexLangController(work);
        }
        // Runs even when there is no source work, because a deleted application's controller may
        // still exist in the release tree.
        preflightApexLangDeleteControllers(deleteEntries);
    }

    /**
     * Directory-based counterpart of processApex; it returns an empty list before borrowing a
     * connection when no application survives exclusion.
     */
    private List<StageGeneratedArtifact> processApexLang()
        throws java.io.IOException, ChangelogGenerationException, SQLException, NoSuchAlgorithmException {
        ProjectApexLangSupport.warnIfLegacyContentPresent(getPaths().getRoot());
        ArrayList<ApexLangSourceWork> apexSourceWork = getProcessableApexLangSourceWork();
        if (apexSourceWork.isEmpty()) {
            return List.of();
        }
        // Support is asserted once up front, so an unsupported database fails before any release
        // directory is deleted.
        try (BorrowedConnection borrowedConnection = stageConnectionBorrower.borrowConnection()) {
            ProjectApexLangSupport.assertApexLangAvailable(borrowedConnection.connection());
        }
        List<StageGeneratedArtifact> artifacts = new ArrayList<>();
        for (ApexLangSourceWork work : apexSourceWork) {
            artifacts.addAll(processApexLangDirectory(work));
        }
        return artifacts;
    }

    /**
     * Returns at most one artifact per discovered ords.sql, keeping file order and dropping files
     * that need no staging.
     */
    public List<StageGeneratedArtifact> processOrds() throws java.io.IOException, ChangeLogServiceException, CreateFileException {
        List<Path> ordsFileList = getOrdsFiles();
        if (ordsFileList.isEmpty()) {
            return List.of();
        }
        // Parallel processing is used only with two or more files and more than one processor;
        // otherwise files are handled inline on the calling thread.
        if (ordsFileList.size() >= 2 && Runtime.getRuntime().availableProcessors() > 1) {
            return executeOrdsInParallel(ordsFileList);
        }

        List<StageGeneratedArtifact> artifacts = new ArrayList<>();
        for (Path sourcePath : ordsFileList) {
            StageGeneratedArtifact artifact = processOrdsFile(sourcePath);
            if (artifact != null) {
                artifacts.add(artifact);
            }
        }

        return artifacts;
    }

    public Path constructReleasePath(Path sourcePath) {
        return Paths.get(getPaths().getReleaseRoot().toString(),
            "apex",
            sourcePath.getParent().getFileName().toString(),
            sourcePath.getFileName().toString());
    }

    /**
     * Gives the path relative to the release root, e.g. releaseRoot/apex/f100/f100.sql becomes
     * apex/f100/f100.sql.
     */
    public String toReleaseLogicalPath(Path releasePath) {
        return getPaths().getReleaseRoot().relativize(releasePath).toString();
    }

    private StagePaths getPaths() {
        return stageContext.getStagePaths();
    }

    private StageChangelogService getLogService() {
        return stageContext.getStageChangelogService();
    }

    private StageExclusionService getExclusionService() {
        return stageContext.getStageExclusionService();
    }

    /**
     * True when any delete entry's object type is APEX or APEX_APPLICATIONS, compared
     * case-insensitively; null or empty input gives false.
     */
    private boolean hasApexDeleteEntries(List<StageEntryDescriptor> deleteEntries) {
        if (deleteEntries == null || deleteEntries.isEmpty()) {
            return false;
        }
        for (StageEntryDescriptor entry : deleteEntries) {
            if ("APEX".equalsIgnoreCase(entry.objectType())
                    || "APEX_APPLICATIONS".equalsIgnoreCase(entry.objectType())) {
                return true;
            }
        }
        return false;
    }

    private void preflightApexSourceReleaseFiles(List<ApexSourceWork> apexSourceWork)
        throws java.io.IOException, CreateFileException {
        for (ApexSourceWork work : apexSourceWork) {
            preflightApexReleaseFile(work.releasePath());
        }
    }

    /**
     * Collects release paths whose controllers already exist, from source work first and then from
     * deleted APEX entries whose old path is mapped through constructReleasePath.
     */
    private List<Path> collectControllerPreflightPaths(List<ApexSourceWork> apexSourceWork,
                                                       List<StageEntryDescriptor> deleteEntries) {
        // The LinkedHashSet drops a path reached both through source work and through a delete
        // entry, so each controller is compared once, in first-seen order.
        LinkedHashSet<Path> controllerPreflightPaths = new LinkedHashSet<>();
        for (ApexSourceWork work : apexSourceWork) {
            if (hasExistingApexController(work.releasePath())) {
                controllerPreflightPaths.add(work.releasePath());
            }
        }
        // With no delete entries only the source-derived paths are returned.
        if (deleteEntries == null || deleteEntries.isEmpty()) {
            return new ArrayList<>(controllerPreflightPaths);
        }

        for (StageEntryDescriptor entry : deleteEntries) {
            if (!"APEX".equalsIgnoreCase(entry.objectType())
                    && !"APEX_APPLICATIONS".equalsIgnoreCase(entry.objectType())) {
                continue;
            }
            Path releasePath = constructReleasePath(Path.of(entry.diffEntry().getOldPath()));
            if (hasExistingApexController(releasePath)) {
                controllerPreflightPaths.add(releasePath);
            }
        }
        return new ArrayList<>(controllerPreflightPaths);
    }

    /**
     * Throws CreateFileException when the controller next to releasePath exists and the renderer
     * says it may not be overwritten by freshly generated text; a missing controller passes.
     */
    private void preflightApexController(Path releasePath, Connection conn) throws java.io.IOException, CreateFileException, java.sql.SQLException, NoSuchAlgorithmException {
        // The controller shares the export's path with .xml in place of the extension, e.g.
        // f100.sql gives f100.xml.
        Path controllerPath = Paths.get(FilenameUtils.removeExtension(releasePath.toString()) + ".xml");
        if (!controllerPath.toFile().exists()) {
            return;
        }

        // The application id is the directory name with every "f" removed, e.g. f100 gives 100.
        String appId = releasePath.getParent().getFileName().toString().replace("f", "");
        String expectedController = apexControllerRenderer.generate(appId, releasePath.toString(), conn);
        String existingController = FileUtils.readFileToString(controllerPath.toFile(), StandardCharsets.UTF_8);
        // The renderer decides whether the existing text still matches generated output closely
        // enough to replace.
        if (!apexControllerRenderer.canOverwrite(existingController, expectedController)) {
            throw new CreateFileException(StageMessages.format(
                "APEX_INSTALL_FILE_EDITED",
                ProjectConfig.getCurrentWorkingProjectRoot().relativize(controllerPath).toString()));
        }
    }

    /**
     * Same check for a directory-based application, except the expected controller is built from
     * the alias, id and source hash without any database access.
     */
    private void preflightApexLangController(ApexLangSourceWork work) throws java.io.IOException, CreateFileException, NoSuchAlgorithmException {
        if (!work.controllerPath().toFile().exists()) {
            return;
        }
        String expectedController = genApexLangController(work);
        String existingController = FileUtils.readFileToString(
            work.controllerPath().toFile(),
            StandardCharsets.UTF_8);
        // Unlike the export path this always uses ApexInstallScriptGenerator's rule, not the
        // injected renderer.
        if (!ApexInstallScriptGenerator.canOverwriteExistingController(existingController, expectedController)) {
            throw new CreateFileException(StageMessages.format(
                "APEX_INSTALL_FILE_EDITED",
                ProjectConfig.getCurrentWorkingProjectRoot().relativize(work.controllerPath()).toString()));
        }
    }

    /**
     * For each deleted APEX or APEX_APPLICATIONS entry, the matching directory-based controller
     * must still be a managed controller if it exists, otherwise CreateFileException is thrown.
     */
    private void preflightApexLangDeleteControllers(List<StageEntryDescriptor> deleteEntries)
        throws java.io.IOException, CreateFileException, NoSuchAlgorithmException {
        if (deleteEntries == null || deleteEntries.isEmpty()) {
            return;
        }
        for (StageEntryDescriptor entry : deleteEntries) {
            if (!"APEX".equalsIgnoreCase(entry.objectType())
                    && !"APEX_APPLICATIONS".equalsIgnoreCase(entry.objectType())) {
                continue;
            }
            Path controllerPath = constructApexLangControllerPath(Path.of(entry.diffEntry().getOldPath()));
            if (!controllerPath.toFile().exists()) {
                continue;
            }
            String existingController = FileUtils.readFileToString(controllerPath.toFile(), StandardCharsets.UTF_8);
            // No expected text can be generated for a deleted application, so only the managed
            // check is applied here.
            if (!ApexInstallScriptGenerator.isManagedController(existingController)) {
                throw new CreateFileException(StageMessages.format(
                    "APEX_INSTALL_FILE_EDITED",
                    ProjectConfig.getCurrentWorkingProjectRoot().relativize(controllerPath).toString()));
            }
        }
    }

    /**
     * True only when the .xml controller beside releasePath exists on disk.
     */
    private boolean hasExistingApexController(Path releasePath) {
        Path controllerPath = Paths.get(FilenameUtils.removeExtension(releasePath.toString()) + ".xml");
        return controllerPath.toFile().exists();
    }

    /**
     * A missing release export passes; an existing one must still carry an intact snapshot trailer
     * or CreateFileException is thrown.
     */
    private void preflightApexReleaseFile(Path releasePath) throws java.io.IOException, CreateFileException {
        if (!releasePath.toFile().exists()) {
            return;
        }
        String existingRelease = FileUtils.readFileToString(releasePath.toFile(), StandardCharsets.UTF_8);
        if (!isManagedApexReleaseFile(existingRelease)) {
            throw new CreateFileException(StageMessages.format(
                "APEX_INSTALL_FILE_EDITED",
                ProjectConfig.getCurrentWorkingProjectRoot().relativize(releasePath).toString()));
        }
    }

    /**
     * A release export counts as managed only if a snapshot with a hash loads, a snapshot line is
     * found, nothing but whitespace follows the first such line, and the snapshot hash equals
     * StageHelpers.getSha1fromString over the whole text.
     */
    private boolean isManagedApexReleaseFile(String existingRelease) {
        try {
            SrcSnapShot snapshot = SrcSnapShot.loadSnapShot(existingRelease);
            if (snapshot == null || snapshot.getHash() == null) {
                return false;
            }

            // find() stops at the first matching line, so a file with two snapshot lines fails the
            // trailing-text check below.
            Matcher matcher = SNAPSHOT_LINE_PATTERN.matcher(existingRelease);
            if (!matcher.find()) {
                return false;
            }

            // Any text after the snapshot line means the file was appended to.
            if (!existingRelease.substring(matcher.end()).trim().isEmpty()) {
                return false;
            }

            return snapshot.getHash().equals(StageHelpers.getSha1fromString(existingRelease));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads an ORDS script, takes its schema from the snapshot trailer, and returns an artifact
     * for releaseRoot/ords/<schema>/ords.sql, or null when the file is unchanged or excluded.
     */
    private StageGeneratedArtifact processOrdsFile(Path sourcePath) throws java.io.IOException, ChangeLogServiceException,
            CreateFileException {
        String schema = "";
        String file = FileUtils.readFileToString(sourcePath.toFile(), StandardCharsets.UTF_8);
        // sqlHash runs from the first "-- sqlcl_snapshot" to the end of the file, and the
        // JSON-like body between the first "{" and the first "}" is scanned for the schema.
        String sqlHash = file.substring(file.indexOf("-- sqlcl_snapshot"));
        String hash = sqlHash.substring(sqlHash.indexOf("{") + 1, sqlHash.indexOf("}"));
        // Splits the body on commas and each pair on colons, stripping quotes, e.g.
        // "schemaName":"HR" yields HR; with no schemaName pair the schema stays an empty string.
        String[] vals = hash.split(",");
        for (String val : vals) {
            String name = val.split(":")[0];
            if (name.replace("\"", "").equalsIgnoreCase("schemaName")) {
                schema = val.split(":")[1].replace("\"", "");
            }
        }

        // The release directory uses the lowercased schema, e.g. HR gives
        // releaseRoot/ords/hr/ords.sql, while the exclusion check receives the schema as written.
        Path releasePath = constructOrdsReleasePath(sourcePath, schema.toLowerCase());
        if (shouldProcessOrdsFile(sourcePath, releasePath, schema)) {
            // The snapshot trailer is moved to just after the Liquibase header, so the output is
            // header, snapshot text, then the original body without its trailer.
            file = file.substring(0, file.indexOf("-- sqlcl_snapshot"));
            file = genOrdsChangeLogHeader(schema) + sqlHash + file;
            return new StageGeneratedArtifact(releasePath, file, null, true);
        }
        return null;
    }

    /**
     * Copies the source export unchanged and renders its controller on conn, returning the export
     * first and the .xml controller second.
     */
    private List<StageGeneratedArtifact> processApexFile(ApexSourceWork work, Connection conn)
        throws ChangeLogServiceException, CreateFileException, SQLException, NoSuchAlgorithmException, java.io.IOException {
        String releaseFileContents = FileUtils.readFileToString(work.sourcePath().toFile(), StandardCharsets.UTF_8);
        String appId = work.releasePath().getParent().getFileName().toString().replace("f", "");
        String installer = apexControllerRenderer.generate(appId, work.releasePath().toString(), conn);
        // The fourth constructor argument is false for the copied export and true for the
        // generated controller.
        return List.of(
            new StageGeneratedArtifact(work.releasePath(), releaseFileContents, null, false),
            new StageGeneratedArtifact(
                Paths.get(FilenameUtils.removeExtension(work.releasePath().toString()) + ".xml"),
                installer,
                null,
                true)
        );
    }

    /**
     * Stages one directory-based application: it returns nothing when both the release payload
     * hash and the controller text already match, otherwise every source file plus a regenerated
     * controller.
     */
    private List<StageGeneratedArtifact> processApexLangDirectory(ApexLangSourceWork work)
        throws java.io.IOException, NoSuchAlgorithmException {
        removeCaseVariantReleaseDirectories(work.application().alias());
        // The payload counts as changed when its release directory is missing or its directoryHash
        // differs from the hash computed from the source directory.
        boolean payloadChanged = !work.releasePayloadDirectory().toFile().exists()
            || !work.sourceHash().equals(ProjectApexLangSupport.directoryHash(work.releasePayloadDirectory()));
        // The controller counts as changed when missing or when its text differs in any way from
        // the generated text.
        boolean controllerChanged = !work.controllerPath().toFile().exists()
            || !FileUtils.readFileToString(work.controllerPath().toFile(), StandardCharsets.UTF_8)
                .equals(genApexLangController(work));
        if (!payloadChanged && !controllerChanged) {
            return List.of();
        }

        List<StageGeneratedArtifact> artifacts = new ArrayList<>();
        // A changed payload's old release directory is deleted first so files removed from source
        // do not survive; when only the controller changed, the directory stays and its files are
        // emitted again.
        if (payloadChanged && work.releasePayloadDirectory().toFile().exists()) {
            FileUtils.deleteDirectory(work.releasePayloadDirectory().toFile());
        }
        // Files are sorted by path string so the artifact order is the same across runs and
        // platforms.
        try (Stream<Path> paths = Files.walk(work.application().sourcePath())) {
            for (Path sourceFile : paths
                .filter(Files::isRegularFile)
                .sorted(Comparator.comparing(Path::toString))
                .toList()) {
                Path relative = work.application().sourcePath().relativize(sourceFile);
                Path releaseFile = work.releasePayloadDirectory().resolve(relative);
                String sourceContent;
                try {
                    sourceContent = Files.readString(sourceFile, StandardCharsets.UTF_8);
                } catch (java.nio.charset.CharacterCodingException e) {
                    artifacts.add(StageGeneratedArtifact.fromSourceFile(releaseFile, sourceFile));
                    continue;
                } catch (java.io.IOException e) {
                    throw new java.io.IOException("Failed to read APEX language source file as UTF-8: " + sourceFile, e);
                }
                artifacts.add(new StageGeneratedArtifact(releaseFile, sourceContent, null, false));
            }
        }

        // The controller artifact is always added last, after all payload files.
        artifacts.add(new StageGeneratedArtifact(work.controllerPath(), genApexLangController(work), null, true));
        return artifacts;
    }

    /**
     * Deletes each release directory under the APEX root that
     * ProjectApexLangSupport.findCaseVariantDirectories returns for the normalized alias, after
     * assertCleanForReplacement has accepted it.
     */
    private void removeCaseVariantReleaseDirectories(String alias) throws java.io.IOException {
        String normalizedAlias = ProjectApexLangSupport.normalizeAlias(alias);
        for (Path caseVariantPath : ProjectApexLangSupport.findCaseVariantDirectories(getPaths().getApexRoot(), normalizedAlias)) {
            ProjectApexLangSupport.assertCleanForReplacement(getPaths().getRoot(), caseVariantPath);
            FileUtils.deleteDirectory(caseVariantPath.toFile());
        }
    }

    private List<StageGeneratedArtifact> executeApexInParallel(List<ApexSourceWork> apexSourceWork)
        throws ChangelogGenerationException, CreateFileException, ChangeLogServiceException {
        int parallelism = Math.min(apexSourceWork.size(), Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
        ExecutorService executor = Executors.newFixedThreadPool(parallelism);
        try {
            List<CompletableFuture<List<StageGeneratedArtifact>>> futures = new ArrayList<>();
            for (ApexSourceWork work : apexSourceWork) {
                futures.add(CompletableFuture.supplyAsync(() -> {
                    try (BorrowedConnection borrowedConnection = stageConnectionBorrower.borrowConnection()) {
                        return processApexFile(work, borrowedConnection.connection());
                    } catch (Exception e) {
                        throw new SupplementalArtifactRuntimeException(e);
                    }
                }, executor));
            }

            List<StageGeneratedArtifact> artifacts = new ArrayList<>();
            for (CompletableFuture<List<StageGeneratedArtifact>> future : futures) {
                artifacts.addAll(future.get());
            }
            return artifacts;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ChangelogGenerationException(e);
        } catch (java.util.concurrent.ExecutionException e) {
            throw rethrowSupplementalFailure(e.getCause());
        } finally {
            executor.shutdownNow();
        }
    }

    private void executePreflightApexControllersInParallel(List<Path> controllerPreflightPaths)
        throws java.io.IOException, CreateFileException, java.sql.SQLException, NoSuchAlgorithmException,
        ChangelogGenerationException {
        int parallelism = Math.min(controllerPreflightPaths.size(), Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
        ExecutorService executor = Executors.newFixedThreadPool(parallelism);
        try {
            List<CompletableFuture<Void>> futures = new ArrayList<>();
            for (Path releasePath : controllerPreflightPaths) {
                futures.add(CompletableFuture.runAsync(() -> {
                    try (BorrowedConnection borrowedConnection = stageConnectionBorrower.borrowConnection()) {
                        preflightApexController(releasePath, borrowedConnection.connection());
                    } catch (Exception e) {
                        throw new SupplementalArtifactRuntimeException(e);
                    }
                }, executor));
            }

            for (CompletableFuture<Void> future : futures) {
                future.get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CreateFileException(e.getMessage());
        } catch (java.util.concurrent.ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SupplementalArtifactRuntimeException wrapper) {
                Throwable rootCause = wrapper.getCause();
                if (rootCause instanceof CreateFileException createFileException) {
                    throw createFileException;
                }
                if (rootCause instanceof ChangelogGenerationException changelogGenerationException) {
                    throw changelogGenerationException;
                }
                if (rootCause instanceof java.sql.SQLException sqlException) {
                    throw sqlException;
                }
                if (rootCause instanceof NoSuchAlgorithmException noSuchAlgorithmException) {
                    throw noSuchAlgorithmException;
                }
                if (rootCause instanceof java.io.IOException ioException) {
                    throw ioException;
                }
                if (rootCause instanceof RuntimeException runtimeException) {
                    throw runtimeException;
                }
                throw new CreateFileException(rootCause == null ? null : rootCause.getMessage());
            }
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new CreateFileException(cause == null ? null : cause.getMessage());
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * Runs processOrdsFile for each file on a fixed pool and returns non-null results in input
     * order.
     */
    private List<StageGeneratedArtifact> executeOrdsInParallel(List<Path> ordsFileList)
        throws ChangeLogServiceException, CreateFileException {
        // Pool size is the smaller of the file count and processors minus one, at least one, e.g.
        // 3 files on 8 processors gives 3 threads and 10 files on 4 processors gives 3.
        int parallelism = Math.min(ordsFileList.size(), Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
        ExecutorService executor = Executors.newFixedThreadPool(parallelism);
        try {
            List<CompletableFuture<StageGeneratedArtifact>> futures = new ArrayList<>();
            for (Path sourcePath : ordsFileList) {
                // Checked exceptions cannot leave a Supplier, so they are wrapped and unwrapped
                // again by rethrowOrdsFailure.
                futures.add(CompletableFuture.supplyAsync(() -> {
                    try {
                        return processOrdsFile(sourcePath);
                    } catch (Exception e) {
                        throw new SupplementalArtifactRuntimeException(e);
                    }
                }, executor));
            }

            List<StageGeneratedArtifact> artifacts = new ArrayList<>();
            // Futures are joined in submission order, so the first failing file in list order
            // decides which exception surfaces even if a later one failed sooner.
            for (CompletableFuture<StageGeneratedArtifact> future : futures) {
                StageGeneratedArtifact artifact = future.get();
                if (artifact != null) {
                    artifacts.add(artifact);
                }
            }
            return artifacts;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CreateFileException(e.getMessage());
        } catch (java.util.concurrent.ExecutionException e) {
            throw rethrowOrdsFailure(e.getCause());
        } finally {
            // shutdownNow also stops tasks still running after an earlier failure.
            executor.shutdownNow();
        }
    }

    private Path constructOrdsReleasePath(Path sourcePath, String schema) {
        return Paths.get(getPaths().getReleaseRoot().toString(),
            "ords",
            schema,
            sourcePath.getFileName().toString());
    }

    /**
     * Decides whether an APEX export needs staging; a source file that no longer exists always
     * gives false.
     */
    private boolean shouldProcessFile(Path sourcePath, Path releasePath, String schema) throws java.io.IOException {
        //file is present in source but not in release, indicates a new file;
        if (sourcePath.toFile().exists() && !releasePath.toFile().exists()) {
            String appId = releasePath.getParent().getFileName().toString().replace("f", "");
            // The exclusion rule is checked with the APEX object type, the directory-derived id
            // and the schema only when the release file is absent; an excluded file is reported by
            // message and skipped.
            if (getExclusionService().excludeObject("APEX", appId, schema)) {
                GeneralMessages.excludeFileMsg(
                    getPaths().getRoot().relativize(Paths.get(sourcePath.toString())).toString());
            } else {
                return true;
            }
        } else if (//file exists in source and release but the contents differ
            sourcePath.toFile().exists() &&
                releasePath.toFile().exists() &&
                StageHelpers.filesAreDifferent(sourcePath, releasePath)) {
            return true;
        }
        return false;
    }

    /**
     * Same decision for ORDS scripts, checking exclusion by ORDS type and schema with no object
     * id.
     */
    private boolean shouldProcessOrdsFile(Path sourcePath, Path releasePath, String schema) throws java.io.IOException {
        if (sourcePath.toFile().exists() && !releasePath.toFile().exists()) {
            if (getExclusionService().excludeObject("ORDS", null, schema)) {
                GeneralMessages.excludeFileMsg(
                    getPaths().getRoot().relativize(Paths.get(sourcePath.toString())).toString());
            } else {
                return true;
            }
        } else if (//file exists in source and release but the contents differ
            sourcePath.toFile().exists() &&
                releasePath.toFile().exists() &&
                StageHelpers.filesAreDifferent(sourcePath, releasePath)) {
            return true;
        }
        return false;
    }

    /**
     * Lists dbSrcRoot/<schema>/apex_apps/<app>/<app>.sql for every schema and app directory whose
     * export file exists; the list is built once and returned unmodifiable.
     */
    private List<Path> getApexFiles() {
        List<Path> apexFiles = cachedApexFiles;
        if (apexFiles != null) {
            return apexFiles;
        }
        // Second null check under the lock stops two threads from both scanning the tree.
        synchronized (this) {
            if (cachedApexFiles == null) {
                ArrayList<Path> computedApexFiles = new ArrayList<>();
                for (String schemaDir : getSchemaDirs()) {
                    // A top-level directory named apex_apps is not treated as a schema.
                    if (schemaDir.equals("apex_apps")) {
                        continue;
                    }
                    Path apexSchemaRoot = Paths.get(getPaths().getDbSrcRoot().toString(), schemaDir, "apex_apps");
                    if (!apexSchemaRoot.toFile().exists()) {
                        continue;
                    }
                    String[] appDirs = apexSchemaRoot.toFile().list(DirectoryFileFilter.INSTANCE);
                    if (appDirs == null) {
                        continue;
                    }
                    for (String appDir : appDirs) {
                        // Only an export named after its own directory counts, e.g.
                        // apex_apps/f100/f100.sql; other .sql files in the folder are ignored.
                        Path apexFile = Paths.get(apexSchemaRoot.toString(), appDir, appDir + ".sql");
                        if (apexFile.toFile().exists()) {
                            computedApexFiles.add(apexFile);
                        }
                    }
                }
                // Publishing the unmodifiable list through the volatile field lets later callers
                // take the lock-free fast path.
                cachedApexFiles = Collections.unmodifiableList(computedApexFiles);
            }
            return cachedApexFiles;
        }
    }

    /**
     * Returns source/release pairs for exports that shouldProcessFile accepts, in getApexFiles
     * order.
     */
    private ArrayList<ApexSourceWork> getProcessableApexSourceWork() throws java.io.IOException {
        ArrayList<ApexSourceWork> work = new ArrayList<>();
        for (Path sourcePath : getApexFiles()) {
            // Walks up three levels from the export, e.g. hr/apex_apps/f100/f100.sql gives hr.
            String schema = sourcePath.getParent().getParent().getParent().getFileName().toString();
            Path releasePath = constructReleasePath(sourcePath);
            if (shouldProcessFile(sourcePath, releasePath, schema)) {
                work.add(new ApexSourceWork(sourcePath, releasePath));
            }
        }
        return work;
    }

    /**
     * Builds work for each application ProjectApexLangSupport.discoverApplications finds, skipping
     * excluded ones with a message.
     */
    private ArrayList<ApexLangSourceWork> getProcessableApexLangSourceWork() throws java.io.IOException {
        ArrayList<ApexLangSourceWork> work = new ArrayList<>();
        for (ProjectApexLangSupport.ApexLangApplication application : ProjectApexLangSupport.discoverApplications(getPaths().getDbSrcRoot())) {
            // Exclusion is decided from schema, alias and application id, with this service's
            // exclusion rule passed as the callback.
            if (ProjectApexLangSupport.isExcluded(application.schema(), application.alias(), application.applicationId(),
                    getExclusionService()::excludeObject)) {
                GeneralMessages.excludeFileMsg(
                    getPaths().getRoot().relativize(application.sourcePath()).toString());
                continue;
            }
            // The source hash is computed on each call, so preflight and processing each hash the
            // directory afresh.
            String sourceHash = ProjectApexLangSupport.directoryHash(application.sourcePath());
            Path releasePayloadDirectory = constructApexLangReleasePayloadPath(application.alias());
            Path controllerPath = constructApexLangControllerPath(application.alias());
            work.add(new ApexLangSourceWork(application, releasePayloadDirectory, controllerPath, sourceHash));
        }
        return work;
    }

    /**
     * Payload files go under apexRoot/<alias>/<alias>, lowercased, e.g. MyApp gives
     * apex/myapp/myapp.
     */
    private Path constructApexLangReleasePayloadPath(String alias) {
        String normalizedAlias = alias.toLowerCase();
        return getPaths().getApexRoot().resolve(normalizedAlias).resolve(normalizedAlias);
    }

    /**
     * The controller sits beside the payload directory, e.g. MyApp gives apex/myapp/myapp.xml.
     */
    private Path constructApexLangControllerPath(String alias) {
        String normalizedAlias = alias.toLowerCase();
        return getPaths().getApexRoot().resolve(normalizedAlias).resolve(normalizedAlias + ".xml");
    }

    /**
     * Maps a deleted source path to its controller by taking the segment after the first apex_apps
     * segment as the alias, e.g. hr/apex_apps/MyApp/x.sql gives apex/myapp/myapp.xml.
     */
    private Path constructApexLangControllerPath(Path sourcePath) {
        int apexAppsIndex = -1;
        for (int index = 0; index < sourcePath.getNameCount(); index++) {
            if ("apex_apps".equals(sourcePath.getName(index).toString())) {
                apexAppsIndex = index;
                break;
            }
        }
        if (apexAppsIndex >= 0 && apexAppsIndex + 1 < sourcePath.getNameCount()) {
            return constructApexLangControllerPath(sourcePath.getName(apexAppsIndex + 1).toString());
        }
        return getPaths().getApexRoot().resolve(sourcePath.getFileName().toString() + ".xml");
    }

    /**
     * Controller text depends only on alias, id, controller path and source hash, so identical
     * input reproduces identical text, which processApexLangDirectory relies on for its equality
     * check.
     */
    private String genApexLangController(ApexLangSourceWork work) throws NoSuchAlgorithmException {
        return ApexInstallScriptGenerator.genApexLangController(
            work.application().alias(),
            work.application().applicationId(),
            work.controllerPath().toString(),
            work.sourceHash());
    }

    /**
     * Lists dbSrcRoot/<schema>/ords/ords.sql for each schema where it exists, built once and
     * returned unmodifiable.
     */
    private List<Path> getOrdsFiles() {
        List<Path> ordsFiles = cachedOrdsFiles;
        if (ordsFiles != null) {
            return ordsFiles;
        }
        synchronized (this) {
            if (cachedOrdsFiles == null) {
                ArrayList<Path> computedOrdsFiles = new ArrayList<>();
                for (String schemaDir : getSchemaDirs()) {
                    Path ordsSchemaRoot = Paths.get(getPaths().getDbSrcRoot().toString(), schemaDir, "ords");
                    if (!ordsSchemaRoot.toFile().exists()) {
                        continue;
                    }
                    Path ordsFile = Paths.get(ordsSchemaRoot.toString(), "ords.sql");
                    if (ordsFile.toFile().exists()) {
                        computedOrdsFiles.add(ordsFile);
                    }
                }
                cachedOrdsFiles = Collections.unmodifiableList(computedOrdsFiles);
            }
            return cachedOrdsFiles;
        }
    }

    /**
     * Returns the top-level directory names under the database source root, read once; a failed
     * listing becomes an empty array.
     */
    private String[] getSchemaDirs() {
        String[] schemaDirs = cachedSchemaDirs;
        if (schemaDirs != null) {
            // Each caller gets its own copy, so changing the returned array cannot alter the
            // cache.
            return Arrays.copyOf(schemaDirs, schemaDirs.length);
        }

        synchronized (this) {
            if (cachedSchemaDirs == null) {
                String[] discovered = getPaths().getDbSrcRoot().toFile().list(DirectoryFileFilter.INSTANCE);
                cachedSchemaDirs = discovered == null ? new String[0] : Arrays.copyOf(discovered, discovered.length);
            }
            return Arrays.copyOf(cachedSchemaDirs, cachedSchemaDirs.length);
        }
    }

    /**
     * Builds a two-line Liquibase formatted-SQL header whose changeset id is the schema as given
     * plus a value from StageHelpers.getGuid, e.g. HR gives logicalFilePath ords/hr/ords.sql.
     */
    private String genOrdsChangeLogHeader(String schema) {
        String logicalPath = "ords/" + schema.toLowerCase() + "/ords.sql";
        return "-- liquibase formatted sql\n" +
            "-- changeset " + schema + ":" + StageHelpers.getGuid() + " stripComments:false  logicalFilePath:" + logicalPath + "\n";
    }

    /**
     * One APEX export to stage and the release path it maps to.
     */
    private record ApexSourceWork(Path sourcePath, Path releasePath) {
    }

    /**
     * One directory-based application with its release payload directory, controller path and the
     * hash of its source directory.
     */
    private record ApexLangSourceWork(ProjectApexLangSupport.ApexLangApplication application,
                                      Path releasePayloadDirectory,
                                      Path controllerPath,
                                      String sourceHash) {
    }

    private CreateFileException rethrowSupplementalFailure(Throwable cause)
        throws ChangeLogServiceException, ChangelogGenerationException, CreateFileException {
        if (cause instanceof SupplementalArtifactRuntimeException wrapper) {
            Throwable rootCause = wrapper.getCause();
            if (rootCause instanceof ChangeLogServiceException changeLogServiceException) {
                throw changeLogServiceException;
            }
            if (rootCause instanceof ChangelogGenerationException changelogGenerationException) {
                throw changelogGenerationException;
            }
            if (rootCause instanceof CreateFileException createFileException) {
                throw createFileException;
            }
            if (rootCause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new CreateFileException(rootCause == null ? null : rootCause.getMessage());
        }
        if (cause instanceof RuntimeException runtimeException) {
            throw runtimeException;
        }
        throw new CreateFileException(cause == null ? null : cause.getMessage());
    }

    /**
     * Always throws: unwraps the task wrapper and rethrows ChangeLogServiceException,
     * CreateFileException or runtime exceptions as they are, turning anything else into
     * CreateFileException with its message; the return type lets callers write throw for the
     * compiler.
     */
    private CreateFileException rethrowOrdsFailure(Throwable cause)
        throws ChangeLogServiceException, CreateFileException {
        if (cause instanceof SupplementalArtifactRuntimeException wrapper) {
            Throwable rootCause = wrapper.getCause();
            if (rootCause instanceof ChangeLogServiceException changeLogServiceException) {
                throw changeLogServiceException;
            }
            if (rootCause instanceof CreateFileException createFileException) {
                throw createFileException;
            }
            if (rootCause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new CreateFileException(rootCause == null ? null : rootCause.getMessage());
        }
        if (cause instanceof RuntimeException runtimeException) {
            throw runtimeException;
        }
        throw new CreateFileException(cause == null ? null : cause.getMessage());
    }

    /**
     * Carries a checked exception out of a pool task so the joining thread can recover and rethrow
     * the original.
     */
    private static final class SupplementalArtifactRuntimeException extends RuntimeException {
        private SupplementalArtifactRuntimeException(Throwable cause) {
            super(cause);
        }
    }
}
