// Stand-in for the maker's driver JSON pull parser.
package oracle.sql.json;

public interface OracleJsonParser extends AutoCloseable {

    enum Event {
        START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, KEY_NAME, VALUE_STRING, VALUE_DECIMAL, VALUE_DOUBLE,
        VALUE_TRUE, VALUE_FALSE, VALUE_NULL
    }

    boolean hasNext();

    /** Moves to the next event; an error in the text throws. */
    Event next();

    /** The value at the current event; at a start event the whole object or array (the parser then stands after its end). */
    OracleJsonValue getValue();

    String getString();

    @Override
    void close();
}
