/*
 * Builds one help page for the path it reports; its extra containers are consulted after the
 * global ones, and getPage may return null.
 */
package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public interface PageAssembler {

    String getPagePath();

    default List<HelpContainer> getHelpContainers() {
        return Collections.EMPTY_LIST;
    }

    StructuredHelpPage getPage(int lineSize, boolean alphaSort,
                                      Locale locale, HelpStrings helpStrings, List<String> moreHelpTopics, boolean enableColorCode);

}
