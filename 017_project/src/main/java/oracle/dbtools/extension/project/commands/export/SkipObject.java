package oracle.dbtools.extension.project.commands.export;

/**
 * Signal that this object should not be exported and that there should
 * be no notation of an error.
 */
public class SkipObject extends AssertionError {
    /**
     * Being an Error, this skips catch blocks that handle Exception and passes up to the handler
     * that skips the object.
     */
    public SkipObject(final String msg) {
        super(msg);
    }
}
