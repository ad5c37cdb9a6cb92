// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.DatabaseRecoveryClient: a plain
// stand-in of the Database Backup and Recovery service that keeps protected databases, protection
// policies and recovery service subnets as JSON files in the folder ServiceFolder names. Every
// change takes effect at once: created and updated resources are ACTIVE, deleted ones DELETED (a
// protected database is DELETE_SCHEDULED until its deletion is cancelled).
package com.oracle.bmc.recovery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider;
import com.oracle.bmc.internal.ServiceFolder;
import com.oracle.bmc.model.BmcException;
import com.oracle.bmc.recovery.model.*;
import com.oracle.bmc.recovery.requests.*;
import com.oracle.bmc.recovery.responses.*;

public class DatabaseRecoveryClient implements AutoCloseable {
    private static final String DATABASES = "protectedDatabases";
    private static final String POLICIES = "protectionPolicies";
    private static final String SUBNETS = "recoveryServiceSubnets";
    private static final String WORK_REQUESTS = "workRequests";
    private static final String[][] PREDEFINED_POLICIES = {
            { "Platinum", "95" }, { "Gold", "65" }, { "Silver", "35" }, { "Bronze", "14" } };

    /**
     * The provider is kept but never read; the SDK client signs each request with it, while every
     * call here works on local JSON files and nothing is sent.
     */
    private final AbstractAuthenticationDetailsProvider provider;
    private String endpoint;

    private DatabaseRecoveryClient(AbstractAuthenticationDetailsProvider provider) {
        this.provider = provider;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The endpoint is read only by region, to fill the region part of made-up OCIDs; no request is
     * sent to it, unlike the SDK client.
     */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * The four predefined policies are written here whenever no stored policy is marked
     * predefined, with fixed ids such as one ending in predefinedgold, where the service supplies
     * its own; each service call below runs this first, so they exist before any lookup.
     */
    private ServiceFolder folder() {
        ServiceFolder folder = ServiceFolder.get();
        if (folder.list(POLICIES, ProtectionPolicy.class).stream().noneMatch(p -> Boolean.TRUE.equals(p.getIsPredefinedPolicy()))) {
            for (String[] predefined : PREDEFINED_POLICIES) {
                String id = "ocid1.recoveryservicepolicy.oc1..predefined" + predefined[0].toLowerCase(Locale.ROOT);
                folder.write(POLICIES, id, ProtectionPolicy.builder().id(id).displayName(predefined[0])
                        .backupRetentionPeriodInDays(Integer.valueOf(predefined[1])).isPredefinedPolicy(true)
                        .mustEnforceCloudLocality(false).lifecycleState(LifecycleState.Active)
                        .timeCreated(new Date()).timeUpdated(new Date()).build());
            }
        }
        return folder;
    }

    /** The region named by the endpoint (https://recovery.&lt;region&gt;.oci.oraclecloud.com), if any. */
    private String region() {
        if (endpoint == null) {
            return "";
        }
        String host = endpoint.replaceFirst("^[a-z]+://", "").split("[:/]")[0];
        String[] parts = host.split("\\.");
        return parts.length > 2 ? parts[1] : "";
    }

    /**
     * Each work request is stored as already SUCCEEDED at 100 percent with one resource, so
     * polling it ends at once; the service reports ACCEPTED and IN_PROGRESS first.
     */
    private String workRequest(ServiceFolder folder, String operation, String entityType, String id) {
        String workRequestId = ServiceFolder.newOcid("recoveryserviceworkrequest", region());
        Date now = new Date();
        folder.write(WORK_REQUESTS, workRequestId, WorkRequest.builder().id(workRequestId).operationType(operation)
                .status("SUCCEEDED").percentComplete(100f).timeAccepted(now).timeStarted(now).timeFinished(now)
                .resources(List.of(WorkRequestResource.builder().entityType(entityType).actionType(operation)
                        .identifier(id).build()))
                .build());
        return workRequestId;
    }

    /**
     * A random 32-character upper-case hex id made here, where the SDK takes opc-request-id from
     * the service's response header.
     */
    private static String requestId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }

    private static void require(Object value, String name) {
        if (value == null || (value instanceof String && ((String) value).isBlank())) {
            throw ServiceFolder.badRequest(name + " is required");
        }
    }

    private static <T> List<T> filter(List<T> items, Predicate<T> predicate) {
        List<T> out = new ArrayList<>();
        for (T item : items) {
            if (predicate.test(item)) {
                out.add(item);
            }
        }
        return out;
    }

