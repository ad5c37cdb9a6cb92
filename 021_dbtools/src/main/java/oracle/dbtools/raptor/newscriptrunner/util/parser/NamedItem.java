package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.Optional;

/**
 * An identified, named part of a command definition that can be shown in help.
 */
public interface NamedItem {

    /**
     * The item's name and help id default from this id when not set.
     */
    Id getId();

    String getName();

    /** Empty when the item has no help text of its own. */
    Optional<String> getHelpId();

    /** How the item is written in a usage line. */
    Syntax getSyntax();
}
