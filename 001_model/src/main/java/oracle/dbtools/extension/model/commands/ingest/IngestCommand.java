package oracle.dbtools.extension.model.commands.ingest;

import com.google.common.base.Throwables;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import oracle.dbtools.extension.model.commands.config.ConfigMessages;
import oracle.dbtools.extension.model.core.config.ModelConfig;
import oracle.dbtools.extension.model.handler.ModelOptions;
import oracle.dbtools.extension.model.interfaces.ModelCommandInterface;
import oracle.dbtools.extension.model.messages.ModelMessages;
import oracle.dbtools.rag.core.EmbeddingStoreFactory;
import oracle.dbtools.rag.core.ModelFactory;
import oracle.dbtools.rag.core.config.EmbeddingModelConfig;
import oracle.dbtools.rag.core.config.ModelConfigFile;
import oracle.dbtools.rag.core.config.ModelsConfigManager;
import oracle.dbtools.rag.enums.EmbeddingProvider;
import oracle.dbtools.rag.exceptions.ConfigurationMissingException;
import oracle.dbtools.rag.exceptions.EmbeddingStoreException;
import oracle.dbtools.rag.ingest.DocumentIngestor;
import oracle.dbtools.rag.utils.ConnectionContextDataSource;
import oracle.dbtools.rag.utils.DocumentHashUtils;
import oracle.dbtools.rag.utils.ModelFingerprintUtils;
import oracle.dbtools.rag.utils.QueryUtils;
import oracle.dbtools.rag.utils.ThreadBoundConnectionDataSource;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * Ingests one file, or every supported file under a directory, into a vector table. A file is
 * skipped when the table already holds vectors for its SHA-256 hash.
 */
public class IngestCommand implements ModelCommandInterface {

    /**
     * Used only by the public overloads that take no thread count.
     */
    private static final int DEFAULT_THREAD_COUNT = 4;

    private static final Set<String> SUPPORTED_EXTENSIONS = Set.of("pdf", "txt", "md", "doc", "docx", "xls", "xlsx", "ppt", "pptx");

