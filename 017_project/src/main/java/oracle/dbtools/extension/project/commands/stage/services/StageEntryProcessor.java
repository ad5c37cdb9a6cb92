/*
 * Turns prepared stage entries into per-entry outcomes holding a report, an optional generated
 * change artifact, and drop and error flags. processEntries first plans each entry as a work item
 * that records its RDBMS key and whether it may run on a worker thread. With at least two eligible
 * items and more than one processor, eligible items go to a fixed thread pool while the rest run
 * on the calling thread; otherwise all run in sequence. Each item goes through processSingleEntry,
 * which handles APEX, exclusion, validation, paths, action-specific DDL and change generation.
 * Results are then merged back in input order.
 */
package oracle.dbtools.extension.project.commands.stage.services;

import com.google.common.base.Throwables;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import oracle.dbtools.extension.project.commands.export.DbObj;
import oracle.dbtools.extension.project.commands.stage.RdbmsSchemaDiffManager;
import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.commands.stage.application.StageEntryReport;
import oracle.dbtools.extension.project.commands.stage.context.StageContext;
import oracle.dbtools.extension.project.commands.stage.generators.DropDdlGenerator;
import oracle.dbtools.extension.project.commands.stage.transforms.ObjectTypes;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogServiceException;
import oracle.dbtools.extension.project.core.exceptions.ChangelogGenerationException;
import oracle.dbtools.extension.project.core.exceptions.CreateFileException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.ApexTypes;
import oracle.dbtools.extension.project.core.utils.ConsoleColors;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;

/**
 * Processes prepared per-file stage entries, with ordered parallelism where safe.
 */
public class StageEntryProcessor {

	/**
	 * Text removed from modify output by applyModificationResult; only its first occurrence is cut
	 * out and replaced by a space.
	 */
	private static final String NO_ALTER_MSG = "with revoke option";

	private final StageContext stageContext;
	private final StagePathPolicy stagePathPolicy;
	private final StageChangeScriptService stageChangeScriptService;
	private final StageModificationService stageModificationService;
	private final StageApexDropHandler stageApexDropHandler;
	/**
	 * Passed to the modification service both when deciding whether a MODIFY must be serialized
	 * and when producing the modify DDL.
	 */
	private final boolean dbmsMetadataDiffEnabled;

	public StageEntryProcessor(StageContext stageContext, StagePathPolicy stagePathPolicy,
			StageChangeScriptService stageChangeScriptService, StageModificationService stageModificationService,
			StageApexDropHandler stageApexDropHandler, boolean dbmsMetadataDiffEnabled) {
		this.stageContext = stageContext;
		this.stagePathPolicy = stagePathPolicy;
		this.stageChangeScriptService = stageChangeScriptService;
		this.stageModificationService = stageModificationService;
		this.stageApexDropHandler = stageApexDropHandler;
		this.dbmsMetadataDiffEnabled = dbmsMetadataDiffEnabled;
	}

	/**
	 * Processes all entries and returns results in the original order of the input list.
	 */
	public StageProcessingResult processEntries(List<StageEntryDescriptor> entries, String action,
			Map<String, List<String>> rdbmsManagedObjects) throws ChangeLogServiceException, CreateFileException,
			ChangelogGenerationException {
		// The same action string applies to every entry in the batch; the descriptor's own action
		// field is not consulted here.
		List<StageEntryWork> workItems = planEntries(entries, action, rdbmsManagedObjects);
		if (!shouldUseParallelCompute(workItems)) {
			return processSerial(workItems, rdbmsManagedObjects);
		}
		return processWithParallelCompute(workItems, rdbmsManagedObjects);
	}

