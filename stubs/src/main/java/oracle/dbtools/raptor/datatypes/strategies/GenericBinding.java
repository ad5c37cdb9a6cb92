// Stand-in for the maker's data type library: binding through setObject/getObject with the
// type's JDBC code.
package oracle.dbtools.raptor.datatypes.strategies;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.BindingStrategy;
import oracle.dbtools.raptor.datatypes.DataBinding;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.ValueType;

public class GenericBinding<P extends DataBinding> implements BindingStrategy {

    protected final BindContext bindContext;
    protected final P bind;

    public GenericBinding(BindContext bindContext, P bind) {
        this.bindContext = bindContext;
        this.bind = bind;
    }

    protected int sqlType() {
        return bind.getDataType().getSqlDataType(ValueType.JDBC);
    }

    @Override
    public void bind() throws SQLException {
        PreparedStatement ps = (PreparedStatement) bindContext.getStatement();
        DataValue v = bind.getDataValue();
        if (v == null || v.isNull()) {
            ps.setNull(bind.getPosition(), sqlType());
        } else {
            setValue(ps, v);
        }
        if (bind.isOutput()) {
            ((CallableStatement) ps).registerOutParameter(bind.getPosition(), sqlType());
        }
    }

    protected void setValue(PreparedStatement ps, DataValue v) throws SQLException {
        ps.setObject(bind.getPosition(), v.getTypedValue(ValueType.JDBC));
    }

    @Override
    public DataValue getOutput() throws SQLException {
        Object o = ((CallableStatement) bindContext.getStatement()).getObject(bind.getPosition());
        return bind.getDataType().getDataValue(o);
    }
}
