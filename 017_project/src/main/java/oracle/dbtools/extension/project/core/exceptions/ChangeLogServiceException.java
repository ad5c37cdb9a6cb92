package oracle.dbtools.extension.project.core.exceptions;

import java.nio.file.Path;

import lombok.Generated;

public class ChangeLogServiceException extends Exception {

    private transient final Path path;

    public ChangeLogServiceException(final String aMessage, final Path aPath, final Throwable aThrowable) {
        super(aMessage, aThrowable);
        this.path = aPath;
    }

    public ChangeLogServiceException(final String aMessage, final Throwable aThrowable) {
        super(aMessage, aThrowable);
        this.path = null;
    }

    public ChangeLogServiceException(final String aMessage, final Path aPath) {
        super(aMessage);
        this.path = aPath;
    }

    public ChangeLogServiceException(final String aMessage) {
        super(aMessage);
        this.path = null;
    }

    public ChangeLogServiceException(final Throwable aThrowable) {
        super(aThrowable);
        this.path = null;
    }

    @Generated
    public Path getPath() { return this.path; }

}
