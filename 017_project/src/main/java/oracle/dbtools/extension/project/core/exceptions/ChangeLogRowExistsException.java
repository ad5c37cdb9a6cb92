package oracle.dbtools.extension.project.core.exceptions;

import java.nio.file.Path;

import lombok.Generated;

public class ChangeLogRowExistsException extends Exception {

    private transient final Path path;

    public ChangeLogRowExistsException(final String aMessage, final Path aPath, final Throwable aThrowable) {
        super(aMessage, aThrowable);
        this.path = aPath;
    }

    public ChangeLogRowExistsException(final String aMessage, final Throwable aThrowable) {
        super(aMessage, aThrowable);
        this.path = null;
    }

    public ChangeLogRowExistsException(final String aMessage, final Path aPath) {
        super(aMessage);
        this.path = aPath;
    }

    public ChangeLogRowExistsException(final String aMessage) {
        super(aMessage);
        this.path = null;
    }

    public ChangeLogRowExistsException(final Throwable aThrowable) {
        super(aThrowable);
        this.path = null;
    }

    @Generated
    public Path getPath() { return this.path; }

}
