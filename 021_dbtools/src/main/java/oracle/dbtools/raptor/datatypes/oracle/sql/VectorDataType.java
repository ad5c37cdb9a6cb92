/*
 * Converts Oracle VECTOR column values between driver VECTOR objects, Java arrays and bracketed
 * text. The constructor reads the element format, the storage kind and the dimension once from the
 * column's vector info. Values going out are rendered as text by renderVectorJson for display and
 * marshalling. Values coming in are rebuilt in one of two ways: from Java arrays through
 * customInternalValue, or from streamed text through the sequence startDataValue, bodyDataValue,
 * optional startNestedArray/endNestedArray for sparse input, then endDataValue or abortDataValue.
 * A per-thread VectorParseState carries the partly parsed value between those calls and is removed
 * when parsing finishes or fails.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.DataTypeIllegalArgumentException;
import oracle.dbtools.raptor.datatypes.DataTypeMarshallingException;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.EncodeAs;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.StringType;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.dbtools.raptor.datatypes.impl.DataValueInternal;
import oracle.dbtools.raptor.datatypes.marshal.DataValueMarshalHandler;
import oracle.dbtools.raptor.datatypes.util.StringValue;
import oracle.jdbc.OracleType;
import oracle.jdbc.OracleTypes;
import oracle.sql.VECTOR;

import org.xml.sax.SAXException;

/**
 * Each instance is fixed to one column shape (format, dense or sparse, dimension), so the same
 * text can produce different VECTOR kinds depending on the metadata it was built from.
 */
public class VectorDataType extends Datum {
    /**
     * Lets startNestedArray and endNestedArray, which receive no NamedValue, reach the state that
     * startDataValue also returned as the value's payload; the identity checks elsewhere compare
     * against that same object.
     */
    private final ThreadLocal<VectorParseState> currentParseState = new ThreadLocal<VectorParseState>();
    private static final String DENSE_STORAGE = "DENSE";
    private static final String SPARSE_STORAGE = "SPARSE";
    /**
     * An OracleTypes vector code that selects the element kind for building and the conversion
     * path for parsed numbers.
     */
    private final int format;
    /**
     * Held trimmed and upper-cased, so " sparse " counts as sparse; any value other than SPARSE,
     * or a missing one, means dense parsing.
     */
    private final String storageType;
    /**
     * Positive dimension from metadata, or null; used as the sparse length when the payload leaves
     * it out.
     */
    private final Integer dimension;

    protected VectorDataType(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
        Map<String, Object> vectorInfo = typeMetadata.get_vector_info();
        // Only an Integer FORMAT entry is used; a Long or a String there falls back to
        // defaultFormat.
        this.format = vectorInfo != null && vectorInfo.get("FORMAT") instanceof Integer ? (Integer) vectorInfo.get("FORMAT") : defaultFormat(typeMetadata);
        this.storageType = vectorInfo != null && vectorInfo.get("Storage_type") instanceof String ?
                ((String) vectorInfo.get("Storage_type")).trim().toUpperCase() : DENSE_STORAGE;
        // Done last because vectorDimension reads the map only, not the fields set above.
        this.dimension = vectorDimension(vectorInfo);
    }

    @Override
    protected StringValue customStringValue(DataTypeConnectionProvider connectionProvider, DataValueInternal value, StringType stringType, int maxLen) {
        Object internalValue = value.getInternalValue();
        if (internalValue instanceof VECTOR) {
            VECTOR vector = (VECTOR) internalValue;
            try {
                return new StringValue(renderVectorJson(vector), maxLen);
            } catch (SQLException e) {
                throw new DataTypeIllegalArgumentException(this, internalValue, e);
            }
        }
        return super.customStringValue(connectionProvider, value, stringType, maxLen);
    }

    @Override
    protected Class<?> customTypedClass(DataTypeConnectionProvider connectionProvider, ValueType valueType) {
        switch (valueType) {
            case JDBC:
                return VECTOR.class;
            case DEFAULT:
                return VECTOR.class;
            default:
                return super.customTypedClass(connectionProvider, valueType);
        }
    }

    @Override
    protected int customSqlDataType(ValueType valueType) {
        switch (valueType) {
            case DATUM:
                return OracleTypes.VECTOR;
            default:
                return super.customSqlDataType(valueType);
        }
    }

