package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * A group of options and parameters defined once and added to several types with
 * {@link TypeBuilder#with(AttributeContainer)}.
 */
public interface Share extends AttributeContainer {
}
