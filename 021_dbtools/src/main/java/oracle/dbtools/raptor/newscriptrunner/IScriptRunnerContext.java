package oracle.dbtools.raptor.newscriptrunner;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskProgressUpdater;

/**
 * The context a script runs in, as seen by code that must not depend on the concrete
 * {@link ScriptRunnerContext}.
 */
public interface IScriptRunnerContext {

    Object getProperty(String key);

    void putProperty(String key, Object value);

    /** Reports progress of (and lets the user cancel) a long running command; may be null. */
    IRaptorTaskProgressUpdater getTaskProgressUpdater();
}
