/*
 * Builds MCP tool annotations from a title and four hint flags, passing null for the last
 * annotation field.
 */
package oracle.dbtools.extension.mcp.tools;

import io.modelcontextprotocol.spec.McpSchema;

public final class ToolAnnotationSupport {
    private ToolAnnotationSupport() {
    }

    public static McpSchema.ToolAnnotations toolAnnotations(String title, boolean readOnlyHint, boolean destructiveHint,
            boolean idempotentHint, boolean openWorldHint) {
        return new McpSchema.ToolAnnotations(title, readOnlyHint, destructiveHint, idempotentHint, openWorldHint, null);
    }
}
