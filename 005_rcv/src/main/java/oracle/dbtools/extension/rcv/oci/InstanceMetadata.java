/*
 * Wraps the JSON body of an instance metadata HTTP response. The factory parses the body once into
 * a tree, and each getter reads one top-level field, returning -1 or null when it is absent. Parse
 * errors reach the caller as JsonProcessingException.
 */
package oracle.dbtools.extension.rcv.oci;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;

public class InstanceMetadata {
  private String jsonString;
  private JsonNode rootNode;

  /**
   * Private so instances come only from the factory, which always sets rootNode.
   */
  private InstanceMetadata() {}

  public static InstanceMetadata getInstanceMetadata (HttpResponse<String> response)
      throws JsonProcessingException {
    InstanceMetadata instanceMetadata = new InstanceMetadata();
    instanceMetadata.jsonString = response.body();
    ObjectMapper objectMapper = new ObjectMapper();
    instanceMetadata.rootNode = objectMapper.readTree(instanceMetadata.jsonString);

    return instanceMetadata;
  }

  /**
   * Needs both shapeConfig and its ocpus key; asInt converts the value, and -1 signals that either
   * key is missing.
   */
  public int getOcpu() {
    if(rootNode.has("shapeConfig") &&
        rootNode.path("shapeConfig").has("ocpus")) {
      return rootNode.path("shapeConfig").get("ocpus").asInt();
    }
    return -1;
  }

  public String getId() {
    if(rootNode.has("id")) {
      return rootNode.get("id").asText();
    }
    return null;
  }

  public String getDisplayName() {
    if(rootNode.has("displayName")) {
      return rootNode.get("displayName").asText();
    }
    return null;
  }

  public String getTenantId() {
    if(rootNode.has("tenantId")) {
      return rootNode.get("tenantId").asText();
    }
    return null;
  }

  public JsonNode getMetadata() {
    if(rootNode.has("metadata")) {
      return rootNode.get("metadata");
    }
    return null;
  }

}
