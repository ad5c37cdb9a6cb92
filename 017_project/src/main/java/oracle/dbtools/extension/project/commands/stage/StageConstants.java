/*
 * Holds shared staging constants: the settings key for the generated format, the Git branch ref
 * prefix, and the opening of a drop-statement comment.
 */
package oracle.dbtools.extension.project.commands.stage;

public final class StageConstants {

    public static final String GENERATED_FORMAT_SETTING = "stage.generatedFormat";
    public static final String REFS_HEADS = "refs/heads/";

    public static final String UNCOMMENT_DROP_COMMENT =
            "/*  Uncomment drop statement " + "after ensuring it is performing the correct actions";

    private StageConstants() {
    }
}
