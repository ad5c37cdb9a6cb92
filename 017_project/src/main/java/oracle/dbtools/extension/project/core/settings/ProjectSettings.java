/*
 * Keeps project configuration in two static maps. systemConfigMap indexes every node of the
 * bundled default Settings tree by its dotted path. userConfigMap holds flattened dotted key/value
 * pairs that are seeded from the public defaults and replaced by loadUserSettings from
 * <root>/.dbtools/project.config.json. Readers such as getConfigValue and getSetting use the user
 * value first and fall back to the node's default. saveValue checks the value against the allowed
 * values, updateValue converts the text by type, and writeUserSettings unflattens the whole map
 * back to indented JSON. Most failures are written to the current context and logged rather than
 * thrown.
 */
package oracle.dbtools.extension.project.core.settings;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.wnameless.json.flattener.FlattenMode;
import com.github.wnameless.json.flattener.JsonFlattener;
import com.github.wnameless.json.unflattener.JsonUnflattener;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NonNull;

import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.commands.verify.VerifyMessages;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ProjectSettingsException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.utils.ProjectFileUtils;

import org.apache.commons.io.FileUtils;

public class ProjectSettings {

	/**
	 * One mapper is shared by every method: loadSystemSettings registers the Settings serializer
	 * on it and formatJson turns on INDENT_OUTPUT, and both changes stay for later calls.
	 */
	@Getter private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Keys are dotted paths with the "root." prefix removed, so a child "b" of top-level node "a"
	 * is stored as "a.b". Non-leaf nodes are stored too, and insertion order is kept.
	 */
	@Getter protected static LinkedHashMap<String, Settings> systemConfigMap = new LinkedHashMap<>();
	/**
	 * Values come from JsonFlattener in KEEP_PRIMITIVE_ARRAYS mode, so arrays of primitives stay
	 * as List values under a single key instead of being split into indexed keys.
	 */
	@Getter protected static Map<String, Object> userConfigMap = new LinkedHashMap<>();

