/*
 * Normalises the show-mode option to one of two stored values, OFF or BOTH, and treats ON as
 * another spelling of BOTH. When the context asks for completions, each keyword matching the typed
 * prefix is offered before any validation. Blank and unknown input record a localised error and
 * return null.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global;

import java.text.MessageFormat;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

final class ShowModeTransformer implements Transformer<String, String> {

    static final String OFF = "OFF";
    static final String ON = "ON";
    static final String BOTH = "BOTH";

    @Override
    public String transform(String rawValue, TransformContext context, Environment environment) {
        // Completions are added even when the input then fails validation, so a partial word such
        // as "bo" still offers BOTH.
        if (context.requiresCompletions()) {
            addCompletionIfMatches(context, rawValue, OFF);
            addCompletionIfMatches(context, rawValue, ON);
            addCompletionIfMatches(context, rawValue, BOTH);
        }
        if (rawValue == null || rawValue.isBlank()) {
            context.addError(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("SETSHOWMODE_MISSING_OPTION"));
            return null;
        }

        // Only the trimmed text is compared; the error message quotes the untrimmed rawValue.
        String value = rawValue.trim();
        if (OFF.equalsIgnoreCase(value)) {
            return OFF;
        }
        if (ON.equalsIgnoreCase(value) || BOTH.equalsIgnoreCase(value)) {
            // ON is stored as BOTH, so transform never returns ON.
            return BOTH;
        }

        context.addError(
            MessageFormat.format(
                oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("SETSHOWMODE_UKNOWNOPTION"),
                rawValue)
        );
        return null;
    }

    @Override
    public String getFormat(Locale locale) {
        // ON is listed because it is accepted as input, even though it is never stored.
        return OFF + "|" + ON + "|" + BOTH;
    }

    @Override
    public String toString(String transformedValue) {
        if (transformedValue == null) {
            return null;
        }
        // Any value other than ON or BOTH, including unknown text, is written as OFF.
        if (ON.equalsIgnoreCase(transformedValue) || BOTH.equalsIgnoreCase(transformedValue)) {
            return BOTH;
        }
        return OFF;
    }

    private void addCompletionIfMatches(TransformContext context,
                                        String rawValue,
                                        String candidate) {
        // Blank input offers all three keywords. Otherwise the input is upper-cased and compared
        // as a prefix, so "o" offers both OFF and ON.
        if (rawValue == null || rawValue.isBlank() || candidate.startsWith(rawValue.toUpperCase())) {
            context.addCompletion(candidate);
        }
    }
}
