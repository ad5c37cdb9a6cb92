package oracle.dbtools.raptor.newscriptrunner.commands.show;

/**
 * Marks a show command left out of both "show all" and "show all+".
 */
public interface IShowAllNeither {
}
