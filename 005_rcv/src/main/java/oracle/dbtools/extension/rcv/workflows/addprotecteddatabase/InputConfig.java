/*
 * Holds the settings used to register one database for protection: it loads them from a JSON array
 * file, writes them back, and turns them into an add-database command. load checks each array
 * object for the two required keys and passes its values through Builder, whose build runs the
 * private constructor. That constructor either keeps a given password or looks one up in a wallet.
 * toJsonObjectBuilder is the reverse mapping and is shared by both write methods. Defined tags
 * pass through toJsonObject and fromJsonObject, which convert each scalar tag value to and from
 * JSON.
 */
package oracle.dbtools.extension.rcv.workflows.addprotecteddatabase;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.JsonValue.ValueType;
import jakarta.json.JsonWriter;
import jakarta.json.JsonWriterFactory;
import jakarta.json.stream.JsonGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommand.SubCommand;
import oracle.dbtools.extension.rcv.commands.RCVOptions.Options;
import oracle.dbtools.extension.rcv.models.WalletEntry;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.extension.rcv.utils.WalletManager;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.security.pki.OracleWallet;

/*
 * Class representing the input configuration for adding a protected database.
 */
public class InputConfig implements UserDefinedInput, DatabaseConfig {
    /**
     * JSON key names shared by load and toJsonObjectBuilder, so renaming one changes the file
     * format in both directions at once.
     */
    private static final String ENDPOINT = "recoveryServiceEndpoint";
    private static final String DB_UNIQUE_NAME = "dbUniqueName";
    private static final String DISPLAY_NAME = "displayName";
    private static final String COMPARTMENT_ID = "compartmentId";
    private static final String PROTECTION_POLICY = "protectionPolicy";
    private static final String SBT_LIBRARY = "sbtLibrary";
    private static final String RECOVERY_SERVICE_SUBNETS = "recoveryServiceSubnets";
    private static final String COMPRESSION_RATIO = "compressionRatio";
    private static final String CHANGE_RATE = "changeRate";
    private static final String ORACLE_HOME = "oracleHome";
    private static final String ORACLE_SID = "oracleSid";
    private static final String DRY_RUN = "dryRun";
    private static final String REALTIME_REDO = "realtimeRedo";
    private static final String WALLET = "wallet";
    private static final String ALIAS = "alias";
    private static final String DATABASE_ID = "databaseId";
    private static final String DEFINED_TAGS = "definedTags";
    private String endpoint;
    private String dbUniqueName;
    private String displayName;
    private String compartmentId;
    private String protectionPolicy;
    private String sbtLibrary;
    private List<String> recoveryServiceSubnets;
    private Double compressionRatio;
    private Double changeRate;
    private String oracleHome;
    private String oracleSid;
    private boolean dryRun;
    private boolean realtimeRedo;
    /**
     * Filled from Builder.wallet and written under the "wallet" key; setPassword() reads it to
     * find the wallet to open.
     */
    private String walletLocation;
    private String alias;
    /**
     * Set only from the builder or a wallet lookup; toJsonObjectBuilder never writes it, so a
     * saved file holds no password.
     */
    private char[] password;
    private String databaseId;
    /**
     * Maps namespace to tag key to scalar value; fromJsonObject fills these maps with Long,
     * BigDecimal, String, Boolean or null values.
     */
    private Map<String, Map<String, Object>> definedTags;

    /**
     * Collects field values before construction; only the constructor arguments are mandatory,
     * matching the two keys load requires in every object.
     */
    protected static class Builder {
        private String endpoint;
        private String dbUniqueName;
        private String displayName;
        private String compartmentId;
        private String protectionPolicy;
        private String sbtLibrary;
        private List<String> recoveryServiceSubnets;
        private Double compressionRatio;
        private Double changeRate;
        private String oracleHome;
        private String oracleSid;
        private boolean dryRun;
        private boolean realtimeRedo;
        private String wallet;
        private String alias;
        private char[] password;
        private String databaseId;
        private Map<String, Map<String, Object>> definedTags;

