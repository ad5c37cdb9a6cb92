package oracle.dbtools.extension.rcv.workflows.addprotecteddatabase;

import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.utils.BackupManager;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.extension.rcv.workflows.ConfigureRMAN;
import oracle.dbtools.extension.rcv.workflows.ShowRMANConfig;
import oracle.dbtools.extension.rcv.workflows.Step;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;

/**
 * Step for configuring RMAN settings and updating them if necessary.
 */
public class ConfigureRMANStep implements Step<Void> {
	private Connection conn;
	private WorkflowLogger logger;

	/**
	 * Constructor.
	 * 
	 * @param conn   The connection.
	 * @param logger The logger.
	 */
	public ConfigureRMANStep(Connection conn, WorkflowLogger logger) {
		this.conn = conn;
		this.logger = logger;
	}

	@Override
	public Void run() {
		Database database = RCVCommandBase.getDatabase(conn);
		Map<String, String> currentConfig = ShowRMANConfig.getRMANConfig(database.getDbUniqueName());
		ProtectedDatabaseCache metadataCache = database.getFleetAgentContext().getProtectedDatabaseCache();

		Map<String, String> fleetAgentManagedConfig = new HashMap<>();
		Map<String, String> customerManagedConfig = new HashMap<>();
		Map<String, String> newConfig = new HashMap<>();

		// Wallet location, credential alias and libra location are cached in the
		// ProtectedDatabaseCache of the fleet agent context (accessed in the lines
		// above). That cached info is used here to check whether the existing
		// configuration for the selected database is correct.
		String databaseVersion = DatabaseUtils.getDatabaseVersion(conn);
		String walletLocation = metadataCache.getWalletLocation();
		String credentialAlias = metadataCache.getCredentialAlias();
		String libraLocation = metadataCache.getLibraLocation();

		// Configuration managed by the fleet agent. Customers can't go manually alter
		// these configs
		fleetAgentManagedConfig.put("wallet_location", walletLocation);
		fleetAgentManagedConfig.put("credential_alias", credentialAlias);
		fleetAgentManagedConfig.put("lib_ra_location", libraLocation);
		fleetAgentManagedConfig.put("db_version", databaseVersion);
		fleetAgentManagedConfig.put("node_count",
				String.valueOf(database.getDatabaseMetadataCache().getRemoteHostNames().size() + 1));
		fleetAgentManagedConfig.put("backup_level_one_database", "FALSE");
		fleetAgentManagedConfig.put("backup_level_zero_database", "FALSE");

		// Configuration managed by the customer can be manually altered
		customerManagedConfig.put("client_max_channels", "16");
		customerManagedConfig.put("compression_algorithm", "LOW");
		// The interval is in seconds: 15 * 60 = 900.
		customerManagedConfig.put("archive_log_backup_interval", String.valueOf(15 * 60));
		customerManagedConfig.put("preferred_backup_db_unique_name",
				database.getDbUniqueName());
		customerManagedConfig.put("preferred_backup_start_time",
				Utils.getTimeStampWithTimeZone());
		customerManagedConfig.put("encryption_algorithm", "AES256");

		// The RMAN version is only added when it can be determined.
		try {
			String rmanVersion = BackupManager.getRMANVersion();
			if (rmanVersion != null && !rmanVersion.isEmpty()) {
				// An empty or null version is skipped, so the current rman_version is then never
				// compared or changed.
				fleetAgentManagedConfig.put("rman_version", rmanVersion);
			}
		}

		catch (IOException e) {
			// Only IOException is caught, so the step goes on without a version check instead of
			// failing.
			logger.log(Level.FINE, "Failed to get RMAN version.");
		}

		for (String configName : fleetAgentManagedConfig.keySet()) {
			String correctValue = fleetAgentManagedConfig.get(configName);

			// Settings absent from the current RMAN configuration are never added, only existing
			// ones are corrected.
			if (currentConfig.containsKey(configName)) {
				String currentValue = currentConfig.get(configName);

				if (configName.equals("backup_level_zero_database")
						|| configName.equals("backup_level_one_database")) {
					// Only the literal "N" counts as already disabled; any other current value,
					// including null, gets "FALSE" written back.
					if (!"N".equals(currentValue)) { // set only if not already disabled
						newConfig.put(configName, correctValue);
					}
				}

				else {
					// A null cached value is never pushed, so an unset cache entry leaves the
					// current setting untouched.
					if (correctValue != null && !correctValue.equals(currentValue)) {
						newConfig.put(configName, correctValue);
					}
				}
			}
		}

		for (String configName : customerManagedConfig.keySet()) {
			String defaultValue = customerManagedConfig.get(configName);

			if (currentConfig.containsKey(configName)) {
				String currentValue = currentConfig.get(configName);
				// A setting that exists but has no value gets the default; settings that already
				// have a value are left as the customer set them.
				if (currentValue == null) {
					newConfig.put(configName, defaultValue);
				} else if (configName.equals("client_max_channels")
						|| configName.equals("archive_log_backup_interval")) { 
					// A value of "0" counts as unset for these two settings and is replaced by the
					// default, so a customer value is kept only when it is non-zero.
					if (currentValue.equals("0")) { // Add customer manageable rman parameters here as a condition if they
													// cannot be disabled once set.
						newConfig.put(configName, defaultValue);
					}
				}
			}
		}

		// The workflow runs only when a setting differs, so a correct configuration leads to no
		// update call.
		if (!newConfig.isEmpty()) {
			ConfigureRMAN configureRMANWorkflow = new ConfigureRMAN.Builder(conn, null, newConfig)
					.fetchLatestConfig(false).build();
			configureRMANWorkflow.setLogger(logger);
			configureRMANWorkflow.run();
		}

		return null;
	}

}
