/*
 * Builds shell scripts from a bundled template, then reads back what they printed. Each template
 * line holding a placeholder gets the file list, chunk list, target directory or log file. One
 * command is then appended, which selects the action: preTransfer, postTransfer, signatureCheck or
 * md5sum_check. evaluate parses PASSED and CHECK_CHUNK lines from the script's stdout and updates
 * the matching FileInfo or FileChunk through maps keyed by name. The chunk check script lists only
 * chunks whose check flag is set, such as those flagged by a prior evaluate.
 */
package oracle.dbtools.transfer.validation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.transfer.file.FileChunk;
import oracle.dbtools.transfer.file.FileInfo;
import oracle.dbtools.transfer.task.TransferRestartRequest;
import oracle.dbtools.transfer.utility.ScriptOutput;
import oracle.dbtools.util.Logger;

public class DataFileScriptGenerator {

    private static final Class<?> clazz = DataFileScriptGenerator.class;

    private final static String SQUOTE = "'";
    private final static String LPAREN = "(";
    private final static String RPAREN = ")";
    private final static String SPACE = " ";
    private final static String EOL = "\n";

    /**
     * A template line is tested against these placeholders in this order, and only the first one
     * found on it is replaced.
     */
    private final static String SOURCE_FILES = "<SourceFiles>";
    private final static String SOURCE_CHUNK_FILES = "<SourceChunkFiles>";
    private final static String TARGET_DIR = "<TargetDir>";
    private final static String LOG_FILE = "<LogFile>";

    /**
     * The action name is appended after the filled template, so it becomes the script's last line.
     */
    public static String generatePreTransferScript(List<FileInfo> fileInfos, String targetDir, String logFile) {

        String shellScript = generateScript(fileInfos, targetDir, logFile);
        shellScript += "preTransfer\n";

        return shellScript;
    }

    public static String generatePostTransferScript(List<FileInfo> fileInfos, String targetDir, String logFile) {

        String shellScript = generateScript(fileInfos, targetDir, logFile);

        shellScript += "postTransfer\n";

        return shellScript;
    }

    public static String generateSignatureCheckScript(List<FileInfo> fileInfos, String targetDir, String logFile) {

        // Chunks are excluded here, so the chunk placeholder gets a single dummy entry instead of
        // the real chunk list.
        String shellScript = generateScript(fileInfos, targetDir, logFile, false, false);

        shellScript += "signatureCheck\n";

        return shellScript;
    }

    private static String generateScript(List<FileInfo> fileInfos, String targetDir, String logFile) {
        return generateScript(fileInfos, targetDir, logFile, true, false);
    }

    private static String generateScript(List<FileInfo> fileInfos, String targetDir, String logFile,
            boolean includeChunks, boolean chunkCheckRequested) {

        // If the template cannot be read, the error is logged and the text built so far is
        // returned. This may be empty, and callers still append their action line to it. A missing
        // resource makes InputStreamReader throw, which the catch handles.
        String shellScript = "";
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(DataFileScriptGenerator.class.getResourceAsStream("ShellScript.txt")));

