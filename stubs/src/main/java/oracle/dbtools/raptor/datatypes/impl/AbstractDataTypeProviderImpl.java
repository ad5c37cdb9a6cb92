// Stand-in for the maker's data type library: a provider driven by a table of type
// names. Each entry names its parent (whose attributes it inherits; null for a root) and the
// attributes it adds; IMPL_CLASS names the DataType class made for it. Unknown types go to the
// next provider of the chain.
package oracle.dbtools.raptor.datatypes.impl;

import java.lang.reflect.Constructor;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.DataTypeFactory;
import oracle.dbtools.raptor.datatypes.DataTypeFactoryExtension;
import oracle.dbtools.raptor.datatypes.DataTypeIllegalArgumentException;
import oracle.dbtools.raptor.datatypes.DataTypeProvider;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

public abstract class AbstractDataTypeProviderImpl implements DataTypeProvider {

    public abstract static class Builder {
        private final URI dataTypeProviderURI;
        private URI superDataTypeProviderURI;
        private DataTypeFactoryExtension.ExtensionAccess extensionAccess;

        protected Builder(URI dataTypeProviderURI) {
            this.dataTypeProviderURI = dataTypeProviderURI;
        }

        public URI getDataTypeProviderURI() {
            return dataTypeProviderURI;
        }

        public URI getSuperDataTypeProviderURI() {
            return superDataTypeProviderURI;
        }

        public DataTypeFactoryExtension.ExtensionAccess getExtensionAccess() {
            return extensionAccess;
        }

        public Builder setExtensionAccess(DataTypeFactoryExtension.ExtensionAccess extensionAccess) {
            this.extensionAccess = extensionAccess;
            return this;
        }

        public Builder setSuperDataTypeProviderURI(URI superDataTypeProvider) {
            this.superDataTypeProviderURI = superDataTypeProvider;
            return this;
        }

        public abstract DataTypeProvider.DataTypeProviderAccess build();
    }

    private final DataTypeFactoryExtension.ExtensionAccess extensionAccess;
    private final URI dataTypeProviderURI;
    private final DataTypeProvider next;
    private final Map<String, NamedValue<Map<TypeMetadata.Attribute, Object>>> typeMetadataProps;

    protected AbstractDataTypeProviderImpl(DataTypeFactoryExtension.ExtensionAccess extensionAccess, URI dataTypeProviderURI,
            DataTypeProvider next, Map<String, NamedValue<Map<TypeMetadata.Attribute, Object>>> typeMetadataProps) {
        this.extensionAccess = extensionAccess;
        this.dataTypeProviderURI = dataTypeProviderURI;
        this.next = next;
        this.typeMetadataProps = typeMetadataProps == null ? Collections.emptyMap() : new HashMap<>(typeMetadataProps);
    }

    protected abstract DataTypeProvider.DataTypeProviderAccess getDataTypeProviderAccess();

    public DataTypeFactoryExtension.ExtensionAccess getExtensionAccess() {
        return extensionAccess;
    }

    @Override
    public URI getDataTypeProviderURI() {
        return dataTypeProviderURI;
    }

    public DataTypeProvider getNextDataTypeProvider() {
        return next;
    }

    @Override
    public DataType getDataType(DataTypeContext context, TypeMetadata typeMetadata) {
        TypeMetadata refined = customRefineTypeMetadata(context, typeMetadata);
        TypeMetadata template = lookupTypeMetadataTemplate(refined);
        if (template != null) {
            Map<TypeMetadata.Attribute, Object> m = new HashMap<>(template.getAttributes());
            for (Map.Entry<TypeMetadata.Attribute, Object> e : refined.getAttributes().entrySet()) {
                if (e.getKey() != TypeMetadata.Attribute.IMPL_CLASS && e.getValue() != null) {
                    m.put(e.getKey(), e.getValue());
                }
            }
            TypeMetadata merged = DataTypeFactory.getTypeMetadata(m, false);
            Map<TypeMetadata.Attribute, Object> extra = new HashMap<>();
            expandDataTypeAttributes(merged, extra);
            if (!extra.isEmpty()) {
                merged = DataTypeFactory.getTypeMetadata(merged, extra);
            }
            if (customSupportedType(merged)) {
                return instantiate(context, merged);
            }
        }
        return next == null ? null : next.getDataType(context, typeMetadata);
    }

