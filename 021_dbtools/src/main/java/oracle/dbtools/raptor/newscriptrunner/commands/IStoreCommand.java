package oracle.dbtools.raptor.newscriptrunner.commands;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A setting written out by STORE SET: gives the command that sets it back to its current value.
 */
public interface IStoreCommand {

    /**
     * The command restoring the current value, or null when there is nothing to store.
     */
    String getStoreCommand(ScriptRunnerContext ctx);
}