    private static List<RecoveryServiceSubnetDetails> subnetDetails(ServiceFolder folder, List<RecoveryServiceSubnetInput> inputs) {
        List<RecoveryServiceSubnetDetails> subnets = new ArrayList<>();
        for (RecoveryServiceSubnetInput input : inputs) {
            RecoveryServiceSubnet subnet = folder.require(SUBNETS, input.getRecoveryServiceSubnetId(),
                    RecoveryServiceSubnet.class, "recovery service subnet");
            subnets.add(RecoveryServiceSubnetDetails.builder().recoveryServiceSubnetId(subnet.getId())
                    .lifecycleState(subnet.getLifecycleState()).build());
        }
        return subnets;
    }

    // ---- protected databases

    public CreateProtectedDatabaseResponse createProtectedDatabase(CreateProtectedDatabaseRequest request) {
        ServiceFolder folder = folder();
        CreateProtectedDatabaseDetails d = request.getCreateProtectedDatabaseDetails();
        // A missing details object is a 400 BmcException here, while the SDK client throws
        // NullPointerException before sending anything.
        require(d, "createProtectedDatabaseDetails");
        require(d.getDisplayName(), "displayName");
        require(d.getDbUniqueName(), "dbUniqueName");
        require(d.getPassword(), "password");
        require(d.getProtectionPolicyId(), "protectionPolicyId");
        require(d.getCompartmentId(), "compartmentId");
        if (d.getRecoveryServiceSubnets() == null || d.getRecoveryServiceSubnets().isEmpty()) {
            throw ServiceFolder.badRequest("recoveryServiceSubnets is required");
        }
        folder.require(POLICIES, d.getProtectionPolicyId(), ProtectionPolicy.class, "protection policy");
        List<RecoveryServiceSubnetDetails> subnets = subnetDetails(folder, d.getRecoveryServiceSubnets());
        for (ProtectedDatabase existing : folder.list(DATABASES, ProtectedDatabase.class)) {
            if (existing.getDbUniqueName().equalsIgnoreCase(d.getDbUniqueName())
                    && existing.getLifecycleState() != LifecycleState.Deleted
                    && d.getCompartmentId().equals(existing.getCompartmentId())) {
                throw ServiceFolder.conflict("A protected database named " + d.getDbUniqueName() + " already exists");
            }
        }
        String id = ServiceFolder.newOcid("recoveryservicesprotecteddatabase", region());
        Date now = new Date();
        boolean redo = Boolean.TRUE.equals(d.getIsRedoLogsShipped());
        ProtectedDatabase database = ProtectedDatabase.builder().id(id).displayName(d.getDisplayName())
                .compartmentId(d.getCompartmentId()).dbUniqueName(d.getDbUniqueName())
                .vpcUserName("VPC_" + d.getDbUniqueName().toUpperCase(Locale.ROOT))
                .databaseSizeInGBs(d.getDatabaseSizeInGBs() == null ? null : d.getDatabaseSizeInGBs().doubleValue())
                .protectionPolicyId(d.getProtectionPolicyId()).recoveryServiceSubnets(subnets)
                .databaseId(d.getDatabaseId()).lifecycleState(LifecycleState.Active).health(Health.Protected)
                .isReadOnlyResource(false).isRedoLogsShipped(redo)
                .metrics(Metrics.builder().backupSpaceUsedInGBs(0f).unprotectedWindowInSeconds(0f)
                        .isRedoLogsEnabled(redo).build())
                .subscriptionId(d.getSubscriptionId()).timeCreated(now).timeUpdated(now)
                .freeformTags(d.getFreeformTags()).definedTags(d.getDefinedTags()).build();
        if (Boolean.TRUE.equals(request.getOpcDryRun())) {
            return CreateProtectedDatabaseResponse.builder().protectedDatabase(database).opcRequestId(requestId()).build();
        }
        folder.write(DATABASES, id, database);
        return CreateProtectedDatabaseResponse.builder().protectedDatabase(database).opcRequestId(requestId())
                .opcWorkRequestId(workRequest(folder, "CREATE_PROTECTED_DATABASE", "protecteddatabase", id)).build();
    }

