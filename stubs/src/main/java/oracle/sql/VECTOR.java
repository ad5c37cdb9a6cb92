// Stand-in for the maker's driver VECTOR value type: a dense or sparse vector of INT8, FLOAT32,
// FLOAT64 or BINARY (bit-packed) dimensions.
package oracle.sql;

import java.sql.SQLException;
import java.util.Arrays;

import oracle.jdbc.OracleType;

public final class VECTOR extends Datum {

    /** Sparse vector base: a dimension count and the positions of the non-zero dimensions. */
    public abstract static class SparseArray {
        private final int length;
        private final int[] indices;

        SparseArray(int length, int[] indices) {
            if (length < 0 || indices == null) {
                throw new IllegalArgumentException("invalid sparse vector");
            }
            for (int i : indices) {
                if (i < 0 || i >= length) {
                    throw new IllegalArgumentException("sparse index " + i + " out of range 0.." + (length - 1));
                }
            }
            this.length = length;
            this.indices = indices.clone();
        }

        public int length() {
            return length;
        }

        public int[] indices() {
            return indices.clone();
        }

        abstract double valueAt(int i);
    }

    public static final class SparseBooleanArray extends SparseArray {
        private SparseBooleanArray(int length, int[] indices) {
            super(length, indices);
        }

        public static SparseBooleanArray of(int length, int[] indices) {
            return new SparseBooleanArray(length, indices);
        }

        @Override
        double valueAt(int i) {
            return 1;
        }
    }

    public static final class SparseByteArray extends SparseArray {
        private final byte[] values;

        private SparseByteArray(int length, int[] indices, byte[] values) {
            super(length, indices);
            this.values = sameLength(indices, values).clone();
        }

        public static SparseByteArray of(int length, int[] indices, byte[] values) {
            return new SparseByteArray(length, indices, values);
        }

        public byte[] values() {
            return values.clone();
        }

        @Override
        double valueAt(int i) {
            return values[i];
        }
    }

    public static final class SparseFloatArray extends SparseArray {
        private final float[] values;

        private SparseFloatArray(int length, int[] indices, float[] values) {
            super(length, indices);
            this.values = sameLength(indices, values).clone();
        }

        public static SparseFloatArray of(int length, int[] indices, float[] values) {
            return new SparseFloatArray(length, indices, values);
        }

        public float[] values() {
            return values.clone();
        }

        @Override
        double valueAt(int i) {
            return values[i];
        }
    }

    public static final class SparseDoubleArray extends SparseArray {
        private final double[] values;

        private SparseDoubleArray(int length, int[] indices, double[] values) {
            super(length, indices);
            this.values = sameLength(indices, values).clone();
        }

        public static SparseDoubleArray of(int length, int[] indices, double[] values) {
            return new SparseDoubleArray(length, indices, values);
        }

        public double[] values() {
            return values.clone();
        }

        @Override
        double valueAt(int i) {
            return values[i];
        }
    }

    private static <T> T sameLength(int[] indices, T values) {
        if (values == null || java.lang.reflect.Array.getLength(values) != indices.length) {
            throw new IllegalArgumentException("sparse vector needs one value per index");
        }
        return values;
    }

    private final OracleType type;
    /** Dense: the dimension values (for BINARY, the packed bytes as unsigned values). */
    private final double[] dense;
    /** Sparse: dimension count, indices and values. */
    private final int sparseLength;
    private final int[] sparseIndices;
    private final double[] sparseValues;

    private VECTOR(OracleType type, double[] dense) {
        this.type = type;
        this.dense = dense;
        this.sparseLength = -1;
        this.sparseIndices = null;
        this.sparseValues = null;
    }

    private VECTOR(OracleType type, SparseArray sparse) {
        this.type = type;
        this.dense = null;
        this.sparseLength = sparse.length();
        this.sparseIndices = sparse.indices();
        this.sparseValues = new double[sparseIndices.length];
        for (int i = 0; i < sparseIndices.length; i++) {
            sparseValues[i] = sparse.valueAt(i);
        }
    }

    public static VECTOR ofFloat32Values(Object values) throws SQLException {
        return of(OracleType.VECTOR_FLOAT32, values);
    }

    public static VECTOR ofFloat64Values(Object values) throws SQLException {
        return of(OracleType.VECTOR_FLOAT64, values);
    }

    public static VECTOR ofInt8Values(Object values) throws SQLException {
        return of(OracleType.VECTOR_INT8, values);
    }

    /** Binary vectors take packed bytes (8 dimensions each), booleans (one per dimension) or sparse arrays. */
    public static VECTOR ofBinaryValues(Object values) throws SQLException {
        if (values instanceof boolean[]) {
            boolean[] bits = (boolean[]) values;
            if (bits.length % 8 != 0) {
                throw new SQLException("binary vector dimensions must be a multiple of 8");
            }
            double[] packed = new double[bits.length / 8];
            for (int i = 0; i < bits.length; i++) {
                if (bits[i]) {
                    packed[i / 8] += 1 << (7 - i % 8);
                }
            }
            return new VECTOR(OracleType.VECTOR_BINARY, packed);
        }
        if (values instanceof byte[]) {
            byte[] bytes = (byte[]) values;
            double[] packed = new double[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                packed[i] = bytes[i] & 0xff;
            }
            return new VECTOR(OracleType.VECTOR_BINARY, packed);
        }
        return of(OracleType.VECTOR_BINARY, values);
    }

