/*
 * Represents one source file to transfer: where it lives, where it goes, its length and MD5, and
 * how it splits into chunks. Length, MD5 and the chunk list are each worked out on first use and
 * then kept. So getFileChunks, getMd5 and the JSON and CSV output may read the file or its size
 * the first time they are called. Progress listeners are remembered here and handed to whichever
 * progress monitor is set, whether they were added before or after it.
 */
package oracle.dbtools.transfer.file;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.transfer.location.Location;
import oracle.dbtools.transfer.task.TransferTaskProgressListener;
import oracle.dbtools.transfer.task.TransferTaskProgressMonitor;
import oracle.dbtools.transfer.utility.MD5;
import oracle.dbtools.util.Logger;

public class FileInfo {

    private Path path;
    private Location sourceLocation;
    private Location targetLocation;
    private String targetDir;
    private List<FileChunk> fileChunks;
    private static long TEN_MB = 1024 * 1024 * 10;
    /**
     * Default chunk size of 10485760 bytes, used when getFileChunks builds the list. Because it is
     * public and mutable, a change affects only files whose chunks are not built yet.
     */
    public static long CHUNK_SIZE = TEN_MB;
    private MD5 md5;
    private boolean transferred;
    private long length;
    public static final char SUFFIX_SEPARATOR = '-';

    public FileInfo(Path path, Location sourceLocation, Location targetLocation, String targetDir) {
        Logger.info(this.getClass(), path.toString() + ", " + targetLocation);
        this.path = path;
        this.sourceLocation = sourceLocation;
        this.targetLocation = targetLocation;
        this.targetDir = targetDir;
        this.fileChunks = new ArrayList<FileChunk>();
        this.md5 = new MD5();
    }

    public Path getPath() {
        return path;
    }

    public Location getSourceLocation() {
        return sourceLocation;
    }

    public Location getTargetLocation() {
        return targetLocation;
    }

    public String getTargetDir() {
        return targetDir;
    }

    public long getLength() {
        // A zero length counts as unknown, so an empty file is measured again on every call.
        if (0 == length) {
            length = path.toFile().length();
        }
        return length;
    }

    public List<FileChunk> getFileChunks() {
        // Built on first request with the default size; if initFileChunks already ran, the
        // existing list is kept.
        if (fileChunks.isEmpty()) {
            initFileChunks(CHUNK_SIZE);
        }
        return fileChunks;
    }

    public void initFileChunks(long chunkSize) {        
        
        long length = this.getLength();
        // A negative size means one chunk that covers the whole file.
        if (chunkSize < 0) {
            chunkSize = length;
        }
        // Rounds up: a 25 MB file in 10 MB chunks gives 2 full chunks plus 1 for the remainder, so
        // 3.
        int chunkCount = (int)(length / chunkSize);
        if (length % chunkSize != 0) {
            ++chunkCount;
        }
        
        String prefix = this.path.getFileName().toString();
        
        for (int i = 0; i < chunkCount; ++i) {
            String name = prefix + getSuffix(i);
            long offset = chunkSize * i;
            long size = 0;
            // Every chunk except the last takes the full size; the last takes what is left, 5 MB
            // at offset 20 MB in that example.
            if (i < (chunkCount - 1)) {
                size = chunkSize;
            }
            else {
                size = length - offset;
            }
            // Appends without clearing the list, so a second call adds a second set of chunks.
            this.fileChunks.add(new FileChunk(this, name, this.targetDir, offset, size));
        }        
    }
    
    private String getSuffix(int i) {
        assert i < 15625;  // 15625 * 10MB is a LOT
        // so we only have to allow for a 4 character suffix
        char[] charSeq = new char[4];
        // we use '-' a separator
        charSeq[0] = SUFFIX_SEPARATOR;
        // Letters are written in base 25 from the last position back, and 15625 is 25 cubed, the
        // number of distinct three-letter suffixes; i = 27 gives 'c', then 'b', then 'a',
        // producing -abc.
        charSeq[3] = (char)('a' + i % 25);
        i = i / 25;
        charSeq[2] = (char)('a' + i % 25);
        i = i / 25;
        charSeq[1] = (char)('a' + i % 25);
        return new String(charSeq);
    }

    private static DecimalFormat df = new DecimalFormat("#0.0000");
    public String getMd5() {
        long start = System.nanoTime();
        if (this.md5.getValue() == null) {
            this.md5.calculate(this.getPath().toString());
        }
        // Elapsed time is logged on every call, including calls that only return the cached hash.
        double elapsed = (System.nanoTime() - start) / 1e9;
        Logger.info(this.getClass(), String.format("%s in %s seconds", this.md5.getValue(), df.format(elapsed)));
        return this.md5.getValue();
    }

    public boolean isTransferred() {
        return transferred;
    }

    public void setTransferred(boolean transferred) {
        this.transferred = transferred;
    }

    public static String csvHeader() {
        return "Name,Path,md5";
    }

    /**
     * Calling this may compute the whole-file MD5 first.
     */
    public String csvRow() {
        return new StringBuilder()
            .append('"').append(this.path.getFileName().toString()).append('"')
            .append(',').append('"').append(this.path.toString()).append('"')
            .append(',').append('"').append(getMd5()).append('"')
            .toString();
    }

    public String asJson() {
        StringBuilder sb = new StringBuilder();
        sb
            .append('{')
            .append("\"name\":\"").append(this.path.getFileName().toString()).append('\"')
            .append(',').append("\"path\":\"").append(this.path.toString()).append('\"')
            .append(',').append("\"targetDir\":\"").append(this.targetDir).append('\"')
            .append(',').append("\"transferred\":").append(this.transferred)
            .append(',').append("\"md5\":\"").append(getMd5()).append('\"')
            .append("\n").append(',').append("\"fileChunks\":[\n")
            ;
        String prefix = "    ";
        // Chunks are built here if they do not exist yet; each later entry starts with a leading
        // comma so the array stays valid.
        for (FileChunk chunk : this.getFileChunks()) {
            String[] lines = chunk.asJson().split("\n");
            for (String line : lines) {
                sb.append(prefix).append(line).append('\n');
            }
            prefix = "   ,";
        }
        sb.append("]}");
        return sb.toString();
    }

    public InputStream asInputStream() throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(path.toString()), 0xd);
    }
    
    private List<TransferTaskProgressListener> listeners = new ArrayList<TransferTaskProgressListener>();
    private TransferTaskProgressMonitor progressMonitor;        
    public void addListener(TransferTaskProgressListener listener) {
        // The local list skips duplicates, but the listener is still passed to the current monitor
        // on each call.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);            
        }
        if (this.progressMonitor != null) {
            this.progressMonitor.addListener(listener);  
        }
        
    }

    public void removeListener(TransferTaskProgressListener listener) {
        this.listeners.remove(listener);
        if (this.progressMonitor != null) {
            this.progressMonitor.removeListener(listener);  
        }        
    }

    public TransferTaskProgressMonitor getProgressMonitor() {
        return progressMonitor;
    }

    public void setProgressMonitor(TransferTaskProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
        if (progressMonitor != null) {
            // Listeners added before this monitor existed are registered now; an earlier monitor
            // keeps the ones it already had.
            for (TransferTaskProgressListener listener : listeners) {
                progressMonitor.addListener(listener);
            }
        }
    }
    
}
