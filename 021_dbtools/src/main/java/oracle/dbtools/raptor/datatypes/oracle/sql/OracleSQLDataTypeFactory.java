/*
 * Builds a SQL data type provider: the builder assembles a registry that maps type names to type
 * codes, implementation classes and size defaults, adds a JSON entry only when the driver's JSON
 * class can be loaded, and constructs the provider chained to a super provider resolved through
 * the extension access. The overridden hooks then shape metadata at run time: vector type codes
 * get a fresh VECTOR template, types with a subname are rejected, owner-qualified user types are
 * resolved through the context's database connection, and vector dimension, format and storage are
 * parsed from the data type text. Every database call takes the connection provider's lock and
 * releases it in a finally block.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.Types;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.DataTypeFactory;
import oracle.dbtools.raptor.datatypes.DataTypeFactoryExtension;
import oracle.dbtools.raptor.datatypes.DataTypeProvider;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.impl.AbstractDataTypeProviderImpl;
import oracle.dbtools.raptor.datatypes.metadata.ArgMetadata;
import oracle.dbtools.raptor.datatypes.metadata.MetadataLoader;

/**
 * DataTypeProvider rooted at Oracle's SQL DataTypes
 */
public final class OracleSQLDataTypeFactory extends AbstractDataTypeProviderImpl {

    /**
     * One access object per factory, created with it; both getDataTypeProviderAccess and
     * Builder.build hand out this same instance, so callers hold the access object rather than the
     * factory itself.
     */
    private final SQLDataTypeProviderAccess providerAccess = new SQLDataTypeProviderAccess();
    /**
     * Collection type names: VARRAY chains to VARYING ARRAY, which chains to ARRAY, and TABLE
     * chains to VARRAY in the registry; isStructuredType matches exactly these four strings.
     */
    private static final String TABLE = "TABLE";
    private static final String ARRAY = "ARRAY";
    private static final String VARRAY = "VARRAY";
    private static final String VARYING_ARRAY = "VARYING ARRAY";
    /**
     * Keys of the vector info map built by extractVectorMetadata; the storage type is written
     * under both the upper-case and the mixed-case key with the same value.
     */
    private static final String VECTOR_DIMENSION_KEY = "DIMENSION";
    private static final String VECTOR_FORMAT_KEY = "FORMAT";
    private static final String VECTOR_STORAGE_TYPE_KEY = "STORAGE_TYPE";
    private static final String LEGACY_VECTOR_STORAGE_TYPE_KEY = "Storage_type";
    /**
     * Storage type used when the vector text has only a dimension and a format, e.g. "VECTOR(3,
     * FLOAT32)".
     */
    private static final String VECTOR_DEFAULT_STORAGE_TYPE = "DENSE";
    
    /**
     * DataTypeProviderAccess for objects of the current DataTypeProvider, with access
     * to other DataTypeProviders.
     *
     */
    public class SQLDataTypeProviderAccess implements DataTypeProvider.DataTypeProviderAccess {
        
        /**
         * Inner (non-static) class, so each instance is bound to the enclosing factory; the only
         * instance shown is the one made by the providerAccess field initializer.
         */
        protected SQLDataTypeProviderAccess() {}
        @Override
        public DataTypeProvider getDataTypeProvider() {
            // Returns the enclosing factory, not a copy.
            return OracleSQLDataTypeFactory.this;
        }
        
        @Override
        public DataTypeFactoryExtension.ExtensionAccess getExtensionAccess() {
            // Delegates to the extension access the factory received at construction.
            return OracleSQLDataTypeFactory.this.getExtensionAccess();
        }
        
        @Override
        public DataTypeFactory getDataTypeFactory() {
            // Goes through the extension access on every call rather than caching the factory.
            return getExtensionAccess().getDataTypeFactory();
        }
    }
    
    @Override
    protected SQLDataTypeProviderAccess getDataTypeProviderAccess() {
        // Narrows the return type to the inner class and always returns the single field instance.
        return providerAccess;
    }
    
    /**
     * Start point for creating the provider; setExtensionAccess must be called before build,
     * because build dereferences getExtensionAccess() both to resolve the super provider and to
     * pass it to the constructor.
     */
    public static OracleSQLDataTypeFactory.Builder builder(final URI dataTypeProviderURI) {
        return new Builder(dataTypeProviderURI);
    }

    public static final class Builder extends AbstractDataTypeProviderImpl.Builder {
        
        /**
         * Parsed once when the class loads from a fixed literal; the checked URISyntaxException is
         * swallowed, so ID would be left null if parsing ever failed.
         */
        public static final URI ID;
        static {
            URI tmpURI = null;
            try {
                tmpURI = new URI("http://www.oracle.com/raptor/datatypes/providers/sql/");
            } catch (URISyntaxException ignored) {}
            ID = tmpURI;
        }
        
        /**
         * Private, so builders come only from OracleSQLDataTypeFactory.builder.
         */
        private Builder(final URI dataTypeProviderURI) {
            super(dataTypeProviderURI);
        }
        
