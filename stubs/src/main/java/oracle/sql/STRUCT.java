// Stand-in for the maker's driver object-type value (object types exist only in the real engine).
package oracle.sql;

import java.sql.SQLException;
import java.sql.Struct;
import java.util.Map;

public class STRUCT extends Datum implements Struct {

    private final StructDescriptor descriptor;
    private final Object[] attributes;

    public STRUCT(StructDescriptor descriptor, Object[] attributes) {
        this.descriptor = descriptor;
        this.attributes = attributes == null ? new Object[0] : attributes.clone();
    }

    public StructDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public String getSQLTypeName() {
        return descriptor == null ? null : descriptor.getName();
    }

    @Override
    public Object[] getAttributes() {
        return attributes.clone();
    }

    @Override
    public Object[] getAttributes(Map<String, Class<?>> map) {
        // The map is ignored here; per java.sql.Struct the driver uses it to map nested object
        // attributes.
        return getAttributes();
    }

    @Override
    public Object toJdbc() {
        return this;
    }

    @Override
    public String stringValue() throws SQLException {
        return getSQLTypeName() + java.util.Arrays.toString(attributes).replace('[', '(').replace(']', ')');
    }
}
