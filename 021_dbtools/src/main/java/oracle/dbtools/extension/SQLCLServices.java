/*
 * Lazily builds one shared instance that finds providers through two ServiceLoaders and registers
 * their command listeners with CommandRegistry for all statements. Registration happens once per
 * instance, guarded by a flag under the instance lock; the iterator methods expose the same
 * loaders without registering anything.
 */
package oracle.dbtools.extension;

import java.util.Iterator;
import java.util.ServiceLoader;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.util.ServiceLoaderUtils;

public class SQLCLServices {
	private static SQLCLServices service;
	private final ServiceLoader<SQLCLService> loader = ServiceLoader.load(SQLCLService.class);
	private final ServiceLoader<MultiCommandSQLCLService> multiloaders = ServiceLoader.load(MultiCommandSQLCLService.class);
	private  boolean registered;
	/**
	 * Synchronized so that concurrent first calls all receive the same instance.
	 */
	public static synchronized SQLCLServices getInstance( ) {
		if (service==null) {
			service = new SQLCLServices(); 
		}
		return service;
	}
	
	/**
	 * Each plain service adds one listener, while each multi-command service adds its whole list,
	 * but only when isEnabled returns true.
	 */
	public synchronized void registerServices() {
	    if (registered) {
	        return;
	    }
	    Iterator<SQLCLService> commands = ServiceLoaderUtils.safeIterator(loader, SQLCLService.class, SQLCLServices.class);
	    while (commands.hasNext()) {
	        SQLCLService s = commands.next();
	        CommandRegistry.addForAllStmtsListener(s.getCommandListener());
	    }
		Iterator<MultiCommandSQLCLService> mucommands = ServiceLoaderUtils.safeIterator(multiloaders, MultiCommandSQLCLService.class, SQLCLServices.class);
		while (mucommands.hasNext()) {
		    MultiCommandSQLCLService mcs = mucommands.next();
		    if (mcs.isEnabled()) {
		        for (Iterator<Class<? extends CommandListener>> it = mcs.getCommandListeners().iterator(); it.hasNext();) {
		            CommandRegistry.addForAllStmtsListener(it.next());
		        }
		    }
		}
		// Set only after both loops finish, so if a provider throws, a later call runs both loops
		// again.
		registered = true;
	}
	
	public Iterator<SQLCLService> getIterator() {
		return ServiceLoaderUtils.safeIterator(loader, SQLCLService.class, SQLCLServices.class);
	}
	
	public Iterator<MultiCommandSQLCLService> getMultiIterator() {
		return ServiceLoaderUtils.safeIterator(multiloaders, MultiCommandSQLCLService.class, SQLCLServices.class);
	}
}
