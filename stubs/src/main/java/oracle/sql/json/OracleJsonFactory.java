// Stand-in for the maker's driver JSON factory; the text parser is backed by Jackson.
package oracle.sql.json;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

public class OracleJsonFactory {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public OracleJsonFactory() {
    }

    public OracleJsonParser createJsonTextParser(Reader reader) {
        try {
            return new TextParser(MAPPER.getFactory().createParser(reader));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public OracleJsonValue createString(String value) {
        return new NodeValue(JsonNodeFactory.instance.textNode(value));
    }

    public OracleJsonValue createDecimal(BigDecimal value) {
        return new NodeValue(JsonNodeFactory.instance.numberNode(value));
    }

    /** A JSON value over a Jackson tree node. */
    static final class NodeValue implements OracleJsonValue {
        private final JsonNode node;

        NodeValue(JsonNode node) {
            this.node = node;
        }

        @Override
        public OracleJsonType getOracleJsonType() {
            switch (node.getNodeType()) {
            case OBJECT:
                return OracleJsonType.OBJECT;
            case ARRAY:
                return OracleJsonType.ARRAY;
            case STRING:
                return OracleJsonType.STRING;
            case NUMBER:
                return node.isFloatingPointNumber() && !node.isBigDecimal() ? OracleJsonType.DOUBLE : OracleJsonType.DECIMAL;
            case BOOLEAN:
                return node.booleanValue() ? OracleJsonType.TRUE : OracleJsonType.FALSE;
            default:
                return OracleJsonType.NULL;
            }
        }

        @Override
        public String toString() {
            return node.toString();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof NodeValue && ((NodeValue) o).node.equals(node);
        }

        @Override
        public int hashCode() {
            return node.hashCode();
        }
    }

    private static final class TextParser implements OracleJsonParser {
        private final JsonParser parser;
        private JsonToken peeked;

        TextParser(JsonParser parser) {
            this.parser = parser;
        }

        @Override
        public boolean hasNext() {
            try {
                if (peeked == null) {
                    peeked = parser.nextToken();
                }
                return peeked != null;
            } catch (IOException e) {
                // Malformed JSON text reaches the caller here as an UncheckedIOException wrapping
                // Jackson's error, unlike the driver's parser, which reports it as an
                // OracleJsonParsingException.
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public Event next() {
            if (!hasNext()) {
                throw new java.util.NoSuchElementException("end of JSON text");
            }
            JsonToken t = peeked;
            peeked = null;
            switch (t) {
            case START_OBJECT:
                return Event.START_OBJECT;
            case END_OBJECT:
                return Event.END_OBJECT;
            case START_ARRAY:
                return Event.START_ARRAY;
            case END_ARRAY:
                return Event.END_ARRAY;
            case FIELD_NAME:
                return Event.KEY_NAME;
            case VALUE_STRING:
                return Event.VALUE_STRING;
            case VALUE_NUMBER_INT:
                return Event.VALUE_DECIMAL;
            case VALUE_NUMBER_FLOAT:
                return Event.VALUE_DOUBLE;
            case VALUE_TRUE:
                return Event.VALUE_TRUE;
            case VALUE_FALSE:
                return Event.VALUE_FALSE;
            default:
                return Event.VALUE_NULL;
            }
        }

        @Override
        public OracleJsonValue getValue() {
            try {
                JsonNode node = MAPPER.readTree(parser);
                return new NodeValue(node == null ? JsonNodeFactory.instance.nullNode() : node);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public String getString() {
            try {
                return parser.getText();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void close() {
            try {
                parser.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
