package oracle.dbtools.raptor.newscriptrunner;

import java.util.Optional;

/**
 * A command that has a page in HELP.
 */
public interface IHelp {

    /** The command word the help page is listed under. */
    String getCommand();

    /**
     * @param ctx      the context (line size, colours)
     * @param pagePath the page asked for, e.g. "" for the main page or "EXAMPLES"
     * @return the text of the page, or empty when this command has no such page
     */
    default Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath) {
        // pagePath is ignored, so a command with only the older form shows the same text for every
        // page; null becomes empty.
        return Optional.ofNullable(getHelp());
    }

    /**
     * The older form: the whole help text of the command, or null. Commands with a single help
     * page override this one; the paged form above falls back to it.
     */
    default String getHelp() {
        return null;
    }

    boolean isSqlPlus();

    String getDescription();
}
