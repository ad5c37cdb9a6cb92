package oracle.dbtools.extension.rcv.exceptions;

import java.nio.file.Path;

import oracle.dbtools.extension.rcv.commands.RcvMessages;

/**
 * A file changed after we computed its hash
 */
public class FileChangedException extends FleetAgentException {


    /**
     * The file
     */
    private final Path file;


    /**
     * The original hash we computed
     */
    private final String expectedFileHash;


    /**
     * A constructor
     *
     * @param file             the file
     * @param expectedFileHash the hash that was computed for the file originally
     */
    public FileChangedException(Path file, String expectedFileHash) {
        // The message is built from the absolute path, so a relative path given here is reported
        // as its full location. A null file fails here with a NullPointerException.
        super(ErrorCode.FILE_CHANGED_EXCEPTION,
                RcvMessages.format("FILE_CHANGED", file.toAbsolutePath().toString()));
        // Only the path and the expected hash are stored; the hash found later is not carried by
        // this exception.
        this.file = file;
        this.expectedFileHash = expectedFileHash;
    }


    /**
     * Returns the file
     *
     * @return the file
     */
    public Path getFile() {
        return file;
    }


    /**
     * Returns the expected hash of the file
     *
     * @return the expected hash for the file
     */
    public String getExpectedFileHash() {
        return expectedFileHash;
    }

}
