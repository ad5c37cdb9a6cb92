package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.ValueType;

/**
 * Base of the Oracle SQL data types: values are held in their JDBC form, and the type's class
 * (see {@link #customTypedClass}) is what JDBC hands out for it.
 */
public abstract class Datum extends DataType {

    protected Datum(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }

    /** The Java class of values in their JDBC form. */
    protected Class<?> jdbcClass() {
        return Object.class;
    }

    /**
     * The typed class depends only on jdbcClass(), whatever the connection or value type, so
     * subclasses override jdbcClass() rather than this method.
     */
    @Override
    protected Class<?> customTypedClass(DataTypeConnectionProvider connectionProvider, ValueType valueType) {
        return jdbcClass();
    }
}
