package oracle.dbtools.data.loadservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registry of LoadService objects.
 */
public class LoadServicesRegistry {
	/**
	 * Keys are lowercased service types, so lookups ignore case. Each call to getService makes a
	 * new instance.
	 */
	private static Map<String, Class<? extends LoadService>> s_registry = new HashMap<String, Class<? extends LoadService>>();

	// register all the standard LoadServices
	static {
		// Registering needs an instance only to read getType; only its class is stored.
		registerService(new LoadServiceJdbcBatch());
		registerService(new LoadServiceScript());
	}
	
	/**
	 * This method registers a new LoadService, will overwrite if the same name is
	 * used again
	 * 
	 * @param clazz
	 */
	
	public static synchronized void registerService (LoadService clazz) {	
		s_registry.put(clazz.getType().toLowerCase(), clazz.getClass());
	}
	
	/**
	 * This method unregisters a LoadService
	 * 
	 * @param clazz
	 */
	public static synchronized void unregisterService (LoadService clazz) {
		s_registry.remove(clazz.getType().toLowerCase());
	}
	
	/**
	 * 
	 * @param type of the load service, e.g. "jdbc_batch" or "script"
	 * @return a new instance of the load service
	 */
	public static synchronized LoadService getService (String type) {
		try {
			// An unknown type makes get return null, and the call on it throws
			// NullPointerException, which is not caught here.
			return s_registry.get(type.toLowerCase()).newInstance();
		} catch (InstantiationException e) {
			Logger.getLogger(LoadServicesRegistry.class.getName()).log(Level.SEVERE, "Unable to instantiate the Data Reader");
		} catch (IllegalAccessException e) {
			Logger.getLogger(LoadServicesRegistry.class.getName()).log(Level.SEVERE, "Unable to instantiate the Data Reader");
		} 
		return null;
	}

	public static synchronized List<String> getTypes() {
		List<String> types = new ArrayList<String>();
		types.addAll(s_registry.keySet());
		return types;
	}


	/**
	 * 
	 * @param type of the load service, e.g. "script"
	 * @return true if it exists false if not
	 */
	public static boolean isServiceRegistered(String type) {
		// Unlike the other methods this one is not synchronized; the same type lookup is used.
		if (s_registry.get(type.toLowerCase()) != null)
			return true;
		else
			return false;
			
	}
}
