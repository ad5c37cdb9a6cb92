package oracle.dbtools.extension.rcv.workflows.addprotecteddatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.SystemType;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.oci.OCISystem;
import oracle.dbtools.extension.rcv.oci.OCIUtils;

/**
 * Builds one InputConfig per discovered database, sharing the command-line options across all of
 * them.
 */
public class AutoDiscoverDatabasesUtils {

	/**
	 * Generate input config for all provided databaseConfigs using command line inputs and environment metadata.
	 * This is for onboarding and configuring discovered databases.
	 * Command line input is used as description and tags will not be generated here
	 * @param databaseConfigs
	 * @param input
	 */
    public static List<InputConfig> generateInputConfigs(List<? extends DatabaseConfig> databaseConfigs, CommandLineInput input) {
    	// Missing defined tags stay null here rather than becoming an empty map.
    	return generateInputConfigs(databaseConfigs, input, false);
    }

	/**
	 * Generate input config for all provided databaseConfigs using command line inputs and environment metadata.
	 * This is for onboarding and configuring discovered databases.
	 * Command line input is used as description and tags will not be generated here
	 * @param databaseConfigs
	 * @param input
	 * @param includeEmptyDefinedTagsWhenMissing - When true and defined tags are not provided we should pass empty map to config rather then not setting it
	 */
    public static List<InputConfig> generateInputConfigs(List<? extends DatabaseConfig> databaseConfigs, CommandLineInput input, boolean includeEmptyDefinedTagsWhenMissing) {
        List<InputConfig> inputConfigs = new ArrayList<InputConfig>();
        // Metadata is loaded once per call, so every database in the list sees the same system
        // type.
        GlobalMetadata globalMetadata = GlobalMetadata.load();
        SystemType systemType = globalMetadata.getSystemType();
        Map<String, Map<String, Object>> definedTags = input.getDefinedTags();
        // A fresh empty map is created once and the same instance is shared by every config built
        // in this call.
        if(definedTags == null && includeEmptyDefinedTagsWhenMissing) {
        	definedTags = new LinkedHashMap<>();
        }
        for (DatabaseConfig dbConfig : databaseConfigs) {
            // Read again for each database, so a default found for one database never carries over
            // to the next.
            String sbtLibrary = input.getSbtLibrary();
            // If user did not provide sbtLibrary, then read the default one for this database.
            if (sbtLibrary == null) {
                Optional<String> defaultSbtLibrary = AddDatabase.getDefaultSbtLibrary(dbConfig.getDbUniqueName());
                // With no default, the literal string "null" is stored, not a Java null, so later
                // code sees a non-null value.
                sbtLibrary = defaultSbtLibrary.orElse("null");
            }
            // The display name is always the unique name; any -name option on the input is not
            // used here.
            InputConfig.Builder builder = new InputConfig.Builder(dbConfig.getDbUniqueName(), input.getRecoveryServiceSubnets())
                                .oracleHome(dbConfig.getOracleHome())
                                .oracleSid(dbConfig.getOracleSid())
                                .endpoint(input.getEndpoint())
                                .compartmentId(input.getCompartmentId())
                                .protectionPolicyId(input.getProtectionPolicy())
                                .compressionRatio(input.getCompressionRatio())
                                .changeRate(input.getChangeRate())
                                .sbtLibrary(sbtLibrary)
                                .displayName(dbConfig.getDbUniqueName())
                                .realtimeRedo(input.getRealtimeRedo())
                                .password(input.getPassword())
                                .wallet(input.getWallet())
                                .alias(input.getAlias())
                                .definedTags(definedTags)
                                .dryRun(input.getDryRun());

            // Database ids are only set on OCI systems; elsewhere the builder never receives one.
            if (systemType.isOCI()) {
                String dbId = input.getDatabaseId();
                // An explicit id from the input wins and is applied to every database in the list;
                // lookup by unique name happens only when none was given.
                if (dbId == null && systemType.databasesManagedByOCI()) {
                    Optional<OCISystem> ociSystem = OCIUtils.getOCISystem(systemType);
                    if (ociSystem.isPresent()) {
                        dbId = ociSystem.get().getDatabaseOcid(dbConfig.getDbUniqueName());
                    }
                }
                // dbId may still be null if no OCI system was found or it had no match.
                builder = builder.databaseId(dbId);
            }

            InputConfig inputConfig = builder.build();
            inputConfigs.add(inputConfig);
        }
        return inputConfigs;
    }
}
