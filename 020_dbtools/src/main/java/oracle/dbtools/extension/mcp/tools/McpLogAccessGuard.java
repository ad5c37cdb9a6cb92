/*
 * Decides whether SQL or SQLcl text that touches the audit table DBTOOLS$MCP_LOG may run, and
 * throws UnAuthorizedActionException when it may not. rejectUnsupportedMcpLogModification lexes
 * the text once and looks for a reference in two places: in code outside string literals, or
 * inside literals when the same text also runs dynamic SQL. Text with no reference passes
 * unchecked; text with one passes only if isReadOnlySelect accepts it. Table names are compared
 * after normalizeIdentifierText keeps only letters, digits, $, _ and #, so letter case, double
 * quotes and spacing are dropped before matching.
 */
package oracle.dbtools.extension.mcp.tools;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import oracle.dbtools.extension.mcp.exceptions.UnAuthorizedActionException;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;

/**
 * Conservative shared guard for MCP tools that execute arbitrary SQL or SQLcl.
 * Only top-level SELECT against {@code DBTOOLS$MCP_LOG} is allowed.
 */
final class McpLogAccessGuard {
    /**
     * The constant goes through the same normalisation as the scanned text, so both sides of
     * contains are in one form; here the result is still DBTOOLS$MCP_LOG.
     */
    private static final String NORMALIZED_MCP_LOG_TABLE_NAME = normalizeIdentifierText("DBTOOLS$MCP_LOG");
    /**
     * isReadOnlySelect checks every token against this set, not only the leading one.
     */
    private static final Set<String> AUDIT_LOG_MUTATION_KEYWORDS = Set.of(
            "ALTER",
            "BEGIN",
            "CALL",
            "COMMIT",
            "CREATE",
            "DECLARE",
            "DELETE",
            "DROP",
            "EXECUTE",
            "GRANT",
            "INSERT",
            "LOCK",
            "MERGE",
            "REVOKE",
            "ROLLBACK",
            "TRUNCATE",
            "UPDATE");

    private McpLogAccessGuard() {
    }

    static void rejectUnsupportedMcpLogModification(String sql) {
        List<LexerToken> tokens = Lexer.parse(sql, false, 1087);
        boolean directReference = referencesMcpLogOutsideStringLiterals(tokens);
        boolean dynamicReference = containsDynamicSql(tokens) && referencesMcpLogInsideStringLiterals(tokens);
        // Passes when there is no reference at all, or when the whole text is a read-only SELECT.
        // For example, "DELETE FROM dbtools$mcp_log" has a direct reference and starts with
        // DELETE, so it throws.
        if (!(directReference || dynamicReference) || isReadOnlySelect(tokens)) {
            return;
        }

        throw new UnAuthorizedActionException(McpMessages.format("ONLY_SELECT_ALLOWED", "DBTOOLS$MCP_LOG"));
    }

    /**
     * Non-literal tokens are appended with no separator, so the name still forms one run of
     * characters after normalisation, however the lexer splits it.
     */
    private static boolean referencesMcpLogOutsideStringLiterals(List<LexerToken> tokens) {
        StringBuilder tokenText = new StringBuilder();
        for (LexerToken token : tokens) {
            if (token.type != Token.QUOTED_STRING) {
                tokenText.append(token.content);
            }
        }
        return normalizeIdentifierText(tokenText.toString()).contains(NORMALIZED_MCP_LOG_TABLE_NAME);
    }

    /**
     * Collects literal contents with their quotes removed, so a table name spelled inside a
     * string, such as 'DBTOOLS$MCP_LOG', is found.
     */
    private static boolean referencesMcpLogInsideStringLiterals(List<LexerToken> tokens) {
        StringBuilder literalText = new StringBuilder();
        for (LexerToken token : tokens) {
            if (token.type == Token.QUOTED_STRING) {
                literalText.append(quotedStringValue(token.content));
            }
        }
        return normalizeIdentifierText(literalText.toString()).contains(NORMALIZED_MCP_LOG_TABLE_NAME);
    }

    /**
     * Dynamic SQL is recognised by the token pair EXECUTE IMMEDIATE or by any DBMS_SQL token. Only
     * then does a name inside a literal count as a reference.
     */
    private static boolean containsDynamicSql(List<LexerToken> tokens) {
        for (int i = 0; i < tokens.size(); i++) {
            String token = uppercaseToken(tokens.get(i));
            if ("EXECUTE".equals(token) && i + 1 < tokens.size() && "IMMEDIATE".equals(uppercaseToken(tokens.get(i + 1)))) {
                return true;
            }
            if ("DBMS_SQL".equals(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires SELECT or WITH as the very first token and no mutation keyword anywhere after it.
     */
    private static boolean isReadOnlySelect(List<LexerToken> tokens) {
        if (tokens.isEmpty()) {
            return false;
        }

        String firstToken = uppercaseToken(tokens.get(0));
        if (!"SELECT".equals(firstToken) && !"WITH".equals(firstToken)) {
            return false;
        }

        for (int i = 0; i < tokens.size(); i++) {
            String token = uppercaseToken(tokens.get(i));
            if (AUDIT_LOG_MUTATION_KEYWORDS.contains(token)) {
                return false;
            }
            if ("FOR".equals(token) && i + 1 < tokens.size() && "UPDATE".equals(uppercaseToken(tokens.get(i + 1)))) {
                return false;
            }
        }
        return true;
    }

    private static String uppercaseToken(LexerToken token) {
        // Locale.ROOT keeps the uppercasing independent of the default locale, for example the
        // Turkish dotted and dotless i.
        return token.content.toUpperCase(Locale.ROOT);
    }

    /**
     * For example, "dbtools$mcp_log" and "dbtools $ mcp_log" both become DBTOOLS$MCP_LOG, because
     * quotes, dots and spaces are dropped.
     */
    private static String normalizeIdentifierText(String text) {
        StringBuilder normalized = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = Character.toUpperCase(text.charAt(i));
            if (Character.isLetterOrDigit(c) || c == '$' || c == '_' || c == '#') {
                normalized.append(c);
            }
        }
        return normalized.toString();
    }

    /**
     * Takes the text between the outermost single quotes and strips a matching bracket pair around
     * it, which covers forms like N'abc' and q'[abc]'. It then turns doubled quotes into one. For
     * example, q'[DBTOOLS$MCP_LOG]' gives [DBTOOLS$MCP_LOG] and then DBTOOLS$MCP_LOG. Fewer than
     * two single quotes yields "".
     */
    private static String quotedStringValue(String quotedString) {
        int firstQuote = quotedString.indexOf('\'');
        int lastQuote = quotedString.lastIndexOf('\'');
        if (firstQuote >= 0 && lastQuote > firstQuote) {
            String value = quotedString.substring(firstQuote + 1, lastQuote);
            if (value.length() >= 2 && matchingAlternativeQuote(value.charAt(0)) == value.charAt(value.length() - 1)) {
                value = value.substring(1, value.length() - 1);
            }
            return value.replace("''", "'");
        }
        return "";
    }

    /**
     * Opening brackets map to their closing partner; any other character closes itself, as in
     * q'!x!'.
     */
    private static char matchingAlternativeQuote(char quote) {
        return switch (quote) {
            case '(' -> ')';
            case '[' -> ']';
            case '{' -> '}';
            case '<' -> '>';
            default -> quote;
        };
    }
}
