/**
 * Declares an open module, so all its packages are open to deep reflection at run time. It exports
 * three API packages and both uses and provides the Mcp.Feature service. It registers the SQLcl
 * feature set plus the prompt, tool, resource-pack and agent-tool classes as providers that
 * ServiceLoader can find.
 */
open module oracle.dbtools.extension.mcp {
  // java base
  requires java.sql;
  
  // 3rd party
  requires io.modelcontextprotocol.sdk.mcp.core;
  requires io.modelcontextprotocol.sdk.mcp.json.jackson2;
  // Reactor and Reactive Streams are required directly so code in this module can name their
  // types.
  requires reactor.core;
  requires org.reactivestreams;

  requires oracle.dbtools.common;
  requires oracle.dbtools.common.core; 
  requires oracle.dbtools.common.oci;
  requires org.apache.commons.io;
  requires com.oracle.database.jdbc;
  requires oracle.dbtools.common.arbori;
  requires com.fasterxml.jackson.core;
  requires com.fasterxml.jackson.databind;
  requires org.slf4j;
  requires oracle.dbtools.skills;
  requires oracle.dbtools.rag;
  requires langchain4j.core;
  
  // exports
  exports oracle.dbtools.mcp.api;
  // Only these packages are exported for compile-time use. The feature, tool, prompt and resource
  // packages are reached through the providers below, or by reflection because the module is open.
  exports oracle.dbtools.mcp.container;
  exports oracle.dbtools.mcp.transport;
  
  // uses
  uses oracle.dbtools.mcp.api.Mcp.Feature;

  // features
  provides oracle.dbtools.mcp.api.Mcp.Feature with
    oracle.dbtools.extension.mcp.feature.SqlclMcpFeatures,

    // support for MCP Prompts
    oracle.dbtools.extension.mcp.prompts.DevelopOrdsRestApiPrompt,
    
    // support for MCP Tools
    oracle.dbtools.extension.mcp.tools.SchemaInformationTool,
    oracle.dbtools.extension.mcp.tools.SkillsSyncTool,
    oracle.dbtools.extension.mcp.tools.AnnotationGenerateTool,
    oracle.dbtools.extension.mcp.tools.ContextRetrieveTool,
    oracle.dbtools.extension.mcp.tools.DBToolsGetToolRequest,

    // support for MCP Resources
    oracle.dbtools.extension.mcp.resources.DGAIDataGuardResourcePack,

    // support for MCP Agents
    oracle.dbtools.extension.mcp.tools.agents.ListAgentsTool,
    oracle.dbtools.extension.mcp.tools.agents.CreateAgentTool,
    oracle.dbtools.extension.mcp.tools.agents.ExecuteAgentTool,
    oracle.dbtools.extension.mcp.tools.agents.DescribeAgentTool,
    oracle.dbtools.extension.mcp.tools.agents.DeleteAgentTool;  
}
