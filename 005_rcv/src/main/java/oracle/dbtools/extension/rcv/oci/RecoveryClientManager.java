/*
 * Wraps one OCI Database Recovery Service client and adds helpers around it. It converts
 * defined-tag JSON to nested maps and back, sends protected-database, protection-policy and
 * recovery-service-subnet requests, and polls lifecycle states until a resource leaves Creating,
 * Deleting or Updating. It also walks compartments through an IdentityClient to collect or find
 * resources. Clients are cached in a static map keyed by endpoint and shared by every instance,
 * and the static provider and default endpoint are shared as well. The provider is only assigned
 * when a constructor builds a new client, so the compartment walks depend on such a constructor
 * having run earlier in the process.
 */
package oracle.dbtools.extension.rcv.oci;

import com.oracle.bmc.ConfigFileReader;
import com.oracle.bmc.Region;
import com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider;
import com.oracle.bmc.auth.ConfigFileAuthenticationDetailsProvider;
import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;
import com.oracle.bmc.identity.IdentityClient;
import com.oracle.bmc.identity.model.Compartment;
import com.oracle.bmc.identity.requests.ListCompartmentsRequest;
import com.oracle.bmc.identity.responses.ListCompartmentsResponse;
import com.oracle.bmc.model.BmcException;
import com.oracle.bmc.recovery.DatabaseRecoveryClient;
import com.oracle.bmc.recovery.model.ChangeProtectedDatabaseCompartmentDetails;
import com.oracle.bmc.recovery.model.CreateProtectedDatabaseDetails;
import com.oracle.bmc.recovery.model.CreateRecoveryServiceSubnetDetails;
import com.oracle.bmc.recovery.model.DeletionSchedule;
import com.oracle.bmc.recovery.model.FetchProtectedDatabaseConfigurationDetails;
import com.oracle.bmc.recovery.model.LifecycleState;
import com.oracle.bmc.recovery.model.ProtectedDatabase;
import com.oracle.bmc.recovery.model.ProtectedDatabaseCollection;
import com.oracle.bmc.recovery.model.ProtectedDatabaseSummary;
import com.oracle.bmc.recovery.model.ProtectionPolicy;
import com.oracle.bmc.recovery.model.ProtectionPolicySummary;
import com.oracle.bmc.recovery.model.RecoveryServiceSubnet;
import com.oracle.bmc.recovery.model.RecoveryServiceSubnetSummary;
import com.oracle.bmc.recovery.model.UpdateProtectedDatabaseDetails;
import com.oracle.bmc.recovery.model.WorkRequest;
import com.oracle.bmc.recovery.requests.CancelProtectedDatabaseDeletionRequest;
import com.oracle.bmc.recovery.requests.ChangeProtectedDatabaseCompartmentRequest;
import com.oracle.bmc.recovery.requests.ChangeProtectionPolicyCompartmentRequest;
import com.oracle.bmc.recovery.requests.ChangeRecoveryServiceSubnetCompartmentRequest;
import com.oracle.bmc.recovery.requests.CreateProtectedDatabaseRequest;
import com.oracle.bmc.recovery.requests.CreateProtectionPolicyRequest;
import com.oracle.bmc.recovery.requests.CreateRecoveryServiceSubnetRequest;
import com.oracle.bmc.recovery.requests.DeleteProtectedDatabaseRequest;
import com.oracle.bmc.recovery.requests.DeleteProtectionPolicyRequest;
import com.oracle.bmc.recovery.requests.DeleteRecoveryServiceSubnetRequest;
import com.oracle.bmc.recovery.requests.FetchProtectedDatabaseConfigurationRequest;
import com.oracle.bmc.recovery.requests.GetProtectedDatabaseRequest;
import com.oracle.bmc.recovery.requests.GetProtectionPolicyRequest;
import com.oracle.bmc.recovery.requests.GetRecoveryServiceSubnetRequest;
import com.oracle.bmc.recovery.requests.GetWorkRequestRequest;
import com.oracle.bmc.recovery.requests.ListProtectedDatabasesRequest;
import com.oracle.bmc.recovery.requests.ListProtectionPoliciesRequest;
import com.oracle.bmc.recovery.requests.ListRecoveryServiceSubnetsRequest;
import com.oracle.bmc.recovery.requests.UpdateProtectedDatabaseRequest;
import com.oracle.bmc.recovery.requests.UpdateProtectionPolicyRequest;
import com.oracle.bmc.recovery.requests.UpdateRecoveryServiceSubnetRequest;
import com.oracle.bmc.recovery.responses.CancelProtectedDatabaseDeletionResponse;
import com.oracle.bmc.recovery.responses.ChangeProtectedDatabaseCompartmentResponse;
import com.oracle.bmc.recovery.responses.ChangeProtectionPolicyCompartmentResponse;
import com.oracle.bmc.recovery.responses.ChangeRecoveryServiceSubnetCompartmentResponse;
import com.oracle.bmc.recovery.responses.CreateProtectedDatabaseResponse;
import com.oracle.bmc.recovery.responses.CreateProtectionPolicyResponse;
import com.oracle.bmc.recovery.responses.CreateRecoveryServiceSubnetResponse;
import com.oracle.bmc.recovery.responses.DeleteProtectedDatabaseResponse;
import com.oracle.bmc.recovery.responses.DeleteProtectionPolicyResponse;
import com.oracle.bmc.recovery.responses.DeleteRecoveryServiceSubnetResponse;
import com.oracle.bmc.recovery.responses.FetchProtectedDatabaseConfigurationResponse;
import com.oracle.bmc.recovery.responses.GetProtectedDatabaseResponse;
import com.oracle.bmc.recovery.responses.GetProtectionPolicyResponse;
import com.oracle.bmc.recovery.responses.GetRecoveryServiceSubnetResponse;
import com.oracle.bmc.recovery.responses.ListProtectedDatabasesResponse;
import com.oracle.bmc.recovery.responses.ListProtectionPoliciesResponse;
import com.oracle.bmc.recovery.responses.ListRecoveryServiceSubnetsResponse;
import com.oracle.bmc.recovery.responses.UpdateProtectedDatabaseResponse;
import com.oracle.bmc.recovery.responses.UpdateProtectionPolicyResponse;
import com.oracle.bmc.recovery.responses.UpdateRecoveryServiceSubnetResponse;

import jakarta.json.Json;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.OCIAuthentication;
import oracle.dbtools.extension.rcv.workflows.Result;