    @Override
    protected Object customInternalValue(DataTypeConnectionProvider connectionProvider, Object value) {
        VECTOR vector;
        try {
            // An existing VECTOR is kept unchanged even when its element type differs from the
            // column format.
            if (value instanceof VECTOR) {
                vector = (VECTOR) value;
                return vector;
            }
            switch (format) {
                case OracleTypes.VECTOR_FLOAT32:
                    vector = VECTOR.ofFloat32Values(value);
                    break;
                case OracleTypes.VECTOR_FLOAT64:
                    vector = VECTOR.ofFloat64Values(value);
                    break;
                case OracleTypes.VECTOR_INT8:
                    vector = VECTOR.ofInt8Values(value);
                    break;
                case OracleTypes.VECTOR_BINARY:
                    vector = VECTOR.ofBinaryValues(value);
                    break;
                default:
                    // Reached for the generic VECTOR code and any unlisted code, where the Java
                    // type of the value decides the element kind.
                    vector = createGenericVector(value);
            }
            return vector;
        } catch (Exception e) {
            throw new DataTypeIllegalArgumentException(this, value, e);
        }
    }

    @Override
    protected void customMarshal(DataTypeConnectionProvider connectionProvider, DataValueInternal value, DataValueMarshalHandler hd, String name) throws SAXException {
        Object internalValue = value.getInternalValue();
        if (internalValue instanceof VECTOR) {
            VECTOR vector = (VECTOR) internalValue;
            try {
                hd.bodyDataValue(this, name, renderVectorJson(vector));
            } catch (SQLException e) {
                throw new DataTypeIllegalArgumentException(this, internalValue, e);
            }
        } else {
            hd.bodyDataValue(this, name, getStringValue(value, hd.getStringType(), -1).toString());
        }
    }

    @Override
    public EncodeAs getEncodeAs() {
        return EncodeAs.JSON;
    }

    @Override
    public Object startDataValue(final String name, final boolean isNull) {
        if (isNull) {
            // A null value keeps no state; endDataValue then sees a null payload and returns a
            // null DataValue.
            currentParseState.remove();
            return null;
        }
        final VectorParseState parseState = new VectorParseState(isSparseStorage());
        currentParseState.set(parseState);
        return parseState;
    }

    @Override
    public void bodyDataValue(final NamedValue dv, final char[] ch, final int start, final int length) {
        // Chunks are trimmed before buffering, so whitespace-only chunks between tokens add
        // nothing.
        String value = new String(ch, start, length).trim();
        if (value.isEmpty()) {
            return;
        }
        final VectorParseState parseState = (VectorParseState) dv.getValue();
        // Text after a null start has no state to go into and is rejected.
        if (parseState == null) {
            throw new DataTypeIllegalArgumentException(this, errorValue(dv));
        }
        parseState.rawText.append(value);
        // The test uses the whole buffer, so once the first non-blank chunk starts with "[" every
        // later chunk is only collected, whether or not the closing bracket has arrived.
        if (isVectorJsonText(parseState.rawText) || isVectorJsonInProgress(parseState.rawText)) {
            return;
        }
        if (parseState.sparseVectorState != null) {
            try {
                parseState.sparseVectorState.addScalar(value, dv);
            } catch (RuntimeException e) {
                clearParseState(dv);
                throw e;
            }
        } else {
            try {
                parseState.bigDecimalValues.add(new BigDecimal(value));
            } catch (NumberFormatException e) {
                clearParseState(dv);
                throw new DataTypeIllegalArgumentException(this, errorValue(dv), e);
            }
        }
    }

    @Override
    public DataValue endDataValue(NamedValue dv) {
        final VectorParseState parseState = (VectorParseState) dv.getValue();
        try {
            if (parseState == null) {
                return getDataValue(null);
            } else if (isVectorJsonText(parseState.rawText)) {
                // Uses the buffered text, so scalars are never also collected in this case:
                // bodyDataValue returned before adding them.
                return getDataValue(parseVectorJson(parseState.rawText.toString(), dv));
            } else if (isVectorJsonInProgress(parseState.rawText)) {
                throw new DataTypeIllegalArgumentException(this, errorValue(dv));
            } else if (parseState.sparseVectorState != null) {
                return getDataValue(createSparseVector(parseState.sparseVectorState, dv));
            } else {
                return getDataValue(createDenseVector(parseState.bigDecimalValues, dv));
            }
        } catch (SQLException | IllegalArgumentException ex) {
            throw new DataTypeIllegalArgumentException(this, errorValue(dv), ex);
        } finally {
            // Removes the thread state only if it is still this value's, so a state installed by a
            // newer startDataValue is not dropped.
            if (parseState != null && currentParseState.get() == parseState) {
                currentParseState.remove();
            }
        }
    }

