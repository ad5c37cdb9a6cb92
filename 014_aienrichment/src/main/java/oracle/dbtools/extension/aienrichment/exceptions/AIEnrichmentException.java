/*
 * A checked exception whose message is resolved from message keys. Its static factories either
 * build a new instance or hand an existing AIEnrichmentException back unchanged.
 */
package oracle.dbtools.extension.aienrichment.exceptions;

import oracle.dbtools.extension.aienrichment.AIEnrichmentExtensionMessages;

/**
 * Exception for error situations in the AI enrichment extension that cannot be handled.
 */
public class AIEnrichmentException extends Exception {

    public AIEnrichmentException(String message) {
        super(message);
    }

    public AIEnrichmentException(String message, Throwable cause) {
        super(message, cause);
    }

    public static AIEnrichmentException message(String messageKey, Object... arguments) {
        return new AIEnrichmentException(formatMessage(messageKey, arguments));
    }

    public static AIEnrichmentException wrap(Throwable cause, String messageKey) {
        // An existing AIEnrichmentException is returned as is and messageKey is ignored, so nested
        // calls do not wrap twice and the first message survives.
        if (cause instanceof AIEnrichmentException) {
            return (AIEnrichmentException) cause;
        }
        return new AIEnrichmentException(formatMessage(messageKey), cause);
    }

    public static AIEnrichmentException wrap(Throwable cause, String messageKey, Object... arguments) {
        if (cause instanceof AIEnrichmentException) {
            return (AIEnrichmentException) cause;
        }
        return new AIEnrichmentException(formatMessage(messageKey, arguments), cause);
    }

    private static String formatMessage(String messageKey, Object... arguments) {
        // Null or empty arguments use getString, so a key without placeholders is read as stored;
        // wrap(cause, key) reaches this with an empty array.
        return arguments == null || arguments.length == 0
                ? AIEnrichmentExtensionMessages.getString(messageKey)
                : AIEnrichmentExtensionMessages.format(messageKey, arguments);
    }
}