    private DataType instantiate(DataTypeContext context, TypeMetadata typeMetadata) {
        Class<?> impl = typeMetadata.get_impl_class();
        try {
            Constructor<?> c = impl.getDeclaredConstructor(DataTypeContext.class, TypeMetadata.class);
            c.setAccessible(true);
            return (DataType) c.newInstance(context, typeMetadata);
        } catch (ReflectiveOperationException e) {
            throw new DataTypeIllegalArgumentException(null, impl, e);
        }
    }

    /**
     * The attributes the table gives the metadata's type name (parents first, the entry's own
     * last); a name with a size, such as "VARCHAR2(20)", falls back to its bare name. Without a
     * name, the first root entry of the same type code is used. Null when unknown.
     */
    protected TypeMetadata lookupTypeMetadataTemplate(TypeMetadata typeMetadata) {
        String name = typeMetadata.get_data_type();
        if (name != null) {
            String key = name.trim().toUpperCase(Locale.ROOT);
            if (!typeMetadataProps.containsKey(key) && key.indexOf('(') > 0) {
                key = key.replaceAll("\\s*\\([^)]*\\)", "").trim();
            }
            Map<TypeMetadata.Attribute, Object> m = resolve(key, 0);
            if (m == null) {
                return null;
            }
            m.putIfAbsent(TypeMetadata.Attribute.DATA_TYPE, key);
            return DataTypeFactory.getTypeMetadata(m, false);
        }
        Integer code = typeMetadata.get_type_code();
        if (code != null) {
            for (Map.Entry<String, NamedValue<Map<TypeMetadata.Attribute, Object>>> e : typeMetadataProps.entrySet()) {
                Map<TypeMetadata.Attribute, Object> a = e.getValue().getValue();
                if (e.getValue().getName() == null && a != null && code.equals(a.get(TypeMetadata.Attribute.TYPE_CODE))) {
                    Map<TypeMetadata.Attribute, Object> m = new HashMap<>(a);
                    m.put(TypeMetadata.Attribute.DATA_TYPE, e.getKey());
                    return DataTypeFactory.getTypeMetadata(m, false);
                }
            }
        }
        return null;
    }

    private Map<TypeMetadata.Attribute, Object> resolve(String name, int depth) {
        NamedValue<Map<TypeMetadata.Attribute, Object>> entry = typeMetadataProps.get(name);
        if (entry == null || depth > 32) {
            return null;
        }
        Map<TypeMetadata.Attribute, Object> m = new HashMap<>();
        if (entry.getName() != null) {
            Map<TypeMetadata.Attribute, Object> parent = resolve(entry.getName(), depth + 1);
            if (parent != null) {
                m.putAll(parent);
            }
        } else {
            m.put(TypeMetadata.Attribute.DATA_TYPE, name);
        }
        if (entry.getValue() != null) {
            m.putAll(entry.getValue());
        }
        return m;
    }

    /** Whether this provider makes a data type for the (merged) metadata: it must name a class. */
    protected boolean customSupportedType(TypeMetadata typeMetadata) {
        return typeMetadata.get_impl_class() != null;
    }

    /** A chance to look the type up (e.g. in the database) before the table is consulted. */
    protected TypeMetadata customRefineTypeMetadata(DataTypeContext context, TypeMetadata typeMetadata) {
        return typeMetadata;
    }

    /** Adds attributes derived from the merged metadata; the base type defaults to the type name. */
    protected void expandDataTypeAttributes(TypeMetadata typeMetadata, Map<TypeMetadata.Attribute, Object> attributeMap) {
        if (typeMetadata.get_base_type() == null && typeMetadata.get_data_type() != null) {
            attributeMap.put(TypeMetadata.Attribute.BASE_TYPE, typeMetadata.get_data_type());
        }
    }
}