    /**
     * Discards this value's parse state on the current thread without building anything.
     */
    public void abortDataValue(final NamedValue dv) {
        clearParseState(dv);
    }

    /**
     * Converts the parsed numbers to the element kind for the format. For example, INT8 with [1.6,
     * -2] gives bytes 2 and -2, and BINARY with [200] stores the unsigned byte 200. The generic
     * VECTOR code is built as FLOAT32.
     */
    private VECTOR createDenseVector(final List<BigDecimal> bigDecimalValues, final NamedValue dv) throws SQLException {
        if (bigDecimalValues == null) {
            return null;
        }
        switch (format) {
            case OracleTypes.VECTOR_BINARY:
                return VECTOR.ofBinaryValues(toBinaryArray(bigDecimalValues, dv));
            case OracleTypes.VECTOR_INT8:
                return VECTOR.ofInt8Values(toInt8Array(bigDecimalValues, dv));
            case OracleTypes.VECTOR:
            case OracleTypes.VECTOR_FLOAT32:
                return VECTOR.ofFloat32Values(toFloatArray(bigDecimalValues, dv));
            case OracleTypes.VECTOR_FLOAT64:
            default:
                return VECTOR.ofFloat64Values(toDoubleArray(bigDecimalValues, dv));
        }
    }

    /**
     * Checks only the outer brackets; the inner structure is checked later by splitTopLevelArray.
     */
    private boolean isVectorJsonText(StringBuilder rawText) {
        String text = rawText.toString().trim();
        return text.startsWith("[") && text.endsWith("]");
    }

    /**
     * True while an opening "[" has arrived without the closing one; at endDataValue this means
     * truncated input.
     */
    private boolean isVectorJsonInProgress(StringBuilder rawText) {
        String text = rawText.toString().trim();
        return text.startsWith("[") && !text.endsWith("]");
    }

    /**
     * Sparse columns accept [len,[indices],[values]], [len,[indices]] with no values (valid only
     * for BINARY, per validate), or [[indices],[values]] with the length taken from metadata. For
     * example, "[5,[0,3],[1.5,2.5]]" gives length 5, indices 0 and 3, and values 1.5 and 2.5.
     * Dense columns accept a flat list of numbers.
     */
    private VECTOR parseVectorJson(final String jsonValue, final NamedValue dv) throws SQLException {
        List<String> topLevelValues = splitTopLevelArray(jsonValue, dv);
        if (isSparseStorage()) {
            SparseVectorState sparseVectorState = new SparseVectorState();
            if (topLevelValues.size() != 2 && topLevelValues.size() != 3) {
                throw new DataTypeIllegalArgumentException(this, errorValue(dv));
            }
            // without a leading dimension the length comes from the column metadata
            boolean metadataLengthFormat = topLevelValues.get(0).startsWith("[");
            if (metadataLengthFormat) {
                sparseVectorState.useMetadataLength(dv);
            } else {
                sparseVectorState.addScalar(topLevelValues.get(0), dv);
            }
            // The state is driven through the same section steps as streamed input, so validate
            // applies one set of rules to both paths.
            sparseVectorState.startNestedArray();
            String indicesJson = metadataLengthFormat ? topLevelValues.get(0) : topLevelValues.get(1);
            for (String indexValue : splitTopLevelArray(indicesJson, dv)) {
                sparseVectorState.addScalar(indexValue, dv);
            }
            sparseVectorState.endNestedArray();
            // The metadata-length form always carries a values array in its second element, so it
            // is read there.
            if (topLevelValues.size() == 3 || metadataLengthFormat) {
                sparseVectorState.startNestedArray();
                String valuesJson = metadataLengthFormat ? topLevelValues.get(1) : topLevelValues.get(2);
                for (String scalarValue : splitTopLevelArray(valuesJson, dv)) {
                    sparseVectorState.addScalar(scalarValue, dv);
                }
                sparseVectorState.endNestedArray();
            }
            return createSparseVector(sparseVectorState, dv);
        }
        // Dense path: every element must be a plain number.
        List<BigDecimal> values = new ArrayList<BigDecimal>();
        for (String topLevelValue : topLevelValues) {
            // Rejects nested arrays such as "[1,[2]]", which splitTopLevelArray would otherwise
            // return as one element.
            if (topLevelValue.startsWith("[") || topLevelValue.endsWith("]")) {
                throw new DataTypeIllegalArgumentException(this, errorValue(dv));
            }
            values.add(parseBigDecimal(topLevelValue, dv));
        }
        return createDenseVector(values, dv);
    }

