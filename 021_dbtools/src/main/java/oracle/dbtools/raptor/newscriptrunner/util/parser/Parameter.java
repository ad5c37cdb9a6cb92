package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * A positional attribute: parameters are filled in the order they were added to the type.
 *
 * @param <T> The type of the attribute
 */
public interface Parameter<T> extends Attribute<T> {
}
