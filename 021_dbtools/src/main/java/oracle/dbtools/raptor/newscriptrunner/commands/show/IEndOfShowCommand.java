package oracle.dbtools.raptor.newscriptrunner.commands.show;

/**
 * Marks a show command that takes the rest of the line as its own argument (e.g. "show parameter
 * sga"), so nothing after its alias is taken as another show request.
 */
public interface IEndOfShowCommand {
}
