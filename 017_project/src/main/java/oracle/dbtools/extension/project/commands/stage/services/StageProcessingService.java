/*
 * Runs one staging pass over a prepared diff. It walks the action groups in the order ADD, MODIFY,
 * DELETE and then any other keys, checks hashes for ADD and MODIFY, normalizes DELETE entries and
 * hands each group to the entry processor. Files generated by each group, and the APEX and ORDS
 * supplemental artifacts, are written as soon as they are produced. Changelog registrations are
 * collected and applied once at the end, after an optional reordering by database object. File
 * writes and registrations fan out to a fixed thread pool when there is more than one item and
 * more than one processor, and worker failures are unwrapped back into checked exceptions.
 */
package oracle.dbtools.extension.project.commands.stage.services;

import java.io.IOException;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import oracle.dbtools.extension.project.commands.export.DbObj;
import oracle.dbtools.extension.project.commands.stage.RdbmsSchemaDiffManager;
import oracle.dbtools.extension.project.commands.stage.application.StagePreparedDiff;
import oracle.dbtools.extension.project.commands.stage.context.StageContext;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogRowExistsException;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogServiceException;
import oracle.dbtools.extension.project.core.exceptions.ChangelogGenerationException;
import oracle.dbtools.extension.project.core.exceptions.CreateFileException;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;

public class StageProcessingService {
   /**
    * Matched against diff keys with case-sensitive containsKey, so a key such as "add" is not
    * placed first here, although later checks use equalsIgnoreCase and would still validate it.
    */
   private static final List<String> ACTION_ORDER = List.of("ADD", "MODIFY", "DELETE");

   private final StageContext stageContext;
   private final StageHashValidationService stageHashValidationService;
   private final StageSupplementalArtifactService stageSupplementalArtifactService;
   private final StageEntryProcessor stageEntryProcessor;
   private final StageDropNormalizationService stageDropNormalizationService;

   public StageProcessingService(StageContext stageContext,
      StageHashValidationService stageHashValidationService,
      StageSupplementalArtifactService stageSupplementalArtifactService,
      StageEntryProcessor stageEntryProcessor,
      StageDropNormalizationService stageDropNormalizationService) {
      this.stageContext = stageContext;
      this.stageHashValidationService = stageHashValidationService;
      this.stageSupplementalArtifactService = stageSupplementalArtifactService;
      this.stageEntryProcessor = stageEntryProcessor;
      this.stageDropNormalizationService = stageDropNormalizationService;
   }

   /**
    * Writes files group by group but defers all changelog registration until every group and both
    * supplemental sources are done, so registration ordering sees the full set of requests.
    */
   public StageProcessingResult process(StagePreparedDiff preparedDiff, boolean noResort)
      throws IOException, NoSuchAlgorithmException, SQLException,
      StageProcessException, CreateFileException, ChangelogGenerationException, ChangeLogServiceException {
      // Set before any artifact is saved so the changelog service holds the flag for every later
      // call, including the final sortChangeLogs.
      stageContext.getStageChangelogService().setNoReSort(noResort);
      // Runs on the DELETE descriptors before any group is processed; a diff with no DELETE key
      // passes an empty list.
      stageSupplementalArtifactService.preflightApexControllers(
         preparedDiff.descriptors().getOrDefault("DELETE", List.of()));
      // Loaded once for the source and target versions and shared by every action group.
      Map<String, List<String>> rdbmsManagedObjects = RdbmsSchemaDiffManager.loadURIs(
         RdbmsSchemaDiffManager.getSourceVersion(), RdbmsSchemaDiffManager.getTargetVersion());

      StageProcessingResult result = StageProcessingResult.empty();
      List<StageChangelogRegistrationRequest> pendingRegistrations = new ArrayList<>();
      for (String actionKey : getOrderedActionKeys(preparedDiff)) {
         // Copied into a LinkedList because validate and normalizeDeleteEntries take and return
         // LinkedLists; the prepared diff's own lists are not passed on.
         LinkedList<StageEntryDescriptor> entries = new LinkedList<>(
            preparedDiff.descriptors().getOrDefault(actionKey, List.of()));
         if (actionKey.equalsIgnoreCase("MODIFY") || actionKey.equalsIgnoreCase("ADD")) {
            entries = stageHashValidationService.validate(entries);
         }

         if (actionKey.equalsIgnoreCase("DELETE")) {
            entries = stageDropNormalizationService.normalizeDeleteEntries(entries);
         }

         StageProcessingResult actionResult =
            stageEntryProcessor.processEntries(entries, actionKey, rdbmsManagedObjects);
         // Files for this group are written now; only the registration requests carry over to the
         // end.
         pendingRegistrations.addAll(persistGeneratedArtifacts(actionResult.generatedArtifacts()));
         result = result.merge(actionResult);
      }

      // Supplemental APEX and then ORDS artifacts are handled after all action groups, so their
      // registrations join the same final batch.
      pendingRegistrations.addAll(
         persistGeneratedArtifacts(stageSupplementalArtifactService.processApex()));
      pendingRegistrations.addAll(persistGeneratedArtifacts(stageSupplementalArtifactService.processOrds()));
      registerGeneratedArtifacts(pendingRegistrations, noResort);
      stageContext.getStageChangelogService().sortChangeLogs();

      return result;
   }

