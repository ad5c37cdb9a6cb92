/*
 * Gives static access to the data tools message bundle. One private instance, built with the
 * bundle name and this class's loader, backs every lookup method. The public string constants are
 * keys looked up in that bundle.
 */
package oracle.dbtools.datatools;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class DataToolsResources extends MessagesBase{
	public static final String IMPORT_FILE						= "IMPORT_FILE";
	public static final String AFTER 							= "AFTER";
	public static final String HEADER 							= "HEADER";
	public static final String PLATFORM_DEFAULT 				= "PLATFORM_DEFAULT";
	public static final String CR 								= "CR";
	public static final String SPACE 							= "SPACE";
	public static final String BEFORE 							= "BEFORE";
	public static final String TAB 								= "TAB";
	public static final String TERM_OTHER 						= "TERM_OTHER";
	public static final String FILE_FORMAT_DEFAULT				= "FILE_FORMAT_DEFAULT";
	public static final String WHITESPACE 						= "WHITESPACE";
	public static final String CRLF 							= "CRLF";
	public static final String LF 								= "LF";
	public static final String NONE 							= "NONE";
	public static final String DEFAULT_EXPORT_NAME 				= "DEFAULT_EXPORT_NAME";
	public static final String DEFAULT 							= "DEFAULT";
	public static final String STANDARD 						= "STANDARD";
    public static final String ENV_DEFAULT 					    = "ENV_DEFAULT";

	/**
	 * Base name passed to MessagesBase, which loads it through this class's class loader.
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.datatools.DataToolsResources"; //$NON-NLS-1$

    /**
     * Created when the class loads, so the static methods work without any setup call.
     */
    private static final DataToolsResources INSTANCE = new DataToolsResources();
    
    private DataToolsResources(){
    	super(BUNDLE_NAME, DataToolsResources.class.getClassLoader());
    }

    public static ResourceBundle getBundle(){
    	return INSTANCE.getResourceBundle();
    }
    
    public static String getString(final String key){
    	return INSTANCE.getStringImpl(key);
    }
    
    /**
     * Alias for getString with the same lookup.
     */
    public static String get(final String key){
        return getString(key);
    }
    
    /**
     * Looks up the key and fills its placeholders from the arguments through MessagesBase.
     */
    public static String format(final String key, final Object... arguments){
    	return INSTANCE.formatImpl(key, arguments);
    }
    
    /**
     * Reads the bundle entry for the key as an Integer through MessagesBase.
     */
    public static Integer getInteger(final String key){
    	return INSTANCE.getIntegerImpl(key);
    }
    
}
