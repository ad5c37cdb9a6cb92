/*
 * Runs one stage request in a fixed order: prepare the branch diff from the project root, build a
 * StageContext that needs the current branch name returned by that step, then process the prepared
 * diff with a StageProcessor. The result carries the branch together with the error and drop
 * reports from processing.
 */
package oracle.dbtools.extension.project.commands.stage.application;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import oracle.dbtools.extension.project.commands.stage.StageProcessor;
import oracle.dbtools.extension.project.commands.stage.context.StageContext;
import oracle.dbtools.extension.project.commands.stage.services.StageProcessingResult;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogServiceException;
import oracle.dbtools.extension.project.core.exceptions.ChangelogGenerationException;
import oracle.dbtools.extension.project.core.exceptions.CreateFileException;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;

public class StageOrchestrationService {

    private final StageDiffPreparationService stageDiffPreparationService;
    private final StageContextFactory stageContextFactory;

    /**
     * Creates new default collaborators for each service instance.
     */
    public StageOrchestrationService() {
        this(new StageDiffPreparationService(), new StageContextFactory());
    }

    /**
     * Lets code in the same package supply its own preparation service and context factory.
     */
    StageOrchestrationService(StageDiffPreparationService stageDiffPreparationService,
                              StageContextFactory stageContextFactory) {
        this.stageDiffPreparationService = stageDiffPreparationService;
        this.stageContextFactory = stageContextFactory;
    }

    /**
     * Every exception from preparation, context creation or processing propagates unchanged, so
     * nothing is wrapped here.
     */
    public StageResult stage(StageRequest request) throws IOException, StageProcessException, CreateFileException, ChangeLogServiceException, ChangelogGenerationException, SQLException, NoSuchAlgorithmException, InterruptedException {
        StagePreparedDiff preparedDiff = stageDiffPreparationService.prepare(
                request.root(),
                request.scriptRunnerContext(),
                request.targetBranch());
        StageContext stageContext = stageContextFactory.create(
                request.root(),
                request.connection(),
                request.scriptRunnerContext(),
                preparedDiff.currentBranch());

        // A new processor is made for each call, so successive calls share no processing state on
        // this service.
        StageProcessor stageProcessor = new StageProcessor(stageContext);
        StageProcessingResult processingResult = stageProcessor.stageStartProcessing(
                preparedDiff,
                request.noResort());

        return new StageResult(
                preparedDiff.currentBranch(),
                processingResult.errors(),
                processingResult.drops());
    }
}
