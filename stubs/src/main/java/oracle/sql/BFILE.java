// Stand-in for the maker's driver BFILE value type: a locator naming a file in a database directory.
package oracle.sql;

import java.sql.SQLException;

public class BFILE extends Datum {

    private final String dirAlias;
    private final String name;

    public BFILE(String dirAlias, String name) {
        this.dirAlias = dirAlias;
        this.name = name;
    }

    /** The database directory object name. */
    public String getDirAlias() throws SQLException {
        return dirAlias;
    }

    /** The file name inside that directory. */
    public String getName() throws SQLException {
        return name;
    }

    @Override
    public Object toJdbc() {
        return this;
    }

    @Override
    public String stringValue() {
        return "bfilename('" + dirAlias + "', '" + name + "')";
    }
}
