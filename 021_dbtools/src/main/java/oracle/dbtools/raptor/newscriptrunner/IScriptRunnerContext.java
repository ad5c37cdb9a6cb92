package oracle.dbtools.raptor.newscriptrunner;

/**
 * The context a script runs in, as seen by code that must not depend on the concrete
 * {@link ScriptRunnerContext}.
 */
public interface IScriptRunnerContext {

    Object getProperty(String key);

    void putProperty(String key, Object value);
}
