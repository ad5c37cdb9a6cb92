package oracle.dbtools.raptor.newscriptrunner.commands.show;

/**
 * Marks a show command whose report starts on a new line, so that in a combined show it is not
 * run onto the previous report.
 */
public interface IShowPrefixNameNewline {
}
