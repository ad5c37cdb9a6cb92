package oracle.dbtools.extension;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;

public interface MultiCommandSQLCLService extends SQLCLService{

    /**
     * Return a list of command listener classes.
     * @return the command listener classes of this service
     */
    public List<Class<? extends CommandListener>> getCommandListeners();

    /**
     * This method can be implemented to determine whether service is enabled. 
     * If this returns false, then all command listeners are ignored and will not get registered
     * 
     * @return whether the service is enabled
     */
    public default boolean isEnabled() {
        return true;
    }

}
