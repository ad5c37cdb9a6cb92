package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * Identifier of a type, attribute or rule. Usually implemented by an enum, whose constant name
 * then serves as the name and the help id.
 */
public interface Id {

    /**
     * The name the user types; defaults to the identifier's string form (the enum constant name).
     */
    default String getName() {
        // For an enum this is the constant name, so the typed name follows its spelling.
        return toString();
    }

    /**
     * The key of the help text; defaults to the upper-cased name.
     */
    default String getHelpId() {
        // Derived from getName, so overriding getName also changes the default help id.
        return getName().toUpperCase();
    }
}