    public GetProtectedDatabaseResponse getProtectedDatabase(GetProtectedDatabaseRequest request) {
        // A null or blank id is answered with a 404 BmcException here, while the SDK client
        // rejects a blank path parameter before any request.
        ProtectedDatabase database = folder().require(DATABASES, request.getProtectedDatabaseId(),
                ProtectedDatabase.class, "protected database");
        return GetProtectedDatabaseResponse.builder().protectedDatabase(database).opcRequestId(requestId()).build();
    }

    /**
     * Paging and sorting are not applied: every match comes back in one collection with no
     * opcNextPage.
     */
    public ListProtectedDatabasesResponse listProtectedDatabases(ListProtectedDatabasesRequest request) {
        require(request.getCompartmentId(), "compartmentId");
        List<ProtectedDatabaseSummary> items = new ArrayList<>();
        for (ProtectedDatabase p : filter(folder().list(DATABASES, ProtectedDatabase.class),
                p -> request.getCompartmentId().equals(p.getCompartmentId())
                        && (request.getLifecycleState() == null || request.getLifecycleState() == p.getLifecycleState())
                        && (request.getDisplayName() == null || request.getDisplayName().equals(p.getDisplayName()))
                        && (request.getId() == null || request.getId().equals(p.getId()))
                        && (request.getProtectionPolicyId() == null || request.getProtectionPolicyId().equals(p.getProtectionPolicyId())))) {
            items.add(ProtectedDatabaseSummary.builder().id(p.getId()).displayName(p.getDisplayName())
                    .compartmentId(p.getCompartmentId()).dbUniqueName(p.getDbUniqueName()).vpcUserName(p.getVpcUserName())
                    .databaseSizeInGBs(p.getDatabaseSizeInGBs()).protectionPolicyId(p.getProtectionPolicyId())
                    .databaseId(p.getDatabaseId()).lifecycleState(p.getLifecycleState()).health(p.getHealth())
                    .lifecycleDetails(p.getLifecycleDetails()).healthDetails(p.getHealthDetails()).metrics(p.getMetrics())
                    .isRedoLogsShipped(p.getIsRedoLogsShipped()).timeCreated(p.getTimeCreated())
                    .timeUpdated(p.getTimeUpdated()).freeformTags(p.getFreeformTags()).build());
        }
        return ListProtectedDatabasesResponse.builder()
                .protectedDatabaseCollection(ProtectedDatabaseCollection.builder().items(items).build())
                .opcRequestId(requestId()).build();
    }

    /**
     * No etag is compared, so an update never fails with 412 as an if-match mismatch would on the
     * service.
     */
    public UpdateProtectedDatabaseResponse updateProtectedDatabase(UpdateProtectedDatabaseRequest request) {
        ServiceFolder folder = folder();
        ProtectedDatabase p = folder.require(DATABASES, request.getProtectedDatabaseId(), ProtectedDatabase.class, "protected database");
        UpdateProtectedDatabaseDetails d = request.getUpdateProtectedDatabaseDetails();
        require(d, "updateProtectedDatabaseDetails");
        ProtectedDatabase.Builder b = p.toBuilder().timeUpdated(new Date()).lifecycleState(LifecycleState.Active);
        if (d.getDisplayName() != null) {
            b.displayName(d.getDisplayName());
        }
        if (d.getDatabaseSizeInGBs() != null) {
            b.databaseSizeInGBs(d.getDatabaseSizeInGBs().doubleValue());
        }
        if (d.getProtectionPolicyId() != null) {
            folder.require(POLICIES, d.getProtectionPolicyId(), ProtectionPolicy.class, "protection policy");
            b.protectionPolicyId(d.getProtectionPolicyId());
        }
        if (d.getRecoveryServiceSubnets() != null) {
            b.recoveryServiceSubnets(subnetDetails(folder, d.getRecoveryServiceSubnets()));
        }
        if (d.getIsRedoLogsShipped() != null) {
            b.isRedoLogsShipped(d.getIsRedoLogsShipped());
            Metrics m = p.getMetrics() == null ? Metrics.builder().build() : p.getMetrics();
            b.metrics(m.toBuilder().isRedoLogsEnabled(d.getIsRedoLogsShipped()).build());
        }
        if (d.getFreeformTags() != null) {
            b.freeformTags(d.getFreeformTags());
        }
        if (d.getDefinedTags() != null) {
            b.definedTags(d.getDefinedTags());
        }
        folder.write(DATABASES, p.getId(), b.build());
        return UpdateProtectedDatabaseResponse.builder().opcRequestId(requestId())
                .opcWorkRequestId(workRequest(folder, "UPDATE_PROTECTED_DATABASE", "protecteddatabase", p.getId())).build();
    }

