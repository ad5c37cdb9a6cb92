// Stand-in for the maker's data type library: what a data type works with (its factory and connection).
package oracle.dbtools.raptor.datatypes;

public interface DataTypeContext {

    DataTypeFactory getDataTypeFactory();

    DataTypeConnectionProvider getDataTypeConnectionProvider();
}
