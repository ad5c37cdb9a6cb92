package oracle.dbtools.raptor.newscriptrunner;

/**
 * Filters what is written to the spool file (e.g. to hide passwords).
 */
public interface IGetSpoolFilterProvider {

    /** @return the text to write to the spool file instead of text */
    String filter(ScriptRunnerContext ctx, String text);
}
