// Stand-in for the maker's driver ANYDATA value: a value together with its type descriptor.
package oracle.sql;

public class ANYDATA extends Datum {

    private final TypeDescriptor typeDescriptor;
    private final Datum datum;

    public ANYDATA(TypeDescriptor typeDescriptor, Datum datum) {
        this.typeDescriptor = typeDescriptor;
        this.datum = datum;
    }

    public TypeDescriptor getTypeDescriptor() {
        return typeDescriptor;
    }

    public Datum accessDatum() {
        return datum;
    }

    @Override
    public Object toJdbc() throws java.sql.SQLException {
        return datum == null ? null : datum.toJdbc();
    }
}