    /**
     * Strips the outer brackets and splits on commas that are not inside a nested bracket, keeping
     * nested arrays as single tokens. For example, "[5,[0,3],[1.5,2.5]]" yields "5", "[0,3]" and
     * "[1.5,2.5]".
     */
    private List<String> splitTopLevelArray(final String jsonValue, final NamedValue dv) {
        String text = jsonValue.trim();
        if (!text.startsWith("[") || !text.endsWith("]")) {
            throw new DataTypeIllegalArgumentException(this, errorValue(dv));
        }
        List<String> values = new ArrayList<String>();
        String body = text.substring(1, text.length() - 1).trim();
        // "[]" yields no elements: an empty dense array, and a wrong element count for sparse
        // input.
        if (body.isEmpty()) {
            return values;
        }
        int depth = 0;
        int tokenStart = 0;
        for (int i = 0; i < body.length(); i++) {
            char ch = body.charAt(i);
            if (ch == '[') {
                depth++;
            } else if (ch == ']') {
                depth--;
                // A "]" with no matching "[" inside the body, such as in "[1],[2]", is rejected.
                if (depth < 0) {
                    throw new DataTypeIllegalArgumentException(this, errorValue(dv));
                }
            } else if (ch == ',' && depth == 0) {
                addJsonElement(values, body.substring(tokenStart, i), dv);
                tokenStart = i + 1;
            }
        }
        // Unbalanced inner brackets such as "[[1,2]" are rejected.
        if (depth != 0) {
            throw new DataTypeIllegalArgumentException(this, errorValue(dv));
        }
        // Adds the token after the last top-level comma; a trailing comma leaves it empty and
        // fails in addJsonElement.
        addJsonElement(values, body.substring(tokenStart), dv);
        return values;
    }

    /**
     * Empty tokens from input such as "[1,,2]" or "[1,]" are rejected rather than skipped.
     */
    private void addJsonElement(final List<String> values, final String token, final NamedValue dv) {
        String value = token.trim();
        if (value.isEmpty()) {
            throw new DataTypeIllegalArgumentException(this, errorValue(dv));
        }
        values.add(value);
    }

    /**
     * Called by the unmarshalling side when a nested array opens in streamed sparse input. Without
     * a sparse state on this thread it clears any state and throws, and any failure in the section
     * logic also clears the state before rethrowing.
     */
    public void startNestedArray() {
        final VectorParseState parseState = currentParseState.get();
        if (parseState == null || parseState.sparseVectorState == null) {
            currentParseState.remove();
            throw new DataTypeMarshallingException(null, this);
        }
        try {
            parseState.sparseVectorState.startNestedArray();
        } catch (RuntimeException e) {
            currentParseState.remove();
            throw e;
        }
    }

    /**
     * Counterpart of startNestedArray with the same thread-state lookup and clearing on failure.
     */
    public void endNestedArray() {
        final VectorParseState parseState = currentParseState.get();
        if (parseState == null || parseState.sparseVectorState == null) {
            currentParseState.remove();
            throw new DataTypeMarshallingException(null, this);
        }
        try {
            parseState.sparseVectorState.endNestedArray();
        } catch (RuntimeException e) {
            currentParseState.remove();
            throw e;
        }
    }

    /**
     * Package-visible check of whether the current thread is in the middle of parsing a value.
     */
    boolean hasActiveParseState() {
        return currentParseState.get() != null;
    }

