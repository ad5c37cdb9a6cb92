package oracle.dbtools.raptor.liquibase.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import oracle.dbtools.raptor.liquibase.core.ActiveCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * State shared by the liquibase extension for the command being run: the shell context, the
 * active command and the errors collected while it runs (one per file or source).
 */
public class SqlclConfig {

    @Getter
    @Setter
    private ScriptRunnerContext context;

    @Getter
    @Setter
    private ActiveCommand command;

    /**
     * Linked, so errors list in the order their files were first recorded.
     */
    private final Map<String, Exception> errors = new LinkedHashMap<>();

    /** Records an error for a file; a later error for the same file replaces the earlier one. */
    public synchronized void addError(String file, Exception error) {
        // All errors without a file share one key, so only the last of them is kept.
        errors.put(file == null ? "" : file, error);
    }

    public synchronized Map<String, Exception> getAllErrors() {
        // Returns a copy, so callers can iterate outside the lock and cannot change the list.
        return new LinkedHashMap<>(errors);
    }

    public synchronized int getErrorCount() {
        return errors.size();
    }

    public synchronized void resetErrorList() {
        errors.clear();
    }
}
