package oracle.dbtools.connections;

/**
 * Placeholder for higher level connection construction related constants.
 * 
 * 
 */
public interface ConnectionConstants extends oracle.dbtools.core.jdbc.ConnectionConstants {

}
