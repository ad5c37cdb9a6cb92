// Stand-in for the maker's data type library: reads type descriptions from the data
// dictionary (ALL_TYPES, ALL_COLL_TYPES, ALL_TYPE_ATTRS, ALL_SYNONYMS). Where the database has no
// such views the queries fail and the caller treats the type as unknown.
package oracle.dbtools.raptor.datatypes.metadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.TypeMetadata;

public class MetadataLoader {

    private final Connection conn;

    public MetadataLoader(Connection conn) {
        this.conn = conn;
    }

    /** Puts DATA_TYPE (the typecode, e.g. OBJECT or COLLECTION) of owner.name into the map. */
    public void loadSQLType(Map<TypeMetadata.Attribute, Object> attributes, String owner, String name) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("select typecode from all_types where owner = ? and type_name = ?")) {
            ps.setString(1, owner);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    attributes.put(TypeMetadata.Attribute.DATA_TYPE, rs.getString(1));
                    attributes.put(TypeMetadata.Attribute.TYPE_OWNER, owner);
                    attributes.put(TypeMetadata.Attribute.TYPE_NAME, name);
                }
            }
        }
    }

    /** Pushes the collection (level "level") and then its element type (level + 1). */
    public void loadSQLCollection(Deque<ArgMetadata> stack, String owner, String name, int level) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "select coll_type, elem_type_owner, elem_type_name, length, precision, scale from all_coll_types where owner = ? and type_name = ?")) {
            ps.setString(1, owner);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    Map<TypeMetadata.Attribute, Object> coll = new HashMap<>();
                    String collType = rs.getString(1);
                    coll.put(TypeMetadata.Attribute.DATA_TYPE, collType != null && collType.contains("TABLE") ? "TABLE" : "VARRAY");
                    coll.put(TypeMetadata.Attribute.TYPE_OWNER, owner);
                    coll.put(TypeMetadata.Attribute.TYPE_NAME, name);
                    Map<TypeMetadata.Attribute, Object> elem = new HashMap<>();
                    String elemOwner = rs.getString(2);
                    elem.put(TypeMetadata.Attribute.DATA_TYPE, rs.getString(3));
                    if (elemOwner != null) {
                        elem.put(TypeMetadata.Attribute.TYPE_OWNER, elemOwner);
                        elem.put(TypeMetadata.Attribute.TYPE_NAME, rs.getString(3));
                    }
                    putInt(elem, TypeMetadata.Attribute.DATA_LENGTH, rs, 4);
                    putInt(elem, TypeMetadata.Attribute.DATA_PRECISION, rs, 5);
                    putInt(elem, TypeMetadata.Attribute.DATA_SCALE, rs, 6);
                    // a stack: the element goes in first so that the collection is on top
                    stack.push(new ArgMetadata(new ArgMetadata.Identifier(level + 1, 1), null, elem));
                    stack.push(new ArgMetadata(new ArgMetadata.Identifier(level, 0), name, coll));
                }
            }
        }
    }

    /** Puts TYPE_OWNER and TYPE_NAME of the synonym's target into the map. */
    public void followSQLSynonym(Map<TypeMetadata.Attribute, Object> attributes, String owner, String name) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "select table_owner, table_name from all_synonyms where owner in (?, 'PUBLIC') and synonym_name = ? order by case owner when 'PUBLIC' then 1 else 0 end")) {
            ps.setString(1, owner);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    attributes.put(TypeMetadata.Attribute.TYPE_OWNER, rs.getString(1));
                    attributes.put(TypeMetadata.Attribute.TYPE_NAME, rs.getString(2));
                }
            }
        }
    }

    private static void putInt(Map<TypeMetadata.Attribute, Object> m, TypeMetadata.Attribute a, ResultSet rs, int col) throws SQLException {
        int v = rs.getInt(col);
        if (!rs.wasNull()) {
            m.put(a, v);
        }
    }
}
