// Stand-in for the maker's data type library: a data value with access to its internal form.
package oracle.dbtools.raptor.datatypes.impl;

import oracle.dbtools.raptor.datatypes.DataValue;

public interface DataValueInternal extends DataValue {

    Object getInternalValue();
}
