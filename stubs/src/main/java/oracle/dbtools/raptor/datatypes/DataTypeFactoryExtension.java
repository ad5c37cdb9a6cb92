// Stand-in for the maker's data type library: how providers reach the factory and each other.
package oracle.dbtools.raptor.datatypes;

import java.net.URI;

public interface DataTypeFactoryExtension {

    interface ExtensionAccess {
        DataTypeFactory getDataTypeFactory();

        /** The registered provider of that URI, or null. */
        DataTypeProvider resolveDataTypeProvider(URI dataTypeProviderURI);
    }

    ExtensionAccess getExtensionAccess();
}
