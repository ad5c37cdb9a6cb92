// Stand-in for the maker's driver object-type descriptor: the type name and its attributes as columns.
package oracle.sql;

import java.sql.ResultSetMetaData;

public class StructDescriptor {

    private final String name;
    private final ResultSetMetaData metaData;

    public StructDescriptor(String name, ResultSetMetaData metaData) {
        this.name = name;
        this.metaData = metaData;
    }

    public String getName() {
        return name;
    }

    public ResultSetMetaData getMetaData() {
        return metaData;
    }
}