	private List<StageEntryWork> planEntries(List<StageEntryDescriptor> entries, String action,
			Map<String, List<String>> rdbmsManagedObjects) {
		List<StageEntryWork> workItems = new ArrayList<>();
		for (StageEntryDescriptor descriptor : entries) {
			// Entries without a usable schema or type are left to processSingleEntry, which turns
			// them into an error outcome; they are run on the calling thread.
			if (!isValidSchemaAndType(descriptor.schema(), descriptor.objectType())) {
				workItems.add(new StageEntryWork(descriptor, action, null, false, false));
				continue;
			}
			String rdbmsKey = buildRdbmsKey(descriptor);
			boolean isRdbms = rdbmsManagedObjects.containsKey(rdbmsKey);
			// The APEX handler can force serial handling for any action; for MODIFY, SQL_DOMAIN
			// entries and entries flagged by the modification service also stay off the pool.
			// objectType is non-null here because validation passed above.
			boolean requiresSerializedWork = stageApexDropHandler.requiresSerializedHandling(descriptor, action)
					|| ("MODIFY".equals(action)
							&& (descriptor.objectType().equalsIgnoreCase("SQL_DOMAIN")
									|| stageModificationService.requiresSerializedProcessing(descriptor,
											dbmsMetadataDiffEnabled)));
			workItems.add(new StageEntryWork(descriptor, action, rdbmsKey, isRdbms, !requiresSerializedWork));
		}
		return workItems;
	}

	private boolean shouldUseParallelCompute(List<StageEntryWork> workItems) {
		long parallelEligibleCount = workItems.stream().filter(StageEntryWork::parallelEligible).count();
		// With a single eligible item or a single processor the pool would bring nothing, so
		// processSerial is used.
		return parallelEligibleCount > 1 && Runtime.getRuntime().availableProcessors() > 1;
	}

	private StageProcessingResult processSerial(List<StageEntryWork> workItems,
			Map<String, List<String>> rdbmsManagedObjects)
			throws ChangeLogServiceException, CreateFileException, ChangelogGenerationException {
		LinkedList<StageEntryOutcome> entryOutcomes = new LinkedList<>();
		for (StageEntryWork workItem : workItems) {
			entryOutcomes.addAll(processSingleEntry(workItem, rdbmsManagedObjects));
		}
		return new StageProcessingResult(entryOutcomes);
	}

