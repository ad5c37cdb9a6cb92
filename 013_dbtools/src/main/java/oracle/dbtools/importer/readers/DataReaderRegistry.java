package oracle.dbtools.importer.readers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.util.Logger;

/**
 * Static lookup from lower-cased reader type to reader class, plus format-to-type aliases.
 */
public class DataReaderRegistry {
    // Holds all the registered reader classes.
    private static Map<String, Class<? extends IDataReadable>> s_registry = new HashMap<String, Class<? extends IDataReadable>>();
    
    // Holds all the registered format to type mapping.
    private static Map<String, String> s_mapFormatToType = new HashMap<String, String>();

    /**
     * Register all the default readers in static block.
     */
    static {
        registerReader(new DelimitedReader());
        registerReader(new CSVReader());
        registerReader(new TxtReader());
        registerReader(new TxtReader2());
        registerReader(new XLSReader());
        registerReader(new XLSXReader());
    }

    /**
     * Register a reader.
     * 
     * @param clazz The reader to register.
     */
    public static synchronized void registerReader(IDataReadable clazz) {
        // Keys are lower-cased, so lookups are case-insensitive. A later registration with the
        // same type replaces the earlier one.
        s_registry.put(clazz.getType().toLowerCase(), clazz.getClass());
        String format = clazz.getFormat();
        // A reader with no format is stored under a null key, which HashMap allows; one such entry
        // at most.
        s_mapFormatToType.put(format != null ? format.toLowerCase() : null, clazz.getType());
    }

    /**
     * Unregister a reader.
     * 
     * @param clazz The reader to unregister.
     */
    public static synchronized void unregisterReader(IDataReadable clazz) {
        s_registry.remove(clazz.getType().toLowerCase());
        // As in registerReader, a reader with no format is stored under the null key.
        String format = clazz.getFormat();
        s_mapFormatToType.remove(format != null ? format.toLowerCase() : null);
    }

    /**
     * Instantiate a reader based on the type.
     * 
     * @param type The type
     * @return The reader
     */
    public static synchronized IDataReadable getReader(String type) {
        try {
            // An unknown type yields null. The class needs an accessible no-arg
            // constructor.
            Class<? extends IDataReadable> readerClass = s_registry.get(type.toLowerCase());
            if (readerClass == null) {
                return null;
            }
            return readerClass.newInstance();
        } catch (InstantiationException e) {
            Logger.severe(DataReaderRegistry.class, "Unable to instantiate the Data Reader", e);
        } catch (IllegalAccessException e) {
            Logger.severe(DataReaderRegistry.class, "Unable to instantiate the Data Reader", e);
        }
        return null;
    }

    /**
     * Instantiate a reader based on the format. If none found use the format as type.
     * 
     * @param format The format
     * @return The reader
     */
    public static synchronized IDataReadable getReaderUsingFormat(String format) {
        // check to see if a mapping exists format-type use it, if not try format as the type.
        String type = s_mapFormatToType.get(format.toLowerCase());
        // A format with no alias is tried directly as a type name.
        if ( type == null) {type = format;}
        return getReader(type);
    }

    /**
     * Get all the types.
     * 
     * @return The types.
     */
    public static synchronized List<String> getTypes() {
        List<String> types = new ArrayList<String>();
        types.addAll(s_registry.keySet());
        return types;
    }
    
    /**
     * Check if type available.
     * 
     * @param type The type
     * @return true if type available.
     */
    public static boolean isTypeRegistered(String type) {
        // Not synchronized, unlike the other accessors.
        if (s_registry.get(type.toLowerCase()) != null) {
            return true;
        }
        return false;
    }
}