   /**
    * Splits by location: artifacts under the APEX root are saved one at a time through the
    * changelog service and yield no deferred registrations, while all others may be written in
    * parallel and produce the requests that are returned.
    */
   private List<StageChangelogRegistrationRequest> persistGeneratedArtifacts(List<StageGeneratedArtifact> generatedArtifacts)
      throws ChangeLogServiceException, CreateFileException {
      List<StageGeneratedArtifact> apexArtifacts = new ArrayList<>();
      List<StageGeneratedArtifact> nonApexArtifacts = new ArrayList<>();
      for (StageGeneratedArtifact artifact : generatedArtifacts) {
         if (isApexArtifact(artifact)) {
            apexArtifacts.add(artifact);
         } else {
            nonApexArtifacts.add(artifact);
         }
      }

      persistApexArtifacts(apexArtifacts);
      return persistNonApexArtifacts(nonApexArtifacts);
   }

   private List<StageChangelogRegistrationRequest> persistNonApexArtifacts(
      List<StageGeneratedArtifact> generatedArtifacts)
      throws ChangeLogServiceException, CreateFileException {
      List<StageGeneratedArtifact> changelogArtifacts = new ArrayList<>();
      List<StageGeneratedArtifact> generatedFiles = new ArrayList<>();
      for (StageGeneratedArtifact artifact : generatedArtifacts) {
         if (artifact.registerInChangelog()) {
            changelogArtifacts.add(artifact);
         } else {
            generatedFiles.add(artifact);
         }
      }

      // Only changelog artifacts whose write reported true get a registration request; the plain
      // generated files below are written afterwards and their results are ignored.
      List<StageGeneratedArtifact> persistedChangelogArtifacts = persistGeneratedFiles(changelogArtifacts);
      List<StageChangelogRegistrationRequest> registrationRequests =
         buildRegistrationRequests(persistedChangelogArtifacts);

      persistGeneratedFiles(generatedFiles);
      return registrationRequests;
   }

   private void persistApexArtifacts(List<StageGeneratedArtifact> apexArtifacts)
      throws ChangeLogServiceException, CreateFileException {
      for (StageGeneratedArtifact artifact : apexArtifacts) {
         if (artifact.registerInChangelog()) {
            try {
               // APEX changelog entries are saved directly instead of being deferred, so they
               // bypass the dependency reordering applied to other registrations.
               stageContext.getStageChangelogService().saveChangeLog(
                  artifact.logPath(), artifact.contents(), artifact.rowAction());
            } catch (ChangeLogRowExistsException e) {
               // An already-existing row stops the loop, and the remaining APEX artifacts are not
               // saved.
               throw new ChangeLogServiceException(e);
            }
         } else if (artifact.sourceFile() != null) {
            stageContext.getStageChangelogService().saveGeneratedBinaryFile(
               artifact.logPath(), artifact.sourceFile());
         } else {
            stageContext.getStageChangelogService().saveGeneratedFile(
               artifact.logPath(), artifact.contents());
         }
      }
   }