    private static VECTOR of(OracleType type, Object values) throws SQLException {
        if (values == null) {
            throw new SQLException("null vector values");
        }
        if (values instanceof VECTOR) {
            VECTOR v = (VECTOR) values;
            return v.isSparse() ? new VECTOR(type, SparseDoubleArray.of(v.sparseLength, v.sparseIndices, v.sparseValues))
                    : new VECTOR(type, v.dense.clone());
        }
        if (values instanceof SparseArray) {
            return new VECTOR(type, (SparseArray) values);
        }
        if (values.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(values);
            double[] d = new double[n];
            for (int i = 0; i < n; i++) {
                Object e = java.lang.reflect.Array.get(values, i);
                if (e instanceof Boolean) {
                    d[i] = ((Boolean) e) ? 1 : 0;
                } else if (e instanceof Number) {
                    d[i] = ((Number) e).doubleValue();
                } else {
                    throw new SQLException("unsupported vector element " + e);
                }
            }
            return new VECTOR(type, d);
        }
        throw new SQLException("unsupported vector values: " + values.getClass().getName());
    }

    public OracleType getType() {
        return type;
    }

    public boolean isSparse() {
        return dense == null;
    }

    private double[] denseValues() {
        if (dense != null) {
            return dense;
        }
        double[] d = new double[sparseLength];
        for (int i = 0; i < sparseIndices.length; i++) {
            d[sparseIndices[i]] = sparseValues[i];
        }
        return d;
    }

    public float[] toFloatArray() {
        double[] d = denseValues();
        float[] f = new float[d.length];
        for (int i = 0; i < d.length; i++) {
            f[i] = (float) d[i];
        }
        return f;
    }

    public double[] toDoubleArray() {
        return denseValues().clone();
    }

    public byte[] toByteArray() {
        double[] d = denseValues();
        byte[] b = new byte[d.length];
        for (int i = 0; i < d.length; i++) {
            b[i] = (byte) (long) d[i];
        }
        return b;
    }

    public SparseBooleanArray toSparseBooleanArray() {
        SparseArray s = sparse();
        return SparseBooleanArray.of(s.length(), s.indices());
    }

    public SparseByteArray toSparseByteArray() {
        SparseDoubleArray s = sparse();
        byte[] b = new byte[s.values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (long) s.values[i];
        }
        return SparseByteArray.of(s.length(), s.indices(), b);
    }

    public SparseFloatArray toSparseFloatArray() {
        SparseDoubleArray s = sparse();
        float[] f = new float[s.values.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = (float) s.values[i];
        }
        return SparseFloatArray.of(s.length(), s.indices(), f);
    }

    public SparseDoubleArray toSparseDoubleArray() {
        return sparse();
    }

    private SparseDoubleArray sparse() {
        if (dense == null) {
            return SparseDoubleArray.of(sparseLength, sparseIndices, sparseValues);
        }
        int n = 0;
        for (double v : dense) {
            if (v != 0) {
                n++;
            }
        }
        int[] idx = new int[n];
        double[] vals = new double[n];
        for (int i = 0, j = 0; i < dense.length; i++) {
            if (dense[i] != 0) {
                idx[j] = i;
                vals[j++] = dense[i];
            }
        }
        return SparseDoubleArray.of(dense.length, idx, vals);
    }

    @Override
    public Object toJdbc() {
        return this;
    }

    /** Text form: "[v1,v2,...]" when dense, "[length,[indices],[values]]" when sparse. */
    @Override
    public String stringValue() {
        if (dense != null) {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < dense.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(fmt(dense[i]));
            }
            return sb.append(']').toString();
        }
        StringBuilder vals = new StringBuilder("[");
        for (int i = 0; i < sparseValues.length; i++) {
            if (i > 0) {
                vals.append(',');
            }
            vals.append(fmt(sparseValues[i]));
        }
        vals.append(']');
        return "[" + sparseLength + "," + Arrays.toString(sparseIndices).replace(" ", "") + "," + vals + "]";
    }

    private String fmt(double v) {
        if (type == OracleType.VECTOR_FLOAT32 && v != Math.rint(v)) {
            return Float.toString((float) v);
        }
        return number(v);
    }

    private static String number(double v) {
        if (v == Math.rint(v) && !Double.isInfinite(v) && Math.abs(v) < 1e15) {
            return Long.toString((long) v);
        }
        return Double.toString(v);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VECTOR && ((VECTOR) o).type == type && ((VECTOR) o).stringValue().equals(stringValue());
    }

    @Override
    public int hashCode() {
        return stringValue().hashCode();
    }
}
