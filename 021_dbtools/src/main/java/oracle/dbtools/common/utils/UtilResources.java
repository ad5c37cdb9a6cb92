package oracle.dbtools.common.utils;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/*
 * Message keys of the UtilResources bundle.
 */
public class UtilResources extends MessagesBase {



		/**
		 * The values are bundle keys, not message text. Each must match an entry in the bundle
		 * named by BUNDLE_NAME.
		 */
		public static final String TNSHelper_0 = "TNSHelper.0";
		public static final String TNSHelper_20 = "TNSHelper.20";
		public static final String TNSHelper_43 = "TNSHelper.43";
		public static final String TNSHelper_24 = "TNSHelper.24";
		public static final String TNSHelper_12 = "TNSHelper.12";
		public static final String TNSHelper_26 = "TNSHelper.26";
		public static final String ExceptionHandler_3 = "ExceptionHandler.3";
		public static final String TNSHelper_39 = "TNSHelper.39";
		public static final String TNSHelper_38 = "TNSHelper.38";
		public static final String TNSHelper_29 = "TNSHelper.29";
		public static final String ExceptionHandler_0 = "ExceptionHandler.0";
		public static final String ExceptionHandler_1 = "ExceptionHandler.1";
		public static final String ExceptionHandler_2 = "ExceptionHandler.2";
	    
	    
	    /**
	     * Base name used to find the properties bundle through this class's loader. It must match
	     * the package and name of the bundle files.
	     */
	    private static final String BUNDLE_NAME = "oracle.dbtools.common.utils.UtilResources";
	    /**
	     * Created during class initialization. BUNDLE_NAME is a compile-time constant, so it is
	     * available before this constructor runs. A non-constant name would have to be declared
	     * above this line.
	     */
	    private static final UtilResources INSTANCE = new UtilResources();

	    private UtilResources() {
	        super(BUNDLE_NAME, UtilResources.class.getClassLoader());
	    }

	    /**
	     * Gets the resource bundle.
	     *
	     * @return resource bundle
	     */
	    public static ResourceBundle getBundle() {
	        return INSTANCE.getResourceBundle();
	    }

	    /**
	     * Get the message.
	     *
	     * @param key the message key
	     * @return the message
	     */
	    public static String getString(String key) {
	        return INSTANCE.getStringImpl(key);
	    }

	    /**
	     * Alias of getString.
	     */
	    public static String get(String key) {
			return getString(key);
		}

		/**
		 * Gets the string by key and format it.
		 *
		 * @param key the message key
		 * @param arguments arguments to the formatter
		 * @return the formatted message
		 */
		public static String format(String key, Object... arguments) {
	        // Formats the message stored under key with the given arguments.
	        return INSTANCE.formatImpl(key,arguments);
	    }

	    /**
	     * get integer from resource.
	     *
	     * @param key the message key
	     * @return the Integer
	     */
	     public static Integer getInteger(String key) {
	    	return INSTANCE.getIntegerImpl(key);
	    }

	
}
