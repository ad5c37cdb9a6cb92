/*
 * Builds the user input for adding a protected database from a parsed command line. The
 * constructor reads each option into a field in a fixed order, and some steps reach beyond the
 * command: a missing compartment falls back to the tenancy ID in global metadata, the password is
 * read from an Oracle wallet, and a missing protection policy ID is resolved by querying the
 * recovery service. That query uses the endpoint and compartment already stored, so the setter
 * order matters. The getters then return stored values, except the subnet list, which is read from
 * the command again.
 */
package oracle.dbtools.extension.rcv.workflows.addprotecteddatabase;

import com.oracle.bmc.recovery.model.ProtectionPolicySummary;
import com.oracle.bmc.recovery.model.RecoveryServiceSubnetInput;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.WalletEntry;
import oracle.dbtools.extension.rcv.oci.OCIUtils;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.utils.WalletManager;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.security.pki.OracleWallet;

public class CommandLineInput implements UserDefinedInput {
    private ParsedCommand command;
    private String endpoint;
    private String displayName;
    private String compartmentId;
    private List<RecoveryServiceSubnetInput> recoverySubnets = new ArrayList<>();
    private String sbtLibrary;
    private String protectionPolicyId;
    private char[] password;
    private Double compressionRatio;
    private Double changeRate;
    private boolean realtimeRedo;
    private boolean dryRun;
    private String wallet;
    private String alias;
    private String databaseId;
    private Map<String, Map<String, Object>> definedTags;

    /**
     * Any IllegalArgumentException or Result exception thrown by a setter ends construction, so a
     * built instance has passed compartment and protection policy resolution.
     */
    public CommandLineInput(ParsedCommand command) {
        this.command=command;
        setEndpoint();
        setDisplayName();
        setCompartmentId();
        setRecoveryServiceSubnets();
        // Must follow setEndpoint and setCompartmentId, because the protection policy lookups use
        // both fields.
        setProtectionPolicy();
        setSbtLibrary();
        setWallet();
        setAlias();
        // The password comes from the wallet and alias options, read by the static getPassword,
        // not from the wallet and alias fields set just above.
        setPassword(getPassword(command));       
        setCompressionRatio();
        setChangeRate();
        setRealtimeRedo();
        setDryRun();
        setDatabaseId();
        setDefinedTags();
    }

    private void setEndpoint() {
        endpoint = resolveEndpoint((String) command.getOptionValue(RCVOptions.Options.ENDPOINT),
                                   (String) command.getOptionValue(RCVOptions.Options.REGION));
    }

    /**
     * Both options set throws. Region alone maps to that region's public recovery service
     * endpoint. Endpoint alone, or neither, returns the endpoint value, which may be null.
     */
    static String resolveEndpoint(String endpoint, String region) {
        if (endpoint != null && region != null) {
            throw new IllegalArgumentException("-region cannot be used together with -endpoint.");
        }

        // Without -region, the -endpoint value is used as given.
        if (region == null) {
            return endpoint;
        }
        // If no endpoint is provided, we will find the RCV public endpoint of the provided region.
        return OCIUtils.getRecoveryServiceEndpoint(region);
    }


    private void setDisplayName() {
        this.displayName = (String) command.getOptionValue(RCVOptions.Options.NAME);
    }
    
    private void setSbtLibrary() {
        this.sbtLibrary = (String) command.getOptionValue(RCVOptions.Options.SBT_LIBRARY);
    }

    /**
     * After a normal return the compartment ID is non-null, either from the option or from the
     * metadata tenancy ID.
     */
    private void setCompartmentId() {
        this.compartmentId = (String) command.getOptionValue(RCVOptions.Options.COMPARTMENT_ID);
       
        // Use the tenancy ID from OCI configuration if no compartment ID is provided with -compartmentID option
        if (compartmentId == null) {
            GlobalMetadata globalMetadata = GlobalMetadata.load();
            this.compartmentId = globalMetadata.getAuthentication().getTenancyId(); 
            
            if (compartmentId == null) {
                throw new IllegalArgumentException("Please provide the compartment ID of the OCI compartment you want to register the database to.");              
            }
        }
    }

    private void setRecoveryServiceSubnets(){
        // Each subnet ID becomes one RecoveryServiceSubnetInput, in the order given; this list is
        // stored, but getRecoveryServiceSubnets returns the raw IDs instead.
        List<String> subnets = (List<String>) this.command.getOptionValue(RCVOptions.Options.RECOVERY_SERVICE_SUBNETS);
        for(String id : subnets){
            this.recoverySubnets.add(RecoveryServiceSubnetInput.builder().recoveryServiceSubnetId(id).build());
        }
    }

    public void setWallet() {
        this.wallet = (String) command.getOptionValue(RCVOptions.Options.WALLET); 
    }

