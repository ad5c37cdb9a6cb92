/*
 * Checks the stored branch hash of each staged entry against the SHA-1 of its branch file and
 * sorts entries into kept, fixable and unrecoverable. validate builds this plan without writing
 * anything, reports and throws if any entry is unrecoverable, and only then rewrites files. After
 * rewriting, it replaces or drops each fixed entry. The file to rewrite comes from a
 * caller-supplied resolver, and console output appears only when a ScriptRunnerContext was given.
 */
package oracle.dbtools.extension.project.commands.stage.services;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import oracle.dbtools.extension.project.commands.export.DbmsMetadata;
import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.utils.ConsoleColors;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.apache.commons.io.FileUtils;

/**
 * Validates and repairs rendered-object hash metadata of staged entries.
 */
public class StageHashValidationService {

    /**
     * Supplies the file a pending fix is written to; it is called while the plan is built, so its
     * errors abort validation before any write.
     */
    @FunctionalInterface
    public interface SourcePathResolver {

        Path resolve(StageEntryDescriptor descriptor) throws StageProcessException;
    }

    private final SourcePathResolver sourcePathResolver;
    /**
     * Used only to decide whether messages are printed; null keeps validation silent.
     */
    private final ScriptRunnerContext scriptRunnerContext;

    public StageHashValidationService(
            SourcePathResolver sourcePathResolver,
            ScriptRunnerContext scriptRunnerContext) {
        this.sourcePathResolver = sourcePathResolver;
        this.scriptRunnerContext = scriptRunnerContext;
    }

    /**
     * Because the throw comes before applyFixes, an unrecoverable hash leaves every file on disk
     * untouched. Errors from hashing, metadata or path resolution during planning can also end the
     * run before any write.
     */
    public LinkedList<StageEntryDescriptor> validate(List<StageEntryDescriptor> entries)
            throws NoSuchAlgorithmException, IOException, StageProcessException, SQLException {
        ValidationPlan validationPlan = buildValidationPlan(entries);
        displayInvalid(validationPlan.invalidHashHard());
        suggestExportForInvalidHashes(validationPlan.invalidHashHard());
        if (!validationPlan.invalidHashHard().isEmpty()) {
            throw new StageProcessException("Stage process failed: Unrecoverable hash issues present.");
        }
        applyFixes(validationPlan.pendingFixes(), validationPlan.validatedEntries());
        displayFixed(validationPlan.pendingFixes());
        return validationPlan.validatedEntries();
    }

    private ValidationPlan buildValidationPlan(List<StageEntryDescriptor> entries)
            throws StageProcessException, NoSuchAlgorithmException, SQLException {
        List<PendingHashFix> pendingFixes = new ArrayList<>();
        List<StageEntryDescriptor> invalidHashHard = new LinkedList<>();
        // The loop walks a copy of the input and collects kept entries in a separate list, so the
        // caller's list is never altered.
        LinkedList<StageEntryDescriptor> snapshot = new LinkedList<>(entries);
        LinkedList<StageEntryDescriptor> validatedEntries = new LinkedList<>();
        for (StageEntryDescriptor descriptor : snapshot) {
            // Table data entries are kept as they are, without any hash check.
            if ("TABLES_DML".equals(descriptor.objectType())) {
                validatedEntries.add(descriptor);
                continue;
            }
            if (analyzeEntry(descriptor, pendingFixes, invalidHashHard)) {
                validatedEntries.add(descriptor);
            }
        }
        return new ValidationPlan(validatedEntries, pendingFixes, invalidHashHard);
    }

    /**
     * Returns whether the entry stays. A non-empty stored hash that differs from the current one
     * is fatal for hard objects and fixable for soft ones. A matching hash needs nothing, and a
     * null or empty hash is always fixed by recomputing it. For example, a soft entry with stored
     * hash A whose file now hashes to B is kept with a mismatched-hash fix.
     */
    private boolean analyzeEntry(
            StageEntryDescriptor descriptor,
            List<PendingHashFix> pendingFixes,
            List<StageEntryDescriptor> invalidHashHard)
            throws StageProcessException, NoSuchAlgorithmException, SQLException {
        boolean isSoftObject = descriptor.softObject();
        String branchHash = descriptor.branchHash();
        String currentHash = StageHelpers.getSha1fromString(descriptor.branchFileContent());
        if (branchHash != null
                && !branchHash.isEmpty()
                && !branchHash.equals(currentHash)
                && !isSoftObject) {
            invalidHashHard.add(descriptor);
            return false;
        }

        if (branchHash != null && !branchHash.isEmpty()) {
            if (!branchHash.equals(currentHash)) {
                pendingFixes.add(planMismatchedHashFix(descriptor));
            }
            return true;
        }

        pendingFixes.add(planMissingHashFix(descriptor));
        return true;
    }

    /**
     * Formats the source file content, appends the snapshot metadata with no schema, and hashes
     * the whole resulting file. If that hash equals the master hash, the entry no longer differs
     * from master and is marked for removal.
     */
    private PendingHashFix planMissingHashFix(StageEntryDescriptor descriptor)
            throws NoSuchAlgorithmException, SQLException, StageProcessException {
        String content =
                StageHelpers.applyFormatting(descriptor.sourceFileContent(), descriptor.objectType());
        String updatedFileContent =
                DbmsMetadata.appendSxmlAndHash(
                        null,
                        descriptor.objectType(),
                        descriptor.objectName(),
                        content,
                        null);
        String updatedBranchHash = StageHelpers.getSha1fromString(updatedFileContent);
        boolean removeEntry = updatedBranchHash.equals(descriptor.masterHash());
        return new PendingHashFix(
                descriptor,
                sourcePathResolver.resolve(descriptor),
                updatedFileContent,
                updatedBranchHash,
                removeEntry);
    }

