/*
 * Registers the eleven Data Guard markdown guides as MCP resources when the feature is configured.
 */
package oracle.dbtools.extension.mcp.resources;

import oracle.dbtools.mcp.api.Mcp;

public class DGAIDataGuardResourcePack implements Mcp.Feature {

  @Override
  public void configure(Mcp.Definition definition) {
    MCPResourceUtility.configResources(definition, MCPResourceUtility.dgaiDataGuardResourceDescriptions);
  }  
}