    public void setAlias() {
        this.alias = (String) command.getOptionValue(RCVOptions.Options.ALIAS);
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    
    /**
     * Returns null when no wallet option is given. With an alias, it returns the secret stored
     * under that alias, or null if the wallet has none. Without an alias the wallet must hold
     * exactly one entry: a wallet with entries for two users and no -alias throws, while a
     * single-entry wallet yields that entry's password.
     */
    public static char[] getPassword(ParsedCommand command){
        if (command.getOptionValue(RCVOptions.Options.WALLET) != null) {
            String walletLocation = (String) command.getOptionValue(RCVOptions.Options.WALLET);
            OracleWallet wallet = WalletManager.getWallet(walletLocation);
            if (command.getOptionValue(RCVOptions.Options.ALIAS) != null) {
                String alias = (String) command.getOptionValue(RCVOptions.Options.ALIAS);
                char[] password = WalletManager.getSecretForAlias(wallet, alias);
                if (password != null) {
                    return password;
                }
            } else {
                // We ask user to provide alias of VPC User if wallet contain more than 1 entry or not provided at all.
                HashMap<String, WalletEntry> entries = WalletManager.getWalletEntries(wallet);
                if (entries.keySet().isEmpty()) {
                    String error = String.format("The specified wallet %s is empty. Please store the credentials for the VPC user in this wallet.", walletLocation);
                    throw new IllegalArgumentException(error);
                }
                if (entries.keySet().size() > 1) {
                    String error = String.format("The specified wallet %s has multiple entries. Please specify the alias for the vpc user with '-alias <vpc_user_alias>'", walletLocation);
                    throw new IllegalArgumentException(error);
                }
                // Exactly one key is present here, so the first key is the only one.
                Iterator iterator =  entries.keySet().iterator();
                if (iterator.hasNext()) {
                    String id = (String)iterator.next();
                    return entries.get(id).getPassword();
                }
            }

        }
        return null;
    }


    public void setPassword(char[] password) {
        this.password = password;
    }
   
    /**
     * An explicit protection policy ID wins and no service call is made. Otherwise a recovery
     * service client on the stored endpoint resolves either the named policy in the compartment
     * or, when no name is given, a default policy.
     */
    private void setProtectionPolicy() {
        this.protectionPolicyId = (String) command.getOptionValue(RCVOptions.Options.PROTECTION_POLICY_ID);
        String protectionPolicyName = (String)command.getOptionValue(RCVOptions.Options.PROTECTION_POLICY_NAME);

        if (protectionPolicyId == null) {
            RecoveryClientManager recoveryClientManager = new RecoveryClientManager(this.endpoint, RCVCommandBase.getLogger().getLogger());
            
            if (protectionPolicyName == null) {
                List<ProtectionPolicySummary> protectionPolicies = recoveryClientManager.getDefaultProtectionPolicies(this.compartmentId);
                if (protectionPolicies.isEmpty()) {
                    throw new IllegalArgumentException("Please provide a protection policy Id.");                    
                }
                // Picks the default policy with the shortest retention: for retention periods of
                // 35, 14 and 90 days, the 14-day policy's ID is used. The sort reorders the
                // returned list in place.
                protectionPolicies.sort(Comparator.comparingInt(ProtectionPolicySummary::getBackupRetentionPeriodInDays));
                protectionPolicyId = protectionPolicies.get(0).getId();
            } else {
                // Drops one leading and one trailing double quote, so a quoted name such as "Gold"
                // is searched as Gold; quotes inside the name stay.
                protectionPolicyName = protectionPolicyName.replaceAll("^\"|\"$", "");
                List<String> protectionPolicyOcids = recoveryClientManager.getProtectionPolicyOcids(protectionPolicyName, this.compartmentId);
                // The name must match exactly one policy OCID: no match and several matches each
                // throw their own Result exception.
                if (protectionPolicyOcids.isEmpty()) {
                    throw Result.apdMetadataInitException(protectionPolicyName);
                }
                else if (protectionPolicyOcids.size() != 1) {
                    throw Result.apdMetadataInit2Exception(protectionPolicyName);
                }
                this.protectionPolicyId = protectionPolicyOcids.get(0);
            }
        }
    }

    private void setCompressionRatio() {
        this.compressionRatio = (Double) command.getOptionValue(RCVOptions.Options.COMPRESSION_RATIO);
    }

    private void setChangeRate() {
        this.changeRate = (Double) command.getOptionValue(RCVOptions.Options.CHANGE_RATE);
    }

    private void setRealtimeRedo() {
        this.realtimeRedo = command.isFlagSet(RCVOptions.Options.REALTIME_REDO);
    }

    private void setDryRun() {
        // Dry run is driven by the VALIDATE flag, not by an option of its own name.
        this.dryRun = command.isFlagSet(RCVOptions.Options.VALIDATE);
    }

    private void setDatabaseId() {
        this.databaseId = (String) command.getOptionValue(RCVOptions.Options.DATABASE_ID);
    }

    private void setDefinedTags() {
    	String definedTagsJson = (String) command.getOptionValue(RCVOptions.Options.DEFINED_TAGS);
    	// The option holds the tags as a JSON string, and RecoveryClientManager.parseDefinedTags
    	// turns it into the nested map.
    	this.definedTags = RecoveryClientManager.parseDefinedTags(definedTagsJson);
    }

    @Override
    public String getCompartmentId() {
        return compartmentId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * The ID resolved in setProtectionPolicy, whether it was given directly, found by name or
     * picked as the default.
     */
    @Override
    public String getProtectionPolicy() {
        return protectionPolicyId;
    }

    @Override
    public List<String> getRecoveryServiceSubnets(){
        // Reads the raw subnet ID strings from the command again, not the built recoverySubnets
        // list.
        return ((List<String>) this.command.getOptionValue(RCVOptions.Options.RECOVERY_SERVICE_SUBNETS));
    }

    @Override
    public String getSbtLibrary() {
        return sbtLibrary;
    }

    @Override
    public Double getCompressionRatio() {
        return compressionRatio;
    }

    @Override
    public Double getChangeRate() {
        return changeRate;
    }

    @Override
    public boolean getDryRun() {
        return dryRun;
    }

    public String getAlias(){
        return alias;
    }

    public String getWallet() {
        return this.wallet;
    }

    @Override
    public char[] getPassword() {
        return password;
    }

    public boolean getRealtimeRedo() {
        return realtimeRedo;
    }

    @Override
    public String getDatabaseId() {
        return databaseId;
    }
    
    @Override
    public Map<String, Map<String, Object>> getDefinedTags() {
        return definedTags;
    }
}
