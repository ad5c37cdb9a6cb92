// Stand-in for the maker's data type library: receiver of marshalled values (name and text body).
package oracle.dbtools.raptor.datatypes.marshal;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.StringType;

import org.xml.sax.SAXException;

public interface DataValueMarshalHandler {

    StringType getStringType();

    void bodyDataValue(DataType dataType, String name, String body) throws SAXException;
}
