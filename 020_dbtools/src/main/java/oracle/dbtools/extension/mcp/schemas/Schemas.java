/*
 * Keeps an in-memory map from schema name to MCP JSON schema, filled from a single schemas.json on
 * the classpath whose top-level keys are the names. getSchema loads the map lazily through init,
 * looks up the enum constant's name and fails if it is absent. getSchemaMap converts that result
 * to a plain map. While loading, each schema's properties are walked recursively. Any default that
 * is missing from its enum or does not fit its declared type aborts the load with an
 * IllegalStateException.
 */
package oracle.dbtools.extension.mcp.schemas;

import com.fasterxml.jackson.databind.JsonNode;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.TypeRef;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.core.io.InputOutputStreams;
import oracle.dbtools.mcp.McpMessages;

/** Loads and validates the named JSON schemas bundled on the classpath */
public class Schemas {

   /**
    * One shared mapper parses the file into a Jackson tree and converts nodes into JsonSchema
    * objects and maps.
    */
   private static final McpJsonMapper JSON_MAPPER = McpJsonDefaults.getMapper();
   /**
    * An anonymous subclass, so that the full generic type Map<String, Object> is captured for
    * getSchemaMap's conversion.
    */
   private static final TypeRef<Map<String, Object>> MAP_TYPE = new TypeRef<>() {
   };
   private static final String SCHEMAS_RESOURCE = "oracle/dbtools/mcp/schemas.json";
   
   /**
    * Null until the first init. Each init replaces it as a whole and never changes it in place.
    */
   private static Map<String, McpSchema.JsonSchema> schemas;

   /**
    * Constant names must match the top-level keys of schemas.json exactly, because getSchema looks
    * them up with name().
    */
   public enum SchemaName {
      CONNECTION_SCHEMA,
      DBTOOLS_GET_TOOL_REQUEST_SCHEMA,
      RUN_SQL_SCHEMA,
      RUN_SQL_CL_SCHEMA,
      DISCONNECT_SCHEMA,
      LIST_CONNECTIONS_SCHEMA,
      SCHEMA_INFORMATION_SCHEMA,
      ANNOTATION_GENERATE,
      SHOW_CONNECTION_SCHEMA,
      CONTEXT_RETRIEVE_SCHEMA,
      SKILLS_SYNC_SCHEMA,
      SKILLS_SYNC_OUTPUT_SCHEMA,
      LIST_AGENTS_SCHEMA,
      CREATE_AGENT_SCHEMA,
      EXECUTE_AGENT_SCHEMA,
      DESCRIBE_AGENT_SCHEMA,
      DELETE_AGENT_SCHEMA
   }

   /** determines whether an MCP Tool is invoked synchronously or asynchronously */
   public enum ToolsExecutionType {
      SYNCHRONOUS,
      ASYNCHRONOUS
   }

   /** initializes the Schemas framework */
   public static synchronized void init() {
      // Each call rereads and revalidates the whole file. synchronized keeps two calls from
      // loading at the same time.
      schemas = loadSchemas();
   }

   private static Map<String, McpSchema.JsonSchema> loadSchemas() {
      Map<String, McpSchema.JsonSchema> result = new HashMap<>();
      try ( InputStream inputStream = Schemas.class.getClassLoader().getResourceAsStream(SCHEMAS_RESOURCE)) {
         if (inputStream == null) {
            throw new FileNotFoundException(McpMessages.format("RESOURCE_NOT_FOUND_EXCEPTION", SCHEMAS_RESOURCE));
         }
         
         final byte[] content = InputOutputStreams.instance().asByteArray(inputStream);
         // A malformed file surfaces as an IOException and is rethrown below as an
         // IllegalStateException.
         final JsonNode root = JSON_MAPPER.readValue(content, JsonNode.class);
         // Each schema is validated before it is converted. The first invalid one throws out of
         // the loop, so init never assigns the partly filled map and the previous map stays in
         // place.
         root.fields().forEachRemaining(entry -> {
            validateSchema(entry.getKey(), entry.getValue());
            result.put(entry.getKey(), JSON_MAPPER.convertValue(entry.getValue(), McpSchema.JsonSchema.class));
         });
      } catch (IOException e) {
         throw new IllegalStateException(
            McpMessages.format("FAILED_TO_LOAD_SCHEMA_EXCEPTION", SCHEMAS_RESOURCE), e);
      }
      return result;
   }

