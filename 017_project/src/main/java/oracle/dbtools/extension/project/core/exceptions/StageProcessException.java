package oracle.dbtools.extension.project.core.exceptions;

import java.nio.file.Path;

import lombok.Generated;

public class StageProcessException extends Exception {

    private transient final Path path;

    public StageProcessException(final String aMessage, final Path aPath, final Throwable aThrowable) {
        super(aMessage, aThrowable);
        this.path = aPath;
    }

    public StageProcessException(final String aMessage, final Throwable aThrowable) {
        super(aMessage, aThrowable);
        this.path = null;
    }

    public StageProcessException(final String aMessage, final Path aPath) {
        super(aMessage);
        this.path = aPath;
    }

    public StageProcessException(final String aMessage) {
        super(aMessage);
        this.path = null;
    }

    public StageProcessException(final Throwable aThrowable) {
        super(aThrowable);
        this.path = null;
    }

    @Generated
    public Path getPath() { return this.path; }

}