   private boolean isApexArtifact(StageGeneratedArtifact artifact) {
      // A null artifact or path counts as non-APEX, and so does every artifact when no APEX root
      // is configured.
      if (artifact == null || artifact.logPath() == null) {
         return false;
      }

      Path apexRoot = stageContext.getStagePaths().getApexRoot();
      // Both sides are normalized and Path.startsWith compares whole name elements, so "apex/./f"
      // is under "apex" but "apex2/f" is not.
      return apexRoot != null && artifact.logPath().normalize().startsWith(apexRoot.normalize());
   }

   private List<StageChangelogRegistrationRequest> buildRegistrationRequests(
      List<StageGeneratedArtifact> generatedArtifacts) throws ChangeLogServiceException {
      List<StageChangelogRegistrationRequest> requests = new ArrayList<>();
      for (StageGeneratedArtifact artifact : generatedArtifacts) {
         // The service builds the request from path and action alone; the artifact's database
         // object is attached to the copy below so orderRegistrationRequestsForKind can reorder
         // it.
         StageChangelogRegistrationRequest request = stageContext.getStageChangelogService()
            .buildGeneratedChangeRequest(artifact.logPath(), artifact.rowAction());
         requests.add(new StageChangelogRegistrationRequest(request.kind(), request.logPath(),
            request.row(), request.rowAction(), artifact.databaseObject()));
      }

      return requests;
   }