public class RecoveryClientManager {
    /**
     * Holds one client per endpoint for the life of the class. The first authentication used for
     * an endpoint decides that client: later constructors for the same endpoint reuse it and
     * ignore the authentication they were given.
     */
    private static ConcurrentMap<String, DatabaseRecoveryClient> clients = new ConcurrentHashMap<String, DatabaseRecoveryClient>(){};

    /**
     * The client every instance method delegates to, taken from or added to the shared cache by
     * the constructor.
     */
    private DatabaseRecoveryClient client;
    /**
     * Set only when a constructor builds a new cached client, so it holds the provider of the most
     * recently created client. The compartment searches build their IdentityClient from it.
     */
    private static AbstractAuthenticationDetailsProvider provider;
    /**
     * Resolved lazily by getDefaultEndpoint and never reset, so it is computed at most once unless
     * that computation throws.
     */
    private static String defaultEndpoint;
    /**
     * May be null; log() then prints INFO messages to standard output and drops every other level.
     */
    private Logger logger;

    /**
     * Turns a defined-tags string into a namespace → (tag → value) map, keeping key order through
     * LinkedHashMap. It returns null for null or blank input. Single-quoted input is accepted, so
     * {'Ops':{'CostCenter':42}} becomes {Ops={CostCenter=42L}}. A namespace that is not an object,
     * or a non-scalar tag value, fails the parse.
     */
    public static Map<String, Map<String, Object>> parseDefinedTags(String definedTagsJson) {
        if (definedTagsJson == null || definedTagsJson.trim().isEmpty()) {
            return null;
        }

        // Trimming happens before normalization, so surrounding whitespace never reaches the quote
        // scanner.
        String normalizedDefinedTagsJson = normalizeSingleQuotedJson(definedTagsJson.trim());

        try (JsonReader jsonReader = Json.createReader(new StringReader(normalizedDefinedTagsJson))) {
            JsonObject root = jsonReader.readObject();
            Map<String, Map<String, Object>> parsed = new LinkedHashMap<>();

            for (String namespace : root.keySet()) {
                JsonValue namespaceValue = root.get(namespace);
                // For example, {"Ops":"x"} is rejected here because the namespace maps to a string
                // instead of an object.
                if (namespaceValue.getValueType() != JsonValue.ValueType.OBJECT) {
                    throw new IllegalArgumentException("Invalid definedTags format. Each namespace must map to a JSON object.");
                }

                JsonObject namespaceObject = root.getJsonObject(namespace);
                Map<String, Object> tags = new LinkedHashMap<>();
                for (String tagKey : namespaceObject.keySet()) {
                    // Each value goes through jsonValueToJava, which throws for arrays and nested
                    // objects, so tags stay one level deep.
                    tags.put(tagKey, jsonValueToJava(namespaceObject.get(tagKey)));
                }
                parsed.put(namespace, tags);
            }

            return parsed;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid definedTags JSON. Expected format like '{\"Operations\":{\"CostCenter\":\"42\"}}'.", e);
        }
    }

    /**
     * Inverse of parseDefinedTags. It returns null for a null or empty map, so an empty tag set is
     * never sent as "{}". A namespace whose tag map is null is still written, as an empty object.
     * For example, {Ops={CostCenter=42L}} gives {"Ops":{"CostCenter":42}}.
     */
    public static String toJsonString(Map<String, Map<String, Object>> definedTags) {
        if (definedTags == null || definedTags.isEmpty()) {
            return null;
        }

        JsonObjectBuilder rootBuilder = Json.createObjectBuilder();
        for (Map.Entry<String, Map<String, Object>> namespaceEntry : definedTags.entrySet()) {
            JsonObjectBuilder namespaceBuilder = Json.createObjectBuilder();
            Map<String, Object> namespaceTags = namespaceEntry.getValue();
            if (namespaceTags != null) {
                for (Map.Entry<String, Object> tagEntry : namespaceTags.entrySet()) {
                    // Values are converted by javaToJsonValue, which turns unknown types into
                    // strings instead of failing.
                    namespaceBuilder.add(tagEntry.getKey(), javaToJsonValue(tagEntry.getValue()));
                }
            }
            rootBuilder.add(namespaceEntry.getKey(), namespaceBuilder);
        }

        return rootBuilder.build().toString();
    }

    /**
     * Maps one scalar JSON value to a Java object. Integral numbers become Long and any other
     * number becomes BigDecimal, so 42 gives 42L while 4.5 gives BigDecimal 4.5. JSON null becomes
     * Java null. Arrays and objects reach the default branch and throw.
     */
    private static Object jsonValueToJava(JsonValue value) {
        switch (value.getValueType()) {
            case STRING:
                return ((JsonString) value).getString();
            case NUMBER:
                JsonNumber jsonNumber = (JsonNumber) value;
                if (jsonNumber.isIntegral()) {
                    return jsonNumber.longValue();
                }
                return jsonNumber.bigDecimalValue();
            case TRUE:
                return true;
            case FALSE:
                return false;
            case NULL:
                return null;
            default:
                throw new IllegalArgumentException("Invalid definedTags value type. Only scalar JSON values are supported.");
        }
    }

    /**
     * Checks types in a fixed order and keeps Integer, Long, Double and BigDecimal numeric. Any
     * other type, such as Float or Short, is written as its String.valueOf text, so a Float 1.5f
     * becomes the JSON string "1.5", not a number.
     */
    private static JsonValue javaToJsonValue(Object value) {
        if (value == null) {
            return JsonValue.NULL;
        }
        if (value instanceof String) {
            return Json.createValue((String) value);
        }
        if (value instanceof Integer) {
            return Json.createValue((Integer) value);
        }
        if (value instanceof Long) {
            return Json.createValue((Long) value);
        }
        if (value instanceof Double) {
            return Json.createValue((Double) value);
        }
        if (value instanceof BigDecimal) {
            return Json.createValue((BigDecimal) value);
        }
        if (value instanceof Boolean) {
            // The JSON literal constants are used directly for booleans rather than building a new
            // value.
            return ((Boolean) value) ? JsonValue.TRUE : JsonValue.FALSE;
        }

        return Json.createValue(String.valueOf(value));
    }