        /**
         * displayName starts as dbUniqueName and changes only if displayName() is called. For
         * example, a JSON object with dbUniqueName "orcl" and no displayName gets displayName
         * "orcl".
         */
        public Builder(String dbUniqueName, List<String> recoveryServiceSubnets) {
            this.dbUniqueName = dbUniqueName;
            this.displayName = dbUniqueName;
            this.recoveryServiceSubnets = recoveryServiceSubnets;
        }

        public Builder endpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        /**
         * Stores into protectionPolicy, which is saved under the "protectionPolicy" key and passed
         * as the PROTECTION_POLICY_ID command option.
         */
        public Builder protectionPolicyId(String protectionPolicy) {
            this.protectionPolicy = protectionPolicy;
            return this;
        }

        public Builder sbtLibrary(String sbtLibrary) {
            this.sbtLibrary = sbtLibrary;
            return this;
        }

        public Builder compressionRatio(Double compressionRatio) {
            this.compressionRatio = compressionRatio;
            return this;
        }

        public Builder changeRate(Double changeRate) {
            this.changeRate = changeRate;
            return this;
        }

        public Builder oracleHome(String oracleHome) {
            this.oracleHome = oracleHome;
            return this;
        }

        public Builder oracleSid(String oracleSid) {
            this.oracleSid = oracleSid;
            return this;
        }

        public Builder dryRun(boolean dryRun) {
            this.dryRun = dryRun;
            return this;
        }

        public Builder realtimeRedo(boolean realtimeRedo) {
            this.realtimeRedo = realtimeRedo;
            return this;
        }

        /**
         * The wallet path becomes walletLocation, which the constructor's setPassword() call uses
         * when no password was given.
         */
        public Builder wallet(String wallet) {
            this.wallet = wallet;
            return this;
        }

        public Builder alias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder databaseId(String databaseId) {
            this.databaseId = databaseId;
            return this;
        }

        /**
         * A non-null password here makes the constructor skip the wallet lookup entirely.
         */
        public Builder password(char[] password) {
            this.password = password;
            return this;
        }

        public Builder definedTags(Map<String, Map<String, Object>> definedTags) {
            this.definedTags = definedTags;
            return this;
        }

        public InputConfig build() {
            return new InputConfig(this);
        }
    }

    /**
     * walletLocation and alias are copied before the password step because setPassword() reads
     * both of them. With no password and no wallet, password stays null.
     */
    private InputConfig(Builder builder) {
        this.endpoint = builder.endpoint;
        this.dbUniqueName = builder.dbUniqueName;
        this.displayName = builder.displayName;
        this.compartmentId = builder.compartmentId;
        this.protectionPolicy = builder.protectionPolicy;
        this.recoveryServiceSubnets = builder.recoveryServiceSubnets;
        this.sbtLibrary = builder.sbtLibrary;
        this.compressionRatio = builder.compressionRatio;
        this.changeRate = builder.changeRate;
        this.oracleHome = builder.oracleHome;
        this.oracleSid = builder.oracleSid;
        this.realtimeRedo = builder.realtimeRedo;
        this.dryRun = builder.dryRun;
        this.walletLocation = builder.wallet;
        this.alias = builder.alias;
        this.databaseId = builder.databaseId;
        this.definedTags = builder.definedTags;
        if (builder.password != null) {
            this.setPassword(builder.password);
        } else {
            this.setPassword();
        }
    }

