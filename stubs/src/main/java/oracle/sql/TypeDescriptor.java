// Stand-in for the maker's driver type descriptor of an ANYDATA value.
package oracle.sql;

import java.sql.Connection;

public class TypeDescriptor {

    private final short typeCode;
    private final String schemaName;
    private final String typeName;

    public TypeDescriptor(short typeCode, String schemaName, String typeName) {
        this.typeCode = typeCode;
        this.schemaName = schemaName;
        this.typeName = typeName;
    }

    public short getTypeCode() {
        return typeCode;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTypeName() {
        return typeName;
    }

    /** The descriptor's own value form (itself in the stand-in). */
    public Datum toDatum(Connection conn) {
        return new Datum() {
            @Override
            public Object toJdbc() {
                return TypeDescriptor.this;
            }

            @Override
            public String stringValue() {
                return schemaName == null ? typeName : schemaName + "." + typeName;
            }
        };
    }
}