    /**
     * Rewrites single-quoted strings as double-quoted ones in one pass, tracking whether the scan
     * is inside a double-quoted or a single-quoted string. A quote character of the other kind
     * inside a string is copied unchanged. For example, {'Ops':{'CostCenter':'42'}} becomes
     * {"Ops":{"CostCenter":"42"}}, and {"note":"don't"} passes through as is because the
     * apostrophe sits inside a double-quoted string.
     */
    private static String normalizeSingleQuotedJson(String input) {
        StringBuilder builder = new StringBuilder(input.length());
        boolean inDoubleQuotedString = false;
        boolean inSingleQuotedString = false;
        boolean escaped = false;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // A character after a backslash is copied without inspection, so an escaped quote such
            // as \" never toggles either string state.
            if (escaped) {
                builder.append(c);
                escaped = false;
                continue;
            }

            if (c == '\\') {
                builder.append(c);
                escaped = true;
                continue;
            }

            // A double quote only opens or closes a string when the scan is outside a
            // single-quoted string; inside one it is copied literally.
            if (c == '"' && !inSingleQuotedString) {
                inDoubleQuotedString = !inDoubleQuotedString;
                builder.append(c);
                continue;
            }

            // A single quote outside a double-quoted string marks a string boundary and is emitted
            // as a double quote, which makes the result valid JSON for the reader.
            if (c == '\'' && !inDoubleQuotedString) {
                inSingleQuotedString = !inSingleQuotedString;
                builder.append('"');
                continue;
            }

            builder.append(c);
        }

