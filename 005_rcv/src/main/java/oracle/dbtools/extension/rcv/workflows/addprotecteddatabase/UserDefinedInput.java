/*
 * Supplies the settings the user chose for onboarding; a null endpoint, display name, database id
 * or sizing override makes OnboardDatabaseStep fall back to cached, derived or service values.
 */
package oracle.dbtools.extension.rcv.workflows.addprotecteddatabase;

import java.util.List;
import java.util.Map;

public interface UserDefinedInput {
    public String getEndpoint();
    public String getCompartmentId();
    public String getDisplayName();
    public String getProtectionPolicy();
    public List<String> getRecoveryServiceSubnets();
    public String getSbtLibrary();
    public Double getCompressionRatio();
    public Double getChangeRate();
    public String getDatabaseId();
    public Map<String, Map<String, Object>> getDefinedTags();
    public boolean getDryRun();
    public char[] getPassword();
}
