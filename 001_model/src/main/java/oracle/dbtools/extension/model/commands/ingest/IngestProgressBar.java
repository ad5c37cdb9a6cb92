/*
 * Combines per-file progress into one overall percentage and passes it with a label to a
 * PhaseProgressRenderer. This happens only in an interactive command-line console at least 40
 * columns wide. A completed file counts as 100 points, and each in-flight file adds its own
 * partial percent, held in activeFiles. The overall percent is that point total divided by the
 * file count. The mutating methods are synchronized so calls from several threads keep activeFiles
 * and activePercent in step. Once finish or close runs, closed stays true and later events are
 * ignored.
 */
package oracle.dbtools.extension.model.commands.ingest;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.extension.model.core.config.ModelConfig;
import oracle.dbtools.extension.model.messages.ModelMessages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.util.PhaseProgressRenderer;

/** Owns the rendered progress display for an ingest run. */
final class IngestProgressBar implements AutoCloseable {
    private final int total;
    /**
     * True only with a system console, a current context in command-line mode, and a console
     * reader reporting a width of at least 40.
     */
    private final boolean enabled;
    private final PhaseProgressRenderer renderer;
    /**
     * In-flight files mapped to their partial percent, from 5 while preparing up to 95 while
     * embedding; activePercent is kept equal to the sum of these values.
     */
    private final Map<Path, Integer> activeFiles = new HashMap<>();
    private long activePercent;
    private int completed;
    private String singleFileStage = IngestMessages.get("PROGRESS_PREPARING");
    private boolean closed;

    IngestProgressBar(int total) {
        this.total = total;
        ScriptRunnerContext context = ModelConfig.getCurrentContext();
        this.enabled = System.console() != null
                && context != null
                && context.isCommandLine()
                && context.getSQLPlusConsoleReader() != null
                && context.getSQLPlusConsoleReader().getWidth() >= 40;
        // No renderer exists when the display is disabled or there are no files; 100 steps let
        // update take the overall percent directly.
        this.renderer = enabled && total > 0
                ? PhaseProgressRenderer.builder(context)
                        .prefix(IngestMessages.get("PROGRESS_PREFIX"))
                        .totalSteps(100)
                        .fitToTerminal(true)
                        .lineConsumer(ModelMessages::progressMsg)
                        .build()
                : null;
    }

    boolean isEnabled() {
        return enabled;
    }

    boolean tracksEmbedding() {
        return enabled && total > 0;
    }

    synchronized void start() {
        redraw();
    }

    synchronized void preparingDocument(Path file) {
        if (closed || !tracksEmbedding()) {
            return;
        }
        // putIfAbsent stops a repeated preparing event for the same file from adding its 5 points
        // twice.
        if (activeFiles.putIfAbsent(file, 5) == null) {
            activePercent += 5L;
        }
        // In a single-file run the label shows the current stage instead of a file count.
        if (total == 1) {
            singleFileStage = IngestMessages.get("PROGRESS_PARSING");
        }
        redraw();
    }

    synchronized void embeddingProgress(Path file, int completedSegments, int totalSegments) {
        Integer previousPercent = activeFiles.get(file);
        // Ignores files never announced by preparingDocument and zero segment totals, which would
        // otherwise divide by zero below.
        if (closed || !tracksEmbedding() || totalSegments <= 0 || previousPercent == null) {
            return;
        }
        // Embedding maps to 10 to 95 percent; for example 3 of 10 segments gives 10 + 255/10 = 35.
        // Math.max keeps a file's share from moving backwards.
        int percent = Math.max(previousPercent,
                10 + (int) (85L * completedSegments / totalSegments));
        activeFiles.put(file, percent);
        // Adding only the change keeps activePercent equal to the sum of the map's values.
        activePercent += percent - previousPercent;
        if (total == 1) {
            singleFileStage = completedSegments == totalSegments
                    ? IngestMessages.get("PROGRESS_STORING")
                    : IngestMessages.format("PROGRESS_EMBEDDING", completedSegments, totalSegments);
        }
        redraw();
    }

    synchronized void completedFile(Path file, int completed) {
        // The file's partial share is removed because completed now counts it as a full 100.
        Integer previousPercent = activeFiles.remove(file);
        if (previousPercent != null) {
            this.activePercent -= previousPercent;
        }
        // Takes the caller's running count rather than incrementing, so the bar mirrors
        // IngestProgress exactly.
        this.completed = completed;
        redraw();
    }

    private void redraw() {
        if (closed || !enabled || total <= 0) {
            return;
        }
        renderer.update(progressPercent(), progressLabel());
    }

    private int progressPercent() {
        // With 4 files, 1 completed and one at 35 percent: (100 + 35) / 4 = 33 percent.
        return total == 0 ? 100 : (int) ((100L * completed + activePercent) / total);
    }

    private String progressLabel() {
        return total == 1 && completed == 0
                ? singleFileStage
                : IngestMessages.format("PROGRESS_FILE_COUNT", completed, total);
    }

    /**
     * Finish ends the display through finishProgress, while close uses clearProgress; whichever
     * runs first does the output work, and the other only resets state.
     */
    synchronized void finish() {
        if (!closed && enabled && total > 0) {
            ModelMessages.finishProgress();
            renderer.close();
        }
        closed = true;
        activeFiles.clear();
        activePercent = 0L;
    }

    @Override
    public synchronized void close() {
        if (!closed && enabled) {
            ModelMessages.clearProgress();
            // The renderer can be null here when the display is enabled but the file total is
            // zero.
            if (renderer != null) {
                renderer.close();
            }
        }
        closed = true;
        activeFiles.clear();
        activePercent = 0L;
    }
}
