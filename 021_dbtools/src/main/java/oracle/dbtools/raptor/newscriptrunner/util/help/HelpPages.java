/*
 * Looks up help text by page path; the structured form defaults to the text with no section line
 * positions.
 */
package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.Collections;
import java.util.Optional;

public interface HelpPages {

    Optional<String> get(String pagePath);

    default Optional<StructuredHelpPage> getStructured(String pagePath) {
        return get(pagePath).map((content) -> new StructuredHelpPage(content, Collections.emptyMap()));
    }

}