    /**
     * Removes the thread state only when it is the one carried by dv; a null dv or a different
     * state leaves the thread untouched.
     */
    private void clearParseState(final NamedValue dv) {
        if (dv != null && currentParseState.get() == dv.getValue()) {
            currentParseState.remove();
        }
    }

    /**
     * The value's name, or a generic label, is used as the reported bad value in exceptions.
     */
    private Object errorValue(final NamedValue dv) {
        return dv != null && dv.getName() != null ? dv.getName() : "VECTOR payload";
    }

    /**
     * Same as errorValue, with a short explanation appended after a space.
     */
    private Object errorValue(final NamedValue dv, final String message) {
        return dv != null && dv.getName() != null ? dv.getName() + " " + message : "VECTOR payload " + message;
    }

    /**
     * Checks that the state is complete, then builds the sparse array type that matches the
     * format. For example, BINARY with length 8 and indices [1,4] but no values array becomes a
     * SparseBooleanArray.
     */
    private VECTOR createSparseVector(final SparseVectorState sparseVectorState, final NamedValue dv) throws SQLException {
        if (sparseVectorState == null) {
            return null;
        }
        sparseVectorState.validate(dv);
        switch (format) {
            case OracleTypes.VECTOR_BINARY:
                // valuesClosed is false only when no values array was given, which validate allows
                // only for BINARY.
                if (!sparseVectorState.valuesClosed) {
                    return VECTOR.ofBinaryValues(VECTOR.SparseBooleanArray.of(sparseVectorState.length, sparseVectorState.indices()));
                } else
                    return VECTOR.ofBinaryValues(VECTOR.SparseByteArray.of(sparseVectorState.length, sparseVectorState.indices(), toBinaryArray(sparseVectorState.values, dv)));
            case OracleTypes.VECTOR_INT8:
                return VECTOR.ofInt8Values(VECTOR.SparseByteArray.of(sparseVectorState.length, sparseVectorState.indices(), toInt8Array(sparseVectorState.values, dv)));
            case OracleTypes.VECTOR:
            case OracleTypes.VECTOR_FLOAT32:
                return VECTOR.ofFloat32Values(VECTOR.SparseFloatArray.of(sparseVectorState.length, sparseVectorState.indices(), toFloatArray(sparseVectorState.values, dv)));
            case OracleTypes.VECTOR_FLOAT64:
            default:
                return VECTOR.ofFloat64Values(VECTOR.SparseDoubleArray.of(sparseVectorState.length, sparseVectorState.indices(), toDoubleArray(sparseVectorState.values, dv)));
        }
    }

