/*
 * Provides the default edit buffer file name and a transformer for the edit file setting: missing
 * or blank input records a localized error, if a context is given, and yields null; any other
 * value is kept with surrounding whitespace trimmed.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global;

import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

final class EditfileSetting {

    static final String DEFAULT = "afiedt.buf";

    private EditfileSetting() {
    }

    static final class EditfileTransformer implements Transformer<String, String> {

        @Override
        public String transform(String rawValue, TransformContext context, Environment environment) {
            // isBlank also refuses whitespace-only input such as "   "; a null context only skips
            // the error report.
            if (rawValue == null || rawValue.isBlank()) {
                if (context != null) {
                    context.addError(Messages.getString("EDITFILE_REQUIRES_FILENAME"));
                }
                return null;
            }
            return rawValue.trim();
        }

        @Override
        public String getFormat(Locale locale) {
            return Messages.getString("EDITFILE_FORMAT");
        }

        @Override
        public String toString(String transformedValue) {
            return transformedValue;
        }
    }
}