    public ChangeProtectedDatabaseCompartmentResponse changeProtectedDatabaseCompartment(
            ChangeProtectedDatabaseCompartmentRequest request) {
        ServiceFolder folder = folder();
        ProtectedDatabase p = folder.require(DATABASES, request.getProtectedDatabaseId(), ProtectedDatabase.class, "protected database");
        require(request.getChangeProtectedDatabaseCompartmentDetails(), "changeProtectedDatabaseCompartmentDetails");
        String compartmentId = request.getChangeProtectedDatabaseCompartmentDetails().getCompartmentId();
        require(compartmentId, "compartmentId");
        folder.write(DATABASES, p.getId(), p.toBuilder().compartmentId(compartmentId).timeUpdated(new Date()).build());
        return ChangeProtectedDatabaseCompartmentResponse.builder().opcRequestId(requestId())
                .opcWorkRequestId(workRequest(folder, "MOVE_PROTECTED_DATABASE", "protecteddatabase", p.getId())).build();
    }

    public DeleteProtectedDatabaseResponse deleteProtectedDatabase(DeleteProtectedDatabaseRequest request) {
        ServiceFolder folder = folder();
        ProtectedDatabase p = folder.require(DATABASES, request.getProtectedDatabaseId(), ProtectedDatabase.class, "protected database");
        if (p.getLifecycleState() == LifecycleState.Deleted) {
            throw ServiceFolder.conflict("The protected database " + p.getId() + " is already deleted");
        }
        DeletionSchedule schedule = request.getDeletionSchedule() == null
                ? DeletionSchedule.DeleteAfterRetentionPeriod : request.getDeletionSchedule();
        folder.write(DATABASES, p.getId(), p.toBuilder().lifecycleState(LifecycleState.DeleteScheduled)
                .lifecycleDetails("Deletion scheduled: " + schedule.getValue()).timeUpdated(new Date()).build());
        return DeleteProtectedDatabaseResponse.builder().opcRequestId(requestId())
                .opcWorkRequestId(workRequest(folder, "DELETE_PROTECTED_DATABASE", "protecteddatabase", p.getId())).build();
    }

    public CancelProtectedDatabaseDeletionResponse cancelProtectedDatabaseDeletion(CancelProtectedDatabaseDeletionRequest request) {
        ServiceFolder folder = folder();
        ProtectedDatabase p = folder.require(DATABASES, request.getProtectedDatabaseId(), ProtectedDatabase.class, "protected database");
        if (p.getLifecycleState() != LifecycleState.DeleteScheduled) {
            throw ServiceFolder.conflict("The protected database " + p.getId() + " is not scheduled for deletion");
        }
        folder.write(DATABASES, p.getId(), p.toBuilder().lifecycleState(LifecycleState.Active).lifecycleDetails(null)
                .timeUpdated(new Date()).build());
        return CancelProtectedDatabaseDeletionResponse.builder().opcRequestId(requestId())
                .opcWorkRequestId(workRequest(folder, "CANCEL_DELETE_PROTECTED_DATABASE", "protecteddatabase", p.getId())).build();
    }