   static void validateSchema(String schemaName, JsonNode schemaNode) {
      validateProperties(schemaName, schemaName, schemaNode);
   }

   /**
    * Recurses only through nested properties objects, not items or other keywords, so paths read
    * like NAME.properties.a.properties.b.
    */
   private static void validateProperties(String schemaName, String path, JsonNode schemaNode) {
      JsonNode properties = schemaNode.get("properties");
      if (properties == null || !properties.isObject()) {
         return;
      }
      final Iterator<Map.Entry<String, JsonNode>> fields = properties.fields();
      while (fields.hasNext()) {
         final Map.Entry<String, JsonNode> entry = fields.next();
         final String propertyPath = path + ".properties." + entry.getKey();
         final JsonNode propertyNode = entry.getValue();
         // Checks this property's own default before descending into its children.
         validateDefaultValue(schemaName, propertyPath, propertyNode);
         validateProperties(schemaName, propertyPath, propertyNode);
      }
   }

   private static void validateDefaultValue(String schemaName, String propertyPath, JsonNode propertyNode) {
      final JsonNode defaultNode = propertyNode.get("default");
      if (defaultNode == null) {
         return;
      }
      validateEnumDefault(schemaName, propertyPath, propertyNode, defaultNode);
      validateDefaultType(schemaName, propertyPath, propertyNode, defaultNode);
   }

   private static void validateEnumDefault(String schemaName, String propertyPath, JsonNode propertyNode, JsonNode defaultNode) {
      JsonNode enumNode = propertyNode.get("enum");
      if (enumNode == null || !enumNode.isArray()) {
         return;
      }
      for (JsonNode enumValue : enumNode) {
         // JsonNode equality compares kind and value, so a default of "1" as text does not match
         // the enum entry 1 as a number.
         if (enumValue.equals(defaultNode)) {
            return;
         }
      }
      throw invalidSchema(schemaName, propertyPath, "default value " + defaultNode + " is not present in enum " + enumNode);
   }

   private static void validateDefaultType(String schemaName, String propertyPath, JsonNode propertyNode, JsonNode defaultNode) {
      JsonNode typeNode = propertyNode.get("type");
      // A missing type, or a type given as an array such as ["string","null"], is not checked.
      if (typeNode == null || !typeNode.isTextual()) {
         return;
      }
      final String typeName = typeNode.asText();
      if (!matchesType(typeName, defaultNode)) {
         throw invalidSchema(schemaName, propertyPath,
            "default value " + defaultNode + " does not match declared type " + typeName);
      }
   }

   /**
    * For example, integer accepts 5 but not 5.5, while number accepts both. Unknown names such as
    * null match anything.
    */
   private static boolean matchesType(String typeName, JsonNode node) {
      return switch (typeName) {
        case "array" -> node.isArray();
        case "boolean" -> node.isBoolean();
        case "integer" -> node.isIntegralNumber();
        case "number" -> node.isNumber();
        case "object" -> node.isObject();
        case "string" -> node.isTextual();
        default -> true;
      };
   }

   /**
    * Returned rather than thrown, so callers can write throw invalidSchema(...) and the branch
    * visibly ends.
    */
   private static IllegalStateException invalidSchema(String schemaName, String propertyPath, String detail) {
      return new IllegalStateException(
         "Invalid schema " + schemaName + " at " + propertyPath + ": " + detail);
   }

   /** gets a schema by name, throwing an exception if not found */
   public static McpSchema.JsonSchema getSchema(SchemaName schemaName) {
      // Lazy load on first lookup, so a load failure surfaces here as an IllegalStateException.
      if (schemas == null) {
         init();
      }
      McpSchema.JsonSchema schema = schemas.get(schemaName.name());
      if (schema == null) {
         throw new IllegalArgumentException(McpMessages.format("SCHEMA_NOT_FOUND_EXCEPTION", schemaName));
      }
      return schema;
   }
   
   public static Map<String, Object> getSchemaMap(SchemaName schemaName) {
     // Converts the JsonSchema object through the mapper into a nested map of plain JSON values.
     return JSON_MAPPER.convertValue(getSchema(schemaName), MAP_TYPE);
   }
}