        return builder.toString();
    }

    /**
     * Treats a null exception as not-found false, so callers can pass a possibly null exception
     * without a check.
     */
    public static boolean isNotFound(BmcException e) {
        return e != null && e.getStatusCode() == 404;
    }

    /**
     * A null endpoint falls back to the shared default endpoint. On a cache miss it builds a
     * provider from the given authentication, then a client pointed at the endpoint, and stores
     * the client. On a hit the cached client is reused and the authentication argument is not
     * consulted.
     */
    public RecoveryClientManager(OCIAuthentication authentication, String endpoint, Logger logger) {
        if (endpoint == null) {
            endpoint = getDefaultEndpoint();
        }

        if (!clients.containsKey(endpoint)) {
            provider = OCIUtils.getAuthenticationDetailsProvider(authentication);
            client = DatabaseRecoveryClient.builder().build(provider);
            client.setEndpoint(endpoint);
            clients.put(endpoint, client);
        } else {
            client = clients.get(endpoint);
        }

        this.logger = logger;
    }

    /**
     * Uses the default endpoint and no logger, so only INFO messages appear, on standard output.
     * It can throw if the default endpoint cannot be resolved.
     */
    public RecoveryClientManager() {
        this(getDefaultEndpoint(), null);
    }

    /**
     * Authentication comes from the stored global metadata, which is loaded on every call to this
     * constructor.
     */
    public RecoveryClientManager(String endpoint, Logger logger) {
        this(GlobalMetadata.load().getAuthentication(), endpoint, logger);
    }

    // create endpoint using region in global metadata or resource principal
    public RecoveryClientManager(Logger logger) {
        // Unlike the other constructors it always targets the default endpoint, and it assigns the
        // logger before the cache lookup. The cache logic matches the main constructor, so an
        // existing client for that endpoint is reused.
        this.logger = logger;

        GlobalMetadata globalMetadata = GlobalMetadata.load();
        String endpoint = getDefaultEndpoint();

        if (!clients.containsKey(endpoint)) {
            provider = OCIUtils.getAuthenticationDetailsProvider(globalMetadata.getAuthentication());
            client = DatabaseRecoveryClient.builder().build(provider);
            client.setEndpoint(endpoint);
            clients.put(endpoint, client);
        } else {
            client = clients.get(endpoint);
        }
    }

    /**
     * Computes the endpoint once and caches it in the static field. Inside OCI it asks OCIUtils
     * directly. Elsewhere it reads the configured OCI config file, takes its region and derives
     * the Recovery Service endpoint for that region id. If any step throws, the field stays null
     * and the next call tries again.
     */
    public static String getDefaultEndpoint() {
        if (defaultEndpoint == null) {
            GlobalMetadata globalMetadata = GlobalMetadata.load();
            if (globalMetadata.inOCI()) {
                defaultEndpoint = OCIUtils.getRecoveryServiceEndpoint();
            } else {
                OCIAuthentication auth = globalMetadata.getAuthentication();
                String configFilePath = auth.getConfigFile();
                // Without a config file path there is no region to read, so the error tells the
                // user how to configure a file or switch to resource principal.
                if (configFilePath == null) {
                    String error = "Failed to find oci config file. Please provide it using rcv configure authentication. " +
                            "If your database client is in OCI (not on-premises), you can also use resource principal as an authentication " +
                            "method by running 'rcv configure authentication -method resource_principal'.";
                    throw new RuntimeException(error);
                }

                try {
                    ConfigFileReader.ConfigFile configFile = ConfigFileReader.parse(configFilePath);
                    Region region = ConfigFileAuthenticationDetailsProvider.getRegionFromConfigFile(configFile);
                    // A config file without a region cannot yield an endpoint, so this is reported
                    // as a metadata failure naming the file.
                    if (region == null) {
                        throw Result.metadataGetServiceEndpointException(auth.getConfigFile());
                    }
                    defaultEndpoint = OCIUtils.getRecoveryServiceEndpoint(region.getRegionId());
                } catch (IOException e) {
                    // Read or parse failures of the config file are reported with the file path
                    // rather than as a bare IOException.
                    throw Result.fileReadError(auth.getConfigFile(), e);
                }
            }
        }

        return defaultEndpoint;
    }

    /**
     * Without a logger only INFO reaches standard output, so the FINEST request and response dumps
     * in this class are silent unless a logger is supplied.
     */
    private void log(Level level, String message) {
        if (logger != null) {
            logger.log(level, message);
        } else {
            if (level.equals(Level.INFO)) {
                System.out.println(message);
            }
        }
    }

    /**
     * Sends a create request for the protected database, with the dry-run flag passed to the
     * service as opc-dry-run. The request is logged at FINEST with passwords masked and the
     * response is logged unmasked. Service exceptions propagate unchanged.
     */
    public CreateProtectedDatabaseResponse onboardProtectedDatabase(CreateProtectedDatabaseDetails database, boolean dryRun) {
        CreateProtectedDatabaseRequest createProtectedDatabaseRequest = CreateProtectedDatabaseRequest.builder()
                .createProtectedDatabaseDetails(database)
                .opcDryRun(dryRun)
                .build();

        String requestString = createProtectedDatabaseRequest.toString();
        // Replaces "password=" and every following non-whitespace character, so "password=abc123,
        // x" logs as "password=*** x". Any punctuation right after the secret is masked too.
        requestString = requestString.replaceAll("password=\\S*", "password=***");
        log(Level.FINEST, requestString);

        // Send request to the Client
        CreateProtectedDatabaseResponse response = client.createProtectedDatabase(createProtectedDatabaseRequest);

        log(Level.FINEST, String.valueOf(response));

        return response;
    }

    /**
     * Builds the update request from the details and target id, and logs it with passwords masked
     * in the same way as onboarding. Service errors are not wrapped.
     */
    public UpdateProtectedDatabaseResponse updateProtectedDatabase(
            UpdateProtectedDatabaseDetails details,
            String protectedDatabaseId
    ) {
        UpdateProtectedDatabaseRequest request = UpdateProtectedDatabaseRequest.builder()
                .body$(details)
                .protectedDatabaseId(protectedDatabaseId)
                .build();

        String requestString = request.toString();
        requestString = requestString.replaceAll("password=\\S*", "password=***");
        log(Level.FINEST, requestString);

        UpdateProtectedDatabaseResponse response = client.updateProtectedDatabase(request);

        log(Level.FINEST, String.valueOf(response));

        return response;
    }

    /**
     * Fetches a configuration file of the given type and streams it into fileName. A failed fetch
     * throws a wrapped exception naming the database and type. A failure to create directories or
     * write the file is logged at INFO and returns null. On success the returned response's stream
     * has already been read and closed.
     */
    public FetchProtectedDatabaseConfigurationResponse getConfiguration(String protectedDatabaseId, FetchProtectedDatabaseConfigurationDetails.ConfigurationType type, String fileName) {

        FetchProtectedDatabaseConfigurationDetails fetchProtectedDatabaseConfigurationDetails = FetchProtectedDatabaseConfigurationDetails
                .builder()
                .configurationType(type)
                .build();

        FetchProtectedDatabaseConfigurationRequest fetchProtectedDatabaseConfigurationRequest = FetchProtectedDatabaseConfigurationRequest
                .builder()
                .protectedDatabaseId(protectedDatabaseId)
                .fetchProtectedDatabaseConfigurationDetails(fetchProtectedDatabaseConfigurationDetails).build();

        FetchProtectedDatabaseConfigurationResponse response = null;
        try {
            log(Level.FINEST, String.valueOf(fetchProtectedDatabaseConfigurationRequest));

            response = client.fetchProtectedDatabaseConfiguration(fetchProtectedDatabaseConfigurationRequest);

            log(Level.FINEST, String.valueOf(response));
        } catch (Exception e) {
            throw Result.rcvFetchProtectedDatabaseConfigurationException(protectedDatabaseId, type.toString(), e);
        }

        // Only the parent directories are created here; the file itself is recreated below.
        Path path = Paths.get(fileName);
        try {
            // a bare file name has no parent directory to create
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
        } catch (IOException ex) {
            log(Level.INFO, ex.getMessage());
            return null;
        }
        try {
            File targetFile = new File(fileName);
            // Any existing file at the path is replaced, so repeated fetches to the same name
            // overwrite earlier output.
            if (targetFile.exists()) {
                targetFile.delete();
            }
            targetFile.createNewFile();
            // Both streams are closed by try-with-resources, including the response stream, even
            // when a write fails midway.
            try (InputStream inputStream = response.getInputStream();
                 FileOutputStream outputStream =
                         new FileOutputStream(targetFile, false)) {
                // Copies in 8192-byte chunks, writing only the bytes each read returned, until
                // read reports -1 at end of stream.
                byte[] bytes = new byte[8192];
                int read;
                while ((read = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, read);
                }
            }
        } catch (IOException ex) {
            log(Level.INFO, ex.getMessage());
            return null;
        }

        return response;
    }

    /**
     * Only the id of the passed object is used; its stored state is ignored and fresh state is
     * fetched from the service.
     */
    public ProtectedDatabase waitForProtectedDatabaseUpdate(ProtectedDatabase protectedDatabase, int waitTime, int waitInterval) {
        String protectedDatabaseId = protectedDatabase.getId();
        return waitForProtectedDatabaseUpdate(protectedDatabaseId, waitTime, waitInterval);
    }

    public ProtectedDatabase waitForProtectedDatabaseUpdate(String protectedDatabaseId, int waitTime, int waitInterval) {
        // Create a GetDatabase request to get status of Database created
        GetProtectedDatabaseRequest request = GetProtectedDatabaseRequest.builder()
                .protectedDatabaseId(protectedDatabaseId)
                .build();
        return waitForProtectedDatabaseUpdate(request, waitTime, waitInterval);
    }

    /**
     * Fetches the database once, then re-fetches after each sleep while it is Creating, Deleting
     * or Updating and less than waitTime seconds have been counted. Only sleep intervals are
     * counted, not request time. With waitTime 300 and waitInterval 5 there are at most 60
     * re-fetches. A waitTime of 0 returns the first fetch. The result may still be transitional
     * when time runs out, so callers must check its state. With waitInterval 0 the counter never
     * advances and only a state change ends the loop.
     */
    public ProtectedDatabase waitForProtectedDatabaseUpdate(GetProtectedDatabaseRequest request, int waitTime, int waitInterval) {
        log(Level.FINEST, String.valueOf(request));
        ProtectedDatabase protectedDatabase = client.getProtectedDatabase(request).getProtectedDatabase();
        LifecycleState state = protectedDatabase.getLifecycleState();

        GetProtectedDatabaseResponse response = null;
        int time = 0;
        // If protectedDatabase is in any of CREATING, DELETING, or UPDATING state, then we wait waitTime seconds
        // or until it's fully ACTIVE/FAILED/DELETED or if timeout is zero
        while (time < waitTime && (
                state.equals(LifecycleState.Creating)
                        || state.equals(LifecycleState.Deleting)
                        || state.equals(LifecycleState.Updating)
        )) {
            // Wait waitIntervalSeconds seconds before issuing another get request
            try {
                // Sleep for waitIntervalSeconds seconds and send another Get request
                Thread.sleep(waitInterval * 1000);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends polling with an exception built from the
                // protected-database wait message.
                throw Result.rcvInterruptedWaitException(RcvMessages.format("RCVS_INTERRUPTED_WAIT_EXCEPTION_PD_MSG"), e);
            }

            response = client.getProtectedDatabase(request);
            protectedDatabase = response.getProtectedDatabase();
            state = protectedDatabase.getLifecycleState();
            time += waitInterval;
        }

        // Only the last polled response is logged; a null response means no re-fetch happened.
        if (response != null) {
            log(Level.FINEST, String.valueOf(response));
        }
        return protectedDatabase;
    }

    /**
     * Reads the work request once and treats each of its resource identifiers as a protected
     * database id, waiting on them one after another. Each resource gets its own full waitTime, so
     * with two resources and waitTime 60 the call can take about 120 seconds. Results come back in
     * resource order.
     */
    public List<ProtectedDatabase> waitForWorkRequestToFinish(String workRequestId, int waitTime, int waitInterval) {
        List<ProtectedDatabase> databases = new ArrayList<>();
        GetWorkRequestRequest getWorkRequestRequest = GetWorkRequestRequest.builder()
                .workRequestId(workRequestId)
                .build();
        WorkRequest workRequest = client.getWorkRequest(getWorkRequestRequest).getWorkRequest();

        workRequest.getResources()
                .stream()
                .map(resource -> resource.getIdentifier())
                .forEach(id -> {
                    ProtectedDatabase db = waitForProtectedDatabaseUpdate(id, waitTime, waitInterval);
                    databases.add(db);
                });

        return databases;
    }

    /**
     * Sends a prebuilt request with no logging or exception wrapping.
     */
    public ChangeProtectedDatabaseCompartmentResponse changeProtectedDatabaseCompartment(ChangeProtectedDatabaseCompartmentRequest request) {
        return client.changeProtectedDatabaseCompartment(request);
    }

    /**
     * Returns only the work request model, dropping the response headers.
     */
    public WorkRequest getWorkRequest(String workRequestId) {
        GetWorkRequestRequest getWorkRequestRequest = GetWorkRequestRequest.builder()
                .workRequestId(workRequestId)
                .build();
        return client.getWorkRequest(getWorkRequestRequest).getWorkRequest();
    }


    /**
     * @param compartmentId
     * @param dbUniqueName
     * @param databaseId
     * @return List of matched protectedDBs by filtering dbUQ and DBID
     */
    public List<ProtectedDatabaseSummary> filterProtectedDatabasesByDatabaseId(String compartmentId, String dbUniqueName,
                                                                               String databaseId) {
        // Issues one list request without following page tokens and keeps summaries that are
        // neither Deleted nor Deleting. A kept summary must have a non-null database id equal to
        // databaseId and a dbUniqueName that compares equal with String.equals. A response with no
        // collection yields an empty list.
        List<ProtectedDatabaseSummary> matches = new ArrayList<>();

        ListProtectedDatabasesRequest request = ListProtectedDatabasesRequest.builder()
                .compartmentId(compartmentId)
                .build();
        ListProtectedDatabasesResponse response = client.listProtectedDatabases(request);
        ProtectedDatabaseCollection collection = response.getProtectedDatabaseCollection();
        if (collection == null) {
            return new ArrayList<>();
        }
        List<ProtectedDatabaseSummary> summaryList = collection.getItems();
        for (ProtectedDatabaseSummary summary: summaryList) {
            LifecycleState state = summary.getLifecycleState();
            String dbId = summary.getDatabaseId();
            if (!state.equals(LifecycleState.Deleted) && !state.equals(LifecycleState.Deleting)
                    && dbId != null && dbId.equals(databaseId)
                    && summary.getDbUniqueName().equals(dbUniqueName))
            {
                matches.add(summary);
            }
        }

        return matches;
    }

    /**
     * Service errors, such as a 404 for an unknown id, propagate as BmcException; isNotFound can
     * test for that case.
     */
    public ProtectedDatabase getProtectedDatabase(String protectedDatabaseId) {
        GetProtectedDatabaseRequest request = GetProtectedDatabaseRequest.builder()
                .protectedDatabaseId(protectedDatabaseId)
                .build();
        return client.getProtectedDatabase(request).getProtectedDatabase();
    }

    /**
     * The deletion schedule is sent as given; this returns at once without waiting for the
     * deletion to finish.
     */
    public DeleteProtectedDatabaseResponse removeProtectedDatabase(String protectedDatabaseId, DeletionSchedule deletionSchedule) {
        DeleteProtectedDatabaseRequest request = DeleteProtectedDatabaseRequest.builder()
                .protectedDatabaseId(protectedDatabaseId)
                .deletionSchedule(deletionSchedule)
                .build();
        return client.deleteProtectedDatabase(request);
    }

    /**
     * Reads the database before deleting it, so an unknown id fails before any delete is sent. The
     * opc request id and work request id are logged at FINE. It then polls every 5 seconds for at
     * most 300 seconds and returns the last fetched state, which may still be transitional.
     */
    public ProtectedDatabase waitForRemoveProtectedDatabase(String protectedDatabaseId,
                                                    DeletionSchedule deletionSchedule) {
        ProtectedDatabase db = getProtectedDatabase(protectedDatabaseId);
        DeleteProtectedDatabaseResponse response = removeProtectedDatabase(protectedDatabaseId, deletionSchedule);

        // log opc request, and workrequest ids
        log(Level.FINE, response.getOpcRequestId());
        log(Level.FINE, response.getOpcWorkRequestId());
        // poll every 5 seconds, timeout of 5 minutes to wait for deletion
        db = waitForProtectedDatabaseUpdate(protectedDatabaseId, 300, 5);
        return db;
    }


    /**
     * Returns a list of Recovery Service Subnet Summary objects
     * @param request
     * @return A list of Recovery Service Subnet Summary object satisfying `request`
     */
    public List<RecoveryServiceSubnetSummary> getRecoveryServiceSubnets(ListRecoveryServiceSubnetsRequest request) {
        // Passes the request through without logging or wrapping, returning only the items of the
        // collection.
        ListRecoveryServiceSubnetsResponse response = client.listRecoveryServiceSubnets(request);
        return response.getRecoveryServiceSubnetCollection().getItems();
    }

    /**
     * Returns a RecoveryServiceSubnet object
     * @param id ID of RSS to query
     * @return A Recovery Service Subnet object with the given `id`, if one exists
     */
    public RecoveryServiceSubnet getRecoveryServiceSubnet(String id) {
        // Unlike the request-based overload, this one neither logs nor wraps service errors.
        GetRecoveryServiceSubnetRequest request = GetRecoveryServiceSubnetRequest.builder()
                .recoveryServiceSubnetId(id)
                .build();

        GetRecoveryServiceSubnetResponse response = client.getRecoveryServiceSubnet(request);
        return response.getRecoveryServiceSubnet();
    }

    /**
     * Returns a RecoveryServiceSubnet object
     * @param request Request object with `recoveryServiceSubnetId` to get
     * @return A recovery service subnet object with corresponding `recoveryServiceSubnetId`
     */
    public RecoveryServiceSubnet getRecoveryServiceSubnet(GetRecoveryServiceSubnetRequest request) {
        // Any failure is rethrown as a Result exception naming the requested subnet id, and the
        // response is logged only on success.
        log(Level.FINEST, String.valueOf(request));
        GetRecoveryServiceSubnetResponse response;
        try {
            response = client.getRecoveryServiceSubnet(request);
            log(Level.FINEST, String.valueOf(response));
        } catch (Exception e) {
            throw Result.rcvGetRecoveryServiceSubnetException(request.getRecoveryServiceSubnetId(), e);
        }
        return response.getRecoveryServiceSubnet();
    }

    /**
     * Creates a new Recovery Service Subnet.
     * @param vcnId ID of user vcn
     * @param compartmentId ID of compartment for the new RSS
     * @param displayName Display name of RSS
     * @param subnetId ID of user subnet
     * @return A recovery service subnet object of the new RSS
     */
    public RecoveryServiceSubnet createRecoveryServiceSubnet(String vcnId, String compartmentId, String displayName, String subnetId) {
        // Builds the details and request, then wraps any creation failure in an exception naming
        // the compartment, VCN and subnet. The response is logged only after a successful call.
        CreateRecoveryServiceSubnetDetails details = CreateRecoveryServiceSubnetDetails.builder()
                .vcnId(vcnId)
                .compartmentId(compartmentId)
                .displayName(displayName)
                .subnetId(subnetId)
                .build();
        CreateRecoveryServiceSubnetRequest request = CreateRecoveryServiceSubnetRequest.builder()
                .body$(details)
                .build();

        CreateRecoveryServiceSubnetResponse response;
        try {
            log(Level.FINEST, String.valueOf(request));
            response = client.createRecoveryServiceSubnet(request);
        } catch (Exception e) {
            throw Result.rcvCreateRecoveryServiceSubnetException(compartmentId, vcnId, subnetId, e);
        }
        log(Level.FINEST, String.valueOf(response));
        return response.getRecoveryServiceSubnet();
    }

    /**
     * Deletes an existing RSS
     * @param id ID of the Recovery Service Subnet to delete
     * @return a delete response object
     */
    public DeleteRecoveryServiceSubnetResponse deleteRecoveryServiceSubnet(String id) {
        // Returns the raw response without waiting; pair it with
        // waitForRecoveryServiceSubnetUpdate to follow the deletion.
        DeleteRecoveryServiceSubnetRequest request = DeleteRecoveryServiceSubnetRequest.builder()
                .recoveryServiceSubnetId(id)
                .build();
        return client.deleteRecoveryServiceSubnet(request);
    }

    /**
     * Waits for a recovery service subnet to be fully initialized, deleted, or failed
     * @param subnet A recovery service subnet object, which is initialized after a call
     *               to getRecoveryServiceSubnet or createRecoveryServiceSubnet object
     * @param waitTime Number of seconds to wait before aborting
     * @param waitInterval Number of seconds between repeated status requests
     * @return a recovery service subnet object whose lifecycle state is no longer in
     *         CREATING, DELETING, or UPDATING
     */
    public RecoveryServiceSubnet waitForRecoveryServiceSubnetUpdate(RecoveryServiceSubnet subnet, int waitTime, int waitInterval) {
        // Only the subnet's id is used; the passed object's lifecycle state is not trusted and a
        // fresh copy is fetched.
        String id = subnet.getId();
        return waitForRecoveryServiceSubnetUpdate(id, waitTime, waitInterval);
    }

    /**
     * Waits for a recovery service subnet to be fully initialized, deleted, or failed
     * @param recoveryServiceSubnetId id of the target recovery service subnet
     * @param waitTime Number of seconds to wait before aborting
     * @param waitInterval Number of seconds between repeated status requests
     * @return a recovery service subnet object whose lifecycle state is no longer in
     *         CREATING, DELETING, or UPDATING
     */
    public RecoveryServiceSubnet waitForRecoveryServiceSubnetUpdate(String recoveryServiceSubnetId, int waitTime, int waitInterval) {
        GetRecoveryServiceSubnetRequest request = GetRecoveryServiceSubnetRequest.builder()
                .recoveryServiceSubnetId(recoveryServiceSubnetId)
                .build();
        return waitForRecoveryServiceSubnetUpdate(request, waitTime, waitInterval);
    }

    /**
     * Waits for a recovery service subnet to be fully initialized, deleted, or failed
     * @param request get recovery service subnet request used to query RSS id and get the object
     *                from OCI API
     * @param waitTime Number of seconds to wait before aborting
     * @param waitInterval Number of seconds between repeated status requests
     * @return a recovery service subnet object whose lifecycle state is no longer in
     *         CREATING, DELETING, or UPDATING
     */
    public RecoveryServiceSubnet waitForRecoveryServiceSubnetUpdate(GetRecoveryServiceSubnetRequest request, int waitTime, int waitInterval) {
        // Polls through the wrapping getRecoveryServiceSubnet, so a failed poll surfaces as a
        // Result exception. The timing rules match the protected-database loop: waitTime 0 returns
        // the first fetch, and waitTime 60 with waitInterval 10 means at most six re-fetches.
        RecoveryServiceSubnet subnet = getRecoveryServiceSubnet(request);

        LifecycleState state = subnet.getLifecycleState();

        int time = 0;
        // If subnet is in any of CREATING, DELETING, or UPDATING state, then we wait waitTime seconds
        // or until it's fully ACTIVE/FAILED/DELETED or if timeout is zero
        while (time < waitTime && (
                state.equals(LifecycleState.Creating)
                        || state.equals(LifecycleState.Deleting)
                        || state.equals(LifecycleState.Updating)
        )) {
            // Wait waitIntervalSeconds seconds before issuing another get request
            try {
                // Sleep for waitIntervalSeconds seconds and send another Get request
                Thread.sleep(waitInterval * 1000);
            } catch (InterruptedException e) {
                throw Result.rcvInterruptedWaitException(RcvMessages.format("RCVS_INTERRUPTED_WAIT_EXCEPTION_RSS_MSG"), e);
            }
            subnet = getRecoveryServiceSubnet(request);
            state = subnet.getLifecycleState();
            time += waitInterval;
        }
        return subnet;
    }

    /**
     * Waits for an OCI resource to be fully initialized, deleted, or failed
     * @param waitTime Number of seconds to wait before aborting
     * @param waitInterval Number of seconds between repeated status requests
     * @param getResource supply the current lifecycle state of any given resource.
     *                    Ex: resource::getLifecycleState (for any Java OCI Resource)
     * @return the lifecycle states of an OCI resource, when it is fully initialized, deleted, or failed
     */
    public LifecycleState waitForResourceUpdate(int waitTime, int waitInterval, Supplier<LifecycleState> getResource) {
        // The supplier is called once up front and again after each sleep, and the loop only ends
        // early when a call returns a new state. The supplier therefore has to query the service
        // on each call, for example a lambda that re-gets the resource and reads its state. The
        // elapsed count and zero-interval behaviour match the other wait loops.
        LifecycleState state = getResource.get();

        int time = 0;
        // If the resource is in any of CREATING, DELETING, or UPDATING state, then we wait waitTime seconds
        // or until it's fully ACTIVE/FAILED/DELETED or if timeout is zero
        while (time < waitTime && (
                state.equals(LifecycleState.Creating)
                        || state.equals(LifecycleState.Deleting)
                        || state.equals(LifecycleState.Updating)
        )) {
            // Wait waitIntervalSeconds seconds before issuing another get request
            try {
                // Sleep for waitIntervalSeconds seconds and send another Get request
                Thread.sleep(waitInterval * 1000);
            } catch (InterruptedException e) {
                throw Result.rcvInterruptedWaitException(RcvMessages.format("RCVS_INTERRUPTED_WAIT_EXCEPTION_RSS_MSG"), e);
            }
            state = getResource.get();
            time += waitInterval;
        }
        return state;
    }

    /**
     * Sends a prebuilt request with no logging or wrapping.
     */
    public CreateProtectionPolicyResponse createProtectionPolicy(CreateProtectionPolicyRequest request) {
        return client.createProtectionPolicy(request);
    }

    /**
     * Returns a list of ProtectionPolicySummary objects
     * @param request
     * @return A list of ProtectionPolicySummary object satisfying `request`
     */
    public List<ProtectionPolicySummary> getProtectionPolicies(ListProtectionPoliciesRequest request) {
        // A failed list call is rethrown naming the request's compartment id. The collection is
        // logged at FINEST before its items are returned.
        ListProtectionPoliciesResponse response;
        try {
            log(Level.FINEST, String.valueOf(request));
            response = client.listProtectionPolicies(request);
        } catch (Exception e) {
            throw Result.rcvGetProtectionPolicyException(request.getCompartmentId(), e);
        }
        log(Level.FINEST, String.valueOf(response.getProtectionPolicyCollection()));
        return response.getProtectionPolicyCollection().getItems();
    }

    /**
     * Lists Active policies in the compartment and keeps only those the service flags as
     * predefined.
     */
    public List<ProtectionPolicySummary> getDefaultProtectionPolicies(String compartmentId) {
        ListProtectionPoliciesRequest request = new ListProtectionPoliciesRequest.Builder()
                .compartmentId(compartmentId)
                .lifecycleState(LifecycleState.Active)
                .build();
        List<ProtectionPolicySummary> items = getProtectionPolicies(request);
        return items
                .stream()
                .filter(item -> item.getIsPredefinedPolicy())
                .collect(Collectors.toList());
    }

    // gets all protection policies in a given compartment
    public List<ProtectionPolicySummary> getProtectionPolicies(String compartmentId) {
        // Only policies in the Active lifecycle state are returned, so deleted or failed ones are
        // excluded.
        ListProtectionPoliciesRequest request = new ListProtectionPoliciesRequest.Builder()
                .compartmentId(compartmentId)
                .lifecycleState(LifecycleState.Active)
                .build();
        return getProtectionPolicies(request);
    }

    // gets all protection policies with a given name in a given compartment
    public List<ProtectionPolicySummary> getProtectionPoliciesByName(String policyName, String compartmentId) {
        // Filtering by name and Active state is done by the service through the request
        // parameters, not in this code.
        ListProtectionPoliciesRequest request = new ListProtectionPoliciesRequest.Builder()
                .compartmentId(compartmentId)
                .displayName(policyName)
                .lifecycleState(LifecycleState.Active)
                .build();
        return getProtectionPolicies(request);
    }

    // gets all protection policies with a given name in the current tenancy
    public List<ProtectionPolicySummary> getProtectionPoliciesByName(String policyName) {
        // Uses the tenancy id from the stored authentication as the search root, so the root
        // compartment and each accessible active compartment below it are searched. The result is
        // every match found, not just the first.
        String tenancyId = GlobalMetadata.load().getAuthentication().getTenancyId();
        return getAllResourcesBySearchingAllCompartments(tenancyId, compId -> getProtectionPoliciesByName(policyName, compId));
    }

    /**
     * Returns the OCIDs of the Active policies with that display name in one compartment, in list
     * order.
     */
    public List<String> getProtectionPolicyOcids(String policyName, String compartmentId) {
        List<ProtectionPolicySummary> items = getProtectionPoliciesByName(policyName, compartmentId);
        return items.stream().map(ProtectionPolicySummary::getId).collect(Collectors.toList());
    }

    /**
     * Logs the request and response at FINEST; service errors propagate unwrapped.
     */
    public ProtectionPolicy getProtectionPolicy(String policyId) {
        GetProtectionPolicyRequest request = GetProtectionPolicyRequest.builder()
                .protectionPolicyId(policyId)
                .build();
        log(Level.FINEST, String.valueOf(request));
        GetProtectionPolicyResponse response = client.getProtectionPolicy(request);
        log(Level.FINEST, String.valueOf(response));
        return response.getProtectionPolicy();
    }

    /**
     * Sends a prebuilt request with no logging or wrapping.
     */
    public UpdateProtectionPolicyResponse updateProtectionPolicy(UpdateProtectionPolicyRequest request) {
        return client.updateProtectionPolicy(request);
    }

    public ChangeProtectionPolicyCompartmentResponse changeProtectionPolicyCompartment(ChangeProtectionPolicyCompartmentRequest request) {
        // Sends a prebuilt request with no logging or wrapping.
        return client.changeProtectionPolicyCompartment(request);
    }

    public DeleteProtectionPolicyResponse deleteProtectionPolicyRequest(DeleteProtectionPolicyRequest request) {
        // Sends a prebuilt request with no logging or wrapping; the method name ends in Request
        // but it returns the delete response.
        return client.deleteProtectionPolicy(request);
    }

    /**
        Build a request to change one protected database compartment, null if no compartment is given
     */
    public ChangeProtectedDatabaseCompartmentRequest changeProtectedDatabaseCompartmentRequest(String ocid, String compartmentId) {
        // Returning null here lets callers skip the move when no target compartment was given.
        if (compartmentId == null) {
            return null;
        }
        ChangeProtectedDatabaseCompartmentDetails details = new ChangeProtectedDatabaseCompartmentDetails.Builder()
                .compartmentId(compartmentId)
                .build();
        return new ChangeProtectedDatabaseCompartmentRequest.Builder()
                .body$(details)
                .protectedDatabaseId(ocid)
                .build();
    }

    /**
        Change one protected database compartment
     */
    public ChangeProtectedDatabaseCompartmentResponse changeProtectedDatabaseCompartment(String protectedDatabaseId, String compartmentId) {
        // Callers must pass a non-null compartmentId, because a null one yields a null request
        // that is then dereferenced for logging.
        ChangeProtectedDatabaseCompartmentRequest request = changeProtectedDatabaseCompartmentRequest(protectedDatabaseId, compartmentId);
        log(Level.FINE, request.toString());
        return changeProtectedDatabaseCompartment(request);
    }

    /**
     * Returns all resources from the current compartment and subcompartments.
     * Searches the current compartment first, then its subcompartments, collecting every resource found.
     *
     *
     * @param compartmentId (tenant ID if at root)
     * @param getResources resources such as protection policies
     *                         that can be retrieved by calling RecoveryClientManager#getXXXX
     *                         where x is a compartmentID
     * @return all resources in every compartment
     * @param <Resource> generic type for an OCI Resource
     */
    public <Resource extends ExplicitlySetBmcModel> List<Resource> getAllResourcesBySearchingAllCompartments(String compartmentId, Function<String, List<Resource>> getResources) {
        // Searches the given compartment first, then every compartment returned by
        // ListCompartments, page by page. Subtree listing is enabled only when the id is the
        // tenancy OCID. For any other compartment only its direct children are listed, so deeper
        // compartments are not searched. Only Active compartments the caller can access are
        // included.
        String nextPageToken = null;
        List<Resource> allResources = new ArrayList<>();
        boolean recursive = OCIUtils.isTenancyOcid(compartmentId);

        List<Resource> resources = getResources.apply(compartmentId);
        if (resources != null && !resources.isEmpty()) {
            allResources.addAll(resources);
        }

        // A new IdentityClient is built from the shared static provider on each call and closed
        // when the search ends; the provider must have been set by a constructor first.
        try (IdentityClient identityClient = IdentityClient.builder().build(provider)) {
            do {
                ListCompartmentsRequest.Builder requestBuilder = ListCompartmentsRequest.builder()
                        .compartmentId(compartmentId)
                        .compartmentIdInSubtree(recursive)
                        .accessLevel(ListCompartmentsRequest.AccessLevel.Accessible)
                        .lifecycleState(Compartment.LifecycleState.Active);

                // The page token from the previous response selects the next page of compartments;
                // the first request has none.
                if (nextPageToken != null) {
                    requestBuilder.page(nextPageToken);
                }

                ListCompartmentsResponse response = null;
                try {
                    response = identityClient.listCompartments(requestBuilder.build());
                } catch (BmcException e) {
                    String error = String.format("Failed to list compartments in %s: %s", compartmentId, e.getMessage());
                    log(Level.FINE, error);
                }

                // A failed compartment listing is logged at FINE and ends the search, returning
                // what was collected so far instead of throwing. Exceptions from getResources are
                // not caught and propagate.
                if (response == null) {
                    return allResources;
                }

                List<Compartment> compartments = response.getItems();
                for (Compartment compartment : compartments) {
                    resources = getResources.apply(compartment.getId());

                    if (resources != null && !resources.isEmpty()) {
                        allResources.addAll(resources);
                    }
                }

                // The loop ends when the service returns no next-page token.
                nextPageToken = response.getOpcNextPage();
            } while (nextPageToken != null);
        }

        return allResources;
    }

    /**
     * Returns a resource if it exists in the current compartment and its subcompartments.
     * If the current compartment scope does not contain the resource, searches subcompartments for it.
     * Stops at the first-found resource and does not look for other resources.
     *
     * @param compartmentId (tenant ID if at root)
     * @param getResource resources such as protection policies
     *                         that can be retrieved by calling RecoveryClientManager#getXXXX
     *                         where x is a compartmentID
     * @return the first-found resource in the current/sub compartment when searching,
     *      null if no resources are found
     * @param <Resource> generic type for an OCI Resource
     */
    public <Resource extends ExplicitlySetBmcModel> Resource getResourceBySearchingAllCompartments(String compartmentId, Function<String, Resource> getResource) {
        // Checks the given compartment first and returns as soon as getResource yields a non-null
        // value. The compartment order, subtree rule, paging and Active/accessible filters are the
        // same as in getAllResourcesBySearchingAllCompartments. Only the first match in that order
        // is returned.
        String nextPageToken = null;
        boolean recursive = OCIUtils.isTenancyOcid(compartmentId);
        Resource resource = getResource.apply(compartmentId);

        if (resource != null) {
            return resource;
        }

        try (IdentityClient identityClient = IdentityClient.builder().build(provider)) {
            do {
                ListCompartmentsRequest.Builder requestBuilder = ListCompartmentsRequest.builder()
                        .compartmentId(compartmentId)
                        .compartmentIdInSubtree(recursive)
                        .accessLevel(ListCompartmentsRequest.AccessLevel.Accessible)
                        .lifecycleState(Compartment.LifecycleState.Active);

                if (nextPageToken != null) {
                    requestBuilder.page(nextPageToken);
                }

                ListCompartmentsResponse response = null;
                try {
                    response = identityClient.listCompartments(requestBuilder.build());
                } catch (BmcException e) {
                    String error = String.format("Failed to list compartments in %s: %s", compartmentId, e.getMessage());
                    log(Level.FINE, error);
                }

                // A failed compartment listing is logged at FINE and reported as not found, the
                // same as an exhausted search.
                if (response == null) {
                    return null;
                }

                List<Compartment> compartments = response.getItems();
                for (Compartment compartment : compartments) {
                    resource = getResource.apply(compartment.getId());

                    if (resource != null) {
                        return resource;
                    }
                }

                nextPageToken = response.getOpcNextPage();
            } while (nextPageToken != null);
        }

        return null;
    }

    /**
     * Cancels a scheduled deletion of the protected database; service errors propagate unwrapped.
     */
    public CancelProtectedDatabaseDeletionResponse cancelProtectedDatabaseDeletion(String id) {
        CancelProtectedDatabaseDeletionRequest request = CancelProtectedDatabaseDeletionRequest.builder()
                .protectedDatabaseId(id)
                .build();
        return client.cancelProtectedDatabaseDeletion(request);
    }

    /**
     * Sends a prebuilt request with no logging or wrapping.
     */
    public ChangeRecoveryServiceSubnetCompartmentResponse changeRecoveryServiceSubnetCompartment(ChangeRecoveryServiceSubnetCompartmentRequest request) {
        return client.changeRecoveryServiceSubnetCompartment(request);
    }

    /**
     * Sends a prebuilt request with no logging or wrapping.
     */
    public UpdateRecoveryServiceSubnetResponse updateRecoveryServiceSubnet(UpdateRecoveryServiceSubnetRequest request) {
        return client.updateRecoveryServiceSubnet(request);
    }
}