    /**
     * Accepts any BigDecimal syntax, so "1e3" parses as 1000; failures are reported under the
     * value's name.
     */
    private BigDecimal parseBigDecimal(final String value, final NamedValue dv) {
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            throw new DataTypeIllegalArgumentException(this, errorValue(dv), e);
        }
    }

    /**
     * Sparse lengths and indices must be plain integers; "3.0" is rejected.
     */
    private int parseInt(final String value, final NamedValue dv) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new DataTypeIllegalArgumentException(this, errorValue(dv), e);
        }
    }

    /**
     * Rounds HALF_UP before the range check: 127.4 becomes 127, while 127.5 becomes 128 and is
     * rejected. Values beyond int range fail in intValueExact and are wrapped.
     */
    private byte[] toInt8Array(final List<BigDecimal> vectorBigDecimals, final NamedValue dv) {
        byte[] values = new byte[vectorBigDecimals.size()];
        for (int i = 0; i < vectorBigDecimals.size(); i++) {
            try {
                int value = vectorBigDecimals.get(i).setScale(0, RoundingMode.HALF_UP).intValueExact();
                if (value < -128 || value > 127) {
                    throw new DataTypeIllegalArgumentException(this, errorValue(dv));
                }
                values[i] = (byte) value;
            } catch (ArithmeticException e) {
                throw new DataTypeIllegalArgumentException(this, errorValue(dv), e);
            }
        }
        return values;
    }

    /**
     * Stores 0..255 as raw bytes, so 200 is kept as the byte -56, and appendByteArray with the
     * unsigned flag shows it again as 200.
     */
    private byte[] toBinaryArray(final List<BigDecimal> vectorBigDecimals, final NamedValue dv) {
        byte[] values = new byte[vectorBigDecimals.size()];
        for (int i = 0; i < vectorBigDecimals.size(); i++) {
            try {
                int value = vectorBigDecimals.get(i).setScale(0, RoundingMode.HALF_UP).intValueExact();
                if (value < 0 || value > 255) {
                    throw new DataTypeIllegalArgumentException(this, errorValue(dv, "outside unsigned byte range 0..255"));
                }
                values[i] = (byte) value;
            } catch (ArithmeticException e) {
                throw new DataTypeIllegalArgumentException(this, errorValue(dv, "outside unsigned byte range 0..255"), e);
            }
        }
        return values;
    }

    /**
     * A number too large for float, such as 1e39, becomes Infinity and is rejected; loss of
     * precision is not checked.
     */
    private float[] toFloatArray(final List<BigDecimal> vectorBigDecimals, final NamedValue dv) {
        float[] values = new float[vectorBigDecimals.size()];
        for (int i = 0; i < vectorBigDecimals.size(); i++) {
            values[i] = vectorBigDecimals.get(i).floatValue();
            if (!Float.isFinite(values[i])) {
                throw new DataTypeIllegalArgumentException(this, errorValue(dv));
            }
        }
        return values;
    }

    /**
     * Same rule for double, where a value such as 1e309 overflows to Infinity.
     */
    private double[] toDoubleArray(final List<BigDecimal> vectorBigDecimals, final NamedValue dv) {
        double[] values = new double[vectorBigDecimals.size()];
        for (int i = 0; i < vectorBigDecimals.size(); i++) {
            values[i] = vectorBigDecimals.get(i).doubleValue();
            if (!Double.isFinite(values[i])) {
                throw new DataTypeIllegalArgumentException(this, errorValue(dv));
            }
        }
        return values;
    }

    private boolean isSparseStorage() {
        return SPARSE_STORAGE.equals(storageType);
    }

    /**
     * Accepts a Number, truncated by intValue, or a numeric String such as " 128 ". Zero,
     * negative, unparsable or missing values all give null.
     */
    private Integer vectorDimension(final Map<String, Object> vectorInfo) {
        if (vectorInfo == null) {
            return null;
        }
        Object value = vectorInfo.get("DIMENSION");
        if (value instanceof Number) {
            int dimension = ((Number) value).intValue();
            return dimension > 0 ? Integer.valueOf(dimension) : null;
        }
        if (value instanceof String) {
            try {
                int dimension = Integer.parseInt(((String) value).trim());
                return dimension > 0 ? Integer.valueOf(dimension) : null;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Uses the column type code unless it is absent or the generic VECTOR code, in which case
     * FLOAT32 is assumed.
     */
    private static int defaultFormat(final TypeMetadata typeMetadata) {
        Integer typeCode = typeMetadata.get_type_code();
        return typeCode != null && typeCode.intValue() != OracleTypes.VECTOR ? typeCode.intValue() : OracleTypes.VECTOR_FLOAT32;
    }

    /**
     * Vectors of the generic VECTOR type use the driver's own text. Sparse BINARY and INT8, and
     * all dense kinds, are written by hand. Sparse float kinds are rewrapped and use the driver
     * text. For example, dense BINARY bytes {-56, 1} render as "[200,1]".
     */
    private String renderVectorJson(final VECTOR vector) throws SQLException {
        OracleType oracleType = vector.getType();
        if (oracleType == OracleType.VECTOR) {
            return vector.stringValue();
        }
        StringBuilder json = new StringBuilder();
        if (vector.isSparse()) {
            switch (oracleType) {
                case VECTOR_BINARY:
                    appendSparseBooleanVector(json, vector.toSparseBooleanArray());
                    break;
                case VECTOR_INT8:
                    appendSparseByteVector(json, vector.toSparseByteArray(), false);
                    break;
                case VECTOR_FLOAT32:
                case VECTOR:
                    return VECTOR.ofFloat32Values(vector.toSparseFloatArray()).stringValue();
                case VECTOR_FLOAT64:
                default:
                    return VECTOR.ofFloat64Values(vector.toSparseDoubleArray()).stringValue();
            }
        } else {
            switch (oracleType) {
                case VECTOR_BINARY:
                    appendByteArray(json, vector.toByteArray(), true);
                    break;
                case VECTOR_INT8:
                    appendByteArray(json, vector.toByteArray(), false);
                    break;
                case VECTOR_FLOAT32:
                case VECTOR:
                    appendFloatArray(json, vector.toFloatArray());
                    break;
                case VECTOR_FLOAT64:
                default:
                    appendDoubleArray(json, vector.toDoubleArray());
                    break;
            }
        }
        return json.toString();
    }


    /**
     * Writes [length,[indices]], the two-element form that parseVectorJson accepts for BINARY
     * sparse columns.
     */
    private void appendSparseBooleanVector(final StringBuilder json, final VECTOR.SparseBooleanArray sparse) {
            if (sparse == null) {
                    json.append("null");
                    return;
                }
            json.append("[");
            json.append(sparse.length());
            json.append(",");
            appendIntArray(json, sparse.indices());
            json.append("]");
    }

    /**
     * Chooses the element kind from the Java type. byte[] and SparseByteArray become INT8, not
     * BINARY. Other types, such as a List or a String, throw.
     */
    private VECTOR createGenericVector(final Object value) throws SQLException {
        if (value instanceof boolean[] || value instanceof VECTOR.SparseBooleanArray) {
            return VECTOR.ofBinaryValues(value);
        }else if (value instanceof byte[] || value instanceof VECTOR.SparseByteArray) {
            return VECTOR.ofInt8Values(value);
        }else if (value instanceof float[] || value instanceof VECTOR.SparseFloatArray) {
            return VECTOR.ofFloat32Values(value);
        }else if (value instanceof double[] || value instanceof VECTOR.SparseDoubleArray) {
            return VECTOR.ofFloat64Values(value);
        }else {
            throw new DataTypeIllegalArgumentException(this, value, new Exception("Unsupported type for VECTOR"));
        }
    }

    /**
     * Writes [length,[indices],[values]]; the INT8 caller passes false so that bytes print as
     * signed values.
     */
    private void appendSparseByteVector(final StringBuilder json, final VECTOR.SparseByteArray sparse, final boolean unsigned) {
        if (sparse == null) {
            json.append("null");
            return;
        }
        json.append("[");
        json.append(sparse.length());
        json.append(",");
        appendIntArray(json, sparse.indices());
        json.append(",");
        appendByteArray(json, sparse.values(), unsigned);
        json.append("]");
    }

    /**
     * Writes [length,[indices],[values]] with float values, or the word null for a null array.
     */
    private void appendSparseFloatVector(final StringBuilder json, final VECTOR.SparseFloatArray sparse) {
        if (sparse == null) {
            json.append("null");
            return;
        }
        json.append("[");
        json.append(sparse.length());
        json.append(",");
        appendIntArray(json, sparse.indices());
        json.append(",");
        appendFloatArray(json, sparse.values());
        json.append("]");
    }

    /**
     * Same layout as the float form, with double values.
     */
    private void appendSparseDoubleVector(final StringBuilder json, final VECTOR.SparseDoubleArray sparse) {
        if (sparse == null) {
            json.append("null");
            return;
        }
        json.append("[");
        json.append(sparse.length());
        json.append(",");
        appendIntArray(json, sparse.indices());
        json.append(",");
        appendDoubleArray(json, sparse.values());
        json.append("]");
    }

    /**
     * A null array prints as "[]", unlike the sparse writers, which print null for a null array.
     */
    private void appendIntArray(final StringBuilder json, final int[] values) {
        json.append("[");
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    json.append(",");
                }
                json.append(values[i]);
            }
        }
        json.append("]");
    }

    private void appendByteArray(final StringBuilder json, final byte[] values, final boolean unsigned) {
        json.append("[");
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    json.append(",");
                }
                // With the unsigned flag, masking prints -1 as 255.
                json.append(unsigned ? values[i] & 0xff : values[i]);
            }
        }
        json.append("]");
    }

    private void appendFloatArray(final StringBuilder json, final float[] values) {
        json.append("[");
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    json.append(",");
                }
                // Uses Java's float text, for example "1.0E10", which BigDecimal reads back.
                json.append(values[i]);
            }
        }
        json.append("]");
    }

    private void appendDoubleArray(final StringBuilder json, final double[] values) {
        json.append("[");
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    json.append(",");
                }
                json.append(values[i]);
            }
        }
        json.append("]");
    }

    /**
     * Exactly one of bigDecimalValues and sparseVectorState is set, chosen by storage type.
     * rawText holds every trimmed chunk so bracketed input can be parsed at the end.
     */
    private final class VectorParseState {
        private final StringBuilder rawText = new StringBuilder();
        private final List<BigDecimal> bigDecimalValues;
        private final SparseVectorState sparseVectorState;

        private VectorParseState(final boolean sparseStorage) {
            if (sparseStorage) {
                this.bigDecimalValues = null;
                this.sparseVectorState = new SparseVectorState();
            } else {
                this.bigDecimalValues = new ArrayList<BigDecimal>();
                this.sparseVectorState = null;
            }
        }
    }

    /**
     * Tracks streamed sparse input in a fixed order: an optional top-level length scalar, then the
     * indices array, then the values array. Opening a third array throws.
     */
    private final class SparseVectorState {
        private Integer length;
        private final List<Integer> indices = new ArrayList<Integer>();
        private final List<BigDecimal> values = new ArrayList<BigDecimal>();
        // 0 = top level (dimension), 1 = indices array, 2 = values array
        private int activeSection;
        private boolean indicesClosed;
        private boolean valuesClosed;

        /**
         * Sends each scalar to the open section. A second top-level scalar, or one arriving after
         * the length was taken from metadata, is rejected.
         */
        private void addScalar(final String value, final NamedValue dv) {
            switch (activeSection) {
                case 0:
                    if (length != null) {
                        throw new DataTypeIllegalArgumentException(VectorDataType.this, errorValue(dv));
                    }
                    length = parseInt(value, dv);
                    break;
                case 1:
                    indices.add(parseInt(value, dv));
                    break;
                case 2:
                    values.add(parseBigDecimal(value, dv));
                    break;
                default:
                    throw new DataTypeIllegalArgumentException(VectorDataType.this, errorValue(dv));
            }
        }

        /**
         * If no length scalar came first, the metadata dimension is used. Opening is allowed only
         * at top level, so an array inside indices or values fails.
         */
        private void startNestedArray() {
            if (length == null) {
                useMetadataLength(null);
            }
            if (activeSection != 0 || length == null) {
                throw new DataTypeIllegalArgumentException(VectorDataType.this, "VECTOR payload missing sparse dimension");
            }
            if (!indicesClosed) {
                activeSection = 1;
            } else if (!valuesClosed) {
                activeSection = 2;
            } else {
                throw new DataTypeMarshallingException(null, VectorDataType.this);
            }
        }

        /**
         * Fails when the metadata gave no positive dimension, so the metadata-length form needs
         * that dimension.
         */
        private void useMetadataLength(final NamedValue dv) {
            if (dimension == null) {
                throw new DataTypeIllegalArgumentException(VectorDataType.this,
                        dv != null ? errorValue(dv, "missing sparse dimension") : "VECTOR payload missing sparse dimension");
            }
            length = dimension;
        }

        /**
         * Returns to top level and marks the open section done; closing with no open section
         * throws.
         */
        private void endNestedArray() {
            switch (activeSection) {
                case 1:
                    activeSection = 0;
                    indicesClosed = true;
                    break;
                case 2:
                    activeSection = 0;
                    valuesClosed = true;
                    break;
                default:
                    throw new DataTypeMarshallingException(null, VectorDataType.this);
            }
        }

        /**
         * Unboxes the collected indices in arrival order for the driver's sparse factories.
         */
        private int[] indices() {
            int[] indexArray = new int[indices.size()];
            for (int i = 0; i < indices.size(); i++) {
                indexArray[i] = indices.get(i).intValue();
            }
            return indexArray;
        }

        /**
         * Requires the input to end at top level with a length and closed indices. BINARY also
         * accepts a missing values array. Otherwise the values must be closed and their count must
         * match the index count, so indices [0,3] with values [1.5] are rejected.
         */
        private void validate(final NamedValue dv) {
            if (format == OracleTypes.VECTOR_BINARY && length != null && activeSection == 0 && indicesClosed &&
                    (!valuesClosed || indices.size() == values.size())) {
                return;
            }
            if (length != null && activeSection == 0 && indicesClosed && valuesClosed && indices.size() == values.size()) {
                return;
            }
            throw new DataTypeIllegalArgumentException(VectorDataType.this, errorValue(dv));
        }
    }
}