	private StageProcessingResult processWithParallelCompute(List<StageEntryWork> workItems,
			Map<String, List<String>> rdbmsManagedObjects)
			throws ChangelogGenerationException {
		// Thread count is the eligible count capped at one fewer than the processors, but at least
		// one; for example 10 eligible items on 8 processors give min(10, 7) = 7 threads.
		int parallelism = Math.min((int) workItems.stream().filter(StageEntryWork::parallelEligible).count(),
				Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
		ExecutorService executor = Executors.newFixedThreadPool(parallelism);
		try {
			// Both lists are pre-filled with nulls so set(index) can place a result at its input
			// position; a null future later marks a calling-thread item.
			List<CompletableFuture<List<StageEntryOutcome>>> futures =
					new ArrayList<>(Collections.nCopies(workItems.size(), null));
			List<List<StageEntryOutcome>> serialResults = new ArrayList<>(Collections.nCopies(workItems.size(), null));
			// All eligible items are submitted before any serial item runs, so the pool works
			// while the calling thread handles the serial ones one after another.
			for (int index = 0; index < workItems.size(); index++) {
				StageEntryWork workItem = workItems.get(index);
				if (workItem.parallelEligible()) {
					futures.set(index, CompletableFuture.supplyAsync(() -> processSingleEntry(workItem, rdbmsManagedObjects), executor));
				}
			}
			for (int index = 0; index < workItems.size(); index++) {
				StageEntryWork workItem = workItems.get(index);
				if (!workItem.parallelEligible()) {
					serialResults.set(index, processSingleEntry(workItem, rdbmsManagedObjects));
				}
			}
			LinkedList<StageEntryOutcome> entryOutcomes = new LinkedList<>();
			// Merging by index restores input order; future.get() blocks until that item is done.
			for (int index = 0; index < workItems.size(); index++) {
				CompletableFuture<List<StageEntryOutcome>> future = futures.get(index);
				if (future != null) {
					entryOutcomes.addAll(future.get());
				} else {
					entryOutcomes.addAll(serialResults.get(index));
				}
			}
			return new StageProcessingResult(entryOutcomes);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before converting to the checked exception, so callers
			// can still see the interruption.
			Thread.currentThread().interrupt();
			throw new ChangelogGenerationException(e);
		} catch (ExecutionException e) {
			// processSingleEntry catches Exception and returns an error outcome instead, so a task
			// fails here only through a throwable that is not an Exception.
			throw new ChangelogGenerationException(e);
		} finally {
			// Runs on success and on failure; on failure it also interrupts tasks still running.
			executor.shutdownNow();
		}
	}

	private List<StageEntryOutcome> processSingleEntry(StageEntryWork workItem,
			Map<String, List<String>> rdbmsManagedObjects) {
		StageEntryDescriptor descriptor = workItem.descriptor();
		try {
			// APEX handling comes first and bypasses exclusion and validation: a present result
			// yields one outcome per artifact, each with the same report and no error.
			Optional<List<StageGeneratedArtifact>> apexArtifacts =
					stageApexDropHandler.handleApexEntry(descriptor, workItem.action());
			if (apexArtifacts.isPresent()) {
				List<StageEntryOutcome> outcomes = new ArrayList<>();
				for (StageGeneratedArtifact artifact : apexArtifacts.get()) {
					outcomes.add(new StageEntryOutcome(toReport(descriptor, null), artifact, false, false));
				}
				return outcomes;
			}
			if (isExcludedEntry(descriptor)) {
				// Excluded entries produce no outcome at all, so they are absent from the result
				// list rather than reported.
				return List.of();
			}
			StageEntryState state = StageEntryState.empty();
			if (!isValidSchemaAndType(descriptor.schema(), descriptor.objectType())) {
				return List.of(new StageEntryOutcome(toReport(descriptor, "failed isValidSchemaAndType check"), null,
						false, true));
			}
			// Paths must be set before processEntry and change generation, which read destPath and
			// logicalPath from the state.
			state = configureLogicalAndDestinationPaths(descriptor, state);
			state = processEntry(descriptor, workItem.action(), workItem.rdbmsManaged(), rdbmsManagedObjects,
					workItem.rdbmsKey(), state);
			StageGeneratedArtifact generatedArtifact = null;
			// With skipAlter or an error message, no artifact is generated and the outcome carries
			// a null artifact.
			if (!state.skipAlter() && state.errMessage() == null) {
				state = processSubstituteSchema(descriptor, state);
				StageGeneratedChange generatedChange = stageChangeScriptService.generateChange(descriptor,
						state.rawOutput(), state.hasDelete(), state.logicalPath());
				// generateChange may change hasDelete, which then becomes the outcome's drop flag.
				state = state.withCleanedOutput(generatedChange.cleanedOutput()).withHasDelete(generatedChange.hasDelete());
				generatedArtifact = new StageGeneratedArtifact(state.destPath(), state.cleanedOutput(),
						workItem.action(), true,
						new DbObj(descriptor.schema(), descriptor.objectName(), descriptor.objectType()));
			}
			return List.of(new StageEntryOutcome(toReport(descriptor, state.errMessage()), generatedArtifact,
					state.hasDelete(), state.errMessage() != null));
		} catch (Exception e) {
			// Any Exception becomes an error outcome whose message is the full stack trace, so one
			// bad entry does not stop the batch.
			return List.of(new StageEntryOutcome(toReport(descriptor, Throwables.getStackTraceAsString(e)), null, false,
					true));
		}
	}

	private StageEntryState processSubstituteSchema(StageEntryDescriptor entry, StageEntryState state) {
		String rawOutput = state.rawOutput();
		// Falls back to the branch file content when processing produced no output, for example
		// when rawOutput is null or "".
		String branchFileContent =
				rawOutput != null && !rawOutput.isEmpty() ? rawOutput : entry.branchFileContent();
		// Schemas are substituted only when the stage.substituteSchemas setting is on and the type
		// is neither an APEX type (matched in upper case) nor ORDS_SCHEMA.
		if (ProjectSettings.getSettingAsBoolean("stage.substituteSchemas")
				&& !ApexTypes.contains(entry.objectType().toUpperCase())
				&& !entry.objectType().equalsIgnoreCase("ORDS_SCHEMA")) {
			branchFileContent = ProjectUtils.getSubstitutedSchema(branchFileContent);
		}
		return state.withRawOutput(branchFileContent);
	}

	private boolean isExcludedEntry(StageEntryDescriptor entry) {
		// Computes the destination path itself because the exclusion check runs before
		// configureLogicalAndDestinationPaths sets it in the state.
		return stageContext.getStageExclusionService().shouldExclude(entry.objectName(), entry.objectType(),
				entry.schema(), stagePathPolicy.getDestinationPath(entry), stageContext.getStagePaths());
	}

	private StageEntryState configureLogicalAndDestinationPaths(StageEntryDescriptor entry, StageEntryState state) {
		Path destinationPath = stagePathPolicy.getDestinationPath(entry);
		// The logical path is derived from the destination path, so the destination must be
		// computed first.
		return state.withDestPath(destinationPath).withLogicalPath(stagePathPolicy.getLogicalPath(entry, destinationPath));
	}

	private StageEntryState processEntry(StageEntryDescriptor descriptor, String action, boolean isRdbms,
			Map<String, List<String>> rdbmsManagedObjects, String rdbmsKey, StageEntryState state) throws Exception {
		// RDBMS-managed objects take precedence over the action; when called from
		// processSingleEntry, state.rawOutput() is still null at this point.
		if (isRdbms) {
			return state.withRawOutput(RdbmsSchemaDiffManager.generateScriptOutput(descriptor,
					rdbmsManagedObjects.get(rdbmsKey), state.rawOutput()));
		}
		// ADD emits the new source content unchanged; an action other than ADD, MODIFY or DELETE
		// leaves the state as it is, with null raw output.
		if ("ADD".equals(action)) {
			return state.withRawOutput(descriptor.sourceFileContent());
		}
		if ("MODIFY".equals(action)) {
			if (descriptor.objectType().equalsIgnoreCase("SQL_DOMAIN")) {
				return stageProcessModifySqlDomain(descriptor, state);
			}
			return applyModificationResult(descriptor,
					stageModificationService.processModify(descriptor, dbmsMetadataDiffEnabled), state);
		}
		if ("DELETE".equals(action)) {
			// DELETE uses generated drop DDL and marks the state as a delete, which becomes the
			// outcome's drop flag.
			String rawOutput = DropDdlGenerator.getDrop(descriptor);
			return state.withRawOutput(rawOutput).withHasDelete(true);
		}
		return state;
	}

	private StageEntryState applyModificationResult(StageEntryDescriptor descriptor,
			StageModificationResult modificationResult, StageEntryState state) {
		String rawOutput = modificationResult.rawOutput();
		if (rawOutput != null && rawOutput.contains(NO_ALTER_MSG)) {
			// Example: "A with revoke option B" becomes "A " + " " + " B", and trim removes only
			// leading and trailing spaces, so the inner spaces remain.
			rawOutput = rawOutput.substring(0, rawOutput.indexOf(NO_ALTER_MSG)) + " "
					+ rawOutput.substring(rawOutput.indexOf(NO_ALTER_MSG) + NO_ALTER_MSG.length());
			rawOutput = rawOutput.trim();
		}
		boolean skipAlter = modificationResult.skipAlter();
		if (rawOutput != null
				&& rawOutput.matches("(?s).*Git has reported a difference in file.*but dbms_metadata has produced no changes.*")) {
			skipAlter = true;
		}
		// A snapshot-only no-op is only logged here; skipping depends on the skipAlter value from
		// the modification result.
		if (modificationResult.snapshotOnlyNoOp()) {
			GeneralMessages.debugMessage(ConsoleColors.YELLOW,
					"Skipping file: " + getSkipMessagePath(descriptor) + " becasue the only changes are in the sxml");
		}
		return state.withRawOutput(rawOutput).withSkipAlter(skipAlter).withHasDelete(modificationResult.hasDelete());
	}

	private String getSkipMessagePath(StageEntryDescriptor descriptor) {
		// Prefers the diff's old path and falls back to destFileName when there is no diff entry
		// or no old path.
		if (descriptor.diffEntry() != null && descriptor.diffEntry().getOldPath() != null) {
			return descriptor.diffEntry().getOldPath();
		}
		return descriptor.destFileName();
	}

	private String buildRdbmsKey(StageEntryDescriptor entry) {
		// All three parts are lower-cased; schema HR, type TABLE and name EMP give "hr:" + the
		// lower-cased plural of TABLE + ":emp", which must match the keys in rdbmsManagedObjects.
		return entry.schema().toLowerCase() + ":" + ObjectTypes.plural(entry.objectType()).toLowerCase() + ":"
				+ entry.objectName().toLowerCase();
	}

	private StageEntryState stageProcessModifySqlDomain(StageEntryDescriptor entry, StageEntryState state) {
		String msg = "dbms_metadata_diff does not currently support domains, see Bug 37979876 add customer id to existing bug to escalate.\n";
		String oldDdl = entry.masterFileContent();
		String newDdl = entry.branchFileContent();
		// The old DDL is wrapped in a block comment with the explanatory message, and after
		// trimming the new DDL is appended uncommented, so the script carries the new definition.
		String output = "/*" + msg + "\nold ddl:\n" + oldDdl + "*/";
		output = stageChangeScriptService.trimSnapshot(output);
		output = output + "\nnew ddl: \n" + newDdl;
		// The warning is printed only when a script runner context is present.
		if (stageContext.getScriptRunnerContext() != null) {
			GeneralMessages.warnMessage(ConsoleColors.RED,
					StageMessages.format("CAN_NOT_DIFF_DOMAIN", entry.destFileName()));
		}
		return state.withRawOutput(output);
	}

	private boolean isValidSchemaAndType(String schema, String type) {
		// The literal string "null" counts as missing, the same as a null reference.
		return schema != null && !"null".equals(schema) &&
				type != null && !"null".equals(type);
	}

	private StageEntryReport toReport(StageEntryDescriptor entry, String errMessage) {
		// Builds a report with the entry's type, name and file; the error message is null on
		// success.
		return new StageEntryReport(entry.objectType(), entry.objectName(), entry.destFileName(), errMessage, null);
	}

	/**
	 * rdbmsKey is null and both flags are false for entries that failed schema and type validation
	 * during planning.
	 */
	private record StageEntryWork(StageEntryDescriptor descriptor, String action, String rdbmsKey,
			boolean rdbmsManaged, boolean parallelEligible) {
	}

	/**
	 * Per-entry working values threaded through processSingleEntry; each with-method returns a new
	 * copy, so callers must reassign the state variable to keep a change.
	 */
	private static final class StageEntryState {

		private final Path destPath;
		private final String logicalPath;
		private final String rawOutput;
		private final String cleanedOutput;
		private final boolean skipAlter;
		private final boolean hasDelete;
		private final String errMessage;

		private StageEntryState(Path destPath, String logicalPath, String rawOutput, String cleanedOutput,
				boolean skipAlter, boolean hasDelete, String errMessage) {
			this.destPath = destPath;
			this.logicalPath = logicalPath;
			this.rawOutput = rawOutput;
			this.cleanedOutput = cleanedOutput;
			this.skipAlter = skipAlter;
			this.hasDelete = hasDelete;
			this.errMessage = errMessage;
		}

		private static StageEntryState empty() {
			// Starts with no paths, no output, and skipAlter, hasDelete and error all unset.
			return new StageEntryState(null, null, null, null, false, false, null);
		}

		private StageEntryState withDestPath(Path value) {
			return new StageEntryState(value, logicalPath, rawOutput, cleanedOutput, skipAlter, hasDelete, errMessage);
		}

		private StageEntryState withLogicalPath(String value) {
			return new StageEntryState(destPath, value, rawOutput, cleanedOutput, skipAlter, hasDelete, errMessage);
		}

		private StageEntryState withRawOutput(String value) {
			return new StageEntryState(destPath, logicalPath, value, cleanedOutput, skipAlter, hasDelete, errMessage);
		}

		private StageEntryState withCleanedOutput(String value) {
			return new StageEntryState(destPath, logicalPath, rawOutput, value, skipAlter, hasDelete, errMessage);
		}

		private StageEntryState withSkipAlter(boolean value) {
			return new StageEntryState(destPath, logicalPath, rawOutput, cleanedOutput, value, hasDelete, errMessage);
		}

		private StageEntryState withHasDelete(boolean value) {
			return new StageEntryState(destPath, logicalPath, rawOutput, cleanedOutput, skipAlter, value, errMessage);
		}

		@SuppressWarnings("unused")
		private StageEntryState withErrMessage(String value) {
			return new StageEntryState(destPath, logicalPath, rawOutput, cleanedOutput, skipAlter, hasDelete, value);
		}

		private Path destPath() {
			return destPath;
		}

		private String logicalPath() {
			return logicalPath;
		}

		private String rawOutput() {
			return rawOutput;
		}

		private String cleanedOutput() {
			return cleanedOutput;
		}

		private boolean skipAlter() {
			return skipAlter;
		}

		private boolean hasDelete() {
			return hasDelete;
		}

		private String errMessage() {
			return errMessage;
		}
	}
}