    /**
     * The configuration the agent installs for the protected database, as a zip: dbrsnames.ora.txt
     * (the tnsnames entry of the service, alias DBRS), sqlnet.ora and rcv.conf.txt (the state the
     * agent should reach: catalog alias, VPC user and its aliases).
     */
    public FetchProtectedDatabaseConfigurationResponse fetchProtectedDatabaseConfiguration(
            FetchProtectedDatabaseConfigurationRequest request) {
        ProtectedDatabase p = folder().require(DATABASES, request.getProtectedDatabaseId(), ProtectedDatabase.class, "protected database");
        FetchProtectedDatabaseConfigurationDetails details = request.getFetchProtectedDatabaseConfigurationDetails();
        FetchProtectedDatabaseConfigurationDetails.ConfigurationType type = details == null || details.getConfigurationType() == null
                ? FetchProtectedDatabaseConfigurationDetails.ConfigurationType.All : details.getConfigurationType();
        // Host and service name are made up from dbUniqueName rather than given by the service:
        // ORCL_A gives service orcl_a_rcv and host recovery-orcl-a-rcv.localdomain on port 2484.
        String service = p.getDbUniqueName().toLowerCase(Locale.ROOT) + "_rcv";
        String tnsnames = "DBRS = (DESCRIPTION=(ADDRESS=(PROTOCOL=tcps)(HOST=recovery-" + service.replace('_', '-')
                + ".localdomain)(PORT=2484))(CONNECT_DATA=(SERVICE_NAME=" + service + ")))\n";
        String sqlnet = "SQLNET.WALLET_OVERRIDE=TRUE\n";
        String rcvconf = "{\"schema\":1,\"version\":1,\"phase\":\"STEADY\",\"currentState\":{"
                + "\"rmanCatalogConnection\":\"DBRS\",\"walletEntries\":{\"vpcUser\":\"" + p.getVpcUserName()
                + "\",\"tnsAliases\":[\"DBRS\"]}},\"actions\":{}}\n";
        if (type == FetchProtectedDatabaseConfigurationDetails.ConfigurationType.Tnsnames) {
            return FetchProtectedDatabaseConfigurationResponse.builder()
                    .inputStream(new ByteArrayInputStream(tnsnames.getBytes(StandardCharsets.UTF_8))).opcRequestId(requestId()).build();
        }
        if (type == FetchProtectedDatabaseConfigurationDetails.ConfigurationType.Rcvconf) {
            return FetchProtectedDatabaseConfigurationResponse.builder()
                    .inputStream(new ByteArrayInputStream(rcvconf.getBytes(StandardCharsets.UTF_8))).opcRequestId(requestId()).build();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            add(zip, "dbrsnames.ora.txt", tnsnames);
            add(zip, "sqlnet.ora", sqlnet);
            add(zip, "rcv.conf.txt", rcvconf);
        } catch (IOException e) {
            throw new BmcException(500, "InternalError", e.getMessage(), null);
        }
        return FetchProtectedDatabaseConfigurationResponse.builder()
                .inputStream(new ByteArrayInputStream(bytes.toByteArray())).opcRequestId(requestId()).build();
    }

