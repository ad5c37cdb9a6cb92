package oracle.dbtools.raptor.newscriptrunner.util.transformer.basic;

/**
 * Comma-separated text as a list of trimmed strings.
 */
public class StringList extends TypedList<String> {

    public StringList() {
        // Elements are kept as text; TypedList does the splitting and trimming.
        super(PrimitiveTransformers.get(String.class));
    }
}