    /**
     * Keeps only the DDL before the sqlcl_snapshot marker, reformats it and re-appends metadata
     * with the entry's schema. Unlike the missing-hash case, the new hash covers only the DDL, not
     * the rewritten file. The branch content must contain the marker, because indexOf returning -1
     * makes substring throw.
     */
    private PendingHashFix planMismatchedHashFix(StageEntryDescriptor descriptor)
            throws NoSuchAlgorithmException, SQLException, StageProcessException {
        String source = descriptor.branchFileContent();
        String ddl =
                StageHelpers.applyFormatting(
                        source.substring(0, source.indexOf("-- sqlcl_snapshot")).trim(),
                        descriptor.objectType());
        String updatedFileContent =
                DbmsMetadata.appendSxmlAndHash(
                        descriptor.schema(),
                        descriptor.objectType(),
                        descriptor.objectName(),
                        ddl,
                        null);
        String updatedBranchHash = StageHelpers.getSha1fromString(ddl);
        boolean removeEntry = updatedBranchHash.equals(descriptor.masterHash());
        return new PendingHashFix(
                descriptor,
                sourcePathResolver.resolve(descriptor),
                updatedFileContent,
                updatedBranchHash,
                removeEntry);
    }

    /**
     * Each file is written before its entry is updated, so an IOException partway through leaves
     * the earlier files already rewritten. An entry whose new hash matches master is removed; the
     * rest are swapped for a descriptor carrying the new content and hash.
     */
    private void applyFixes(List<PendingHashFix> pendingFixes, LinkedList<StageEntryDescriptor> entries)
            throws IOException, StageProcessException {
        for (PendingHashFix pendingFix : pendingFixes) {
            FileUtils.writeStringToFile(
                    pendingFix.sourcePath().toFile(),
                    pendingFix.updatedFileContent(),
                    StandardCharsets.UTF_8);
            if (pendingFix.removeEntry()) {
                entries.remove(pendingFix.entry());
                continue;
            }
            replaceEntry(entries, pendingFix.entry(), pendingFix.updatedDescriptor());
        }
    }

    /**
     * Lists every fixed file, including entries that were dropped because they now match master.
     */
    private void displayFixed(List<PendingHashFix> pendingFixes) {
        if (!hasOutputContext()) {
            return;
        }
        if (!pendingFixes.isEmpty()) {
            GeneralMessages.warnMessage("The following files were updated:");
            for (PendingHashFix pendingFix : pendingFixes) {
                GeneralMessages.generalMessage(
                        ConsoleColors.YELLOW,
                        StageMessages.format("UPDATED_HASH", pendingFix.entry().destFileName()));
            }
            GeneralMessages.generalMessage("\n");
        }
    }

    private void displayInvalid(List<StageEntryDescriptor> invalidHashHard) {
        if (!hasOutputContext()) {
            return;
        }
        if (!invalidHashHard.isEmpty()) {
            GeneralMessages.errorMessage(StageMessages.format("PROCESSING_FAILED"));
            for (StageEntryDescriptor diff : invalidHashHard) {
                GeneralMessages.generalMessage(
                        ConsoleColors.RED,
                        StageMessages.format("INVALID_HASH", diff.destFileName()));
            }
            GeneralMessages.generalMessage("\n");
        }
    }

    /**
     * Builds a comma-separated schema.object list for the export hint. For HR.EMP and HR.DEPT the
     * loop builds HR.EMP,HR.DEPT, and the trailing comma is then deleted to give HR.EMP,HR.DEPT.
     */
    private void suggestExportForInvalidHashes(List<StageEntryDescriptor> invalidHashHard) {
        if (!hasOutputContext()) {
            return;
        }
        if (!invalidHashHard.isEmpty()) {
            StringBuilder objectNames = new StringBuilder();
            for (StageEntryDescriptor diff : invalidHashHard) {
                objectNames.append(diff.schema()).append(".").append(diff.objectName()).append(",");
            }
            if (objectNames.length() > 0) {
                objectNames.deleteCharAt(objectNames.length() - 1);
            }

            GeneralMessages.generalMessage(
                    ConsoleColors.YELLOW,
                    StageMessages.format("INVALID_HASH_REC", objectNames.toString()));
        }
    }

    private boolean hasOutputContext() {
        return scriptRunnerContext != null;
    }

    /**
     * indexOf relies on equals, so the first equal entry is the one replaced; if no entry is
     * found, the list stays as it is.
     */
    private void replaceEntry(
            LinkedList<StageEntryDescriptor> entries,
            StageEntryDescriptor original,
            StageEntryDescriptor replacement) {
        int index = entries.indexOf(original);
        if (index >= 0) {
            entries.set(index, replacement);
        }
    }

    /**
     * Holds the kept entries, the fixes to apply and the hard failures gathered by one pass over
     * the input.
     */
    private record ValidationPlan(
            LinkedList<StageEntryDescriptor> validatedEntries,
            List<PendingHashFix> pendingFixes,
            List<StageEntryDescriptor> invalidHashHard) {
    }

    /**
     * One planned rewrite: the target file, the new content and hash, and whether the entry should
     * be dropped instead of replaced.
     */
    private record PendingHashFix(
            StageEntryDescriptor entry,
            Path sourcePath,
            String updatedFileContent,
            String updatedBranchHash,
            boolean removeEntry) {

        /**
         * Built only when the fix is applied, from the entry plus the new content and hash.
         */
        private StageEntryDescriptor updatedDescriptor() {
            return entry.withUpdatedSource(updatedFileContent, updatedBranchHash);
        }
    }
}