    private static void add(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    public GetWorkRequestResponse getWorkRequest(GetWorkRequestRequest request) {
        WorkRequest workRequest = folder().require(WORK_REQUESTS, request.getWorkRequestId(), WorkRequest.class, "work request");
        return GetWorkRequestResponse.builder().workRequest(workRequest).opcRequestId(requestId()).build();
    }

    // ---- protection policies

    private static void checkRetention(Integer days) {
        if (days != null && (days < 14 || days > 95)) {
            throw ServiceFolder.badRequest("backupRetentionPeriodInDays must be between 14 and 95");
        }
    }

    public CreateProtectionPolicyResponse createProtectionPolicy(CreateProtectionPolicyRequest request) {
        ServiceFolder folder = folder();
        CreateProtectionPolicyDetails d = request.getCreateProtectionPolicyDetails();
        require(d, "createProtectionPolicyDetails");
        require(d.getDisplayName(), "displayName");
        require(d.getCompartmentId(), "compartmentId");
        require(d.getBackupRetentionPeriodInDays(), "backupRetentionPeriodInDays");
        checkRetention(d.getBackupRetentionPeriodInDays());
        String id = ServiceFolder.newOcid("recoveryservicepolicy", region());
        Date now = new Date();
        ProtectionPolicy policy = ProtectionPolicy.builder().id(id).displayName(d.getDisplayName())
                .compartmentId(d.getCompartmentId()).backupRetentionPeriodInDays(d.getBackupRetentionPeriodInDays())
                .isPredefinedPolicy(false).policyLockedDateTime(d.getPolicyLockedDateTime())
                .mustEnforceCloudLocality(Boolean.TRUE.equals(d.getMustEnforceCloudLocality()))
                .lifecycleState(LifecycleState.Active).timeCreated(now).timeUpdated(now)
                .freeformTags(d.getFreeformTags()).build();
        folder.write(POLICIES, id, policy);
        return CreateProtectionPolicyResponse.builder().protectionPolicy(policy).opcRequestId(requestId())
                .opcWorkRequestId(workRequest(folder, "CREATE_PROTECTION_POLICY", "protectionpolicy", id)).build();
    }

    public GetProtectionPolicyResponse getProtectionPolicy(GetProtectionPolicyRequest request) {
        ProtectionPolicy policy = folder().require(POLICIES, request.getProtectionPolicyId(), ProtectionPolicy.class, "protection policy");
        return GetProtectionPolicyResponse.builder().protectionPolicy(policy).opcRequestId(requestId()).build();
    }

    /** The policies of the compartment, and the predefined policies (which belong to every tenancy). */
    public ListProtectionPoliciesResponse listProtectionPolicies(ListProtectionPoliciesRequest request) {
        require(request.getCompartmentId(), "compartmentId");
        List<ProtectionPolicySummary> items = new ArrayList<>();
        // As with protected databases, no paging or sorting is applied and no opcNextPage is
        // returned.
        for (ProtectionPolicy p : filter(folder().list(POLICIES, ProtectionPolicy.class),
                p -> (Boolean.TRUE.equals(p.getIsPredefinedPolicy()) || request.getCompartmentId().equals(p.getCompartmentId()))
                        && (request.getLifecycleState() == null || request.getLifecycleState() == p.getLifecycleState())
                        && (request.getDisplayName() == null || request.getDisplayName().equals(p.getDisplayName()))
                        && (request.getProtectionPolicyId() == null || request.getProtectionPolicyId().equals(p.getId())))) {
            items.add(ProtectionPolicySummary.builder().id(p.getId()).displayName(p.getDisplayName())
                    .compartmentId(p.getCompartmentId()).backupRetentionPeriodInDays(p.getBackupRetentionPeriodInDays())
                    .isPredefinedPolicy(p.getIsPredefinedPolicy()).policyLockedDateTime(p.getPolicyLockedDateTime())
                    .lifecycleState(p.getLifecycleState()).lifecycleDetails(p.getLifecycleDetails())
                    .timeCreated(p.getTimeCreated()).timeUpdated(p.getTimeUpdated()).build());
        }
        return ListProtectionPoliciesResponse.builder()
                .protectionPolicyCollection(ProtectionPolicyCollection.builder().items(items).build())
                .opcRequestId(requestId()).build();
    }

    public UpdateProtectionPolicyResponse updateProtectionPolicy(UpdateProtectionPolicyRequest request) {
        ServiceFolder folder = folder();
        ProtectionPolicy p = folder.require(POLICIES, request.getProtectionPolicyId(), ProtectionPolicy.class, "protection policy");
        if (Boolean.TRUE.equals(p.getIsPredefinedPolicy())) {
            throw ServiceFolder.badRequest("A predefined protection policy cannot be updated");
        }
        UpdateProtectionPolicyDetails d = request.getUpdateProtectionPolicyDetails();
        require(d, "updateProtectionPolicyDetails");
        checkRetention(d.getBackupRetentionPeriodInDays());
        ProtectionPolicy.Builder b = p.toBuilder().timeUpdated(new Date());
        if (d.getDisplayName() != null) {
            b.displayName(d.getDisplayName());
        }
        if (d.getBackupRetentionPeriodInDays() != null) {
            b.backupRetentionPeriodInDays(d.getBackupRetentionPeriodInDays());
        }
        if (d.getPolicyLockedDateTime() != null) {
            b.policyLockedDateTime(d.getPolicyLockedDateTime());
        }
        if (d.getFreeformTags() != null) {
            b.freeformTags(d.getFreeformTags());
        }
        folder.write(POLICIES, p.getId(), b.build());
        return UpdateProtectionPolicyResponse.builder().opcRequestId(requestId())
                .opcWorkRequestId(workRequest(folder, "UPDATE_PROTECTION_POLICY", "protectionpolicy", p.getId())).build();
    }

    public ChangeProtectionPolicyCompartmentResponse changeProtectionPolicyCompartment(ChangeProtectionPolicyCompartmentRequest request) {
        ServiceFolder folder = folder();
        ProtectionPolicy p = folder.require(POLICIES, request.getProtectionPolicyId(), ProtectionPolicy.class, "protection policy");
        require(request.getChangeProtectionPolicyCompartmentDetails(), "changeProtectionPolicyCompartmentDetails");
        String compartmentId = request.getChangeProtectionPolicyCompartmentDetails().getCompartmentId();
        require(compartmentId, "compartmentId");
        folder.write(POLICIES, p.getId(), p.toBuilder().compartmentId(compartmentId).timeUpdated(new Date()).build());
        return ChangeProtectionPolicyCompartmentResponse.builder().opcRequestId(requestId())
                .opcWorkRequestId(workRequest(folder, "MOVE_PROTECTION_POLICY", "protectionpolicy", p.getId())).build();
    }

    public DeleteProtectionPolicyResponse deleteProtectionPolicy(DeleteProtectionPolicyRequest request) {
        ServiceFolder folder = folder();
        ProtectionPolicy p = folder.require(POLICIES, request.getProtectionPolicyId(), ProtectionPolicy.class, "protection policy");
        if (Boolean.TRUE.equals(p.getIsPredefinedPolicy())) {
            throw ServiceFolder.badRequest("A predefined protection policy cannot be deleted");
        }
        for (ProtectedDatabase database : folder.list(DATABASES, ProtectedDatabase.class)) {
            if (p.getId().equals(database.getProtectionPolicyId()) && database.getLifecycleState() != LifecycleState.Deleted) {
                throw ServiceFolder.conflict("The protection policy is used by protected database " + database.getId());
            }
        }
        folder.write(POLICIES, p.getId(), p.toBuilder().lifecycleState(LifecycleState.Deleted).timeUpdated(new Date()).build());
        return DeleteProtectionPolicyResponse.builder().opcRequestId(requestId())
                .opcWorkRequestId(workRequest(folder, "DELETE_PROTECTION_POLICY", "protectionpolicy", p.getId())).build();
    }

    // ---- recovery service subnets

    public CreateRecoveryServiceSubnetResponse createRecoveryServiceSubnet(CreateRecoveryServiceSubnetRequest request) {
        ServiceFolder folder = folder();
        CreateRecoveryServiceSubnetDetails d = request.getCreateRecoveryServiceSubnetDetails();
        require(d, "createRecoveryServiceSubnetDetails");
        require(d.getDisplayName(), "displayName");
        require(d.getVcnId(), "vcnId");
        require(d.getCompartmentId(), "compartmentId");
        List<String> subnets = d.getSubnets();
        if ((subnets == null || subnets.isEmpty()) && d.getSubnetId() == null) {
            throw ServiceFolder.badRequest("subnetId or subnets is required");
        }
        if (subnets == null || subnets.isEmpty()) {
            subnets = List.of(d.getSubnetId());
        }
        String id = ServiceFolder.newOcid("recoveryservicesubnet", region());
        Date now = new Date();
        RecoveryServiceSubnet subnet = RecoveryServiceSubnet.builder().id(id).displayName(d.getDisplayName())
                .compartmentId(d.getCompartmentId()).vcnId(d.getVcnId()).subnetId(d.getSubnetId()).subnets(subnets)
                .nsgIds(d.getNsgIds()).lifecycleState(LifecycleState.Active).timeCreated(now).timeUpdated(now).build();
        folder.write(SUBNETS, id, subnet);
        return CreateRecoveryServiceSubnetResponse.builder().recoveryServiceSubnet(subnet).opcRequestId(requestId())
                .opcWorkRequestId(workRequest(folder, "CREATE_RECOVERY_SERVICE_SUBNET", "recoveryservicesubnet", id)).build();
    }

    public GetRecoveryServiceSubnetResponse getRecoveryServiceSubnet(GetRecoveryServiceSubnetRequest request) {
        RecoveryServiceSubnet subnet = folder().require(SUBNETS, request.getRecoveryServiceSubnetId(),
                RecoveryServiceSubnet.class, "recovery service subnet");
        return GetRecoveryServiceSubnetResponse.builder().recoveryServiceSubnet(subnet).opcRequestId(requestId()).build();
    }

    public ListRecoveryServiceSubnetsResponse listRecoveryServiceSubnets(ListRecoveryServiceSubnetsRequest request) {
        require(request.getCompartmentId(), "compartmentId");
        List<RecoveryServiceSubnetSummary> items = new ArrayList<>();
        // As with protected databases, no paging or sorting is applied and no opcNextPage is
        // returned.
        for (RecoveryServiceSubnet s : filter(folder().list(SUBNETS, RecoveryServiceSubnet.class),
                s -> request.getCompartmentId().equals(s.getCompartmentId())
                        && (request.getLifecycleState() == null || request.getLifecycleState() == s.getLifecycleState())
                        && (request.getDisplayName() == null || request.getDisplayName().equals(s.getDisplayName()))
                        && (request.getId() == null || request.getId().equals(s.getId()))
                        && (request.getVcnId() == null || request.getVcnId().equals(s.getVcnId())))) {
            items.add(RecoveryServiceSubnetSummary.builder().id(s.getId()).displayName(s.getDisplayName())
                    .compartmentId(s.getCompartmentId()).vcnId(s.getVcnId()).subnetId(s.getSubnetId())
                    .subnets(s.getSubnets()).nsgIds(s.getNsgIds()).lifecycleState(s.getLifecycleState())
                    .lifecycleDetails(s.getLifecycleDetails()).timeCreated(s.getTimeCreated())
                    .timeUpdated(s.getTimeUpdated()).build());
        }
        return ListRecoveryServiceSubnetsResponse.builder()
                .recoveryServiceSubnetCollection(RecoveryServiceSubnetCollection.builder().items(items).build())
                .opcRequestId(requestId()).build();
    }

    public UpdateRecoveryServiceSubnetResponse updateRecoveryServiceSubnet(UpdateRecoveryServiceSubnetRequest request) {
        ServiceFolder folder = folder();
        RecoveryServiceSubnet s = folder.require(SUBNETS, request.getRecoveryServiceSubnetId(), RecoveryServiceSubnet.class,
                "recovery service subnet");
        UpdateRecoveryServiceSubnetDetails d = request.getUpdateRecoveryServiceSubnetDetails();
        require(d, "updateRecoveryServiceSubnetDetails");
        RecoveryServiceSubnet.Builder b = s.toBuilder().timeUpdated(new Date());
        if (d.getDisplayName() != null) {
            b.displayName(d.getDisplayName());
        }
        if (d.getSubnets() != null) {
            b.subnets(d.getSubnets());
        }
        if (d.getNsgIds() != null) {
            b.nsgIds(d.getNsgIds());
        }
        folder.write(SUBNETS, s.getId(), b.build());
        return UpdateRecoveryServiceSubnetResponse.builder().opcRequestId(requestId())
                .opcWorkRequestId(workRequest(folder, "UPDATE_RECOVERY_SERVICE_SUBNET", "recoveryservicesubnet", s.getId())).build();
    }

    public ChangeRecoveryServiceSubnetCompartmentResponse changeRecoveryServiceSubnetCompartment(
            ChangeRecoveryServiceSubnetCompartmentRequest request) {
        ServiceFolder folder = folder();
        RecoveryServiceSubnet s = folder.require(SUBNETS, request.getRecoveryServiceSubnetId(), RecoveryServiceSubnet.class,
                "recovery service subnet");
        require(request.getChangeRecoveryServiceSubnetCompartmentDetails(), "changeRecoveryServiceSubnetCompartmentDetails");
        String compartmentId = request.getChangeRecoveryServiceSubnetCompartmentDetails().getCompartmentId();
        require(compartmentId, "compartmentId");
        folder.write(SUBNETS, s.getId(), s.toBuilder().compartmentId(compartmentId).timeUpdated(new Date()).build());
        return ChangeRecoveryServiceSubnetCompartmentResponse.builder().opcRequestId(requestId())
                .opcWorkRequestId(workRequest(folder, "MOVE_RECOVERY_SERVICE_SUBNET", "recoveryservicesubnet", s.getId())).build();
    }

    public DeleteRecoveryServiceSubnetResponse deleteRecoveryServiceSubnet(DeleteRecoveryServiceSubnetRequest request) {
        ServiceFolder folder = folder();
        RecoveryServiceSubnet s = folder.require(SUBNETS, request.getRecoveryServiceSubnetId(), RecoveryServiceSubnet.class,
                "recovery service subnet");
        for (ProtectedDatabase database : folder.list(DATABASES, ProtectedDatabase.class)) {
            if (database.getLifecycleState() != LifecycleState.Deleted && database.getRecoveryServiceSubnets() != null
                    && database.getRecoveryServiceSubnets().stream().anyMatch(r -> s.getId().equals(r.getRecoveryServiceSubnetId()))) {
                throw ServiceFolder.conflict("The recovery service subnet is used by protected database " + database.getId());
            }
        }
        folder.write(SUBNETS, s.getId(), s.toBuilder().lifecycleState(LifecycleState.Deleted).timeUpdated(new Date()).build());
        return DeleteRecoveryServiceSubnetResponse.builder().opcRequestId(requestId())
                .opcWorkRequestId(workRequest(folder, "DELETE_RECOVERY_SERVICE_SUBNET", "recoveryservicesubnet", s.getId())).build();
    }

    /**
     * Nothing to release here, whereas the SDK client closes its HTTP client.
     */
    @Override
    public void close() {
    }

    public static class Builder {
        public DatabaseRecoveryClient build(AbstractAuthenticationDetailsProvider provider) {
            if (provider == null) {
                throw new NullPointerException("authenticationDetailsProvider is marked non-null but is null");
            }
            return new DatabaseRecoveryClient(provider);
        }
    }
}
