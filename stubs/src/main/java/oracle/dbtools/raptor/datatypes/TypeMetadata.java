// Stand-in for the maker's data type library: the description of a type (name, code, size,
// owner, implementing class ...) as an immutable attribute map.
package oracle.dbtools.raptor.datatypes;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class TypeMetadata {

    public enum Attribute {
        DATA_TYPE, BASE_TYPE, TYPE_CODE, IMPL_CLASS, DATA_LENGTH, DATA_PRECISION, DATA_SCALE, DATA_RADIX,
        TYPE_COMPONENTS, VECTOR_INFO, TYPE_OWNER, TYPE_NAME, TYPE_SUBNAME, TYPE_LINK, CHAR_USED
    }

    private final Map<Attribute, Object> attributes;

    TypeMetadata(Map<Attribute, Object> attributes) {
        EnumMap<Attribute, Object> m = new EnumMap<>(Attribute.class);
        if (attributes != null) {
            m.putAll(attributes);
        }
        this.attributes = Collections.unmodifiableMap(m);
    }

    public Object get(Attribute attribute) {
        return attributes.get(attribute);
    }

    public boolean has(Attribute attribute) {
        return attributes.containsKey(attribute);
    }

    public Map<Attribute, Object> getAttributes() {
        return attributes;
    }

    public String get_data_type() {
        return (String) attributes.get(Attribute.DATA_TYPE);
    }

    public String get_base_type() {
        return (String) attributes.get(Attribute.BASE_TYPE);
    }

    public Integer get_type_code() {
        Object v = attributes.get(Attribute.TYPE_CODE);
        return v instanceof Number ? ((Number) v).intValue() : null;
    }

    public Class<?> get_impl_class() {
        return (Class<?>) attributes.get(Attribute.IMPL_CLASS);
    }

    public Integer get_data_length() {
        return (Integer) attributes.get(Attribute.DATA_LENGTH);
    }

    public Integer get_data_precision() {
        return (Integer) attributes.get(Attribute.DATA_PRECISION);
    }

    public Integer get_data_scale() {
        return (Integer) attributes.get(Attribute.DATA_SCALE);
    }

    public String get_type_owner() {
        return (String) attributes.get(Attribute.TYPE_OWNER);
    }

    public String get_type_name() {
        return (String) attributes.get(Attribute.TYPE_NAME);
    }

    public String get_type_subname() {
        return (String) attributes.get(Attribute.TYPE_SUBNAME);
    }

    public String get_type_link() {
        return (String) attributes.get(Attribute.TYPE_LINK);
    }

    @SuppressWarnings("unchecked")
    public List<NamedValue<TypeMetadata>> get_type_components() {
        return (List<NamedValue<TypeMetadata>>) attributes.get(Attribute.TYPE_COMPONENTS);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> get_vector_info() {
        return (Map<String, Object>) attributes.get(Attribute.VECTOR_INFO);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypeMetadata && ((TypeMetadata) o).attributes.equals(attributes);
    }

    @Override
    public int hashCode() {
        return attributes.hashCode();
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
