package oracle.dbtools.raptor.newscriptrunner;

/**
 * The command history of the shell, kept in the context under "sqlcl.ihistorycommand". Commands
 * run while it is disabled are not recorded.
 */
public interface ICommandHistory {

    boolean isDisabled();

    void setDisabled(boolean disabled);
}
