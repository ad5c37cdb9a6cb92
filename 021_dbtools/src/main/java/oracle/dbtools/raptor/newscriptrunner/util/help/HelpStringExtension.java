package oracle.dbtools.raptor.newscriptrunner.util.help;

/**
 * A suffix kind for help ids (summary, examples...): the help text of id {@code X} for an
 * extension lives under {@code X_<suffix>}.
 */
public interface HelpStringExtension {

    /** The suffix used when no other one was registered, e.g. {@code SH}. */
    String getDefault();
}