            // The list values already end in EOL, so a line holding a list placeholder is followed
            // by one blank line once EOL is added below.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.contains(SOURCE_FILES)) {
                    shellScript += line.replace(SOURCE_FILES,
                            getSourceFileData(fileInfos));
                } else if (line.contains(SOURCE_CHUNK_FILES)) {
                    if (includeChunks) {
                        shellScript += line.replace(SOURCE_CHUNK_FILES,
                                getChunkFileData(fileInfos, chunkCheckRequested));
                    } else {
                        // placeholder entry so the script still gets a chunk list
                        shellScript += line.replace(SOURCE_CHUNK_FILES, "('dummy dummy')\n");
                    }
                } else if (line.contains(TARGET_DIR)) {
                    shellScript += line.replace(TARGET_DIR, targetDir);
                } else if (line.contains(LOG_FILE)) {
                    shellScript += line.replace(LOG_FILE, logFile);
                } else {
                    shellScript += line;
                }
                shellScript += EOL;
            }
        } catch (Exception e) {

            Logger.severe(clazz, "Unable to open script template file.", e);

        }

        return shellScript;
    }

    /**
     * Emits a parenthesised list with one quoted entry per file: name, MD5, chunk count, target
     * dir, whether it still needs transfer, and length. For example, an untransferred three-chunk
     * file gives 'a.dmp <md5> 3 /dir true 1024'. An empty list yields "(\n)\n".
     */
    private static CharSequence getSourceFileData(List<FileInfo> fileInfos) {
        StringBuilder buf = new StringBuilder();
        buf.append(LPAREN).append(EOL);
        for (FileInfo fileInfo : fileInfos) {
            buf.append(SQUOTE);
            buf.append(fileInfo.getPath().getFileName().toString());
            buf.append(SPACE).append(fileInfo.getMd5());
            buf.append(SPACE).append(fileInfo.getFileChunks().size());
            buf.append(SPACE).append(fileInfo.getTargetDir());
            // The flag is negated, so "true" means the file is not yet transferred.
            buf.append(SPACE).append(String.valueOf(!fileInfo.isTransferred()));
            buf.append(SPACE).append(fileInfo.getLength());
            buf.append(SQUOTE).append(EOL);
        }
        buf.append(RPAREN).append(EOL);
        return buf.toString();
    }

    /**
     * Formats elapsed seconds to four decimals, e.g. 1.5 becomes "1.5000".
     */
    private static DecimalFormat df = new DecimalFormat("#0.0000");

    private static final String PASS_TOKEN = "PASSED";
    private static final String CHECK_CHUNK_TOKEN = "CHECK_CHUNK";

    /**
     * These return codes are compared with result.rc in evaluate.
     */
    public static final int RESTART_REQUEST = 2;
    public static final int CHECK_CHUNK_REQUEST = 5;

    /**
     * In check mode, only chunks flagged for a check are listed, and each has its MD5 recalculated
     * first. Otherwise every chunk is listed with its stored MD5. The logged time includes any MD5
     * recalculation.
     */
    private static CharSequence getChunkFileData(List<FileInfo> fileInfos, boolean chunkCheckRequested) {
        StringBuilder buf = new StringBuilder();
        buf.append(LPAREN).append(EOL);
        long start = System.nanoTime();
        for (FileInfo fileInfo : fileInfos) {

            for (FileChunk chunk : fileInfo.getFileChunks()) {
                if (chunkCheckRequested) {
                    if (chunk.isChunkCheckRequested()) {
                        chunk.calculateMd5();
                        buf.append(SQUOTE);
                        buf.append(chunk.getName());
                        buf.append(SPACE).append(chunk.getMd5());
                        buf.append(SQUOTE).append(EOL);
                    }
                } else {
                    buf.append(SQUOTE);
                    buf.append(chunk.getName());
                    buf.append(SPACE).append(chunk.getMd5());
                    buf.append(SQUOTE).append(EOL);
                }
            }
        }
        // Converts nanoseconds to seconds, e.g. 2,500,000,000 ns gives 2.5.
        double elapsed = (System.nanoTime() - start) / 1000000000.0;
        Logger.info(DataFileScriptGenerator.class, df.format(elapsed) + " seconds");
        buf.append(RPAREN).append(EOL);
        return buf.toString();
    }

    /**
     * Applies the script's stdout to the given files and chunks, then decides the outcome from the
     * return code. The marks are applied even when an exception follows.
     */
    public static void evaluate(List<FileInfo> fileInfos, ScriptOutput result) throws IOException, TransferRestartRequest {

        Logger.fine(clazz, "result.stdout = \"" + result.stdout + "\"");
        Logger.fine(clazz, "result.stderr = \"" + result.stderr + "\"");
        Logger.fine(clazz, "result.rc = \"" + result.rc + "\""); 

        Map<String, FileInfo> fileMap = getMappedFileList(fileInfos);
        Map<String, FileChunk> chunkMap = getMappedChunkList(fileInfos);

        // A null stdout fails, but an empty one simply marks nothing.
        if (null == result.stdout) {
            throw new IOException("No stdout result to evaluate.");
        }

        BufferedReader logReader = new BufferedReader(new StringReader(result.stdout));

        String line = null;

        // All check flags are cleared first, so after this call only chunks named in this output's
        // CHECK_CHUNK lines are flagged.
        for (FileChunk chunk : chunkMap.values()) {
            chunk.setChunkCheckRequested(false);
        }
        while ((line = logReader.readLine()) != null) {
            // Any line starting with neither token is ignored.
            if ((!(line.startsWith(PASS_TOKEN))) && (!(line.startsWith(CHECK_CHUNK_TOKEN)))) {
                continue;
            }
            // A line must be exactly token and name, e.g. "PASSED a.dmp". A name containing a
            // space splits into more than two words and raises an IOException.
            String[] words = line.split(" ");
            if (words.length != 2) {
                throw new IOException("Invalid result log format: " + line);
            }
            String name = words[1];
            // File names are looked up before chunk names, so a name present in both maps is
            // treated as a file. A file-level line of either token marks the file and all its
            // chunks transferred.
            FileInfo fileInfo = fileMap.get(name);
            if (fileInfo != null) {
                fileInfo.setTransferred(true);
                for (FileChunk chunk : fileInfo.getFileChunks())
                    chunk.setTransferred(true);
            } else {
                FileChunk chunk = chunkMap.get(name);
                if (chunk == null)
                    throw new IOException("FileChunk not found: " + name);
                if (line.startsWith(PASS_TOKEN))
                    chunk.setTransferred(true);
                else if (line.startsWith(CHECK_CHUNK_TOKEN))
                    chunk.setChunkCheckRequested(true);
            }
        }
        // A return code of 2 requests a restart, and it takes precedence over the code checks
        // below.
        if (RESTART_REQUEST == result.rc) {
            throw new TransferRestartRequest();
        }
        // Codes 0 and 5 are success. Any other code, e.g. 1, throws with stderr as the message.
        if ((CHECK_CHUNK_REQUEST == result.rc) || (result.rc == 0))
            return;
        throw new IOException(result.stderr);
    }

    /**
     * Keys are bare file names without directories, so two files with the same name collide and
     * the later one wins.
     */
    public static Map<String, FileInfo> getMappedFileList(List<FileInfo> fileInfos) {
        Map<String, FileInfo> files = new HashMap<String, FileInfo>();
        for (FileInfo fileInfo : fileInfos) {
            files.put(fileInfo.getPath().getFileName().toString(), fileInfo);
        }
        return files;
    }

    /**
     * Chunk names are keyed across all files, so on a duplicate name the last chunk seen wins.
     */
    public static Map<String, FileChunk> getMappedChunkList(List<FileInfo> fileInfos) {

        Map<String, FileChunk> chunks = new HashMap<String, FileChunk>();

        for (FileInfo fileInfo : fileInfos) {
            for (FileChunk chunk : fileInfo.getFileChunks()) {
                chunks.put(chunk.getName(), chunk);
            }
        }
        return chunks;
    }

    /**
     * Lists only the chunks flagged for a check, with freshly recalculated MD5s. It then appends a
     * call to md5sum_check with the SourceChunkFiles argument.
     */
    public static String generateChunkCheckScript(List<FileInfo> fileInfos, String targetDir, String logFile) {

        String shellScript = generateScript(fileInfos, targetDir, logFile, true, true);

        shellScript += "md5sum_check SourceChunkFiles\n";

        return shellScript;
    }
}
