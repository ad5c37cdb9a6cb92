/*
 * Counts the outcome of each ingested file and turns it into a numbered progress line. Document
 * and embedding events are passed on to an IngestProgressBar that it creates for the same file
 * total. A caller builds it with the expected file count and calls start. For each file it then
 * reports preparingDocument, optional embedding progress through the returned consumer, and one
 * recordResult or record. Finish prints an elapsed-time summary, and close tears down the bar, so
 * the class fits a try-with-resources block.
 */
package oracle.dbtools.extension.model.commands.ingest;

import com.google.common.base.Throwables;

import java.nio.file.Path;
import java.util.function.BiConsumer;

import oracle.dbtools.extension.model.core.config.ModelConfig;
import oracle.dbtools.extension.model.messages.ModelMessages;

/** Tracks ingest completion and owns the rendered progress display. */
final class IngestProgress implements AutoCloseable {
    private final int total;
    private final Path directory;
    private final IngestProgressBar bar;
    /**
     * Nanosecond timestamp taken at construction; finish divides the elapsed nanoseconds by one
     * billion, so 2_500_000_000 ns is reported as 2.5 seconds.
     */
    private final long started = System.nanoTime();
    /**
     * The three outcome counters change only inside record, and their sum is the number of files
     * processed so far.
     */
    private int ingested;
    private int skipped;
    private int failed;

    IngestProgress(int total, Path directory) {
        this.total = total;
        this.directory = directory;
        this.bar = new IngestProgressBar(total);
    }

    int ingestedCount() {
        return ingested;
    }

    void preparingDocument(Path file) {
        this.bar.preparingDocument(file);
    }

    /**
     * Returns null when the bar does not track embedding (disabled or zero files), so callers must
     * accept a null consumer.
     */
    BiConsumer<Integer, Integer> embeddingProgressConsumer(Path file) {
        return this.bar.tracksEmbedding()
                ? (completedSegments, totalSegments) -> this.embeddingProgress(file, completedSegments, totalSegments)
                : null;
    }

    private void embeddingProgress(Path file, int completedSegments, int totalSegments) {
        this.bar.embeddingProgress(file, completedSegments, totalSegments);
    }

    void start() {
        this.bar.start();
    }

    /**
     * Only INGESTED writes the storage-committed verbose line; a throwable's message becomes the
     * detail, while its full stack trace goes only to debug output.
     */
    void recordResult(Path file, IngestCommand.FileOutcome outcome, Throwable e) {
        if (outcome == IngestCommand.FileOutcome.INGESTED) {
            ModelMessages.verboseMsg(IngestMessages.format("FILE_STORAGE_COMMITTED", file.getFileName()));
        }
        String detail = null;
        if (e != null) {
            detail = e.getMessage();
            ModelMessages.debugMsg(Throwables.getStackTraceAsString(e));
        }
        record(file, outcome, detail);
    }

    void record(Path file, IngestCommand.FileOutcome outcome, String detail) {
        // The name is relative to the directory when one was given, otherwise the bare file name;
        // control characters become spaces so a name containing a newline cannot split the
        // progress line.
        String name = (this.directory == null ? file.getFileName() : this.directory.relativize(file)).toString()
                .replaceAll("[\\p{Cntrl}]", " ");
        String message;
        switch (outcome) {
        case INGESTED:
            this.ingested++;
            message = IngestMessages.format("FILE_COMMITTED", name);
            break;
        case ALREADY_INGESTED:
            this.skipped++;
            message = IngestMessages.format("FILE_SKIPPED", name,
                    detail == null ? IngestMessages.get("ALREADY_INGESTED") : detail);
            break;
        case FAILED:
            this.failed++;
            message = IngestMessages.format("FILE_FAILED", name,
                    detail == null ? IngestMessages.get("UNKNOWN_ERROR") : detail);
            break;
        default:
            throw new IllegalStateException();
        }
        // The position uses the counters after this file's increment, so the third processed file
        // out of 10 shows 3 of 10.
        String line = IngestMessages.format("FILE_PROGRESS", this.ingested + this.skipped + this.failed, this.total,
                message);
        // Skips and failures always go to the error channel; successes are printed only when the
        // bar is off or verbose mode is on, since otherwise the bar already reports them.
        if (outcome == IngestCommand.FileOutcome.FAILED || outcome == IngestCommand.FileOutcome.ALREADY_INGESTED) {
            ModelMessages.errorMsg(line);
        } else if (!this.bar.isEnabled() || ModelConfig.isVerboseEnabled()) {
            ModelMessages.generalMsg(line);
        }
        // The bar receives the same processed count so its file counter matches the printed lines.
        this.bar.completedFile(file, this.ingested + this.skipped + this.failed);
    }

    void finish() {
        this.bar.finish();
        String message = IngestMessages.format("INGEST_SUMMARY", (System.nanoTime() - this.started) / 1_000_000_000D,
                this.ingested, this.skipped, this.failed);
        // A single failed file turns the whole summary into an error message.
        if (this.failed > 0) {
            ModelMessages.errorMsg(message);
        } else {
            ModelMessages.successMsg(message);
        }
    }

    @Override
    public void close() {
        this.bar.close();
    }
}
