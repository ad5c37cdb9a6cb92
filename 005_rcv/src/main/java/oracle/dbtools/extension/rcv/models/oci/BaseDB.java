/*
 * Resolves a database OCID on a DB system host. The display name from the instance metadata
 * service is taken as the DB system OCID only when its resource type is dbsystem. That ID and the
 * stored authentication then drive a lookup of the database summary by unique name.
 */
package oracle.dbtools.extension.rcv.models.oci;

import com.oracle.bmc.database.model.DatabaseSummary;

import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.oci.DatabaseClientManager;
import oracle.dbtools.extension.rcv.oci.InstanceMetadata;
import oracle.dbtools.extension.rcv.oci.InstanceMetadataClient;
import oracle.dbtools.extension.rcv.oci.OCIUtils;

public class BaseDB extends OCISystem {
    /**
     * Shared by all instances; stays null after a failed or non-dbsystem lookup, so the metadata
     * service is queried again on the next call.
     */
    private static String dbSystemId;

    public static Optional<String> getDbSystemOcid() {
        if (dbSystemId == null) {
            InstanceMetadata instanceMetadata;
            try {
                instanceMetadata = InstanceMetadata
                        .getInstanceMetadata(InstanceMetadataClient.getInstanceMetadataResponse());
            } catch (IOException | InterruptedException e) {
                RCVCommandBase.getLogger().getLogger().log(Level.FINE,
                        "Failed to reach instance metadata service: " + e.getMessage(), e);
                // The error is logged at FINE and nothing is cached.
                return Optional.empty();
            }
            String displayName = instanceMetadata.getDisplayName();
            Optional<String> resourceType = OCIUtils.getResourceTypeFromOcid(displayName);
            // The resource type match ignores case.
            if (resourceType.isPresent() && resourceType.get().equalsIgnoreCase("dbsystem")) {
                dbSystemId = displayName;
            }
        }
        return Optional.ofNullable(dbSystemId);
    }

    @Override
    public String getDatabaseOcid(String dbUniqueName) {
        Optional<String> dbSystemId = getDbSystemOcid();

        if (dbSystemId.isPresent()) {
            GlobalMetadata globalMetadata = GlobalMetadata.load();
            DatabaseClientManager dbClientManager = new DatabaseClientManager(globalMetadata.getAuthentication());
            Optional<DatabaseSummary> dbSummary = dbClientManager.getDatabaseSummary(dbSystemId.get(), dbUniqueName);
            // Yields null when no database with that unique name belongs to the DB system.
            return dbSummary.map(DatabaseSummary::getId).orElse(null);
        } else
            return null;
    }

}