	static {
		// Runs once at class load. A failure is only reported, so the class still loads, with
		// whatever the maps held when the failure happened.
		try {
			loadSystemSettings();
		} catch (Exception e) {
			ProjectConfig.getCurrentContext().writeln(e.getLocalizedMessage());
			GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));	
		}
	}

	private ProjectSettings() {

	}

	/**
	 * Any failure here becomes TYPE_NOT_FOUND, including an unknown key, where the node is null
	 * and reading its type throws.
	 */
	public static String getSettingsType(String key) throws ProjectSettingsException {
		try {
			return ProjectSettings.getSettingsNode(key).getType().toString();
		} catch (Exception e) {
			throw new ProjectSettingsException(StageMessages.format("TYPE_NOT_FOUND", key));
		}
	}

	/**
	 * Expects a key that is in systemConfigMap. For an unknown key the node is null and the call
	 * throws.
	 */
	public static String getAllowedValues(String key) {
		return ProjectSettings.getSettingsNode(key).getAllowedVal();
	}

	public static Settings getSettingsNode(String key) {
		return systemConfigMap.get(key);
	}	
	
	/**
	 * Returns null when the key has no system node, even if a user value exists. A missing user
	 * value falls back to the node's default, which is text, and the switch converts it by
	 * declared type. For example, INTEGER with default "5" yields Integer 5, and ARRAY yields the
	 * list's text form such as "[a, b]". A null default or unparsable number throws inside the
	 * try, so the message is written and null is returned.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getConfigValue(String key) {
		try {

			Object o = ProjectSettings.userConfigMap.get(key);
			Settings settings = ProjectSettings.systemConfigMap.get(key);
			if(settings == null) return null;
			if(o == null) {
				o = settings.getDefaultVal();
			}

			switch (settings.getType()) {
			case STRING:
				return (T) o.toString();
			case INTEGER:
				if(o instanceof Integer) {
					return (T) o;
				} else {
					return (T) Integer.valueOf(o.toString());
				}
			case OBJECT:
				return (T) o;
				
			case BOOLEAN:
				if(o instanceof Boolean) {
					return (T) o;
				} else {
					return (T) Boolean.valueOf(o.toString());
				}
			case ARRAY:
			default:
				return (T) o.toString();
			}
		} catch (ClassCastException e) {
			ProjectConfig.getCurrentContext().writeln("Invalid type conversion: " + e.getLocalizedMessage());
			GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));
		} catch (Exception e) {
			ProjectConfig.getCurrentContext().writeln(e.getLocalizedMessage());
			GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));
		}
		return null;
	}

	/**
	 * Does no conversion: the value is returned only if it is already an instance of clazz.
	 * Defaults are strings, so asking for Integer.class on a key with no user value gives null.
	 * Unlike the one-argument form, a user value is returned even when the key has no system node.
	 */
	public static <T> T getConfigValue(String key, Class<T> clazz) {
		try {
			
			Object o = ProjectSettings.userConfigMap.get(key);
			if(o == null) {
				Settings value = ProjectSettings.systemConfigMap.get(key);
				if(value == null) return null;
				o = value.getDefaultVal();
			}
			return ((clazz.isInstance(o)) ? clazz.cast(o) : null);

		} catch (Exception e) {
			ProjectConfig.getCurrentContext().writeln(e.getLocalizedMessage());
			GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));
		}
		return null;
	}

	/**
	 * Plain prefix match over userConfigMap only. Defaults missing from the user map are not
	 * included, and the result is an unordered HashMap. A prefix without a trailing dot also
	 * matches siblings: "a" matches both "a.x" and "ab.y".
	 */
	public static Map<String, Object> getConfigSubMap(String matcher) {
		try {
			Map<String, Object> subMap = new HashMap<String, Object>();
			for(String key : ProjectSettings.userConfigMap.keySet()) {
				if(key.startsWith(matcher)) {
					subMap.put(key, ProjectSettings.userConfigMap.get(key));
				}
			}	
			return subMap;
		} catch (Exception e) {
			ProjectConfig.getCurrentContext().writeln(e.getLocalizedMessage());
			GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));
		}
		return new HashMap<String, Object>();
	}

	/**
	 * Each '-' or '_' is dropped and the next character is uppercased, so "my-key_name" gives
	 * "myKeyName". Repeated separators act as one, and a trailing separator is simply dropped.
	 */
	public static String toCamelCase(String string) {
		if (string == null) {
			return null;
		}
		StringBuilder outString = new StringBuilder();
		boolean uppercaseNext = false;
		char[] charString = string.toCharArray();

		for (char letter : charString) {
			if (letter == '-' || letter == '_') {
				uppercaseNext = true;
			} else if (uppercaseNext) {
				outString.append(Character.toUpperCase(letter));
				uppercaseNext = false;
			} else {
				outString.append(letter);
			}
		}
		return outString.toString();
	}

	/**
	 * Lowercases the first character and puts '_' before each later uppercase letter, lowercasing
	 * it. For example, "fooBarBaz" gives "foo_bar_baz". A one-character string is returned
	 * unchanged, even if it is uppercase.
	 */
	public static String toKabobCase(String string) {
		if (string == null || string.length() == 1) {
			return string;
		}

		StringBuilder outString = new StringBuilder();
		char[] charString = string.toCharArray();

		for (int i = 0; i < charString.length; i++) {
			char letter = charString[i];

			if(i == 0) {
				outString.append(Character.toLowerCase(letter));	
			} else if (Character.isUpperCase(letter)) {
				outString.append('_').append(Character.toLowerCase(letter));
			} else {
				outString.append(letter);
			}
		}
		return outString.toString();
	}

	/**
	 * Does nothing once systemConfigMap has entries. The tree is read with default
	 * deserialization, and SettingSerializer is only registered afterwards for the write.
	 */
	public static void loadSystemSettings() throws IOException {
		try {
			if (systemConfigMap.isEmpty()) {
				String json = ProjectFileUtils.getResourcesFileContent(Paths.get("oracle/dbtools/extension/project/commands/init/templates/projectDefaultSettings.json"));
				Settings settings = mapper.readValue(json, Settings.class);
				SimpleModule simpleModule = new SimpleModule();
				simpleModule.addSerializer(Settings.class, new SettingSerializer());
				mapper.registerModule(simpleModule);
				// Serializing and then flattening the tree seeds userConfigMap with the public
				// defaults. Flattened keys start with "root.", for example "root.a.b", and that
				// prefix is stripped so the keys match systemConfigMap.
				String userJson = mapper.writeValueAsString(settings);
				Map<String, Object> uMap = new JsonFlattener(userJson).withFlattenMode(FlattenMode.KEEP_PRIMITIVE_ARRAYS).flattenAsMap();
				for(String key : uMap.keySet()) {
					ProjectSettings.userConfigMap.put(key.replace("root.", ""), uMap.get(key));
				}

				// This runs after the serialization above, so during that write SettingSerializer
				// sees an empty systemConfigMap.
				ProjectSettings.populateSystemSettingsMap("root", settings.getChildren());
			}
		} catch (Exception e) {
			ProjectConfig.getCurrentContext().writeln(e.getLocalizedMessage());
			GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));
		}
	}	

	public static void loadUserSettings() {
		loadUserSettings(ProjectConfig.getCurrentWorkingProjectRoot().toString());
	}

	/**
	 * The map is cleared only after the file has been read and flattened. A missing or malformed
	 * file leaves the previous contents, such as the seeded defaults, in place.
	 */
	public static void loadUserSettings(String root) {
		try {
			if(root == null) {
				ProjectConfig.getCurrentContext().writeln(ProjectMessages.getString("NO_ROOT_FOR_CONFIG"));
				return;
			}
			Path jsonPath = Paths.get(root, ".dbtools", "project.config.json");
			String json = FileUtils.readFileToString(jsonPath.toFile(), StandardCharsets.UTF_8);
			Map<String, Object> tMap = new JsonFlattener(json).withFlattenMode(FlattenMode.KEEP_PRIMITIVE_ARRAYS).flattenAsMap();
			ProjectSettings.userConfigMap.clear();
			ProjectSettings.userConfigMap.putAll(tMap);
		} catch (Exception e) {
			ProjectConfig.getCurrentContext().writeln(e.getLocalizedMessage());
			GeneralMessages.debugException(e);
		}
	}


	/**
	 * The type comes from systemConfigMap, so an unknown key fails with ProjectSettingsException
	 * before anything is changed or written.
	 */
	public static void saveValue(String key, String value) throws IOException, ProjectSettingsException {
		saveValue(key, value, getSettingsType(key), ProjectConfig.getCurrentWorkingProjectRoot().toString());
	}

	public static void saveValue(String key, String value, String type) throws IOException, ProjectSettingsException {
		saveValue(key, value, type, ProjectConfig.getCurrentWorkingProjectRoot().toString());
	}

	/**
	 * Validation comes first. updateValue reports its own errors without throwing, so the whole
	 * map is still written after a failed conversion, with that key unchanged.
	 */
	public static void saveValue(String key, String value, String type, String root) throws IOException, ProjectSettingsException {
		if(isValidSetting(key, value)) {
			updateValue(key, value, type, root);
			writeUserSettings(root);
		} else {
			throw new ProjectSettingsException(ProjectMessages.format("INVALID_CONFIG_VALUE", key, getAllowedValues(key)));
		}
	}

	/**
	 * If the map is empty, it is first filled from the project's file, so the later write keeps
	 * the other keys. The type name is matched case-insensitively.
	 */
	public static void updateValue(String key, String value, String type, String root) {
		try {
			if (ProjectSettings.userConfigMap == null || ProjectSettings.userConfigMap.isEmpty()) {
				ProjectSettings.loadUserSettings(root);	
			}

			switch(type.toUpperCase()) {
			case "STRING":
			case "OBJECT":
				ProjectSettings.userConfigMap.put(key, value);
				break;
			case "INTEGER":
				ProjectSettings.userConfigMap.put(key, Integer.parseInt(value));
				break;
			case "BOOLEAN":
				ProjectSettings.userConfigMap.put(key, Boolean.parseBoolean(value));
				break;
			// Brackets are removed and the text is split on commas with surrounding spaces, so
			// "[a, b]" gives [a, b]. Only the exact text "[]" gives an empty list, while "" gives
			// a list holding one empty string.
			case "ARRAY":
				if(value.equals("[]")) {
					List<String> emptyArray = new ArrayList<String>();
					ProjectSettings.userConfigMap.put(key, emptyArray);
				} else {
					value = value.replace("[", "");
					value = value.replace("]", "");
					List<String> list = Arrays.asList(value.split("\\s*,\\s*"));
					mapper.convertValue(list, mapper.getTypeFactory().constructCollectionType(List.class, String.class));	
					ProjectSettings.userConfigMap.put(key, list);	
				}
				break;
			default:
				// This is caught below, so an unknown type leaves the map unchanged and only a
				// message is written.
				throw new IllegalStateException("Unexpected value: " + type.toUpperCase());
			}		
		} catch (Exception e) {
			ProjectConfig.getCurrentContext().writeln(e.getLocalizedMessage());
			GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));
		}
	}

	public static void writeUserSettings() throws IOException {
		writeUserSettings(ProjectConfig.getCurrentWorkingProjectRoot().toString());
	}

	/**
	 * The allowed values are one comma-separated string, and each item is trimmed. A null or empty
	 * string accepts any value. Otherwise the match is exact and case-sensitive: with allowed "Y,
	 * N", "Y" passes and "y" fails.
	 */
	public static boolean isValidSetting(String key, String value) {
		ArrayList<String> vals = new ArrayList<String>();

		String allowed = getAllowedValues(key);

		if(allowed == null || allowed.isEmpty()) {
			return true;
		} else {
			for(String item : allowed.split(",")) {
				vals.add(item.trim());
			}
		}
		return vals.contains(value);
	}

	/**
	 * Writes the whole user map, not just the changed keys. Existence is checked before writing so
	 * the message can say update or create. The reported path is relative to the root's parent:
	 * root /w/p gives p/.dbtools/project.config.json.
	 */
	public static void writeUserSettings(String projectRoot) throws IOException {		
		try {
			String json = new JsonUnflattener(ProjectSettings.userConfigMap).withFlattenMode(FlattenMode.KEEP_PRIMITIVE_ARRAYS).unflatten();

			Path jsonPath = Paths.get(projectRoot, ".dbtools", "project.config.json");
			boolean update = jsonPath.toFile().exists();
			FileUtils.writeStringToFile(jsonPath.toFile(), formatJson(json), StandardCharsets.UTF_8);
			if(update) {
				GeneralMessages.updateFileMsg(Paths.get(projectRoot).getParent().relativize(jsonPath).toString());	
			} else {
				GeneralMessages.createFileMsg(Paths.get(projectRoot).getParent().relativize(jsonPath).toString());
			}
		} catch (Exception e) {
			ProjectConfig.getCurrentContext().writeln(e.getLocalizedMessage());
			GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));
		}		
	}

	/**
	 * Depth-first walk. Each node is stored under its full path, e.g. "root.a.b" becomes "a.b".
	 * Unlike the serializer, it keeps non-public nodes.
	 */
	private static void populateSystemSettingsMap(@NonNull String parentName, @NonNull List<Settings> children) {
		try {
			for (Settings child : children) {
				String name = parentName + "." + child.getName();
				ProjectSettings.systemConfigMap.put(name.replace("root.", ""), child);
				if (child.getChildren() != null && !child.getChildren().isEmpty()) {
					ProjectSettings.populateSystemSettingsMap(
							parentName + "." + child.getName(), child.getChildren());
				}
			}
		} catch (Exception e) {
			ProjectConfig.getCurrentContext().writeln(e.getLocalizedMessage());
			GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));
		}
	}

	/**
	 * A List is converted element by element to strings, and a String is split on commas, so "a,
	 * b" gives [a, b]. Null or any other type gives an empty immutable list.
	 */
	public static List<String> getSettingAsList(String keyPath) {
		Object val = getSetting(keyPath);
		if(val instanceof List) {
			return mapper.convertValue(val, mapper.getTypeFactory().constructCollectionType(List.class, String.class));	
		} else if(val instanceof String) {
			List<String> list = Arrays.asList(val.toString().split("\\s*,\\s*"));
			return mapper.convertValue(list, mapper.getTypeFactory().constructCollectionType(List.class, String.class));
		}
		return Collections.emptyList();
	}

	/**
	 * Jackson's conversion applies, so a text default such as "true" becomes Boolean.TRUE, and a
	 * missing setting gives null.
	 */
	public static Boolean getSettingAsBoolean(String keyPath) {
		return mapper.convertValue(getSetting(keyPath), Boolean.class);
	}	

	public static Number getSettingAsNumber(String keyPath) {
		return mapper.convertValue(getSetting(keyPath), Number.class);
	}		

	public static String getSettingAsString(String keyPath) {
		return mapper.convertValue(getSetting(keyPath), String.class);
	}	

	/**
	 * The user value always wins, and the default is used only when the user value is missing. The
	 * user value is returned even for keys unknown to systemConfigMap. Setting a key whose node
	 * has pub "N" only logs a warning; the value is still returned.
	 */
	public static Object getSetting(String keyPath) {
		Object userVal = ProjectSettings.userConfigMap.get(keyPath);
		Settings value = ProjectSettings.systemConfigMap.get(keyPath);
		if(userVal == null) {
			if (value == null) return null;
			return value.getDefaultVal();	
		} else if (value != null && "N".equals(value.getPub()) && !keyPath.startsWith("stage.")) {
			//Internal stage settings are excluded from the non-public warning
			GeneralMessages.warnMessage(VerifyMessages.format("NON_PUBLIC_SETTINGS", keyPath));
		}
		return userVal;
	}	

	/**
	 * The input must be a JSON object. An array or scalar fails to read as ObjectNode, and that
	 * exception is rethrown after the message.
	 */
	@NonNull
	public static String formatJson(@NonNull String jsonString) throws JsonProcessingException {
		try {
			mapper.enable(SerializationFeature.INDENT_OUTPUT);
			ObjectNode node = mapper.readValue(jsonString, ObjectNode.class);		
			ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
			return writer.writeValueAsString(node);	
		} catch (Exception e) {
			ProjectConfig.getCurrentContext().writeln(e.getLocalizedMessage());
			GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));
			throw e;
		}
	}
}
