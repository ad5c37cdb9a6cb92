package oracle.dbtools.extension.mcp.resources;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import oracle.dbtools.extension.mcp.feature.SqlclMcpFeatures;
import oracle.dbtools.mcp.api.Mcp;

public class MCPResourceUtility {

  /** base location for MCP resource files on the classpath */
  private static final String RESOURCE_LOCATION = "oracle/dbtools/mcp/";

  /**
   * The fields and constructor are package-private, so only code in this package can define or
   * read descriptions.
   */
  public static class MCPResourceDescription {
    String name;
    String title;
    String fileLocation;
    String fileName;
    String description;
    MCPResourceDescription(String name, String title, String fileName, String description)
    {
      this.name=name;
      this.title=title;
      // The base directory is fixed, so every guide must sit directly under oracle/dbtools/mcp/ on
      // the classpath.
      fileLocation=RESOURCE_LOCATION;
      this.fileName=fileName;
      this.description=description;
    }

    /**
     * This path is used both to load the file and as the listed resource's uri. For example,
     * 00_DG_RESOURCE_INDEX.md gives oracle/dbtools/mcp/00_DG_RESOURCE_INDEX.md.
     */
    String getFullPath() {
      return fileLocation+fileName;
    }

    String getURI() {
      return "file://" + getFullPath();
    }

    /**
     * The suffix test is case-sensitive, so a name ending in .MD is served as text/plain.
     */
    String getMediaType() {
      return fileName.endsWith(".md") ? "text/markdown" : "text/plain";
    }
  }

  
  /**
   * Each constant uses the same string for name and title. Its file name must exist under the base
   * directory, or configuration fails.
   */
  public static final MCPResourceDescription dgaiBrokerFixedViewRoutingResourceDescription =
    new MCPResourceDescription("DGAI DG 02 Broker Fixed View Routing",
      "DGAI DG 02 Broker Fixed View Routing",
      "02_BROKER_FIXED_VIEW_ROUTING.md",
      "Routing guide for broker fixed views covering configuration, properties, role changes, FSFO state, observers, and broker status questions.");

  public static final MCPResourceDescription dgaiSqlclCommandResourceDescription =
    new MCPResourceDescription("DGAI DG 01 SQLcl DG Commands",
      "DGAI DG 01 SQLcl DG Commands",
      "01_SQLCL_DG_COMMANDS.md",
      "Reference for the SQLcl DG command surface, supported SHOW commands, and when to use SQLcl DG commands versus broker fixed views.");

  public static final MCPResourceDescription dgaiResourceIndexResourceDescription =
    new MCPResourceDescription("DGAI DG 00 Resource Index",
      "DGAI DG 00 Resource Index",
      "00_DG_RESOURCE_INDEX.md",
      "Entry point for the Oracle Data Guard MCP resource set, including SQLcl DG command guidance, broker fixed-view routing, and the troubleshooting playbooks.");

  public static final MCPResourceDescription dgaiOverviewAndLagModelResourceDescription =
    new MCPResourceDescription("DGAI DG 03 Overview and Lag Model",
      "DGAI DG 03 Overview and Lag Model",
      "03_OVERVIEW_AND_LAG_MODEL.md",
      "Overview of Data Guard lag semantics, first diagnostic queries, and the initial troubleshooting split between transport and apply.");

  public static final MCPResourceDescription dgaiTransportTroubleshootingResourceDescription =
    new MCPResourceDescription("DGAI DG 04 Transport Troubleshooting",
      "DGAI DG 04 Transport Troubleshooting",
      "04_TRANSPORT_TROUBLESHOOTING.md",
      "Step-by-step redo transport troubleshooting guidance covering lag confirmation, redo generation, network, and system pressure.");

  public static final MCPResourceDescription dgaiAsyncTransportAdvancedResourceDescription =
    new MCPResourceDescription("DGAI DG 05 ASYNC Transport Advanced",
      "DGAI DG 05 ASYNC Transport Advanced",
      "05_ASYNC_TRANSPORT_ADVANCED.md",
      "Advanced ASYNC redo transport analysis, including krsb interpretation and network, disk, and Data Guard layer bottleneck classification.");

  public static final MCPResourceDescription dgaiSyncTransportPerformanceResourceDescription =
    new MCPResourceDescription("DGAI DG 06 SYNC Transport Performance",
      "DGAI DG 06 SYNC Transport Performance",
      "06_SYNC_TRANSPORT_PERFORMANCE.md",
      "SYNC and FASTSYNC performance guidance focused on commit-path interpretation, remote write latency, and standby redo log tuning.");

