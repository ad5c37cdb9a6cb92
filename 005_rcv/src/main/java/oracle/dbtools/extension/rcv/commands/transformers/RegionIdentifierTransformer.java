/*
 * Validates an OCI region identifier option and converts it to the region id of the SDK Region it
 * resolves to. The input must first match the lower-case shape pattern and then be recognised by
 * Region.fromRegionCodeOrId. On either failure an error is added to the context and null is
 * returned.
 */
package oracle.dbtools.extension.rcv.commands.transformers;

import com.oracle.bmc.Region;

import java.util.Locale;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

public final class RegionIdentifierTransformer implements Transformer<String, String> {

    private static final String REGION_IDENTIFIER_FORMAT = "two-letter-area-name-location-name-number (for example, us-phoenix-1)";
    /**
     * Requires two lowercase letters, one or more hyphenated lowercase or digit segments, and a
     * final number with no leading zero; "us-phoenix-1" matches, while "US-phoenix-1",
     * "us-phoenix-01" and "phx" do not.
     */
    private static final Pattern REGION_IDENTIFIER_PATTERN = Pattern.compile("^[a-z]{2}(?:-[a-z0-9]+)+-[1-9][0-9]*$");

    @Override
    public String transform(String rawValue, TransformContext context, Environment environment) {
        if (rawValue != null && REGION_IDENTIFIER_PATTERN.matcher(rawValue).matches()) {
            try {
                return Region.fromRegionCodeOrId(rawValue).getRegionId();
            } catch (IllegalArgumentException ignored) {
                // Keep the usage-oriented validation message for malformed or unknown region IDs.
            }
        }

        context.addError("Invalid or unknown OCI region identifier '" + rawValue
                + "'. Expected two-letter-area-name-location-name-number"
                + " (for example, us-phoenix-1).");
        return null;
    }

    /**
     * Returns the same expected-format text used in the error message, whatever the locale.
     */
    public String getFormat(Locale locale) {
        return REGION_IDENTIFIER_FORMAT;
    }
}
