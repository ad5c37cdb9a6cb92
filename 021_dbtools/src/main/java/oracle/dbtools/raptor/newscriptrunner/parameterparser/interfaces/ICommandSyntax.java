package oracle.dbtools.raptor.newscriptrunner.parameterparser.interfaces;

import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.parameterparser.parameter.StandardParameter;

/**
 * A command that describes its names and its parameters.
 */
public interface ICommandSyntax {

    /** The full command name. */
    String getCommandLongName();

    /** The shortest accepted abbreviation of the command name. */
    String getCommandShortName();

    /**
     * Parameters by sub-command and then by parameter name; null when the command has no model.
     */
    Map<String, Map<String, StandardParameter>> getCommandModel();
}
