/*
 * Describes one byte range of a source file that is moved as a unit, with its target name, an MD5
 * computed on request and a transfer flag. A chunk spanning the whole file defers to its FileInfo
 * for its name, hash and stream. A partial chunk asks the source location for a hash and a stream
 * over just its offset and size. calculateMd5 must run before getMd5, csvRow or asJson can report
 * a hash.
 */
package oracle.dbtools.transfer.file;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.transfer.utility.MD5;
import oracle.dbtools.util.Logger;

public class FileChunk {
    
    private FileInfo fileInfo;
    private String name;
    String targetDir;
    private long offset;
    private long size;
    private MD5 md5;
    private boolean transferred;
    private boolean chunkCheckRequested;
    
    public FileChunk(FileInfo fileInfo, String name, String targetDir, long offset, long size) {
        Logger.fine(getClass(), fileInfo + ", " + name + ", " + offset + ", " + size);
        this.fileInfo = fileInfo;
        this.name = name;
        this.targetDir = targetDir;
        this.offset = offset;
        this.size = size;
        md5 = null;
    }   
    
    public String getName() {
        // A chunk covering the whole file keeps the file's own name instead of the suffixed chunk
        // name.
        if (isCompleteFile()) {
            return this.fileInfo.getPath().getFileName().toString();            
        }
        return name;
    }
    
    public String getTargetPath() {
        // The parts are joined with no separator, so targetDir must already end in one; for
        // example "out/" and "a.csv" give "out/a.csv".
        return this.targetDir + getName();
    }
    
    public String getMd5() {
        return null == md5 ? null : md5.getValue();
    }
    
    public void calculateMd5() {
        // Computed at most once; later calls keep the first value.
        if (null == md5) {
            if (isCompleteFile()) {
                md5 = new MD5(this.fileInfo.getMd5());            
            }
            else {
                md5 = this.fileInfo.getSourceLocation().getMd5(this.fileInfo.getPath(), this.offset, this.size);
            }
        }         
    }
    
    public boolean isTransferred() {
        return transferred;
    }

    public void setTransferred(boolean transferred) {
        this.transferred = transferred;
    }

    public InputStream asInputStream() throws IOException {
        if (isCompleteFile()) {
            return fileInfo.asInputStream();
        }
        return this.fileInfo.getSourceLocation().asInputStream(this.fileInfo.getPath(), offset, size);
    }
    
    public static String csvHeader() {
        return "Name,Offset,Size,md5";        
    }
    
    /**
     * Uses the stored chunk name even for a whole-file chunk, and a hash not yet calculated is
     * written as the quoted text null.
     */
    public String csvRow() {
        return new StringBuilder()
            .append('"').append(this.name).append('"')
            .append(',').append(this.offset)
            .append(',').append(this.size)
            .append(',').append('"').append(null == this.md5 ? null : md5.getValue()).append('"')
            .toString();
    }
    
    public String asJson() {
        StringBuilder sb = new StringBuilder();
        sb
            .append('{')
            .append("\"name\":\"").append(this.name).append('\"')
            .append(',').append("\"offset\":").append(this.offset)
            .append(',').append("\"size\":").append(this.size)
            .append(',').append("\"md5\":\"").append(null == this.md5 ? "" : md5.getValue()).append('\"')
            .append('}')
            ;
        return sb.toString();
    }

    public long getSize() {
        return size;
    }
    
    private boolean isCompleteFile() {
        // True only for a chunk that starts at zero and is as long as the file, for example offset
        // 0 and size 5 for a 5-byte file.
        return this.offset == 0 && this.size == this.fileInfo.getLength();
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public void setChunkCheckRequested(boolean b) {
        this.chunkCheckRequested = b;        
    }
    
    public boolean isChunkCheckRequested() {
        return this.chunkCheckRequested;
    }
   
}