        @Override
        public SQLDataTypeProviderAccess build() {
            
            // A fresh registry map per build call, so the optional JSON entry added below never
            // leaks into another build's map.
            Map<String, NamedValue<Map<oracle.dbtools.raptor.datatypes.TypeMetadata.Attribute, Object>>> typeMetadataProps =
                OracleSQLDataTypeFactory.buildTypeMetadataProps();
            
            try {
                ClassLoader classLoader = this.getClass().getClassLoader();
                // The loaded class is discarded; only whether loading succeeds matters, and if it
                // throws, the catch below skips the JSON entry entirely.
                classLoader.loadClass("oracle.sql.json.OracleJsonFactory");
                // Loaded by name after the probe, so a failure here also lands in the catch; the
                // resulting entry is a root (null first name) carrying the literal type code and
                // the loaded class.
                final Class<?> internalClass = classLoader.loadClass("oracle.dbtools.raptor.datatypes.oracle.sql.JSON");
                typeMetadataProps.put("JSON", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                    put(TypeMetadata.Attribute.TYPE_CODE, 2016);
                    put(TypeMetadata.Attribute.IMPL_CLASS, internalClass);
                }}));
            }
            catch (Exception e) {
                // if "oracle.sql.json.OracleJsonFactory" is not available it means an earlier version of driver so skip JSON registration
            }
            // The super provider URI is resolved into a provider through the extension access and
            // passed as next, linking this provider into a chain; the metadata map is handed over
            // as built.
            OracleSQLDataTypeFactory datatypeFactory =
                new OracleSQLDataTypeFactory(getExtensionAccess(), getDataTypeProviderURI(),
                        getExtensionAccess().resolveDataTypeProvider(getSuperDataTypeProviderURI()), typeMetadataProps);
            // Callers receive the access object, not the factory, which stays reachable only
            // through getDataTypeProvider.
            return datatypeFactory.getDataTypeProviderAccess();
        }
        
        @Override
        public Builder setExtensionAccess(DataTypeFactoryExtension.ExtensionAccess extensionAccess) {
            // Re-declared only to return this Builder type so calls can be chained before build.
            super.setExtensionAccess(extensionAccess);
            return this;
        }

        @Override
        public Builder setSuperDataTypeProviderURI(URI superDataTypeProvider) { 
            // Same chaining reason as setExtensionAccess; the URI set here is what build resolves
            // into the next provider.
            super.setSuperDataTypeProviderURI(superDataTypeProvider); return this;
        }
    }
    
    /**
     * Create a default map of TypeMetadata keyed by type name.
     * The map defines the root of hierarchy for all SQL Type metadata.
     * The map uses TypeMetadata.Attribute to attach any needed non-default
     * properties to support the type.
     * 
     * @return the type metadata properties keyed by type name
     */
    private static Map<String, NamedValue<Map<TypeMetadata.Attribute, Object>>> buildTypeMetadataProps() {
        // Double-brace initialization: an anonymous HashMap subclass whose initializer puts every
        // entry. A NamedValue with a null first name is a root carrying its own code and class;
        // otherwise the first name refers to another entry and the map supplies only the
        // attributes added or changed, or null when nothing changes. Example chain: INT to INTEGER
        // to NUMBER(38) to NUMBER, where INT adds nothing, INTEGER sets Types.INTEGER and
        // INTEGER.class, NUMBER(38) sets precision 38 and scale 0, and NUMBER supplies length 22
        // and radix 10.
        Map<String, NamedValue<Map<TypeMetadata.Attribute, Object>>> props
        = new HashMap<String, NamedValue<Map<TypeMetadata.Attribute, Object>>>()
        {{
            // Root of the numeric family; DATA_LENGTH 22 and DATA_RADIX 10 are defined only here
            // and on the binary float roots.
            put("NUMBER", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, Types.NUMERIC);
                put(TypeMetadata.Attribute.IMPL_CLASS, NUMBER.class);
                put(TypeMetadata.Attribute.DATA_LENGTH, 22);
                put(TypeMetadata.Attribute.DATA_RADIX, 10);
            }}));
            // NUMERIC only sets a base type name, while DECIMAL below also replaces the type code
            // with Types.DECIMAL; DEC is a pure alias of DECIMAL.
            put("NUMERIC", new NamedValue<Map<TypeMetadata.Attribute, Object>>("NUMBER", new HashMap<TypeMetadata.Attribute, Object>() {{
                put(TypeMetadata.Attribute.BASE_TYPE, "NUMERIC");
            }}));
            put("DECIMAL", new NamedValue<Map<TypeMetadata.Attribute, Object>>("NUMERIC", new HashMap<TypeMetadata.Attribute, Object>() {{
                put(TypeMetadata.Attribute.TYPE_CODE, Types.DECIMAL);
                put(TypeMetadata.Attribute.BASE_TYPE, "DECIMAL");
            }}));
            put("DEC", new NamedValue<Map<TypeMetadata.Attribute, Object>>("DECIMAL", null));
            // A key may include precision in parentheses, so a declared "NUMBER(38)" matches this
            // entry directly instead of plain NUMBER.
            put("NUMBER(38)", new NamedValue<Map<TypeMetadata.Attribute, Object>>("NUMBER", new HashMap<TypeMetadata.Attribute, Object>() {{
                put(TypeMetadata.Attribute.DATA_PRECISION, 38);
                put(TypeMetadata.Attribute.DATA_SCALE, 0);
                put(TypeMetadata.Attribute.IMPL_CLASS, INTEGER.class);
            }}));
            put("INTEGER", new NamedValue<Map<TypeMetadata.Attribute, Object>>("NUMBER(38)", new HashMap<TypeMetadata.Attribute, Object>() {{
                put(TypeMetadata.Attribute.TYPE_CODE, Types.INTEGER);
                put(TypeMetadata.Attribute.BASE_TYPE, "INTEGER");
                put(TypeMetadata.Attribute.IMPL_CLASS, INTEGER.class);
            }}));
            put("INT", new NamedValue<Map<TypeMetadata.Attribute, Object>>("INTEGER", null));
            put("SMALLINT", new NamedValue<Map<TypeMetadata.Attribute, Object>>("INTEGER", new HashMap<TypeMetadata.Attribute, Object>() {{
                put(TypeMetadata.Attribute.TYPE_CODE, Types.SMALLINT);
                put(TypeMetadata.Attribute.BASE_TYPE, "SMALLINT");
            }}));
            // FLOAT keeps NUMBER as its parent but swaps in FLOAT.class; DOUBLE PRECISION and REAL
            // descend through the FLOAT(126) and FLOAT(63) entries respectively to pick up those
            // precisions.
            put("FLOAT", new NamedValue<Map<TypeMetadata.Attribute, Object>>("NUMBER", new HashMap<TypeMetadata.Attribute, Object>() {{
                put(TypeMetadata.Attribute.TYPE_CODE, Types.FLOAT);
                put(TypeMetadata.Attribute.BASE_TYPE, "FLOAT");
                put(TypeMetadata.Attribute.IMPL_CLASS, FLOAT.class);
            }}));
            put("FLOAT(63)", new NamedValue<Map<TypeMetadata.Attribute, Object>>("FLOAT", new HashMap<TypeMetadata.Attribute, Object>() {{
                put(TypeMetadata.Attribute.DATA_PRECISION, 63);
            }}));
            put("FLOAT(126)", new NamedValue<Map<TypeMetadata.Attribute, Object>>("FLOAT", new HashMap<TypeMetadata.Attribute, Object>() {{
                put(TypeMetadata.Attribute.DATA_PRECISION, 126);
            }}));
            put("DOUBLE PRECISION", new NamedValue<Map<TypeMetadata.Attribute, Object>>("FLOAT(126)", new HashMap<TypeMetadata.Attribute, Object>() {{
                put(TypeMetadata.Attribute.TYPE_CODE, Types.DOUBLE);
                put(TypeMetadata.Attribute.BASE_TYPE, "DOUBLE PRECISION");
            }}));
            put("REAL", new NamedValue<Map<TypeMetadata.Attribute, Object>>("FLOAT(63)", new HashMap<TypeMetadata.Attribute, Object>() {{
                put(TypeMetadata.Attribute.TYPE_CODE, Types.REAL);
                put(TypeMetadata.Attribute.BASE_TYPE, "REAL");
            }}));
            // Standalone roots, not under NUMBER, with literal type codes and fixed lengths of 4
            // and 8 bytes.
            put("BINARY_FLOAT", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, 100);
                put(TypeMetadata.Attribute.IMPL_CLASS, BINARY_FLOAT.class);
                put(TypeMetadata.Attribute.DATA_LENGTH, 4);
                put(TypeMetadata.Attribute.DATA_RADIX, 10);
            }}));
            put("BINARY_DOUBLE", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, 101);
                put(TypeMetadata.Attribute.IMPL_CLASS, BINARY_DOUBLE.class);
                put(TypeMetadata.Attribute.DATA_LENGTH, 8);
                put(TypeMetadata.Attribute.DATA_RADIX, 10);
            }}));
            
            // Character roots; NCHAR and NVARCHAR below reuse CHAR.class and VARCHAR.class and
            // differ from them only by type code.
            put("CHAR", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, Types.CHAR);
                put(TypeMetadata.Attribute.IMPL_CLASS, CHAR.class);
            }}));
            put("CHARACTER", new NamedValue<Map<TypeMetadata.Attribute, Object>>("CHAR", null));
            put("VARCHAR", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, Types.VARCHAR);
                put(TypeMetadata.Attribute.IMPL_CLASS, VARCHAR.class);
            }}));
            put("VARCHAR2", new NamedValue<Map<TypeMetadata.Attribute, Object>>("VARCHAR", new HashMap<TypeMetadata.Attribute, Object>() {{
                put(TypeMetadata.Attribute.BASE_TYPE, "VARCHAR2");
            }}));
            put("CHAR VARYING", new NamedValue<Map<TypeMetadata.Attribute, Object>>("VARCHAR", new HashMap<TypeMetadata.Attribute, Object>() {{
                put(TypeMetadata.Attribute.BASE_TYPE, "CHAR VARYING");
            }}));
            put("CHARACTER VARYING", new NamedValue<Map<TypeMetadata.Attribute, Object>>("CHAR VARYING", null));
            // LONG is its own root rather than a VARCHAR child, with its own type code and class.
            put("LONG", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, Types.LONGVARCHAR);
                put(TypeMetadata.Attribute.IMPL_CLASS, LONGVARCHAR.class);
            }}));
            put("NCHAR", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, -15);
                put(TypeMetadata.Attribute.IMPL_CLASS, CHAR.class);
            }}));
            put("NATIONAL CHAR", new NamedValue<Map<TypeMetadata.Attribute, Object>>("NCHAR", null));
            put("NATIONAL CHARACTER", new NamedValue<Map<TypeMetadata.Attribute, Object>>("NCHAR", null));
            put("NVARCHAR", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, -9);
                put(TypeMetadata.Attribute.IMPL_CLASS, VARCHAR.class);
            }}));
            put("NVARCHAR2", new NamedValue<Map<TypeMetadata.Attribute, Object>>("NVARCHAR", new HashMap<TypeMetadata.Attribute, Object>() {{
                put(TypeMetadata.Attribute.BASE_TYPE, "NVARCHAR2");
            }}));
            put("NCHAR VARYING", new NamedValue<Map<TypeMetadata.Attribute, Object>>("NVARCHAR", new HashMap<TypeMetadata.Attribute, Object>() {{
                put(TypeMetadata.Attribute.BASE_TYPE, "NCHAR VARYING");
            }}));
            put("NATIONAL CHAR VARYING", new NamedValue<Map<TypeMetadata.Attribute, Object>>("NCHAR VARYING", null));
            put("NATIONAL CHARACTER VARYING", new NamedValue<Map<TypeMetadata.Attribute, Object>>("NCHAR VARYING", null));
            // DATE carries a fixed DATA_LENGTH of 7 and no scale.
            put("DATE", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, Types.DATE);
                put(TypeMetadata.Attribute.IMPL_CLASS, DATE.class);
                put(TypeMetadata.Attribute.DATA_LENGTH, 7);
            }}));
            // TIMESTAMP sets scale 6, so the TIMESTAMP(6) alias below, which adds nothing,
            // resolves to the same attributes.
            put("TIMESTAMP", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, Types.TIMESTAMP);
                put(TypeMetadata.Attribute.IMPL_CLASS, TIMESTAMP.class);
                put(TypeMetadata.Attribute.DATA_LENGTH, 11);
                put(TypeMetadata.Attribute.DATA_SCALE, 6);
            }}));
            put("TIMESTAMP(6)", new NamedValue<Map<TypeMetadata.Attribute, Object>>("TIMESTAMP", null));
            
            // internal oracle starts at -100
            put("TIMESTAMP WITH TIME ZONE", new NamedValue<Map<TypeMetadata.Attribute, Object>>("TIMESTAMP", new HashMap<TypeMetadata.Attribute, Object >() {{
                // The time zone variants descend from TIMESTAMP but restate scale 6 and set their
                // own length, code and class.
                put(TypeMetadata.Attribute.TYPE_CODE, -101);
                put(TypeMetadata.Attribute.IMPL_CLASS, TIMESTAMPTZ.class);
                put(TypeMetadata.Attribute.DATA_LENGTH, 13);
                put(TypeMetadata.Attribute.DATA_SCALE, 6);
                put(TypeMetadata.Attribute.BASE_TYPE, "TIMESTAMP WITH TIME ZONE");
            }}));
            put("TIMESTAMP(6) WITH TIME ZONE", new NamedValue<Map<TypeMetadata.Attribute, Object>>("TIMESTAMP WITH TIME ZONE", null));
            // internal oracle starts at -100
            put("TIMESTAMP WITH LOCAL TIME ZONE", new NamedValue<Map<TypeMetadata.Attribute, Object>>("TIMESTAMP", new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, -102);
                put(TypeMetadata.Attribute.IMPL_CLASS, TIMESTAMPLTZ.class);
                put(TypeMetadata.Attribute.DATA_LENGTH, 11);
                put(TypeMetadata.Attribute.DATA_SCALE, 6);
                put(TypeMetadata.Attribute.BASE_TYPE, "TIMESTAMP WITH LOCAL TIME ZONE");
            }}));
            put("TIMESTAMP(6) WITH LOCAL TIME ZONE", new NamedValue<Map<TypeMetadata.Attribute, Object>>("TIMESTAMP WITH LOCAL TIME ZONE", null));
            // internal oracle starts at -100
            put("INTERVAL YEAR TO MONTH", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, -103);
                put(TypeMetadata.Attribute.IMPL_CLASS, INTERVALYM.class);
                put(TypeMetadata.Attribute.DATA_PRECISION, 2);
                put(TypeMetadata.Attribute.DATA_SCALE, 0);
            }}));
            put("INTERVAL YEAR(2) TO MONTH", new NamedValue<Map<TypeMetadata.Attribute, Object>>("INTERVAL YEAR TO MONTH", null));
            put("INTERVALYM", new NamedValue<Map<TypeMetadata.Attribute, Object>>("INTERVAL YEAR TO MONTH", null));
            // internal oracle starts at -100
            put("INTERVAL DAY TO SECOND", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, -104);
                put(TypeMetadata.Attribute.IMPL_CLASS, INTERVALDS.class);
                put(TypeMetadata.Attribute.DATA_LENGTH, 11);
                put(TypeMetadata.Attribute.DATA_PRECISION, 2);
                put(TypeMetadata.Attribute.DATA_SCALE, 6);
            }}));
            put("INTERVAL DAY(2) TO SECOND(6)", new NamedValue<Map<TypeMetadata.Attribute, Object>>("INTERVAL DAY TO SECOND", null));
            put("INTERVALDS", new NamedValue<Map<TypeMetadata.Attribute, Object>>("INTERVAL DAY TO SECOND", null));
            // ROWID has a fixed length of 10; RAW and LONG RAW below are separate roots with no
            // length.
            put("ROWID", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, Types.ROWID);
                put(TypeMetadata.Attribute.IMPL_CLASS, ROWID.class);
                put(TypeMetadata.Attribute.DATA_LENGTH, 10);
            }}));
            put("RAW", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, Types.VARBINARY);
                put(TypeMetadata.Attribute.IMPL_CLASS, RAW.class);
            }}));
            put("LONG RAW", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, Types.LONGVARBINARY);
                put(TypeMetadata.Attribute.IMPL_CLASS, LONGBINARY.class);
            }}));
            
            // TYPE_COMPONENTS is put with a null value so the key is present but empty;
            // customRefineTypeMetadata fills components for a specific collection only when the
            // metadata has none.
            put(ARRAY, new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.BASE_TYPE, "VARRAY");
                put(TypeMetadata.Attribute.TYPE_CODE, Types.ARRAY);
                put(TypeMetadata.Attribute.IMPL_CLASS, ARRAY.class);
                put(TypeMetadata.Attribute.TYPE_COMPONENTS, null);
            }}));
            // VARYING ARRAY and VARRAY add no attributes, so both resolve to ARRAY's code and
            // class; TABLE differs only by its base type name.
            put(VARYING_ARRAY, new NamedValue<Map<TypeMetadata.Attribute, Object>>(ARRAY, null));
            put(VARRAY, new NamedValue<Map<TypeMetadata.Attribute, Object>>(VARYING_ARRAY, null));
            put(TABLE, new NamedValue<Map<TypeMetadata.Attribute, Object>>(VARRAY, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.BASE_TYPE, "TABLE");
            }}));
            put("CLOB", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, Types.CLOB);
                put(TypeMetadata.Attribute.IMPL_CLASS, CLOB.class);          
            }}));
            // VECTOR is the generic root with code -105; the four subtype entries below use the
            // same codes that vectorSubType returns and isVectorTypeCode accepts.
            put("VECTOR", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object>() {{
                put(TypeMetadata.Attribute.TYPE_CODE, -105);
                put(TypeMetadata.Attribute.IMPL_CLASS, VectorDataType.class);
            }}));
            put("VECTOR_BINARY", new NamedValue<Map<TypeMetadata.Attribute, Object>>("VECTOR", new HashMap<TypeMetadata.Attribute, Object>() {{
                put(TypeMetadata.Attribute.TYPE_CODE, -109);
                put(TypeMetadata.Attribute.IMPL_CLASS, VectorDataType.class);
            }}));
            put("VECTOR_FLOAT32", new NamedValue<Map<TypeMetadata.Attribute, Object>>("VECTOR", new HashMap<TypeMetadata.Attribute, Object>() {{
                put(TypeMetadata.Attribute.TYPE_CODE, -107);
                put(TypeMetadata.Attribute.IMPL_CLASS, VectorDataType.class);
            }}));
            put("VECTOR_FLOAT64", new NamedValue<Map<TypeMetadata.Attribute, Object>>("VECTOR", new HashMap<TypeMetadata.Attribute, Object>() {{
                put(TypeMetadata.Attribute.TYPE_CODE, -108);
                put(TypeMetadata.Attribute.IMPL_CLASS, VectorDataType.class);
            }}));
            put("VECTOR_INT8", new NamedValue<Map<TypeMetadata.Attribute, Object>>("VECTOR", new HashMap<TypeMetadata.Attribute, Object>() {{
                put(TypeMetadata.Attribute.TYPE_CODE, -106);
                put(TypeMetadata.Attribute.IMPL_CLASS, VectorDataType.class);
            }}));
            // NCLOB reuses CLOB.class and differs only by type code.
            put("NCLOB", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, Types.NCLOB);
                put(TypeMetadata.Attribute.IMPL_CLASS, CLOB.class);          
            }}));
            put("BLOB", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, Types.BLOB);
                put(TypeMetadata.Attribute.IMPL_CLASS, BLOB.class);          
            }}));
            // STRUCT also carries an empty TYPE_COMPONENTS key; OBJECT is a pure alias of it.
            put("STRUCT", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, Types.STRUCT);
                put(TypeMetadata.Attribute.IMPL_CLASS, STRUCT.class);
                put(TypeMetadata.Attribute.TYPE_COMPONENTS, null);
            }}));
            put("OBJECT", new NamedValue<Map<TypeMetadata.Attribute, Object>>("STRUCT", null));
            // CURSOR is a root with a literal code; REF CURSOR is a pure alias.
            put("CURSOR", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, -10);
                put(TypeMetadata.Attribute.IMPL_CLASS, CURSOR.class);
            }}));
            put("REF CURSOR", new NamedValue<Map<TypeMetadata.Attribute, Object>>("CURSOR", null));
            // XMLTYPE uses a literal type code; the SYS.XMLTYPE shortcut in
            // customRefineTypeMetadata produces this data type name.
            put("XMLTYPE", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, 2007);
                put(TypeMetadata.Attribute.IMPL_CLASS, XMLTYPE.class);
            }}));
            put("BOOLEAN", new NamedValue<Map<TypeMetadata.Attribute, Object>>(null, new HashMap<TypeMetadata.Attribute, Object >() {{
                put(TypeMetadata.Attribute.TYPE_CODE, Types.BOOLEAN);
                put(TypeMetadata.Attribute.IMPL_CLASS, BOOLEAN.class);
            }}));
            }};
            // Returns a new mutable map per call, which Builder.build may extend before passing it
            // to the constructor.
            return props;
    }
    
    private OracleSQLDataTypeFactory(final DataTypeFactoryExtension.ExtensionAccess extensionAccess,
            final URI dataTypeProviderURI, final DataTypeProvider next,
            Map<String, NamedValue<Map<TypeMetadata.Attribute, Object>>> typeMetadataProps) {
        // All state lives in the superclass; this constructor only forwards the arguments.
        super(extensionAccess, dataTypeProviderURI, next, typeMetadataProps);
    }
    
    
    /**
     * Exact, case-sensitive comparison, so "varray" or "Table" returns false.
     */
    protected boolean isStructuredType(String typeName) {
        return TABLE.equals(typeName) || ARRAY.equals(typeName)
        || VARRAY.equals(typeName) || VARYING_ARRAY.equals(typeName);
    }


    @Override
    protected TypeMetadata lookupTypeMetadataTemplate(TypeMetadata typeMetadata) {
        // Any of the five vector codes gets a template built on the spot with DATA_TYPE and
        // BASE_TYPE "VECTOR" while keeping the incoming code; for example code -107 yields a
        // VECTOR template with code -107 rather than the root's -105.
        if (isVectorTypeCode(typeMetadata.get_type_code())) {
            Map<TypeMetadata.Attribute, Object> attributes = new HashMap<TypeMetadata.Attribute, Object>();
            attributes.put(TypeMetadata.Attribute.DATA_TYPE, "VECTOR");
            attributes.put(TypeMetadata.Attribute.BASE_TYPE, "VECTOR");
            attributes.put(TypeMetadata.Attribute.TYPE_CODE, typeMetadata.get_type_code());
            attributes.put(TypeMetadata.Attribute.IMPL_CLASS, VectorDataType.class);
            return DataTypeFactory.getTypeMetadata(attributes, false);
        }
        // Every other code, including null, is handled by the superclass.
        return super.lookupTypeMetadataTemplate(typeMetadata);
    }


    private static boolean isVectorTypeCode(final Integer typeCode) {
        // The null check must come first: comparing an Integer with an int literal unboxes it, and
        // a null would throw a NullPointerException.
        return typeCode != null && (typeCode == -105
        || typeCode == -109
        || typeCode == -107
        || typeCode == -108
        || typeCode == -106);
    }


    /**
     * The superclass check runs first and short-circuits; a type the superclass accepts is still
     * rejected here when it has any subname.
     */
    @Override
    protected boolean customSupportedType(TypeMetadata typeMetadata) {
        // Check current type provider hierarchy for supported attribute
        // and then add custom requirements
        return     super.customSupportedType(typeMetadata)
        && typeMetadata.get_type_subname() == null; // only supported types have no subname
    }
    
    /**
     * Turns owner-qualified metadata into something concrete by trying, in order, name shortcuts,
     * a database lookup, collection expansion, and finally a single synonym hop. The loop body
     * runs at most twice: a second pass happens only after a synonym was followed, and on that
     * pass candidate no longer equals the input, so every path ends in a break or return. When
     * nothing is learned, the input object itself is returned.
     */
    @Override
    protected TypeMetadata customRefineTypeMetadata(
            DataTypeContext context, TypeMetadata typeMetadata) {
        
        // Expect to use a database connection to identify the objects and refine
        // the cursor down to something eventually supported.
        
        TypeMetadata candidate = typeMetadata;
        // triedSynonym guards the only path that loops back, so at most one synonym is ever
        // followed.
        for (boolean triedSynonym = false; true; ) {
            
            final String type_owner = candidate.get_type_owner();
            // Without an owner and a name there is nothing to look up, so unqualified built-in
            // types come back unchanged.
            if (type_owner == null) break;
            
            final String type_name = candidate.get_type_name();
            if (type_name == null) break;
            
            // don't look for o.o.j etc types ... not interested.
            if (candidate.get_type_link() != null) break;
            
            // A data type already present skips the lookup; only a missing one triggers shortcuts
            // or a database hit.
            String data_type = candidate.get_data_type();
            if (data_type == null) {
                
                // Collects attributes from either the shortcuts or the loader; its emptiness
                // decides whether anything was learned.
                Map<TypeMetadata.Attribute, Object> attributeMap = new HashMap<TypeMetadata.Attribute, Object>();
                
                // Some information avoid database hit
                if ("SYS".equals(type_owner)) {
                    // Resolved by name alone: owner "PUBLIC" with name "BLOB" gives DATA_TYPE
                    // "BLOB" and returns at once, skipping the collection and synonym steps.
                    if ("XMLTYPE".equals(type_name)) {
                        data_type = type_name;
                        attributeMap.put(TypeMetadata.Attribute.DATA_TYPE, data_type);
                    }
                }
                else if ("PUBLIC".equals(type_owner)) {
                    if ("CLOB".equals(type_name) || "BLOB".equals(type_name)) {
                        data_type = type_name;
                        attributeMap.put(TypeMetadata.Attribute.DATA_TYPE, data_type);
                    }
                }
                
                if (!attributeMap.isEmpty()) {
                    // data_type derived from SYS ensures by implication we found something
                    return DataTypeFactory.getTypeMetadata(candidate, attributeMap);
                }
                
                // Lookup attributes in database
                DataTypeConnectionProvider provider =
                    context.getDataTypeConnectionProvider();
                
                // A null connection skips the lookup, leaving the map empty; the lock is taken
                // before the try so finally only unlocks a lock that was actually acquired.
                Connection conn = provider.getDataTypeConnection();
                if (conn != null) {
                    provider.lockDataTypeConnection();
                    try {
                        MetadataLoader loader = new MetadataLoader(conn);
                        // Exceptions are swallowed, so whatever the loader put into the map before
                        // failing is still used below.
                        loader.loadSQLType(attributeMap, type_owner, type_name);
                    }
                    catch (Exception e) {
                    }
                    finally {
                        provider.unlockDataTypeConnection();
                    }
                }
                
                // The data type is re-read from the merged metadata; it may now be "COLLECTION",
                // another type, or still null if the loader supplied other attributes only.
                if (!attributeMap.isEmpty()) {
                    candidate = DataTypeFactory.getTypeMetadata(candidate, attributeMap);
                    data_type = candidate.get_data_type();
                }
            }
            
            // The loader's deque holds the collection first, then its elements; the first pop
            // supplies the element data type that replaces "COLLECTION".
            if ("COLLECTION".equals(data_type)) {
                DataTypeConnectionProvider provider = context
                .getDataTypeConnectionProvider();
                Map<TypeMetadata.Attribute, Object> attributeMap = new HashMap<TypeMetadata.Attribute, Object>();
                Connection conn = provider.getDataTypeConnection();
                if (conn != null) {
                    provider.lockDataTypeConnection();
                    try {
                        Deque<ArgMetadata> loadStack = new LinkedList<ArgMetadata>();
                        MetadataLoader loader = new MetadataLoader(conn);
                        // The same lock, try and finally pattern as the lookup above guards this
                        // second database use.
                        loader.loadSQLCollection(loadStack, type_owner, type_name, 0);
                        if (!loadStack.isEmpty()) {
                            ArgMetadata collArgMetadata = loadStack.pop();
                            String collType = (String)
                            collArgMetadata.getValue().get(TypeMetadata.Attribute.DATA_TYPE);
                            attributeMap.put(TypeMetadata.Attribute.DATA_TYPE, collType);
                            
                            // collect the first-level components when none are defined yet
                            List<NamedValue<TypeMetadata>> typeComponents = candidate.get_type_components();
                            // Components already on the metadata are kept; new ones are gathered
                            // only when the list is null.
                            if (typeComponents == null) {
                                List<NamedValue<TypeMetadata>> components = new LinkedList<NamedValue<TypeMetadata>>();
                                // Only consecutive level-1 entries at the top of the deque become
                                // components; the first entry at another level stops the loop,
                                // leaving the rest unused.
                                while (!loadStack.isEmpty() && loadStack.peek().getIdentifier().getLevel() == 1) {
                                    ArgMetadata componentArgMetadata = loadStack.pop();
                                    // Each component's metadata is built by the context's factory
                                    // from the loaded attribute map and named by the argument
                                    // name.
                                    TypeMetadata componentTypeMetadata = context.getDataTypeFactory().getTypeMetadata(componentArgMetadata.getValue());
                                    components.add(new NamedValue<TypeMetadata>(componentArgMetadata.getName(),
                                                                                componentTypeMetadata));
                                }
                                // An empty list is not stored, so TYPE_COMPONENTS stays as it was.
                                if (components.size() > 0) {
                                    attributeMap.put(TypeMetadata.Attribute.TYPE_COMPONENTS, components);
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                    }
                    finally {
                        provider.unlockDataTypeConnection();
                    }
                }
                
                // If nothing was loaded (no connection, an empty deque, or a failure before the
                // first put), execution falls through: a candidate refined above then breaks
                // below, while an input that already said "COLLECTION" goes on to the synonym
                // step.
                if (!attributeMap.isEmpty()) {
                    return DataTypeFactory.getTypeMetadata(candidate, attributeMap);
                }
            }
            else if (data_type != null) {
                // Got a better interpretation of this object
                break;
            }
            
            // A candidate changed by the loader is returned as is, even when its data type is
            // still null, instead of trying a synonym.
            if (candidate != typeMetadata) {
                // Already refined; stop processing.
                break;
            }
            
            // Reached only with the original input and no usable data type; a second arrival here
            // stops the loop.
            if (triedSynonym) break;
            triedSynonym = true;
            
            DataTypeConnectionProvider provider =
                context.getDataTypeConnectionProvider();
            
            Map<TypeMetadata.Attribute, Object> attributeMap = new HashMap<TypeMetadata.Attribute, Object>();
            Connection conn = provider.getDataTypeConnection();
            if (conn != null) {
                provider.lockDataTypeConnection();
                try {
                    MetadataLoader loader = new MetadataLoader(conn);
                    // The loader's results are merged into the candidate and the loop repeats, so
                    // the synonym target goes through the shortcuts, lookup and collection steps
                    // once more.
                    loader.followSQLSynonym(attributeMap, type_owner, type_name);
                }
                catch (Exception e) {
                }
                finally {
                    provider.unlockDataTypeConnection();
                }
            }
            
            // Nothing found for a synonym means the original input is returned unchanged.
            if (attributeMap.isEmpty()) break;
            candidate = DataTypeFactory.getTypeMetadata(candidate, attributeMap);
        }
        
        // Reached only through a break; the value is either the input or a candidate merged from
        // database results.
        return candidate;
    }
    
    
    @Override
    protected void expandDataTypeAttributes(TypeMetadata typeMetadata, Map<TypeMetadata.Attribute, Object> attributeMap) {
        // The superclass expands first; vector parsing afterwards reads the data type text from
        // typeMetadata, not from what the superclass put into attributeMap, but it does respect a
        // VECTOR_INFO key already present there.
        super.expandDataTypeAttributes(typeMetadata, attributeMap);
        addVectorInfo(typeMetadata, attributeMap);
    }


    private static void addVectorInfo(final TypeMetadata typeMetadata, final Map<TypeMetadata.Attribute, Object> attributeMap) {
        // Existing vector info on either side wins, so a repeated expansion does not parse again
        // or overwrite it.
        if (typeMetadata.get_vector_info() != null || attributeMap.containsKey(TypeMetadata.Attribute.VECTOR_INFO)) {
            return;
        }
        // The data type text is tried first and the base type only when that gives nothing; e.g.
        // data type "VECTOR(3, FLOAT32)" yields dimension "3", format -107 and storage "DENSE".
        Map<String, Object> vectorInfo = extractVectorMetadata(typeMetadata.get_data_type());
        if (vectorInfo.isEmpty()) {
            vectorInfo = extractVectorMetadata(typeMetadata.get_base_type());
        }
        if (vectorInfo.isEmpty()) {
            return;
        }
        attributeMap.put(TypeMetadata.Attribute.VECTOR_INFO, vectorInfo);
        // Overrides any TYPE_CODE already in the map with the parsed format code, so the example
        // above ends with code -107 rather than the generic -105.
        attributeMap.put(TypeMetadata.Attribute.TYPE_CODE, vectorInfo.get(VECTOR_FORMAT_KEY));
    }


    /**
     * Returns an empty map, never null, for any text it cannot use, so callers test isEmpty. It
     * reads between the first '(' and the last ')' and needs at least a dimension and a format;
     * the dimension is kept as a string and is not parsed into a number.
     */
    private static Map<String, Object> extractVectorMetadata(final String vectorInfoText) {
        final Map<String, Object> vectorInfo = new HashMap<>();
        if (vectorInfoText == null) {
            return vectorInfo;
        }
        final String normalized = vectorInfoText.trim();
        final int start = normalized.indexOf('(');
        final int end = normalized.lastIndexOf(')');
        // Upper-casing with Locale.ROOT makes the prefix test case-insensitive without depending
        // on the default locale; a missing '(' or a ')' before it returns empty.
        if (!normalized.toUpperCase(Locale.ROOT).startsWith("VECTOR") || start < 0 || end <= start) {
            return vectorInfo;
        }
        // String.split drops trailing empty strings, so "VECTOR(3,)" splits into just ["3"] and is
        // rejected by the length check; parts after the third are ignored.
        final String[] values = normalized.substring(start + 1, end).split(",");
        if (values.length < 2) {
            return vectorInfo;
        }
        final String dimension = values[0].trim();
        final String format = values[1].trim().toUpperCase(Locale.ROOT);
        // A third part such as " sparse" becomes "SPARSE"; with only two parts the default storage
        // type is used.
        final String storageType = values.length >= 3 ? values[2].trim().toUpperCase(Locale.ROOT) : VECTOR_DEFAULT_STORAGE_TYPE;
        // Blank parts are rejected, e.g. "VECTOR( , FLOAT32)" yields an empty dimension and an
        // empty result.
        if (dimension.isEmpty() || format.isEmpty()) {
            return vectorInfo;
        }
        vectorInfo.put(VECTOR_DIMENSION_KEY, dimension);
        vectorInfo.put(VECTOR_FORMAT_KEY, vectorSubType(format));
        vectorInfo.put(VECTOR_STORAGE_TYPE_KEY, storageType);
        // Same value as the key above, so readers of either key see the storage type.
        vectorInfo.put(LEGACY_VECTOR_STORAGE_TYPE_KEY, storageType);
        return vectorInfo;
    }


    /**
     * Expects an already upper-cased, trimmed format; anything unlisted, such as "FLOAT16", falls
     * back to -105, the generic VECTOR code.
     */
    private static int vectorSubType(final String type) {
        switch (type) {
        case "BINARY":
            return -109;
        case "FLOAT32":
            return -107;
        case "FLOAT64":
            return -108;
        case "INT8":
            return -106;
        default:
            return -105;
        }
    }
    
    
    /**
     * No action: nothing owned by this class's own fields needs releasing.
     */
    @Override
    public void close() throws IOException {
    }
    
}