   private void registerGeneratedArtifacts(
      List<StageChangelogRegistrationRequest> registrationRequests, boolean noResort)
      throws ChangeLogServiceException, CreateFileException {
      if (registrationRequests.isEmpty()) {
         return;
      }

      // Ordering happens before any split, so each kind's sublist below keeps the sorted order.
      registrationRequests = orderRegistrationRequests(registrationRequests, noResort);
      // Sequential for a single request or a single processor, where a pool would add only
      // overhead.
      if (registrationRequests.size() < 2 || Runtime.getRuntime().availableProcessors() <= 1) {
         stageContext.getStageChangelogService().applyGeneratedChangeRequests(registrationRequests);
         return;
      }

      // LinkedHashMap keeps kinds in first-seen order and each list in request order.
      Map<StageChangelogService.ChangeLogKind, List<StageChangelogRegistrationRequest>> requestsByKind =
         new LinkedHashMap<>();
      for (StageChangelogRegistrationRequest request : registrationRequests) {
         requestsByKind.computeIfAbsent(request.kind(), ignored -> new ArrayList<>()).add(request);
      }

      if (requestsByKind.size() < 2) {
         stageContext.getStageChangelogService().applyGeneratedChangeRequests(registrationRequests);
         return;
      }

      // One thread per kind, capped at processors minus one: 3 kinds on 8 processors gives min(3,
      // 7) = 3; on 2 processors min(3, 1) = 1.
      int parallelism = Math.min(requestsByKind.size(),
         Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
      ExecutorService executor = Executors.newFixedThreadPool(parallelism);

      try {
         List<CompletableFuture<Void>> futures = new ArrayList<>();
         for (List<StageChangelogRegistrationRequest> requestsForKind : requestsByKind.values()) {
            // Each kind is applied by a single task, so requests of one kind stay sequential and
            // ordered while different kinds run concurrently.
            futures.add(CompletableFuture.runAsync(() -> {
               try {
                  stageContext.getStageChangelogService().applyGeneratedChangeRequests(requestsForKind);
               } catch (Exception e) {
                  // Checked exceptions cannot leave the lambda, so they are wrapped in the private
                  // type the catch below recognizes.
                  throw new GeneratedArtifactPersistenceRuntimeException(e);
               }
            }, executor));
         }

         // Futures are awaited in submission order; the first failure found propagates and the
         // finally block interrupts tasks still running.
         for (CompletableFuture<Void> future : futures) {
            future.get();
         }
      } catch (InterruptedException e) {
         // Restores the interrupt flag before converting to a checked exception.
         Thread.currentThread().interrupt();
         throw new CreateFileException(e.getMessage());
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         // Rethrows the original checked or runtime exception so callers see the same types as on
         // the sequential path.
         if (cause instanceof GeneratedArtifactPersistenceRuntimeException wrapper) {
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

         // Reached for task failures not wrapped by the lambda, reporting only the message.
         throw new CreateFileException(cause == null ? null : cause.getMessage());
      } finally {
         executor.shutdownNow();
      }
   }

   private List<StageChangelogRegistrationRequest> orderRegistrationRequests(
      List<StageChangelogRegistrationRequest> registrationRequests, boolean noResort)
      throws ChangeLogServiceException {
      // With noResort set the requests keep their arrival order and are not even grouped by kind.
      if (noResort || registrationRequests.size() < 2) {
         return registrationRequests;
      }

      Map<StageChangelogService.ChangeLogKind, List<StageChangelogRegistrationRequest>> requestsByKind =
         new LinkedHashMap<>();
      for (StageChangelogRegistrationRequest request : registrationRequests) {
         requestsByKind.computeIfAbsent(request.kind(), ignored -> new ArrayList<>()).add(request);
      }

      // Concatenating per-kind lists regroups by kind even when nothing inside a kind moves: kinds
      // A, B, A become A, A, B.
      List<StageChangelogRegistrationRequest> orderedRequests = new ArrayList<>();
      for (List<StageChangelogRegistrationRequest> requestsForKind : requestsByKind.values()) {
         orderedRequests.addAll(orderRegistrationRequestsForKind(requestsForKind));
      }
      return orderedRequests;
   }

   private List<StageChangelogRegistrationRequest> orderRegistrationRequestsForKind(
      List<StageChangelogRegistrationRequest> requests) throws ChangeLogServiceException {
      // Both maps keep request order; actionsByObject is what DbObj.order receives.
      Map<DbObj, StageChangelogRegistrationRequest> requestsByObject = new LinkedHashMap<>();
      Map<DbObj, String> actionsByObject = new LinkedHashMap<>();
      for (StageChangelogRegistrationRequest request : requests) {
         DbObj databaseObject = request.databaseObject();
         if (databaseObject == null) {
            // Requests without a database object are left in their original positions.
            continue;
         }
         if (requestsByObject.putIfAbsent(databaseObject, request) != null) {
            // A database object seen twice abandons reordering for this kind, and the input order
            // is returned unchanged.
            return requests;
         }
         // A DELETE row action is passed as "drop", anything else as "create".
         actionsByObject.put(databaseObject,
            "DELETE".equalsIgnoreCase(request.rowAction()) ? "drop" : "create");
      }
      if (actionsByObject.size() < 2) {
         return requests;
      }

      try {
         List<StageChangelogRegistrationRequest> orderedDatabaseObjectRequests = new ArrayList<>();
         // DbObj.order uses the live connection from the stage context, and any failure there is
         // wrapped as ChangeLogServiceException below.
         for (DbObj databaseObject : DbObj.order(actionsByObject, stageContext.getConnection())) {
            orderedDatabaseObjectRequests.add(requestsByObject.get(databaseObject));
         }

         List<StageChangelogRegistrationRequest> orderedRequests = new ArrayList<>();
         int orderedDatabaseObjectIndex = 0;
         // Object-bearing slots are refilled in the new order while the other slots stay put:
         // [X(a), Y(none), Z(b)] with order [b, a] becomes [Z, Y, X].
         for (StageChangelogRegistrationRequest request : requests) {
            if (request.databaseObject() == null) {
               orderedRequests.add(request);
            } else {
               orderedRequests.add(orderedDatabaseObjectRequests.get(orderedDatabaseObjectIndex));
               orderedDatabaseObjectIndex++;
            }
         }
         return orderedRequests;
      } catch (Exception e) {
         throw new ChangeLogServiceException(e);
      }
   }

   /**
    * Returns, in input order, only the artifacts whose write reported true; an empty input returns
    * an immutable empty list without touching the service.
    */
   private List<StageGeneratedArtifact> persistGeneratedFiles(List<StageGeneratedArtifact> generatedFiles)
      throws ChangeLogServiceException, CreateFileException {
      if (generatedFiles.isEmpty()) {
         return List.of();
      }

      if (generatedFiles.size() < 2 || Runtime.getRuntime().availableProcessors() <= 1) {
         List<StageGeneratedArtifact> persistedArtifacts = new ArrayList<>();
         for (StageGeneratedArtifact artifact : generatedFiles) {
            if (persistGeneratedArtifactFile(artifact)) {
               persistedArtifacts.add(artifact);
            }
         }
         return persistedArtifacts;
      }

      // One thread per file, capped at processors minus one: 5 files on 4 processors gives min(5,
      // 3) = 3 threads.
      int parallelism = Math.min(generatedFiles.size(),
         Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
      ExecutorService executor = Executors.newFixedThreadPool(parallelism);

      try {
         List<CompletableFuture<Boolean>> futures = new ArrayList<>();
         for (StageGeneratedArtifact artifact : generatedFiles) {
            futures.add(CompletableFuture.supplyAsync(() -> {
               try {
                  return persistGeneratedArtifactFile(artifact);
               } catch (Exception e) {
                  throw new GeneratedArtifactPersistenceRuntimeException(e);
               }
            }, executor));
         }

         List<StageGeneratedArtifact> persistedArtifacts = new ArrayList<>();
         // Futures are indexed like generatedFiles, so the persisted list keeps the input order no
         // matter which task finishes first.
         for (int index = 0; index < futures.size(); index++) {
            if (futures.get(index).get()) {
               persistedArtifacts.add(generatedFiles.get(index));
            }
         }
         return persistedArtifacts;
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new CreateFileException(e.getMessage());
      } catch (ExecutionException e) {
         // Same unwrapping as in registerGeneratedArtifacts, so parallel and sequential writes
         // raise the same exception types.
         Throwable cause = e.getCause();
         if (cause instanceof GeneratedArtifactPersistenceRuntimeException wrapper) {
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

         throw new CreateFileException(cause == null ? null : cause.getMessage());
      } finally {
         executor.shutdownNow();
      }
   }

   /**
    * A binary source file takes precedence over contents; the boolean is whatever the service
    * reports for that write.
    */
   private boolean persistGeneratedArtifactFile(StageGeneratedArtifact artifact) throws ChangeLogServiceException {
      if (artifact.sourceFile() != null) {
         return stageContext.getStageChangelogService().persistGeneratedBinaryFile(
            artifact.logPath(), artifact.sourceFile());
      }

      return stageContext.getStageChangelogService().persistGeneratedFile(
         artifact.logPath(), artifact.contents());
   }

   /**
    * The known actions come first, then other keys in the map's own iteration order: keys {DELETE,
    * CUSTOM, ADD} give [ADD, DELETE, CUSTOM].
    */
   private List<String> getOrderedActionKeys(StagePreparedDiff preparedDiff) {
      List<String> orderedKeys = new ArrayList<>();
      for (String action : ACTION_ORDER) {
         if (preparedDiff.descriptors().containsKey(action)) {
            orderedKeys.add(action);
         }
      }

      for (String action : preparedDiff.descriptors().keySet()) {
         if (!orderedKeys.contains(action)) {
            orderedKeys.add(action);
         }
      }

      return orderedKeys;
   }

   /**
    * Private marker type, so the catch blocks can tell exceptions wrapped by this class's tasks
    * from other task failures.
    */
   private static final class GeneratedArtifactPersistenceRuntimeException extends RuntimeException {
      private GeneratedArtifactPersistenceRuntimeException(Throwable cause) {
         super(cause);
      }
   }
}