    @Override
    public void run(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {

        String path = (String) parsedCommand.getOptionValue(ModelOptions.Options.PATH);
        String targetTable = (String) parsedCommand.getOptionValue(ModelOptions.Options.TABLE);
        // The parsed option is an Integer and is unboxed here.
        int threadCount = (Integer) parsedCommand.getOptionValue(ModelOptions.Options.THREADS);

        ModelConfig.setDebugVerboseProperties(parsedCommand);
        
        try {
            Path filePath = Paths.get(path);
            ThreadBoundConnectionDataSource dataSource =
                    ThreadBoundConnectionDataSource.of(ConnectionContextDataSource.of(ctx));
            
            ModelConfigFile config = ModelsConfigManager.loadConfig();
            if (config == null) {
                throw new ConfigurationMissingException(
                        ConfigMessages.get("MODEL_CONFIG_MISSING"));
            }
            EmbeddingModelConfig embeddingModelConfig = config.getEmbeddingModel();
            if (embeddingModelConfig == null) {
                throw new ConfigurationMissingException(
                        IngestMessages.get("EMBEDDING_MODEL_CONFIG_MISSING"));
            }

            ModelMessages.generalMsg(IngestMessages.format("INITIALIZING_PROVIDER",
                    resolveEmbeddingProvider(embeddingModelConfig).name()));
            
            EmbeddingModel embeddingModel = ModelFactory.createEmbeddingModelInstance(
                    embeddingModelConfig,
                    ModelMessages::verboseMsg,
                    ModelMessages::errorMsg,
                    ModelMessages::debugMsg);

            ModelMessages.generalMsg(IngestMessages.format("EMBEDDING_DIMENSION",
                    Integer.toString(embeddingModel.dimension())));
            
            String currentFingerprint = ModelFingerprintUtils.generateModelFingerprint(embeddingModelConfig);
            EmbeddingProvider embeddingProvider = resolveEmbeddingProvider(embeddingModelConfig);
            
            ModelMessages.verboseMsg(IngestMessages.format("CREATING_EMBEDDING_TABLE", targetTable));
            EmbeddingStore<TextSegment> embeddingStore =
                    EmbeddingStoreFactory.getEmbeddingStore(targetTable, dataSource, embeddingModel,
                            currentFingerprint, embeddingProvider.name());
            
            // The target table must have been created with the same embedding model
            String existingFingerprint = QueryUtils.getModelFingerprint(conn, targetTable);
            // A table with no stored fingerprint also fails here, since equals(null) is false. The
            // check runs before any file is hashed or embedded.
            if (!currentFingerprint.equals(existingFingerprint)) {
                throw new IllegalStateException(IngestMessages.get("TARGET_TABLE_EMBEDDING_MODEL_ERROR"));
            }

            DocumentIngestor ingestor = new DocumentIngestor(embeddingModel, embeddingStore);
            // Passing the data source selects the per-file transaction path, both for a directory
            // and for a single file.
            processPath(filePath, ingestor, conn, targetTable, dataSource, threadCount);
        } catch (SQLException | ConfigurationMissingException | EmbeddingStoreException e) {
            ModelMessages.errorMsg(e.getMessage());
        } catch (Exception e) {
            ModelMessages.errorMsg(e.getMessage());
            ModelMessages.debugMsg(Throwables.getStackTraceAsString(e));
        }
    }

    public int processDirectory(Path directoryPath, DocumentIngestor ingestor, Connection conn,
            String targetTable) throws IOException, SQLException {
        // These public overloads pass no data source. Files are then ingested one by one on the
        // caller's connection, and this class does not commit.
        return processDirectory(directoryPath, ingestor, conn, targetTable, null, DEFAULT_THREAD_COUNT);
    }

    public int processDirectory(Path directoryPath, DocumentIngestor ingestor, Connection conn,
            String targetTable, int threadCount) throws IOException, SQLException {
        return processDirectory(directoryPath, ingestor, conn, targetTable, null, threadCount);
    }

    private int processDirectory(Path directoryPath, DocumentIngestor ingestor, Connection conn,
            String targetTable, ThreadBoundConnectionDataSource dataSource, int threadCount)
            throws IOException, SQLException {
        int processedCount = 0;

        if (!Files.isDirectory(directoryPath)) {
            throw new IllegalArgumentException(
                    IngestMessages.format("NOT_A_DIRECTORY", directoryPath));
        }

        // Files.walk recurses into subdirectories and, without FOLLOW_LINKS, does not follow
        // symbolic links.
        try (Stream<Path> stream = Files.walk(directoryPath)) {
            List<Path> files = stream.filter(Files::isRegularFile)
                    .filter(this::isSupportedFile)
                    .toList();
            
            try (IngestProgress progress = new IngestProgress(files.size(), directoryPath)) {
                ModelMessages.generalMsg(IngestMessages.format("INGEST_START", files.size()));

                // Processing still runs on an empty list so that the progress is started and
                // finished.
                if (files.isEmpty()) {
                    ModelMessages.generalMsg(IngestMessages.get("NO_SUPPORTED_FILES"));
                }

                progress.start();
                List<HashedFile> hashedFiles =
                        removeDuplicateHashes(hashFiles(files, threadCount, progress), progress);

                // With a data source each file is ingested in its own transaction on a worker thread
                if (dataSource != null) {
                    // This returns without reaching the finish below; the parallel method finishes
                    // the progress itself.
                    return processHashedFilesInParallel(progress, hashedFiles, ingestor, dataSource,
                            targetTable, threadCount);
                } else {
                    for (HashedFile hashedFile : hashedFiles) {
                        if (processSingleFile(hashedFile.file(), hashedFile.hash(), ingestor, conn,
                                targetTable)) {
                            processedCount++;
                            progress.record(hashedFile.file(), FileOutcome.INGESTED, null);
                        } else {
                            progress.record(hashedFile.file(), FileOutcome.ALREADY_INGESTED, null);
                        }
                    }
                }

                progress.finish();
            }
        }

        return processedCount;
    }
    
    public boolean isSupportedFile(Path path) {
        // This is a plain suffix test on the lowercased name, with no dot required. For example,
        // "Report.PDF" becomes "report.pdf" and matches "pdf".
        String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return SUPPORTED_EXTENSIONS.stream().anyMatch(fileName::endsWith);
    }

    public int processPath(Path path, DocumentIngestor ingestor, Connection conn,
            String targetTable) throws IOException, SQLException {
        return processPath(path, ingestor, conn, targetTable, DEFAULT_THREAD_COUNT);
    }

    public int processPath(Path path, DocumentIngestor ingestor, Connection conn, String targetTable,
            int threadCount) throws IOException, SQLException {
        return processPath(path, ingestor, conn, targetTable, null, threadCount);
    }

    private int processPath(Path path, DocumentIngestor ingestor, Connection conn,
            String targetTable, ThreadBoundConnectionDataSource dataSource, int threadCount)
            throws IOException, SQLException {
        if (!Files.exists(path)) {
            throw new IllegalArgumentException(
                    IngestMessages.format("PATH_DOES_NOT_EXIST", path));
        }

        // Only directory scans filter by extension; a path naming a single file is processed
        // whatever its extension.
        if (Files.isDirectory(path)) {
            ModelMessages.verboseMsg(IngestMessages.format("START_DIRECTORY_SCAN", path));
            return processDirectory(path, ingestor, conn, targetTable, dataSource, threadCount);
        } else {
            if (dataSource != null) {
                return processSingleFileInTransaction(path, ingestor, dataSource, targetTable);
            }

            return processSingleFile(path, ingestor, conn, targetTable) ? 1 : 0;
        }
    }

    private int processSingleFileInTransaction(Path file, DocumentIngestor ingestor,
            ThreadBoundConnectionDataSource dataSource, String targetTable) {
        // The total is 1 and there is no directory to show.
        try (IngestProgress progress = new IngestProgress(1, null)) {
            ModelMessages.generalMsg(IngestMessages.format("INGEST_START", 1));
            progress.start();

            HashResult hashResult = hashFile(file);
            // A hash failure or an empty hash counts as FAILED and returns 0 without touching the
            // database.
            if (hashResult.failure() != null) {
                progress.record(file, FileOutcome.FAILED,
                        IngestMessages.format("HASH_COMPUTE_FAILED", file.getFileName()));
                ModelMessages.debugMsg(Throwables.getStackTraceAsString(hashResult.failure()));
                progress.finish();
                return 0;
            }

            if (hashResult.hash() == null || hashResult.hash().isBlank()) {
                progress.record(file, FileOutcome.FAILED,
                        IngestMessages.format("HASH_EMPTY", file.getFileName()));
                progress.finish();
                return 0;
            }

            FileProcessResult result = processHashedFile(new HashedFile(file, hashResult.hash()),
                    ingestor, dataSource, targetTable, progress);
            progress.recordResult(result.file().file(), result.outcome(), result.failure());
            progress.finish();

            return result.outcome() == FileOutcome.INGESTED ? 1 : 0;
        }
    }

    private boolean processSingleFile(Path file, DocumentIngestor ingestor, Connection conn,
            String targetTable) throws SQLException {
        HashResult hashResult = hashFile(file);
        if (hashResult.failure() != null) {
            reportHashFailure(file, hashResult.failure());
            return false;
        }
        if (hashResult.hash() == null || hashResult.hash().isBlank()) {
            reportEmptyHash(file);
            return false;
        }

        return processSingleFile(file, hashResult.hash(), ingestor, conn, targetTable);
    }

    private boolean processSingleFile(Path file, String docHash, DocumentIngestor ingestor,
            Connection conn, String targetTable) throws SQLException {
        // This is checked again because the directory loop calls this overload directly with
        // hashes from hashFiles.
        if (docHash == null || docHash.isBlank()) {
            reportEmptyHash(file);
            return false;
        }

        // Any stored vector with this hash means the content is already present under some path,
        // so the file is skipped.
        if (QueryUtils.getVectorCountByFileHash(conn, targetTable, docHash) > 0) {
            reportAlreadyIngested(file, targetTable);
            return false;
        }

        ModelMessages.verboseMsg(IngestMessages.format("START_SINGLE_FILE", file));
        ingestor.embedDocument(file, vectorMetadata(file, docHash));
        return true;
    }

    // Keeps the first file for each content hash; later files with identical content are skipped
    private List<HashedFile> removeDuplicateHashes(List<HashedFile> hashedFiles,
            IngestProgress progress) {
        Set<String> seenHashes = new HashSet<>();
        List<HashedFile> uniqueFiles = new ArrayList<>(hashedFiles.size());

        for (HashedFile hashedFile : hashedFiles) {
            // Set.add returns false for a repeated hash. Input order is walk order, so for two
            // identical copies the one walked first is kept.
            if (seenHashes.add(hashedFile.hash())) {
                uniqueFiles.add(hashedFile);
            } else {
                progress.record(hashedFile.file(), FileOutcome.ALREADY_INGESTED,
                        IngestMessages.get("DUPLICATE_CONTENT"));
            }
        }

        return uniqueFiles;
    }

    private int processHashedFilesInParallel(IngestProgress progress,
            List<HashedFile> hashedFiles, DocumentIngestor ingestor,
            ThreadBoundConnectionDataSource dataSource, String targetTable, int threadCount)
            throws IOException {
        // The empty case is handled before the thread check, so a thread count of 0 with no files
        // returns 0 without throwing.
        if (hashedFiles.isEmpty()) {
            progress.finish();
            return 0;
        }

        if (threadCount < 1) {
            throw new IllegalArgumentException("Thread count must be greater than zero");
        }

        // For example, 4 threads and 2 files give a pool of 2.
        int workerCount = Math.min(threadCount, hashedFiles.size());
        ExecutorService executor = Executors.newFixedThreadPool(workerCount);
        ExecutorCompletionService<FileProcessResult> completions =
                new ExecutorCompletionService<>(executor);
        // The map finds the file for a future whose get() throws, since there is no result to read
        // it from.
        Map<Future<FileProcessResult>, HashedFile> futures = new HashMap<>();

        try {
            // Every worker shares the same progress object and ingestor.
            for (HashedFile hashedFile : hashedFiles) {
                Future<FileProcessResult> future = completions.submit(() -> processHashedFile(
                        hashedFile, ingestor, dataSource, targetTable, progress));
                futures.put(future, hashedFile);
            }

            for (int i = 0; i < futures.size(); i++) {
                try {
                    // take() returns futures in completion order, not submission order.
                    Future<FileProcessResult> completed = completions.take();
                    try {
                        FileProcessResult result = completed.get();
                        progress.recordResult(result.file().file(), result.outcome(),
                                result.failure());
                    } catch (ExecutionException e) {
                        progress.recordResult(futures.get(completed).file(), FileOutcome.FAILED,
                                e.getCause());
                    }
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, running workers are cancelled, and the
                    // interrupt is reported as an IOException.
                    Thread.currentThread().interrupt();
                    executor.shutdownNow();
                    throw new IOException("Interrupted while ingesting files", e);
                }
            }

            progress.finish();
            // The count comes from the progress records, so duplicates and skipped files are not
            // counted.
            return progress.ingestedCount();
        } finally {
            // shutdown() refuses new tasks but does not wait for running ones.
            executor.shutdown();
        }
    }

    // Ingests one file on its own connection, bound to the current thread, and commits or rolls back
    private FileProcessResult processHashedFile(HashedFile hashedFile, DocumentIngestor ingestor,
            ThreadBoundConnectionDataSource dataSource, String targetTable,
            IngestProgress progress) {
        Connection workerConnection = null;
        try {
            workerConnection = dataSource.getConnection();
            // With auto-commit off, the hash check, the embedding writes and the commit form one
            // transaction per file.
            workerConnection.setAutoCommit(false);

            // The scope stays open through the commit and is closed before the connection is
            // closed in finally.
            try (ThreadBoundConnectionDataSource.ConnectionScope ignored = dataSource.bind(workerConnection)) {
                // Duplicates within the batch were removed earlier, so no two workers check the
                // same hash.
                if (QueryUtils.getVectorCountByFileHash(workerConnection, targetTable,
                        hashedFile.hash()) > 0) {
                    // Rolling back ends the read-only transaction before the connection is closed.
                    workerConnection.rollback();
                    return new FileProcessResult(hashedFile, FileOutcome.ALREADY_INGESTED, null);
                }

                progress.preparingDocument(hashedFile.file());
                ingestor.embedDocument(hashedFile.file(),
                        vectorMetadata(hashedFile.file(), hashedFile.hash()),
                        progress.embeddingProgressConsumer(hashedFile.file()));
                workerConnection.commit();

                return new FileProcessResult(hashedFile, FileOutcome.INGESTED, null);
            }
        } catch (Exception e) {
            if (workerConnection != null) {
                // Rollback errors are only logged, so the result keeps the original failure.
                rollbackQuietly(workerConnection);
            }

            return new FileProcessResult(hashedFile, FileOutcome.FAILED, e);
        } finally {
            if (workerConnection != null) {
                try {
                    workerConnection.close();
                } catch (SQLException e) {
                    ModelMessages.debugMsg(Throwables.getStackTraceAsString(e));
                }
            }
        }
    }

    private List<HashedFile> hashFiles(List<Path> files, int threadCount, IngestProgress progress)
            throws IOException {
        if (files.isEmpty()) {
            return List.of();
        }

        if (threadCount < 1) {
            throw new IllegalArgumentException("Thread count must be greater than zero");
        }

        // For example, 8 threads and 3 files give a pool of 3.
        int workerCount = Math.min(threadCount, files.size());
        ExecutorService executor = Executors.newFixedThreadPool(workerCount);
        List<Future<HashResult>> futures = new ArrayList<>(files.size());
        List<HashedFile> hashedFiles = new ArrayList<>(files.size());

        try {
            for (Path file : files) {
                futures.add(executor.submit(() -> hashFile(file)));
            }

            // Results are read in submission order, so the output keeps walk order. Duplicate
            // removal relies on this order to decide which copy is kept.
            for (int i = 0; i < futures.size(); i++) {
                HashResult hashResult;
                try {
                    hashResult = futures.get(i).get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    executor.shutdownNow();
                    throw new IOException("Interrupted while hashing files", e);
                } catch (ExecutionException e) {
                    progress.record(files.get(i), FileOutcome.FAILED,
                            IngestMessages.format("HASH_COMPUTE_FAILED", files.get(i).getFileName()));
                    ModelMessages.debugMsg(Throwables.getStackTraceAsString(e.getCause()));
                    continue;
                }

                // Files whose hash fails or is blank are recorded as FAILED and left out of the
                // returned list.
                if (hashResult.failure() != null) {
                    progress.record(hashResult.file(), FileOutcome.FAILED,
                            IngestMessages.format("HASH_COMPUTE_FAILED", hashResult.file().getFileName()));
                    ModelMessages.debugMsg(Throwables.getStackTraceAsString(hashResult.failure()));
                } else if (hashResult.hash() == null || hashResult.hash().isBlank()) {
                    progress.record(hashResult.file(), FileOutcome.FAILED,
                            IngestMessages.format("HASH_EMPTY", hashResult.file().getFileName()));
                } else {
                    hashedFiles.add(new HashedFile(hashResult.file(), hashResult.hash()));
                }
            }

            return hashedFiles;
        } finally {
            executor.shutdown();
        }
    }

    /**
     * This never throws an Exception: exactly one of hash and failure is set in the result.
     */
    private static HashResult hashFile(Path file) {
        try {
            return new HashResult(file, DocumentHashUtils.computeSha256(file), null);
        } catch (Exception e) {
            return new HashResult(file, null, e);
        }
    }

    private static void reportHashFailure(Path file, Throwable failure) {
        ModelMessages.errorMsg(IngestMessages.format("HASH_COMPUTE_FAILED", file.getFileName().toString()));
        ModelMessages.debugMsg(Throwables.getStackTraceAsString(failure));
    }

    private static void reportEmptyHash(Path file) {
        ModelMessages.errorMsg(IngestMessages.format("HASH_EMPTY", file.getFileName().toString()));
    }

    private static void reportAlreadyIngested(Path file, String targetTable) {
        ModelMessages.errorMsg(IngestMessages.format("PATH_ALREADY_INGESTED",
                file.getFileName().toString(), targetTable));
    }

    private static void reportFileFailure(Path file, Throwable failure) {
        String detail = failure == null || failure.getMessage() == null ? "unknown error"
                : failure.getMessage();
        ModelMessages.errorMsg(
                IngestMessages.format("FILE_INGEST_FAILED", file.getFileName().toString(), detail));
        if (failure != null) {
            ModelMessages.debugMsg(Throwables.getStackTraceAsString(failure));
        }
    }

    /**
     * The hash is the non-blank SHA-256 string returned by DocumentHashUtils.
     */
    private record HashedFile(Path file, String hash) {}

    private record HashResult(Path file, String hash, Exception failure) {}

    enum FileOutcome {
        INGESTED, ALREADY_INGESTED, FAILED
    }

    private record FileProcessResult(HashedFile file, FileOutcome outcome, Throwable failure) {}

    private static Map<String, Object> vectorMetadata(Path file, String docHash) {
        // LinkedHashMap keeps the keys in insertion order.
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("file_name", file.getFileName().toString());
        // The path is absolute and normalized. For example, "docs/../docs/a.pdf" run from "/work"
        // becomes "/work/docs/a.pdf".
        metadata.put("file_path", file.toAbsolutePath().normalize().toString());
        // This is the same hash that the skip check looks up before ingesting.
        metadata.put("file_hash", docHash);
        return metadata;
    }

    private static void rollbackQuietly(Connection conn) {
        try {
            conn.rollback();
        } catch (SQLException rollbackError) {
            ModelMessages.debugMsg(Throwables.getStackTraceAsString(rollbackError));
        }
    }

    private static EmbeddingProvider resolveEmbeddingProvider(
            EmbeddingModelConfig embeddingModelConfig) {
        // A config whose provider cannot be resolved fails with IllegalArgumentException, which
        // run reports with a stack trace.
        return EmbeddingProvider.fromModelConfig(embeddingModelConfig)
                .orElseThrow(() -> new IllegalArgumentException(
                        IngestMessages.get("UNSUPPORTED_EMBEDDING_MODEL_PROVIDER")));
    }
}
