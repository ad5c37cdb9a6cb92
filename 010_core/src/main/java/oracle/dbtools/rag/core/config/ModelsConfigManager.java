/*
 * Loads and saves model_config.json under the folder given by HomeFolder, keeping one process-wide
 * cache of both the typed ModelConfigFile and a flattened key-value map of the same JSON. A load
 * skips re-reading while the path and the file's last-modified time match the last read, and a
 * missing file yields an empty config and an empty map. Saving replaces the whole file and primes
 * the cache. Failures surface as ModelConfigPersistenceException.
 */
package oracle.dbtools.rag.core.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.github.wnameless.json.flattener.FlattenMode;
import com.github.wnameless.json.flattener.JsonFlattener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.core.io.file.HomeFolder;
import oracle.dbtools.rag.exceptions.ModelConfigPersistenceException;
import oracle.dbtools.rag.utils.UtilMessages;

public class ModelsConfigManager {
    public static final String CONFIG_FILE_NAME = "model_config.json";
    /**
     * Computed once at class load; the methods below resolve the path again on each call instead
     * of using this constant.
     */
    public static final Path CONFIG_FILE_PATH = configFilePath();

    private static final ObjectMapper mapper = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT);

    protected static ModelConfigFile cachedConfig;
    protected static Map<String, Object> configMap;

    /**
     * Shared by both loaders and saveConfig. A cached value counts as fresh only if it came from
     * the same path with the same last-modified millis and the file was not missing.
     */
    private static Long configLastModifiedMs;
    private static Path configLastReadPath;
    private static boolean configMissing;

    public static synchronized Map<String, Object> loadConfigAsMap() throws ModelConfigPersistenceException {
        try {
            final Path configPath = configFilePath();

            // A missing file is not an error: both caches reset to empty and the freshness markers
            // clear, so the next call checks the disk again.
            if (Files.notExists(configPath)) {
                configMap = new LinkedHashMap<>();
                cachedConfig = ModelConfigFile
                        .builder()
                        .build();
                configLastModifiedMs = null;
                configLastReadPath = null;
                configMissing = true;
                return configMap;
            }

            final long currentLastModifiedMs = Files.getLastModifiedTime(configPath).toMillis();
            // Because of the non-empty check, a file holding only {} flattens to an empty map and
            // is read again on every call.
            if (configMap != null
                    && !configMap.isEmpty()
                    && !configMissing
                    && configPath.equals(configLastReadPath)
                    && configLastModifiedMs != null
                    && configLastModifiedMs == currentLastModifiedMs) {
                return configMap;
            }

            final String json = Files.readString(configPath, StandardCharsets.UTF_8);
            // Only the map is read on this path; cachedConfig is dropped, since the timestamp
            // below is shared with loadConfig, so loadConfig reads the file again.
            cachedConfig = null;
            // Nested objects become dotted keys while arrays of primitives stay lists; for example
            // {"chatModel":{"modelName":"m"}} gives the key chatModel.modelName with the value m.
            configMap = new JsonFlattener(json)
                    .withFlattenMode(FlattenMode.KEEP_PRIMITIVE_ARRAYS)
                    .flattenAsMap();
            configLastModifiedMs = currentLastModifiedMs;
            configLastReadPath = configPath;
            configMissing = false;
            return configMap;
        } catch (Exception e) {

            throw new ModelConfigPersistenceException(UtilMessages.get("FAILED_TO_LOAD_MODEL_CONFIG_AS_MAP"), e);
        }
    }

    public static synchronized ModelConfigFile loadConfig() throws ModelConfigPersistenceException {
        try {
            final Path configPath = configFilePath();
            if (Files.notExists(configPath)) {
                cachedConfig = ModelConfigFile
                        .builder()
                        .build();
                configMap = new LinkedHashMap<>();
                configLastModifiedMs = null;
                configLastReadPath = null;
                configMissing = true;
                return cachedConfig;
            }

            final long currentLastModifiedMs = Files.getLastModifiedTime(configPath).toMillis();
            // There is no emptiness test here. cachedConfig is null only before the first read, or
            // after loadConfigAsMap has re-read the file.
            if (cachedConfig != null
                    && !configMissing
                    && configPath.equals(configLastReadPath)
                    && configLastModifiedMs != null
                    && configLastModifiedMs == currentLastModifiedMs) {
                return cachedConfig;
            }

            final String json = Files.readString(configPath, StandardCharsets.UTF_8);
            // The typed parse runs first, so malformed JSON or an unknown embedding provider
            // throws before either cache or the timestamp changes.
            cachedConfig = mapper.readValue(json, ModelConfigFile.class);
            configMap = new JsonFlattener(json)
                    .withFlattenMode(FlattenMode.KEEP_PRIMITIVE_ARRAYS)
                    .flattenAsMap();
            configLastModifiedMs = currentLastModifiedMs;
            configLastReadPath = configPath;
            configMissing = false;
            return cachedConfig;
        } catch (Exception e) {
            throw new ModelConfigPersistenceException(UtilMessages.get("FAILED_TO_LOAD_MODEL_CONFIG"), e);
        }
    }

    public static synchronized void saveConfig(ModelConfigFile config) throws ModelConfigPersistenceException {
        try {
            final Path configPath = configFilePath();
            // Serialized before touching the disk, so a failure here leaves the existing file as
            // it was.
            final String json = mapper.writeValueAsString(config);
            Files.createDirectories(configPath.getParent());
            // Replaces the whole file, so config must already hold every section that should be
            // kept.
            Files.writeString(configPath, json, StandardCharsets.UTF_8);
            cachedConfig = config;
            configMap = new JsonFlattener(json)
                    .withFlattenMode(FlattenMode.KEEP_PRIMITIVE_ARRAYS)
                    .flattenAsMap();
            // The timestamp is taken after the write, so the next load sees a match and returns
            // the saved object without re-reading.
            configLastModifiedMs = Files.getLastModifiedTime(configPath).toMillis();
            configLastReadPath = configPath;
            configMissing = false;
        } catch (Exception e) {
            throw new ModelConfigPersistenceException(UtilMessages.get("FAILED_TO_SAVE_MODEL_CONFIG"), e);
        }
    }

    public static void saveChatModelConfig(ChatModelConfig chatModel) throws ModelConfigPersistenceException {
        // Uses the cache when it is fresh, else reads the file. When the file is missing, the
        // saved result holds only the chat section.
        ModelConfigFile config = loadConfig();

        config = config
                .toBuilder()
                .chatModel(chatModel)
                .build();

        saveConfig(config);
    }

    //embedding
    public static void saveEmbeddingModelConfig(EmbeddingModelConfig embeddingModel) throws ModelConfigPersistenceException {
        ModelConfigFile config = loadConfig();

        config = config.toBuilder()
                .embeddingModel(embeddingModel)
                .build();

        saveConfig(config);
    }


    /**
     * Returns the field as it is, without loading: null before any load, and null after
     * loadConfigAsMap has re-read the file.
     */
    public static ModelConfigFile getCachedConfig() {
        return cachedConfig;
    }

    public static Map<String, Object> getConfigMap() {
        return configMap;
    }

    /**
     * Resolved on every call from a HomeFolder built with default settings.
     */
    private static Path configFilePath() {
        return HomeFolder.builder()
                .build()
                .sqlclPath()
                .resolve(CONFIG_FILE_NAME);
    }
}
