package oracle.dbtools.raptor.newscriptrunner.util.help;

/**
 * Help texts by help id, as seen by a page being assembled.
 */
public interface HelpStrings {

    /** The text of the help id, or null. */
    String get(String id);

    /** The text of the help id with the extension's suffix, or null. */
    String get(HelpStringExtension extension, String id);
}
