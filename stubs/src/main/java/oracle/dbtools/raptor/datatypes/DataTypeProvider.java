// Stand-in for the maker's data type library: a source of data types for type metadata;
// providers form a chain, each handing unknown types to the next.
package oracle.dbtools.raptor.datatypes;

import java.io.Closeable;
import java.net.URI;

public interface DataTypeProvider extends Closeable {

    interface DataTypeProviderAccess {
        DataTypeProvider getDataTypeProvider();

        DataTypeFactoryExtension.ExtensionAccess getExtensionAccess();

        DataTypeFactory getDataTypeFactory();
    }

    URI getDataTypeProviderURI();

    /** The data type for the metadata, or null when neither this provider nor the next knows it. */
    DataType getDataType(DataTypeContext context, TypeMetadata typeMetadata);
}
