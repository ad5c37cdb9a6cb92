package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * Defines an arbitrarily-flagged attribute typically used when there are a number of optional arguments.
 *
 * @param <T> The type of the attribute
 */
public interface Option<T> extends Attribute<T> {

    /* @NonNull */
    Synonyms getSynonyms();

    /**
     * When true, the option counts by being present, and its value is a Boolean.
     */
    boolean isFlag();

    boolean isMultiValue();
}
