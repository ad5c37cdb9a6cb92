package oracle.dbtools.raptor.datatypes.oracle.sql;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL TIMESTAMP WITH TIME ZONE: values keep their offset; those without one are read as
 * DATE reads them and take the JVM's zone.
 */
public class TIMESTAMPTZ extends DATE {

    protected TIMESTAMPTZ(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }

    @Override
    protected Class<?> jdbcClass() {
        return OffsetDateTime.class;
    }

    @Override
    protected Object customInternalValue(DataTypeConnectionProvider connectionProvider, Object value) {
        if (value instanceof OffsetDateTime) {
            return value;
        }
        try {
            return OffsetDateTime.parse(value.toString().trim().replace(' ', 'T'));
        } catch (RuntimeException e) {
            Timestamp local = (Timestamp) super.customInternalValue(connectionProvider, value);
            return OffsetDateTime.ofInstant(local.toInstant(), ZoneId.systemDefault());
        }
    }
}