    /**
     * dbUniqueName is always added, so it must be non-null. Optional strings and numbers are added
     * only when non-null, and the two flags only when true. A false flag is therefore left out,
     * and load falls back to the builder default of false.
     */
    public JsonObjectBuilder toJsonObjectBuilder() {
        JsonObjectBuilder builder = Json.createObjectBuilder().add(DB_UNIQUE_NAME, dbUniqueName);
        if (endpoint != null) {
            builder.add(ENDPOINT, endpoint);
        }
        if (displayName != null) {
            builder.add(DISPLAY_NAME, displayName);
        }
        if (compartmentId != null) {
            builder.add(COMPARTMENT_ID, compartmentId);
        }
        if (protectionPolicy != null) {
            builder.add(PROTECTION_POLICY, protectionPolicy);
        }
        if (sbtLibrary != null) {
            builder.add(SBT_LIBRARY, sbtLibrary);
        }
        if (compressionRatio != null) {
            builder.add(COMPRESSION_RATIO, compressionRatio);
        }
        if (changeRate != null) {
            builder.add(CHANGE_RATE, changeRate);
        }
        if (oracleHome != null) {
            builder.add(ORACLE_HOME, oracleHome);
        }
        if (oracleSid != null) {
            builder.add(ORACLE_SID, oracleSid);
        }
        if (dryRun) {
            builder.add(DRY_RUN, true);
        }
        if (realtimeRedo) {
            builder.add(REALTIME_REDO, true);
        }
        if (walletLocation != null) {
            builder.add(WALLET, walletLocation);
        }
        if (alias != null) {
            builder.add(ALIAS, alias);
        }
        if (databaseId != null) {
            builder.add(DATABASE_ID, databaseId);
        }
        // Tags go through toJsonObject so that each value becomes a JSON scalar of the matching
        // type.
        if (definedTags != null) {
            builder.add(DEFINED_TAGS, toJsonObject(definedTags));
        }
        // Subnets are always written, even as an empty array, and recoveryServiceSubnets must be
        // non-null for forEach.
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        recoveryServiceSubnets.forEach(arrayBuilder::add);
        builder.add(RECOVERY_SERVICE_SUBNETS, arrayBuilder);
        return builder;
    }

    /**
     * Writes this config as one pretty-printed JSON object, whereas the static write produces the
     * array form that load reads. Unlike the static write, it does not create parent directories
     * first.
     */
    public void write(String jsonFile) {
        JsonObjectBuilder builder = this.toJsonObjectBuilder();
        File f = new File(jsonFile);
        Map<String, Object> jsonWriterConfig = Collections.singletonMap(JsonGenerator.PRETTY_PRINTING, true);
        JsonWriterFactory writerFactory = Json.createWriterFactory(jsonWriterConfig);
        // FileOutputStream replaces any existing file content, and closing the JsonWriter closes
        // the stream. Any failure is rethrown as a RuntimeException.
        try (JsonWriter jsonWriter = writerFactory.createWriter(new FileOutputStream(f))) {
            jsonWriter.writeObject(builder.build());
        } catch (Exception e) {
            throw new RuntimeException("Failed to create config JSON", e);
        }
    }

