// Stand-in for the maker's data type library: VARCHAR binding on callable statements (setString / getString).
package oracle.dbtools.raptor.datatypes.strategies.callablestatement;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.DataBinding;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.strategies.preparedstatement.PrepareBindingVARCHAR;

public class CallableBindingVARCHAR<P extends DataBinding> extends PrepareBindingVARCHAR<P> {

    public CallableBindingVARCHAR(BindContext bindContext, P bind) {
        super(bindContext, bind);
    }

    @Override
    public DataValue getOutput() throws SQLException {
        String s = ((CallableStatement) bindContext.getStatement()).getString(bind.getPosition());
        return bind.getDataType().getDataValue(s);
    }
}