  public static final MCPResourceDescription dgaiApplyTroubleshootingResourceDescription =
    new MCPResourceDescription("DGAI DG 07 Apply Troubleshooting",
      "DGAI DG 07 Apply Troubleshooting",
      "07_APPLY_TROUBLESHOOTING.md",
      "Redo apply troubleshooting guidance centered on recovery progress, standby waits, and high-lag recovery options.");

  public static final MCPResourceDescription dgaiApplyTuningSiraMiraResourceDescription =
    new MCPResourceDescription("DGAI DG 08 Apply Tuning SIRA and MIRA",
      "DGAI DG 08 Apply Tuning SIRA and MIRA",
      "08_APPLY_TUNING_SIRA_MIRA.md",
      "Data Guard apply tuning guidance for SIRA and MIRA, including wait interpretation, prerequisites, and iterative MIRA tuning.");

  public static final MCPResourceDescription dgaiSqlQueryCookbookResourceDescription =
    new MCPResourceDescription("DGAI DG 09 SQL Query Cookbook",
      "DGAI DG 09 SQL Query Cookbook",
      "09_SQL_QUERY_COOKBOOK.md",
      "SQL query cookbook for Data Guard lag, transport, apply, ASH, and MIRA diagnostics.");

  public static final MCPResourceDescription dgaiDecisionTreesAndPlaybooksResourceDescription =
    new MCPResourceDescription("DGAI DG 10 Decision Trees and Playbooks",
      "DGAI DG 10 Decision Trees and Playbooks",
      "10_DECISION_TREES_AND_PLAYBOOKS.md",
      "Concise triage playbooks and response templates for Data Guard lag, SYNC impact, and MIRA decisions.");
  
  /**
   * List.of rejects null elements, so this list must come after all eleven constants, because
   * static initialisers run top to bottom.
   */
  public static final List<MCPResourceDescription> dgaiDataGuardResourceDescriptions =
    List.of(dgaiResourceIndexResourceDescription,
      dgaiSqlclCommandResourceDescription,
      dgaiBrokerFixedViewRoutingResourceDescription,
      dgaiOverviewAndLagModelResourceDescription,
      dgaiTransportTroubleshootingResourceDescription,
      dgaiAsyncTransportAdvancedResourceDescription,
      dgaiSyncTransportPerformanceResourceDescription,
      dgaiApplyTroubleshootingResourceDescription,
      dgaiApplyTuningSiraMiraResourceDescription,
      dgaiSqlQueryCookbookResourceDescription,
      dgaiDecisionTreesAndPlaybooksResourceDescription);

  static void configResource(Mcp.Definition definition, MCPResourceDescription resourceDescription) {
    configResources(definition, List.of(resourceDescription));
  }

  /**
   * Every specification is built before resources is called, so one failing file load stops the
   * call and nothing from this list is registered.
   */
  static void configResources(Mcp.Definition definition, List<MCPResourceDescription> resources) {
    definition.specification().resources(resources.stream().map(MCPResourceUtility::createResourceSpecification).toList());
  }

  private static McpServerFeatures.SyncResourceSpecification createResourceSpecification(MCPResourceDescription resourceDescription) {
    // The content is read eagerly and captured by the handler below, so each file is read once per
    // configuration and later classpath changes are not seen.
    String resourceContent = loadResourceFile(resourceDescription.getFullPath());
    String mediaType = resourceDescription.getMediaType();
    var resource = new McpSchema.Resource(
      resourceDescription.getFullPath(),
      resourceDescription.name,
      resourceDescription.title,
      resourceDescription.description,
      mediaType,
      (long) resourceContent.length(),
      null,
      null);

    // The handler ignores the exchange and the request, and returns the same single text contents
    // on every read.
    return new McpServerFeatures.SyncResourceSpecification(resource, (exchange, request) -> {
      return new McpSchema.ReadResourceResult(List.of(new McpSchema.TextResourceContents(resourceDescription.getURI(), mediaType, resourceContent)));
    });
  }

  /**
   * Loads a resource file from the classpath.
   *
   * @param fileName the name of the resource file to load
   * @return the contents of the file as a string
   * @throws RuntimeException if the file cannot be read
   */
  public static String loadResourceFile(String fileName) {
    // The lookup goes through SqlclMcpFeatures' class loader, so the path is taken from the
    // classpath root and must not start with a slash.
    try (InputStream in = SqlclMcpFeatures.class.getClassLoader().getResourceAsStream(fileName)) {
      // getResourceAsStream signals absence with null, so that case is turned into an IOException
      // and shares the wrapping below.
      if (in == null) {
        throw new IOException("Resource not found: " + fileName);
      }
      // Reads the whole file into memory and decodes it as UTF-8. Malformed bytes are replaced
      // rather than rejected.
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // This also catches failures from closing the stream. Callers get an unchecked exception
      // that names the path.
      throw new RuntimeException("Error reading resource: " + fileName, e);
    }
  }

}