    /**
     * Returns one config per object element, in array order. A missing file or unparsable JSON
     * raises RuntimeException. A missing required key or a bad subnet entry raises
     * IllegalArgumentException and aborts the whole load, so no partial list is returned. For
     * example, a file holding the string "x" and an object with dbUniqueName "a" and subnets
     * ["s1"] yields one config with displayName "a".
     */
    public static List<InputConfig> load(String jsonFile) {
        File f = new File(jsonFile);
        JsonArray jsonArray;
        List<InputConfig> databaseConfigs = new ArrayList<>();
        if (Files.exists(Paths.get(jsonFile))) {
            // readArray fails when the top-level value is not an array, and that failure is
            // wrapped here. The loop runs after the stream is closed because the array is already
            // in memory.
            try (InputStream fileStream = new FileInputStream(f); JsonReader jsonReader = Json.createReader(fileStream)) {
                jsonArray = jsonReader.readArray();
            } catch (Exception e) {
                throw new RuntimeException("Failed to parse json " + jsonFile, e);
            }
            for (JsonValue databaseJson : jsonArray) {
                // Array elements that are not objects, such as strings or numbers, are skipped
                // without error.
                if (databaseJson.getValueType() != ValueType.OBJECT) {
                    continue;
                }
                JsonObject jsonObject = (JsonObject) databaseJson;
                if (!jsonObject.containsKey(DB_UNIQUE_NAME) || !jsonObject.containsKey(RECOVERY_SERVICE_SUBNETS)) {
                    String error = "The provided JSON is invalid. It is missing required fields %s and/or %s";
                    throw new IllegalArgumentException(String.format(error, DB_UNIQUE_NAME, RECOVERY_SERVICE_SUBNETS));
                }
                List<String> subnetsList = new ArrayList<>();
                JsonArray subnetsJsonArray = jsonObject.getJsonArray(RECOVERY_SERVICE_SUBNETS);
                // Every entry must be a JSON string, so ["s1", 5] is rejected. An empty array is
                // allowed and gives an empty list, which toParsedCommand then leaves out of the
                // command.
                for (JsonValue value : subnetsJsonArray) {
                    if (value.getValueType() == ValueType.STRING) {
                        subnetsList.add(((JsonString) value).getString());
                    } else {
                        String error = "The provided JSON is invalid. The %s field must be a list of strings.";
                        throw new IllegalArgumentException(String.format(error, RECOVERY_SERVICE_SUBNETS));
                    }
                }
                // getString, getBoolean and getJsonNumber throw ClassCastException when a key
                // holds a different JSON type, including JSON null. Those exceptions are not
                // wrapped here.
                Builder builder = new Builder(jsonObject.getString(DB_UNIQUE_NAME), subnetsList);
                if (jsonObject.containsKey(ENDPOINT)) {
                    builder.endpoint(jsonObject.getString(ENDPOINT));
                }
                if (jsonObject.containsKey(COMPARTMENT_ID)) {
                    builder.compartmentId(jsonObject.getString(COMPARTMENT_ID));
                }
                if (jsonObject.containsKey(DISPLAY_NAME)) {
                    builder.displayName(jsonObject.getString(DISPLAY_NAME));
                }
                if (jsonObject.containsKey(PROTECTION_POLICY)) {
                    builder.protectionPolicyId(jsonObject.getString(PROTECTION_POLICY));
                }
                if (jsonObject.containsKey(SBT_LIBRARY)) {
                    builder.sbtLibrary(jsonObject.getString(SBT_LIBRARY));
                }
                if (jsonObject.containsKey(COMPRESSION_RATIO)) {
                    // doubleValue widens integers, so a file value of 2 is stored as 2.0 and
                    // written back as a decimal number.
                    builder.compressionRatio(jsonObject.getJsonNumber(COMPRESSION_RATIO).doubleValue());
                }
                if (jsonObject.containsKey(CHANGE_RATE)) {
                    builder.changeRate(jsonObject.getJsonNumber(CHANGE_RATE).doubleValue());
                }
                if (jsonObject.containsKey(ORACLE_HOME)) {
                    builder.oracleHome(jsonObject.getString(ORACLE_HOME));
                }
                if (jsonObject.containsKey(ORACLE_SID)) {
                    builder.oracleSid(jsonObject.getString(ORACLE_SID));
                }
                if (jsonObject.containsKey(DRY_RUN)) {
                    builder.dryRun(jsonObject.getBoolean(DRY_RUN));
                }
                if (jsonObject.containsKey(REALTIME_REDO)) {
                    builder.realtimeRedo(jsonObject.getBoolean(REALTIME_REDO));
                }
                if (jsonObject.containsKey(WALLET)) {
                    builder.wallet(jsonObject.getString(WALLET));
                }
                if (jsonObject.containsKey(ALIAS)) {
                    builder.alias(jsonObject.getString(ALIAS));
                }
                if (jsonObject.containsKey(DATABASE_ID)) {
                    builder.databaseId(jsonObject.getString(DATABASE_ID));
                }
                // getJsonObject requires an object here; fromJsonObject then enforces that each
                // namespace is an object and each tag value is a scalar.
                if (jsonObject.containsKey(DEFINED_TAGS)) {
                    JsonObject definedTagsJson = jsonObject.getJsonObject(DEFINED_TAGS);
                    builder.definedTags(fromJsonObject(definedTagsJson));
                }
                // build runs the constructor, so when an entry names a wallet, loading opens that
                // wallet and can throw from setPassword().
                databaseConfigs.add(builder.build());
            }
        } else {
            String error = jsonFile + " does not exist!";
            throw new RuntimeException(error);
        }
        return databaseConfigs;
    }

