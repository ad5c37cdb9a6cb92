package oracle.dbtools.raptor.newscriptrunner.util.transformer.datetime;

/**
 * A date and time such as {@code 2025-01-31T13:45:00} or {@code 2025-01-31 13:45:00}, or a plain
 * date such as {@code 2025-01-31}.
 */
public class SimpleDateTimeTransformer extends DateTransformer {

    public SimpleDateTimeTransformer() {
        // Longer patterns come first. Parsing returns at the first pattern that consumes the whole
        // text.
        super("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm", "yyyy-MM-dd");
    }
}
