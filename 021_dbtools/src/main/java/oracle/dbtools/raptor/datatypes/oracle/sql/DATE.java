/*
 * Maps DATE to java.sql.Timestamp, converting the common Java date and time types and parsing
 * text.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.DataTypeIllegalArgumentException;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL DATE (date and time to the second): values are Timestamps.
 */
public class DATE extends Datum {

    protected DATE(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }

    @Override
    protected Class<?> jdbcClass() {
        return Timestamp.class;
    }

    /** Dates and times become Timestamps; text is read as yyyy-mm-dd[ hh:mm:ss[.f]]. */
    @Override
    protected Object customInternalValue(DataTypeConnectionProvider connectionProvider, Object value) {
        try {
            if (value instanceof Timestamp) {
                return value;
            }
            if (value instanceof java.util.Date) {
                return new Timestamp(((java.util.Date) value).getTime());
            }
            // Timestamp.valueOf reads LocalDateTime and LocalDate in the JVM's default time zone;
            // a LocalDate becomes midnight of that day.
            if (value instanceof LocalDateTime) {
                return Timestamp.valueOf((LocalDateTime) value);
            }
            if (value instanceof LocalDate) {
                return Timestamp.valueOf(((LocalDate) value).atStartOfDay());
            }
            // OffsetDateTime keeps its instant, so its offset is applied and the Timestamp holds
            // that same moment.
            if (value instanceof OffsetDateTime) {
                return Timestamp.from(((OffsetDateTime) value).toInstant());
            }
            String s = value.toString().trim();
            // Text of ten characters or fewer is read as an ISO yyyy-mm-dd date at midnight;
            // longer text has T replaced by a space for Timestamp.valueOf, so ISO date-times with
            // T work, but seconds are required and a zone suffix fails.
            return s.length() <= 10 ? Timestamp.valueOf(LocalDate.parse(s).atStartOfDay()) : Timestamp.valueOf(s.replace('T', ' '));
        } catch (RuntimeException e) {
            // Any parse or conversion failure, including the NullPointerException from a null
            // value, is reported as DataTypeIllegalArgumentException.
            throw new DataTypeIllegalArgumentException(this, value, e);
        }
    }
}
