/*
 * Wires the staging services into one object and runs a prepared branch diff through them. The
 * constructor reads the hidden diff-mode flag and probes once whether the script runner context
 * can clone its CLI connection. It then builds the services in dependency order, ending with the
 * StageProcessingService that stageStartProcessing delegates to. Two connection borrowers hand out
 * a cloned connection when cloning works and otherwise fall back to the context's own connection.
 * The static stage method skips this wiring, goes through StageOrchestrationService and returns
 * only the branch name.
 */
package oracle.dbtools.extension.project.commands.stage;

import java.io.IOException;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import oracle.dbtools.extension.project.commands.stage.application.StageContextFactory;
import oracle.dbtools.extension.project.commands.stage.application.StageOrchestrationService;
import oracle.dbtools.extension.project.commands.stage.application.StagePreparedDiff;
import oracle.dbtools.extension.project.commands.stage.application.StageRequest;
import oracle.dbtools.extension.project.commands.stage.context.StageContext;
import oracle.dbtools.extension.project.commands.stage.generators.ApexInstallScriptGenerator;
import oracle.dbtools.extension.project.commands.stage.services.StageApexDropHandler;
import oracle.dbtools.extension.project.commands.stage.services.StageChangeScriptService;
import oracle.dbtools.extension.project.commands.stage.services.StageDropNormalizationService;
import oracle.dbtools.extension.project.commands.stage.services.StageEntryProcessor;
import oracle.dbtools.extension.project.commands.stage.services.StageHashValidationService;
import oracle.dbtools.extension.project.commands.stage.services.StageModificationService;
import oracle.dbtools.extension.project.commands.stage.services.StagePathPolicy;
import oracle.dbtools.extension.project.commands.stage.services.StageProcessingResult;
import oracle.dbtools.extension.project.commands.stage.services.StageProcessingService;
import oracle.dbtools.extension.project.commands.stage.services.StageSupplementalArtifactService;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogServiceException;
import oracle.dbtools.extension.project.core.exceptions.ChangelogGenerationException;
import oracle.dbtools.extension.project.core.exceptions.CreateFileException;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.HiddenParameters;

/**
 * Facade for the staging workflow.
 */
public class StageProcessor {


	@Deprecated
	public static final String UNCOMMENT_DROP_COMMENT = "/*  Uncomment drop statement after ensuring it is performing the correct actions";
	/**
	 * Hidden parameter key read by resolveDbmsMetadataDiffEnabled, which also checks the older key
	 * dbms_metadata_alters.
	 */
	public static final String DBMS_METADATA_DIFF = "dbms_metadata_diff";

	/**
	 * Resolved once at construction and handed to StageEntryProcessor, so a later change to the
	 * hidden parameter does not affect an existing instance.
	 */
	private final boolean dbmsMetadataDiffEnabled;
	private final StageProcessingService stageProcessingService;

	/**
	 * Builds the context from the current git branch through StageContextFactory, which also
	 * rejects an existing install script in the wrong generated format, before the main
	 * constructor wires the services.
	 */
	public StageProcessor(Path root, ScriptRunnerContext scriptRunnerContext) throws IOException, StageProcessException, InterruptedException, CreateFileException {
		this(new StageContextFactory().create(root, scriptRunnerContext));
	}

