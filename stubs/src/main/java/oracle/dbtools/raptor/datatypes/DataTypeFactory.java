// Stand-in for the maker's data type library: registry of data type providers and maker of
// type metadata.
package oracle.dbtools.raptor.datatypes;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.impl.AbstractDataTypeProviderImpl;

public class DataTypeFactory implements DataTypeFactoryExtension {

    private final Map<URI, DataTypeProvider> providers = new LinkedHashMap<>();

    private final ExtensionAccess access = new ExtensionAccess() {
        @Override
        public DataTypeFactory getDataTypeFactory() {
            return DataTypeFactory.this;
        }

        @Override
        public DataTypeProvider resolveDataTypeProvider(URI uri) {
            return uri == null ? null : providers.get(uri);
        }
    };

    public DataTypeFactory() {
    }

    @Override
    public ExtensionAccess getExtensionAccess() {
        return access;
    }

    /** Builds a provider with this factory's access and registers it under its URI. */
    public DataTypeProvider addProvider(AbstractDataTypeProviderImpl.Builder builder) {
        builder.setExtensionAccess(access);
        DataTypeProvider p = builder.build().getDataTypeProvider();
        providers.put(p.getDataTypeProviderURI(), p);
        return p;
    }

    public List<DataTypeProvider> getProviders() {
        return new ArrayList<>(providers.values());
    }

    /** The data type for the metadata from the most recently added provider that knows it. */
    public DataType getDataType(DataTypeContext context, TypeMetadata typeMetadata) {
        List<DataTypeProvider> list = getProviders();
        for (int i = list.size() - 1; i >= 0; i--) {
            DataType t = list.get(i).getDataType(context, typeMetadata);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    public TypeMetadata getTypeMetadata(Map<TypeMetadata.Attribute, Object> attributes) {
        return new TypeMetadata(attributes);
    }

    /** Metadata of the given attributes (the map is copied whatever the flag says). */
    public static TypeMetadata getTypeMetadata(Map<TypeMetadata.Attribute, Object> attributes, boolean copy) {
        return new TypeMetadata(attributes);
    }

    /** The base metadata with the given attributes added or replaced. */
    public static TypeMetadata getTypeMetadata(TypeMetadata base, Map<TypeMetadata.Attribute, Object> attributes) {
        Map<TypeMetadata.Attribute, Object> m = new HashMap<>();
        if (base != null) {
            m.putAll(base.getAttributes());
        }
        if (attributes != null) {
            m.putAll(attributes);
        }
        return new TypeMetadata(m);
    }

    /** Metadata naming just a type, e.g. "VARCHAR2". */
    public static TypeMetadata getTypeMetadata(String dataType) {
        Map<TypeMetadata.Attribute, Object> m = new HashMap<>();
        m.put(TypeMetadata.Attribute.DATA_TYPE, dataType);
        return new TypeMetadata(m);
    }
}
