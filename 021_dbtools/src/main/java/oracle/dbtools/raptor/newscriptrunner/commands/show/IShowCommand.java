package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * One "show &lt;alias&gt;" report. Implementations are found by ShowRegistry: the built-in ones of
 * this package, and every registered command listener that also implements this interface.
 */
public interface IShowCommand {

    /**
     * The words after SHOW that ask for this report, in lower case.
     */
    String[] getShowAliases();

    /**
     * Writes the report; false when it did not handle the command.
     */
    boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    /**
     * True when the report needs a connection; without one it is not run.
     */
    boolean needsDatabase();

    /**
     * True when "show all" includes the report.
     */
    boolean inShowAll();
}