	public StageProcessor(StageContext stageContext) {
		Objects.requireNonNull(stageContext);
		this.dbmsMetadataDiffEnabled = resolveDbmsMetadataDiffEnabled();
		// Probed once here, and both borrowers below reuse the result instead of testing cloning
		// on every borrow.
		boolean clonedConnectionsSupported = supportsClonedConnections(stageContext.getScriptRunnerContext());
		StagePathPolicy stagePathPolicy = new StagePathPolicy(stageContext.getStagePaths());
		StageHashValidationService stageHashValidationService = new StageHashValidationService(StageHelpers::getSrcFilePath, stageContext.getScriptRunnerContext());
		// Borrower for supplemental artifacts: get always returns the context's own connection,
		// while borrowConnection prefers a fresh clone.
		StageSupplementalArtifactService.StageConnectionBorrower supplementalConnectionBorrower = new StageSupplementalArtifactService.StageConnectionBorrower() {
			@Override
			public Connection get() throws ChangelogGenerationException {
				return requireConnection(stageContext);
			}

			@Override
			public StageSupplementalArtifactService.BorrowedConnection borrowConnection() throws ChangelogGenerationException {
				if (clonedConnectionsSupported) {
					try {
						return new StageSupplementalArtifactService.BorrowedConnection(stageContext.getScriptRunnerContext().cloneCLIConnection(), true);
					} catch (SQLException e) {
						// If cloning fails despite the earlier probe, the SQLException is dropped
						// and the context connection is used, flagged false rather than true as a
						// clone is.
						return new StageSupplementalArtifactService.BorrowedConnection(requireConnection(stageContext), false);
					}
				}
				return new StageSupplementalArtifactService.BorrowedConnection(requireConnection(stageContext), false);
			}

			@Override
			public boolean supportsClonedConnections() {
				return clonedConnectionsSupported;
			}
		};
		StageSupplementalArtifactService stageSupplementalArtifactService = new StageSupplementalArtifactService(
				stageContext,
				supplementalConnectionBorrower,
				apexControllerRenderer);
		StageChangeScriptService stageChangeScriptService = new StageChangeScriptService(stageContext);
		// Follows the same cloning and fallback rules as the supplemental borrower but implements
		// StageModificationService's own borrower type, so the two cannot share one instance.
		StageModificationService.ConnectionBorrower connectionBorrower = new StageModificationService.ConnectionBorrower() {
			@Override
			public StageModificationService.BorrowedConnection borrowConnection() throws ChangelogGenerationException {
				if (clonedConnectionsSupported) {
					try {
						return new StageModificationService.BorrowedConnection(stageContext.getScriptRunnerContext().cloneCLIConnection(), true);
					} catch (SQLException e) {
						return new StageModificationService.BorrowedConnection(requireConnection(stageContext), false);
					}
				}
				return new StageModificationService.BorrowedConnection(requireConnection(stageContext), false);
			}

			@Override
			public boolean supportsClonedConnections() {
				return clonedConnectionsSupported;
			}
		};
		StageModificationService stageModificationService = new StageModificationService(
				connectionBorrower,
				ProjectConfig::getCurrentWorkingProjectRoot);
		// Built after the change script and supplemental services because it takes both, and it
		// shares the supplemental borrower and the static APEX renderer.
		StageApexDropHandler stageApexDropHandler = new StageApexDropHandler(
				stageChangeScriptService,
				stageContext.getStageChangelogService(),
				stageSupplementalArtifactService,
				supplementalConnectionBorrower,
				apexControllerRenderer);
		// Takes every per-entry collaborator built above, together with the diff flag resolved at
		// the top of the constructor.
		StageEntryProcessor stageEntryProcessor = new StageEntryProcessor(
				stageContext,
				stagePathPolicy,
				stageChangeScriptService,
				stageModificationService,
				stageApexDropHandler,
				dbmsMetadataDiffEnabled);
		StageDropNormalizationService stageDropNormalizationService = new StageDropNormalizationService();
		this.stageProcessingService = new StageProcessingService(
				stageContext,
				stageHashValidationService,
				stageSupplementalArtifactService,
				stageEntryProcessor,
				stageDropNormalizationService);
	}
	
	public StageProcessingResult stageStartProcessing(StagePreparedDiff preparedDiff, boolean noResort) throws IOException, NoSuchAlgorithmException, SQLException, StageProcessException, CreateFileException, ChangelogGenerationException,
			ChangeLogServiceException {
		return stageProcessingService.process(preparedDiff, noResort);
	}
	
	/**
	 * Static entry point that does not use this class's wiring: it wraps the arguments in a
	 * StageRequest, runs StageOrchestrationService and returns just the branch from its result.
	 */
	public static String stage(Path root, Connection connection, ScriptRunnerContext scriptRunnerContext, String targetBranch, boolean noResort) throws IOException, StageProcessException, CreateFileException, ChangeLogServiceException, ChangelogGenerationException, SQLException, NoSuchAlgorithmException, InterruptedException {
		return new StageOrchestrationService()
				.stage(new StageRequest(root, connection, scriptRunnerContext, targetBranch, noResort))
				.branch();
	}

	/**
	 * Returns true when neither key is set, and otherwise true only if either value equals true,
	 * ignoring case. For example, configured false with legacy TRUE gives true, and configured
	 * false with legacy unset gives false. Any other text counts as false.
	 */
	private boolean resolveDbmsMetadataDiffEnabled() {
		String configured = (String) HiddenParameters.parameters.get(DBMS_METADATA_DIFF);
		String legacy = (String) HiddenParameters.parameters.get("dbms_metadata_alters");
		if (configured == null && legacy == null) {
			return true;
		}

		return "true".equalsIgnoreCase(configured) || "true".equalsIgnoreCase(legacy);
	}

	/**
	 * Shared null check for both borrowers: a context without a connection makes every borrow fail
	 * with the BAD_CONNECTION message instead of handing out null.
	 */
	private static Connection requireConnection(StageContext stageContext) throws ChangelogGenerationException {
		Connection connection = stageContext.getConnection();
		if (connection == null) {
			throw new ChangelogGenerationException(StageMessages.getString("BAD_CONNECTION"));
		}
		return connection;
	}

	/**
	 * Clones one connection and closes it at once through try-with-resources, only to learn
	 * whether cloning works; a null context or an SQLException counts as unsupported.
	 */
	private static boolean supportsClonedConnections(ScriptRunnerContext scriptRunnerContext) {
		if (scriptRunnerContext == null) {
			return false;
		}
		try (Connection ignored = scriptRunnerContext.cloneCLIConnection()) {
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Holds no state, and both methods delegate directly to ApexInstallScriptGenerator. As a
	 * static field it is initialised before any constructor uses it, even though it is declared
	 * below.
	 */
	private static final StageSupplementalArtifactService.ApexControllerRenderer apexControllerRenderer =
			new StageSupplementalArtifactService.ApexControllerRenderer() {
				@Override
				public String generate(String appId, String fileName, Connection conn) throws SQLException, IOException, NoSuchAlgorithmException {
					return ApexInstallScriptGenerator.genApexController(appId, fileName, conn);
				}

				@Override
				public boolean canOverwrite(String existingController, String expectedController) throws NoSuchAlgorithmException {
					return ApexInstallScriptGenerator.canOverwriteExistingController(existingController, expectedController);
				}
			};

}