    /**
     * Writes the configs as one pretty-printed array in list order, which is the format load
     * reads. Passwords are left out, so configs loaded from this file get their passwords from
     * their wallet again.
     */
    public static void write(List<InputConfig> inputConfigs, String jsonFile) {
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        for (InputConfig inputConfig : inputConfigs) {
            JsonObjectBuilder configBuilder = inputConfig.toJsonObjectBuilder();
            arrayBuilder.add(configBuilder);
        }
        File f = new File(jsonFile);
        // Creates the parent directory first so the FileOutputStream below can open a path whose
        // directory does not yet exist.
        Utils.createParentDirectoryForFile(jsonFile);
        Map<String, Object> jsonWriterConfig = Collections.singletonMap(JsonGenerator.PRETTY_PRINTING, true);
        JsonWriterFactory writerFactory = Json.createWriterFactory(jsonWriterConfig);
        try (JsonWriter jsonWriter = writerFactory.createWriter(new FileOutputStream(f))) {
            jsonWriter.writeArray(arrayBuilder.build());
        } catch (Exception e) {
            throw new RuntimeException("Failed to create config JSON", e);
        }
    }


    @Override
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public String getDbUniqueName() {
        return dbUniqueName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getCompartmentId() {
        return compartmentId;
    }

    @Override
    public String getProtectionPolicy() {
        return protectionPolicy;
    }

    @Override
    public List<String> getRecoveryServiceSubnets() {
        return recoveryServiceSubnets;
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
    public String getOracleHome() {
        return oracleHome;
    }

    @Override
    public String getOracleSid() {
        return oracleSid;
    }

    @Override
    public boolean getDryRun() {
        return dryRun;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to its characters are seen by
     * this config.
     */
    @Override
    public char[] getPassword() {
        return password;
    }

    @Override
    public String getDatabaseId() {
        return databaseId;
    }

    @Override
    public Map<String, Map<String, Object>> getDefinedTags() {
        return definedTags;
    }

    /**
     * Replaces the password without consulting any wallet; the constructor uses this path when the
     * builder supplied a password.
     */
    public void setPassword(char[] password) {
        this.password = password;
    }

    /**
     * Does nothing when no wallet is set. With an alias, the password is the secret stored for
     * that alias; if the lookup returns null, the current password is kept, which is null when
     * called from the constructor. Without an alias, the wallet must hold exactly one entry, and
     * zero or several entries raise IllegalArgumentException.
     */
    public void setPassword() {
        if (this.walletLocation != null) {
            OracleWallet wallet = WalletManager.getWallet(walletLocation);
            if (this.alias != null) {
                char[] passwordCharArray = WalletManager.getSecretForAlias(wallet, alias);
                if (passwordCharArray != null) {
                    this.password = passwordCharArray;
                }
            } else {
                HashMap<String, WalletEntry> entries = WalletManager.getWalletEntries(wallet);
                if (entries.keySet().isEmpty()) {
                    String error = "The specified wallet %s is empty. Please store the credentials for the VPC user in this wallet.";
                    // The message formats the wallet object with %s, so it shows that object's
                    // string form rather than walletLocation.
                    throw new IllegalArgumentException(String.format(error, wallet));
                } else if (entries.keySet().size() > 1) {
                    String error = "The specified wallet %s has multiple entries. Please specify the alias for the vpc user with '-alias <vpc_user_alias>'";
                    throw new IllegalArgumentException(String.format(error, wallet));
                }
                // At this point the map has exactly one key, so the loop runs once and assigns
                // that entry's password.
                for (String id : entries.keySet()) {
                    this.password = entries.get(id).getPassword();
                }
            }
        }
    }

    /**
     * Only compartment, protection policy, subnets, SBT library, compression ratio, change rate
     * and defined tags become command options. The endpoint, names, home, SID, flags and wallet
     * settings are not passed to the command here.
     */
    public ParsedCommand toParsedCommand(ScriptRunnerContext ctx) {
        RCVCommand addDbCommand = new RCVCommand(SubCommand.ADD_DATABASE);

        // Add optional options
        if (compartmentId != null) {
            addDbCommand.addOption(Options.COMPARTMENT_ID, compartmentId);
        }

        if (protectionPolicy != null) {
            addDbCommand.addOption(Options.PROTECTION_POLICY_ID, protectionPolicy);
        }

        // Subnets are joined with commas, so ["a","b"] becomes "a,b"; the list must be non-null.
        if (!recoveryServiceSubnets.isEmpty()) {
            addDbCommand.addOption(Options.RECOVERY_SERVICE_SUBNETS, String.join(",", recoveryServiceSubnets));
        }

        if (sbtLibrary != null) {
            addDbCommand.addOption(Options.SBT_LIBRARY, sbtLibrary);
        }

        if (compressionRatio != null) {
            // String.valueOf on a Double gives forms such as "2.0" or "1.5".
            addDbCommand.addOption(Options.COMPRESSION_RATIO, String.valueOf(compressionRatio));
        }

        if (changeRate != null) {
            addDbCommand.addOption(Options.CHANGE_RATE, String.valueOf(changeRate));
        }

        // Both a null map and an empty tag map leave the option out; the string form comes from
        // RecoveryClientManager.toJsonString.
        if (definedTags != null && !definedTags.isEmpty()) {
            addDbCommand.addOption(Options.DEFINED_TAGS, RecoveryClientManager.toJsonString(definedTags));
        }

        return addDbCommand.build(ctx);
    }

    /**
     * Builds one JSON object per namespace, in the map's iteration order. A null namespace map
     * becomes an empty object, so {"ns": null} is written as {"ns": {}}.
     */
    private static JsonObject toJsonObject(Map<String, Map<String, Object>> tags) {
        JsonObjectBuilder rootBuilder = Json.createObjectBuilder();
        for (Map.Entry<String, Map<String, Object>> namespaceEntry : tags.entrySet()) {
            JsonObjectBuilder namespaceBuilder = Json.createObjectBuilder();
            Map<String, Object> namespaceTags = namespaceEntry.getValue();
            if (namespaceTags != null) {
                for (Map.Entry<String, Object> tagEntry : namespaceTags.entrySet()) {
                    namespaceBuilder.add(tagEntry.getKey(), toJsonValue(tagEntry.getValue()));
                }
            }
            rootBuilder.add(namespaceEntry.getKey(), namespaceBuilder);
        }
        return rootBuilder.build();
    }

    /**
     * LinkedHashMap keeps the file's key order, so a load followed by a write keeps namespaces and
     * tags in the same order. A namespace whose value is not an object raises
     * IllegalArgumentException.
     */
    private static Map<String, Map<String, Object>> fromJsonObject(JsonObject jsonObject) {
        Map<String, Map<String, Object>> parsed = new LinkedHashMap<>();
        for (String namespace : jsonObject.keySet()) {
            JsonValue namespaceValue = jsonObject.get(namespace);
            if (namespaceValue.getValueType() != ValueType.OBJECT) {
                throw new IllegalArgumentException("Invalid definedTags format in config. Each namespace must map to a JSON object.");
            }
            JsonObject namespaceObject = jsonObject.getJsonObject(namespace);
            Map<String, Object> tags = new LinkedHashMap<>();
            for (String tagKey : namespaceObject.keySet()) {
                tags.put(tagKey, fromJsonValue(namespaceObject.get(tagKey)));
            }
            parsed.put(namespace, tags);
        }
        return parsed;
    }

    /**
     * Maps Java values to JSON scalars: null, String, Integer, Long, Double, BigDecimal and
     * Boolean each keep their JSON type. Any other type, such as Float, falls through to
     * String.valueOf and is written as a JSON string, so 1.5f becomes "1.5".
     */
    private static JsonValue toJsonValue(Object value) {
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
            return ((Boolean) value) ? JsonValue.TRUE : JsonValue.FALSE;
        }
        return Json.createValue(String.valueOf(value));
    }

    /**
     * Reverses toJsonValue for JSON scalars. Numbers that isIntegral reports as whole become Long,
     * so 42 becomes 42L and an Integer written earlier reloads as a Long. Other numbers, such as
     * 1.5, become BigDecimal. Arrays and objects are rejected with IllegalArgumentException.
     */
    private static Object fromJsonValue(JsonValue value) {
        switch (value.getValueType()) {
            case STRING:
                return ((JsonString) value).getString();
            case NUMBER:
                JsonNumber number = (JsonNumber) value;
                if (number.isIntegral()) {
                    return number.longValue();
                }
                return number.bigDecimalValue();
            case TRUE:
                return true;
            case FALSE:
                return false;
            case NULL:
                return null;
            default:
                throw new IllegalArgumentException("Invalid definedTags value type in config. Only scalar values are supported.");
        }
    }
}
