package oracle.dbtools.raptor.utils;

import oracle.dbtools.db.ConnectionIdentifier;

/**
 * A capability that a database may or may not have, probed on a connection.
 */
public interface DatabaseFeature {

    /**
     * @param connectionID the connection to probe
     * @param featureID    the name of the feature asked about
     * @return true when the connection's database has the feature
     */
    boolean isFeatureEnabled(ConnectionIdentifier connectionID, String featureID);
}
