/*
 * Compares a base branch's tree with a chosen new side (the working tree, a committed branch or
 * the index, picked by the stage.changeSelection setting) and turns each changed database source
 * file under the project's src/database folder into a StageEntryDescriptor, grouped by JGit change
 * type name. Files in ords or apex_apps source folders are left out. A modification whose only
 * differing lines are the "-- sqlcl_snapshot" line is skipped unless its table SXML differs. Two
 * pruning passes then drop some DELETE entries for objects that depend on collected tables, and
 * some materialized view logs tied to non-added materialized views.
 */
package oracle.dbtools.extension.project.commands.stage.application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.commands.stage.services.StageEntryDescriptor;
import oracle.dbtools.extension.project.commands.stage.services.StageEntryDescriptorFactory;
import oracle.dbtools.extension.project.commands.stage.services.StageEntryDescriptorFactory.StageEntryBuildResult;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ChangelogGenerationException;
import oracle.dbtools.extension.project.core.exceptions.GitRefException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.ConsoleColors;
import oracle.dbtools.extension.project.core.utils.GitUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.HistogramDiff;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.dircache.DirCacheIterator;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.OrTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.PathSuffixFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

public class StageGitDiffService {

    /**
     * Returns a map keyed by DiffEntry.ChangeType names such as "ADD", "MODIFY" or "DELETE". A key
     * is created for every entry that is not excluded, even if that entry is later skipped, so a
     * key can map to an empty list. The ctx argument may be null, in which case nothing is written
     * to it. IOException and GitAPIException are rethrown wrapped in ChangelogGenerationException.
     */
    public Map<String, List<StageEntryDescriptor>> diffBranchDescriptors(Repository repo, String branch, String master,
                                                                        ScriptRunnerContext ctx) throws Exception {
        Map<String, List<StageEntryDescriptor>> diffs = new HashMap<>();

        // These lists are filled during the main loop and read only by the two pruning passes
        // after it.
        List<StageEntryBuildResult> baseObjects = new ArrayList<>();
        List<StageEntryBuildResult> deleteObjects = new ArrayList<>();
        List<StageEntryBuildResult> materializedViewObjects = new ArrayList<>();
        List<StageEntryBuildResult>  materializedViewLogObjects = new ArrayList<>();

        GeneralMessages.debugMessage("source branch: " + branch + "\n master branch: " + master);

        String process = ProjectSettings.getSettingAsString("stage.changeSelection");

        Git git = new Git(repo);

        try {
            AbstractTreeIterator newTreeIterator;
            // In untracked mode the new side is the file system work tree, so edits that are not
            // yet staged or committed are included.
            boolean untracked = process.equalsIgnoreCase(GitUtils.UNTRACKED);
            if(untracked){
                newTreeIterator = new FileTreeIterator(git.getRepository());
            }else if(process.equalsIgnoreCase("commited")){
                newTreeIterator = prepareTreeParser(git.getRepository(), branch);
            }else if(process.equalsIgnoreCase("staged")){
                newTreeIterator = new DirCacheIterator(git.getRepository().readDirCache());
            }else{
                // Any other setting value stops the run before any diff is computed.
                throw new ChangelogGenerationException(StageMessages.get("BAD_DIFF_PROCESS"));
            }

            writeDiffHeader(ctx, branch, master);

            // The base branch is always the old side of the diff. prepareTreeParser uses exactRef,
            // so the name must be a full ref name such as "refs/heads/main" or "HEAD".
            AbstractTreeIterator masterTreeIterator = prepareTreeParser(repo, master);


            TreeFilter sqlFilter = PathSuffixFilter.create(".sql");
            TreeFilter plsFilter = PathSuffixFilter.create(".pls");
            TreeFilter pkbFilter = PathSuffixFilter.create(".pkb");
            TreeFilter pksFilter = PathSuffixFilter.create(".pks");
            TreeFilter trgFilter = PathSuffixFilter.create(".trg");

            TreeFilter[] fileSuffixListFilter = new TreeFilter[]{sqlFilter, plsFilter, pkbFilter, pksFilter, trgFilter};
            // Matches a path ending in any one of the five suffixes.
            TreeFilter orFilter = OrTreeFilter.create(fileSuffixListFilter);

            // This is the project root relative to the repository work tree, followed by
            // src/database, with backslashes turned into the forward slashes JGit paths use. For
            // example, work tree /repo and project root /repo/app give "app/src/database". A
            // project root equal to the work tree gives "src/database".
            String relativePath = Paths.get(repo.getWorkTree().toPath().relativize(ProjectConfig.getCurrentWorkingProjectRoot()).toString(), "src", "database").toString().replace("\\", "/"); 

            TreeFilter srcFilter = PathFilter.create(relativePath);
            List<TreeFilter> filters = new ArrayList<>();
            filters.add(srcFilter);
            filters.add(orFilter);

            // Both filters must match, so only files with one of the five suffixes under that
            // folder reach the loop.
            List<DiffEntry> entries = git.diff().setOldTree(masterTreeIterator).setNewTree(newTreeIterator).setPathFilter(AndTreeFilter.create(filters)).call();

            for (DiffEntry entry : entries) {

                boolean skip = true;
                String branchFileContent = null;
                String masterFileContent = null;
                StageEntryBuildResult buildResult = null;

                // Both paths are tested because an ADD has /dev/null as its old path and a DELETE
                // has /dev/null as its new path.
                if(!(isOrdsOrMle(entry.getNewPath()) || isApexApplicationFiles(entry.getNewPath()) || isOrdsOrMle(entry.getOldPath()) || isApexApplicationFiles(entry.getOldPath()))) {
                    if(ProjectConfig.isDebug() && ctx != null){
                        printDiff(entry, ctx);
                    }

                    diffs.computeIfAbsent(entry.getChangeType().toString(), key -> new LinkedList<>());
                    if("DELETE".equalsIgnoreCase(entry.getChangeType().toString()) || "MODIFY".equalsIgnoreCase(entry.getChangeType().toString())){
                        // The old-side content is needed for DELETE and MODIFY only, and is read
                        // from the base tree's blob.
                        masterFileContent = readBlob(repo, entry.getOldId().toObjectId());

                        if (masterFileContent == null) {
                            throw new IOException("Unable to generate valid diff, master data not found for " + entry.getOldPath());
                        }
                    }

                    if("ADD".equalsIgnoreCase(entry.getChangeType().toString()) || "MODIFY".equalsIgnoreCase(entry.getChangeType().toString()) ) {
                        // read branch content
                        String filePath = entry.getNewPath();
                        // New content is read from the blob of the new side in "commited" and
                        // "staged" mode, and from the work tree in "untracked" mode.
                        Path file = Paths.get(repo.getWorkTree().getAbsolutePath(), filePath);

                        // A FileTreeIterator id is a hash computed from the file on disk, and the
                        // blob may not exist in the object database, so untracked mode reads the
                        // file instead.
                        if(!untracked){
                            branchFileContent = readBlob(repo, entry.getNewId().toObjectId());
                        }else if(Files.exists(file) && Files.isRegularFile(file)){
                            branchFileContent = Files.readString(file,StandardCharsets.UTF_8);
                        }

                        if(branchFileContent == null){
                            throw new IOException("Unable to generate valid diff source data not found for file " + file);
                        }

                    }

                    // ADD and DELETE are always kept. Other change types, such as RENAME or COPY,
                    // keep skip true and only reach the skip message.
                    if("ADD".equalsIgnoreCase(entry.getChangeType().toString()) || "DELETE".equalsIgnoreCase(entry.getChangeType().toString())) {
                        skip = false;
                    }

                    if("MODIFY".equalsIgnoreCase(entry.getChangeType().toString())) {
                        //CHECK IF DIFF IS ONLY ON THE SQL SNAPSHOT OF THE FILE
                        //IF IT IS, SKIP

                        EditList edits = new HistogramDiff().diff(RawTextComparator.DEFAULT, branchFileContent != null && !branchFileContent.isEmpty() ? new RawText(branchFileContent.getBytes()): RawText.EMPTY_TEXT, masterFileContent != null && !masterFileContent.isEmpty()? new RawText(masterFileContent.getBytes()):RawText.EMPTY_TEXT);

                        // Both indexes are zero-based, like Edit line ranges, with sequence A as
                        // the branch text and sequence B as the master text.
                        int hashA = getHashLineNumber(branchFileContent);
                        int hashB = getHashLineNumber(masterFileContent);

                        // A single edit that touches the snapshot line on neither side makes the
                        // change real. For example, with the marker at index 10 on both sides, an
                        // edit over A 3..4 keeps the file, while an edit over A 10..11 and B
                        // 10..11 does not. Since isBetween includes both ends, an edit 8..10 also
                        // counts as touching index 10. When there is no marker, the sentinel
                        // 999999 lies outside every range, so any edit keeps the file.
                        for (Edit edit : edits) {
                            if (!isBetween(hashA, edit.getBeginA(), edit.getEndA()) && !isBetween(hashB, edit.getBeginB(), edit.getEndB())) {
                                skip = false;
                                break;
                            }
                        }

                        // This covers a snapshot-only change and also an empty edit list. The file
                        // is still kept when the factory reports a TABLE MODIFY whose master and
                        // branch SXML are both present and differ.
                        if (skip) {
                            if (buildResult == null) {
                                buildResult = StageEntryDescriptorFactory.build(entry, branchFileContent, masterFileContent);
                            }
                            if (isSnapshotOnlyModifyCandidate(buildResult)) {
                                buildResult = new StageEntryBuildResult(
                                        buildResult.descriptor().withSnapshotOnlyModifyCandidate(true),
                                        buildResult.baseObjectReferences());
                                skip = false;
                            }
                        }

                    }

                    if (!skip) {
                        // When the snapshot check already ran, its result is reused, so the
                        // factory is called at most once per entry.
                        if (buildResult == null) {
                            buildResult = StageEntryDescriptorFactory.build(entry, branchFileContent, masterFileContent);
                        }

                        // Tables with no base references become the parents that the first pruning
                        // pass matches deleted dependents against.
                        if("TABLE".equals(buildResult.descriptor().objectType()) && buildResult.baseObjectReferences().isEmpty()){
                                baseObjects.add(buildResult);
                        }
                        
                        if("MATERIALIZED_VIEW".equals(buildResult.descriptor().objectType())) {
                            materializedViewObjects.add(buildResult);
                        }

                        // Only non-ADD materialized view logs that carry base references can be
                        // pruned by the second pass.
                        if("MATERIALIZED_VIEW_LOG".equals(buildResult.descriptor().objectType()) && !"ADD".equals(buildResult.descriptor().action()) && !buildResult.baseObjectReferences().isEmpty()){
                            materializedViewLogObjects.add(buildResult);
                        }

                        // This test uses the descriptor's action, not the JGit change type.
                        if("DELETE".equals(buildResult.descriptor().action())){
                            deleteObjects.add(buildResult);
                        }
                        // The descriptor is filed under the entry's JGit change type key, which
                        // was created above.
                        diffs.get(entry.getChangeType().toString()).add(buildResult.descriptor());
                    }else{
                        GeneralMessages.debugMessage(ConsoleColors.YELLOW,"Skipping file: " + entry.getOldPath() + " becasue the only changes are in the sxml" );
                    }
                }
            }



            // Only deleted objects of these types can have their drop suppressed.
            List<String> allowedObjects = Arrays.asList("INDEX", "MATERIALIZED_VIEW_LOG", "REF_CONSTRAINT", "TRIGGER");

            // The first pass removes the drop of a dependent object when a collected table is
            // named in its references, and logs a warning. For REF_CONSTRAINT, the first reference
            // only has to contain the lowercased table name. For the other types, the list must
            // hold the name exactly. Example: a deleted INDEX with references ["orders"] and a
            // collected table ORDERS gives "orders", which matches, so the index drop is removed.
            if(!deleteObjects.isEmpty() && diffs.containsKey("DELETE")){
                Iterator<StageEntryBuildResult> iterator = deleteObjects.iterator();
                while (iterator.hasNext()){
                    StageEntryBuildResult deleteObject = iterator.next();

                        StageEntryDescriptor descriptor = deleteObject.descriptor();

                        List<String> baseReferences = deleteObject.baseObjectReferences();

                        if(!baseReferences.isEmpty()){
                            for (StageEntryBuildResult baseObject : baseObjects) {
                                boolean condition;
                                if(descriptor.objectType().equals("REF_CONSTRAINT")){
                                    condition = baseReferences.get(0).contains(baseObject.descriptor().objectName().toLowerCase()) && allowedObjects.contains(descriptor.objectType());
                                }else{
                                    condition = baseReferences.contains(baseObject.descriptor().objectName().toLowerCase()) && allowedObjects.contains(descriptor.objectType());
                                }

                                if(condition){
                                    GeneralMessages.warnMessage(StageMessages.format("PREVENT_DEPENDENT_DROPS_WARN", descriptor.objectName(), descriptor.objectType(), baseObject.descriptor().objectName(), baseObject.descriptor().objectType()));
                                    diffs.get("DELETE").remove(descriptor);
                                    iterator.remove();
                                    // After the first matching table the object is already
                                    // removed, so the loop moves on to the next deleted object.
                                    break;
                                }
                            }
                        }
                }
            }

            // The second pass removes a materialized view log when the lowercased name of any
            // non-added materialized view appears in its references. The log is taken out of the
            // list keyed by its descriptor's action.
            if(!materializedViewLogObjects.isEmpty() && !materializedViewObjects.isEmpty()){
                Iterator<StageEntryBuildResult> iterator = materializedViewLogObjects.iterator();
                while(iterator.hasNext()){
                    StageEntryBuildResult materializedViewLogObject = iterator.next();
                    StageEntryDescriptor descriptor = materializedViewLogObject.descriptor();
                    for (StageEntryBuildResult materializedViewObject : materializedViewObjects) {
                        StageEntryDescriptor matViewDescriptor = materializedViewObject.descriptor();
                        if(!"ADD".equals(matViewDescriptor.action()) && materializedViewLogObject.baseObjectReferences().contains(matViewDescriptor.objectName().toLowerCase())){
                            diffs.get(descriptor.action()).remove(descriptor);
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        } catch (IOException | GitAPIException io) {
            // Only the message and cause are kept, and the diff map is not returned on this path.
            throw new ChangelogGenerationException(io.getMessage(), io);
        }
        return diffs;
    }

    /**
     * A candidate must be a TABLE MODIFY with non-empty master and branch SXML that are not equal.
     * Matching of action and type ignores case.
     */
    static boolean isSnapshotOnlyModifyCandidate(StageEntryBuildResult buildResult) {
        StageEntryDescriptor descriptor = buildResult.descriptor();
        return "MODIFY".equalsIgnoreCase(descriptor.action())
                && "TABLE".equalsIgnoreCase(descriptor.objectType())
                && hasText(descriptor.masterSxml())
                && hasText(descriptor.branchSxml())
                && !descriptor.masterSxml().equals(descriptor.branchSxml());
    }

    private static boolean hasText(String value) {
        return value != null && !value.isEmpty();
    }

    /** Reads a blob from the repository as UTF-8 text. */
    private static String readBlob(Repository repo, ObjectId id) throws IOException {
        // The whole blob is buffered in memory before it is decoded as UTF-8.
        ObjectLoader loader = repo.open(id);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        loader.copyTo(baos);
        return baos.toString(StandardCharsets.UTF_8);
    }

    /**
     * Both bounds are inclusive, even though an Edit end index is exclusive.
     */
    private static boolean isBetween(int number, int lowerBound, int upperBound) {
        return number >= lowerBound && number <= upperBound;
    }



    private static void printDiff(DiffEntry diff, ScriptRunnerContext ctx) {
        // Both branches give the old path, so the output is always "old -> new", for example
        // "/dev/null -> app/src/database/x.sql" for an ADD.
        String p1 = diff.getOldPath().equals(diff.getNewPath()) ? diff.getNewPath() : diff.getOldPath();
        ctx.writeln(p1 + " -> " + diff.getNewPath());
    }

    private static void writeDiffHeader(ScriptRunnerContext ctx, String branch, String master) {
        // Without a context there is no header. Each colored line ends with a reset code.
        if (ctx == null) {
            return;
        }
        ctx.writeln("");
        ctx.writeln(StageMessages.get("DIFF_HEADER"));
        ctx.writeln(ConsoleColors.YELLOW.code + StageMessages.get("MASTER_BRANCH") + "\t" + master + ConsoleColors.RESET.code);
        ctx.writeln(ConsoleColors.GREEN.code + StageMessages.get("WORKING_BRANCH") + "\t" + branch + ConsoleColors.RESET.code);
        ctx.writeln("");
    }

    /**
     * Returns the zero-based index of the first line that starts with "-- sqlcl_snapshot", because
     * LineNumberReader has already counted the line it just returned. For example, a marker on the
     * third line gives getLineNumber 3 and a result of 2. When there is no marker or the read
     * fails, the result is 999999.
     */
    private static int getHashLineNumber(String data){
        try {
            LineNumberReader lines = new LineNumberReader(new StringReader(data));
            String line = lines.readLine();

            while (line != null) {
                if (line.startsWith("-- sqlcl_snapshot")) {
                    return lines.getLineNumber() -1;
                }
                line = lines.readLine();
            }
        } catch (IOException e) {
            return 999999;
        }
        return 999999;
    }

    /**
     * Matches an ords folder one level below src/database, either at the path start or after any
     * prefix.
     */
    private static boolean isOrdsOrMle(String entryPath) {
        return FilenameUtils.wildcardMatch(entryPath, "**/src/database/*/ords/*") ||
                FilenameUtils.wildcardMatch(entryPath, "src/database/*/ords/*");
    }

    static boolean isApexApplicationFiles(String entryPath) {
        return isApexSourceTreeFile(entryPath);
    }

    /**
     * Looks for the run src/database/<name>/apex_apps/<a>/<b> at any position, so a start index
     * must leave six parts. Example: "app/src/database/hr/apex_apps/f100/x.sql" splits into seven
     * parts and matches at index 1. Blank parts, which come from double slashes, never satisfy the
     * checks.
     */
    private static boolean isApexSourceTreeFile(String entryPath) {
        String[] parts = normalizedPathParts(entryPath);
        for (int index = 0; index <= parts.length - 6; index++) {
            if (!isProjectDatabaseSourceRoot(parts, index)) {
                continue;
            }
            if (!"apex_apps".equals(parts[index + 3])) {
                continue;
            }
            if (!parts[index + 4].isBlank() && !parts[index + 5].isBlank()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isProjectDatabaseSourceRoot(String[] parts, int index) {
        return "src".equals(parts[index])
                && "database".equals(parts[index + 1])
                && !parts[index + 2].isBlank();
    }

    private static String[] normalizedPathParts(String entryPath) {
        // A null or blank path gives no parts, so the scan loop does not run and the path is not
        // treated as APEX.
        if (entryPath == null || entryPath.isBlank()) {
            return new String[0];
        }
        return entryPath.replace('\\', '/').split("/");
    }

    /**
     * Resolves the ref to its commit and root tree, then loads a CanonicalTreeParser for it. The
     * reader can be closed right after reset because reset reads the tree's entries at that point.
     * An unknown ref throws GitRefException.
     */
    private static AbstractTreeIterator prepareTreeParser(Repository repo, String ref) throws IOException, GitAPIException {
        Ref head = repo.exactRef(ref);

        if (head == null) {
            throw new GitRefException(StageMessages.getString("NULL_GIT_REF"));
        }

        try (RevWalk walk = new RevWalk(repo)) {

            RevCommit commit = walk.parseCommit(head.getObjectId());
            RevTree tree = walk.parseTree(commit.getTree().getId());

            CanonicalTreeParser treeParser = new CanonicalTreeParser();

            try (ObjectReader reader = repo.newObjectReader()) {
                treeParser.reset(reader, tree.getId());
            }

            walk.dispose();

            return treeParser;
        }
    }
}
