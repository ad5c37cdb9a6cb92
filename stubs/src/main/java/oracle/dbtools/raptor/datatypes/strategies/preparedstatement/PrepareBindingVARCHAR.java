// Stand-in for the maker's data type library: VARCHAR binding on prepared statements (setString).
package oracle.dbtools.raptor.datatypes.strategies.preparedstatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.DataBinding;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.strategies.GenericBinding;

public class PrepareBindingVARCHAR<P extends DataBinding> extends GenericBinding<P> {

    public PrepareBindingVARCHAR(BindContext bindContext, P bind) {
        super(bindContext, bind);
    }

    @Override
    protected void setValue(PreparedStatement ps, DataValue v) throws SQLException {
        ps.setString(bind.getPosition(), v.getStringValue());
    }
}
