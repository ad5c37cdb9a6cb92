/*
 * Lists the files to send, connects to the target, and repeats pre-processing, copying and
 * post-processing until post-processing succeeds. A restart request from post-processing clears
 * the transferred flags and runs the loop once more; a second request fails the task. The target
 * is disconnected on every exit path, and I/O failures become TaskException.
 */
package oracle.dbtools.transfer.task;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.StandardCopyOption;
import java.util.List;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskRunMode;
import oracle.dbtools.raptor.backgroundTask.RaptorTask;
import oracle.dbtools.raptor.backgroundTask.TaskException;
import oracle.dbtools.transfer.file.FileInfo;
import oracle.dbtools.transfer.file.FileSet;
import oracle.dbtools.transfer.location.Location;
import oracle.dbtools.util.Logger;

/**
 * Copies the files of a set from their location into a directory of the target location, file by
 * file, then lets the target check what it received; a restart request from that check runs the
 * copy again once.
 */
public class TransferTask extends RaptorTask<Void> {

    private final FileSet fileSet;
    private final Location targetLocation;
    private final String targetDir;

    public TransferTask(String name, IRaptorTaskRunMode mode, FileSet fileSet, Location targetLocation, String targetDir) {
        super(name, false, mode);
        this.fileSet = fileSet;
        this.targetLocation = targetLocation;
        this.targetDir = targetDir;
    }

    public FileSet getFileSet() {
        return fileSet;
    }

    public Location getTargetLocation() {
        return targetLocation;
    }

    public String getTargetDir() {
        return targetDir;
    }

    @Override
    protected Void doWork() throws TaskException {
        // Identifies this transfer in the pre- and post-processing calls and in the restart log;
        // without a descriptor it falls back to the current time in milliseconds.
        String transferId = getDescriptor() != null ? getDescriptor().getName() : String.valueOf(System.currentTimeMillis());
        try {
            // The list is built before connecting and reused on every attempt, so the transferred
            // flags carry over between passes.
            List<FileInfo> fileInfos = fileSet.getFileInfos(targetLocation, targetDir);
            targetLocation.connect();
            try {
                for (int attempt = 0;; attempt++) {
                    // If pre-processing returns false, the copy is skipped but post-processing
                    // still runs.
                    if (targetLocation.doPreProcessing(transferId, fileInfos, targetDir)) {
                        copyAll(fileInfos);
                    }
                    try {
                        targetLocation.doPostProcessing(transferId, fileInfos, targetDir);
                        break;
                    } catch (TransferRestartRequest restart) {
                        // Only attempt 0 may restart, so files are copied in at most two passes.
                        if (attempt > 0) {
                            throw new TaskException(restart);
                        }
                        Logger.info(getClass(), "restart " + transferId);
                        // Without this reset, copyAll would skip every file already sent, and the
                        // second pass would copy nothing.
                        for (FileInfo info : fileInfos) {
                            info.setTransferred(false);
                        }
                    }
                }
            } finally {
                // Runs after success, after TaskException and after IOException alike.
                targetLocation.disconnect();
            }
        } catch (IOException e) {
            // IOExceptions include those raised by proceedOrStop when the task cannot proceed.
            throw new TaskException(e);
        }
        return null;
    }

    private void copyAll(List<FileInfo> fileInfos) throws IOException {
        for (FileInfo info : fileInfos) {
            // Files flagged as sent are skipped.
            if (info.isTransferred()) {
                continue;
            }
            // The check runs before each file, so a stop takes effect between files, not during a
            // copy.
            proceedOrStop();
            // Only the file name is kept; for example, targetDir "in" and path /tmp/a.csv give
            // "in/a.csv", while a null or empty targetDir gives "a.csv".
            String target = targetDir == null || targetDir.isEmpty() ? info.getPath().getFileName().toString()
                    : targetDir + "/" + info.getPath().getFileName();
            try (InputStream in = info.asInputStream()) {
                targetLocation.copy(in, target, info.getProgressMonitor(), StandardCopyOption.REPLACE_EXISTING);
            }
            // The flag is set only after copy returns, so a file whose copy threw stays unsent.
            info.setTransferred(true);
        }
    }

    private void proceedOrStop() throws IOException {
        try {
            getRaptorTaskProgressUpdater().checkCanProceed();
        } catch (java.util.concurrent.ExecutionException e) {
            // Wraps the cause, or the exception itself when there is no cause, so that doWork
            // reports it as a TaskException.
            throw new IOException(e.getCause() != null ? e.getCause() : e);
        }
    }
}
