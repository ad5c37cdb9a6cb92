/*
 * Builds the name and version the server reports to clients; the version text is looked up through
 * McpMessages under the SQLCL_VERSION key.
 */
package oracle.dbtools.mcp.container;

import io.modelcontextprotocol.spec.McpSchema;

import oracle.dbtools.mcp.McpMessages;

/**
 * Common metadata used by all MCP container transport implementations.
 */
final class McpServerInfo {
    static final String NAME = "sqlcl-mcp-server";
    private static final String SQLCL_VERSION = "SQLCL_VERSION";

    private McpServerInfo() {
    }

    static McpSchema.Implementation create() {
        return new McpSchema.Implementation(NAME, McpMessages.getString(SQLCL_VERSION));
    }
}
