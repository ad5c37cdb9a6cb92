package oracle.dbtools.extension.aienrichment.command;

import oracle.dbtools.extension.aienrichment.core.completers.ExistingLabelCompleter;
import oracle.dbtools.extension.aienrichment.core.completers.GroupCompleter;
import oracle.dbtools.extension.aienrichment.core.completers.ObjectNameCompleter;
import oracle.dbtools.extension.aienrichment.core.completers.TypeCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Share;

/**
 * Holds reusable {@link Share} option definitions for all AI enrichment commands.
 *
 * <p>A {@link Share} can be attached to any number of commands.</p>
 */
public class EnrichOptions {

    // ── Short-string abbreviation forms ────────────────────────────────────────────────────────

    /** Short form of the base annotation token ({@code annotation} / {@code an}). */
    public static final String ANNOTATION_S   = "an";
    /** Short form of {@code annotation install} / {@code i}. */
    public static final String INSTALL_S      = "i";
    /** Short form of {@code annotation status} / {@code s}. */
    public static final String STATUS_S       = "s";
    /** Short form of {@code --debug} / {@code d}. */
    public static final String DEBUG_S        = "d";
    /** Short form of {@code --verbose} / {@code v}. */
    public static final String VERBOSE_S      = "v";
    /** Short form of {@code annotation auto-annotate} / {@code aa}. */
    public static final String AUTO_ANNOTATE_S = "aa";

    // ── Shared Share definitions ────────────────────────────────────────────────────────────────

    /** {@code --debug / d} : enables debug output. */
    public static final Share DEBUG_O = Factory.share()
            .add(Factory.option(EnrichOptionsEnum.DEBUG)
                    .abbrevs(DEBUG_S)
                    .dataType(Boolean.class)
                    .defaultValue(false)
                    .flag()
                    .build())
            .build();

    /** {@code --verbose / v} : enables verbose output. */
    public static final Share VERBOSE_O = Factory.share()
            .add(Factory.option(EnrichOptionsEnum.VERBOSE)
                    .abbrevs(VERBOSE_S)
                    .dataType(Boolean.class)
                    .defaultValue(false)
                    .flag()
                    .build())
            .build();

    /**
     * {@code --type / ot <type>} : the type of object to annotate (case-insensitive).
     */
    public static final Share TYPE_O = Factory.share()
            .add(Factory.option(EnrichOptionsEnum.TYPE)
                    .dataType(String.class)
                    .abbrevs("ot")
                    .required()
                    .completer(new TypeCompleter())
                    .build())
            .build();

    /**
     * {@code --name / on <name>} : the object name.
     * Optional for {@code SCHEMA}; omit it to annotate the current schema.
     * Not used for {@code DATABASE}.
     */
    public static final Share NAME_O = Factory.share()
            .add(Factory.option(EnrichOptionsEnum.NAME)
                    .dataType(String.class)
                    .abbrevs("on")
                    .completer(new ObjectNameCompleter())
                    .build())
            .build();
    
    /**
     * Same option as NAME_O but required; the group membership commands use it because they always
     * need a named object.
     */
    public static final Share REQUIRED_NAME_O = Factory.share()
            .add(Factory.option(EnrichOptionsEnum.NAME)
                    .dataType(String.class)
                    .abbrevs("on")
                    .required()
                    .completer(new ObjectNameCompleter())
                    .build())
            .build();


    /**
     * {@code --label / lab <label>} : the annotation key.
     */
    public static final Share LABEL_O = Factory.share()
            .add(Factory.option(EnrichOptionsEnum.LABEL)
                    .dataType(String.class)
                    .abbrevs("lab")
                    .required()
                    .build())
            .build();

    /**
     * Same label option as LABEL_O, with completion from labels that already exist, for commands
     * that act on an existing annotation.
     */
    public static final Share ELABEL_O = Factory.share()
            .add(Factory.option(EnrichOptionsEnum.LABEL)
                    .dataType(String.class)
                    .abbrevs("lab")
                    .required()
                    .completer(new ExistingLabelCompleter())
                    .build())
            .build();

    /**
     * {@code --value / val <description>} : the annotation value (free-form; quote if it
     * contains spaces).
     */
    public static final Share VALUE_O = Factory.share()
            .add(Factory.option(EnrichOptionsEnum.VALUE)
                    .dataType(String.class)
                    .abbrevs("val")
                    .required()
                    .build())
            .build();

    /**
     * {@code --group / g <group>} : the group name.
     */
    public static final Share GROUP_O = Factory.share()
            .add(Factory.option(EnrichOptionsEnum.GROUP)
                    .dataType(String.class)
                    .abbrevs("g")
                    .required()
                    .build())
            .build();

    /**
     * {@code --group / g <group>} : the name of an existing group, with completion.
     */
    public static final Share EGROUP_O = Factory.share()
            .add(Factory.option(EnrichOptionsEnum.GROUP)
                    .dataType(String.class)
                    .abbrevs("g")
                    .required()
                    .completer(new GroupCompleter())
                    .build())
            .build();

    /**
     * Optional prompt text for auto-annotate; no default value is set.
     */
    public static final Share PROMPT_O = Factory.share()
            .add(Factory.option(EnrichOptionsEnum.PROMPT)
                    .dataType(String.class)
                    .abbrevs("prompt")
                    .build())
            .build();

    /**
     * Optional path to a prompt file for auto-annotate.
     */
    public static final Share PROMPT_FILE_O = Factory.share()
            .add(Factory.option(EnrichOptionsEnum.PROMPT_FILE)
                    .dataType(String.class)
                    .abbrevs("prompt-file")
                    .build())
            .build();

    /**
     * Accepts either reference-file or reference as the option word.
     */
    public static final Share REFERENCES_O = Factory.share()
            .add(Factory.option(EnrichOptionsEnum.REFERENCES)
                    .dataType(String.class)
                    .abbrevs("reference-file", "reference")
                    .build())
            .build();

    /**
     * Optional list value for auto-annotate, kept as a plain string here.
     */
    public static final Share LIST_O = Factory.share()
            .add(Factory.option(EnrichOptionsEnum.LIST)
                    .dataType(String.class)
                    .abbrevs("list")
                    .build())
            .build();

    /**
     * Optional ignore list for auto-annotate, kept as a plain string here.
     */
    public static final Share IGNORE_LIST_O = Factory.share()
            .add(Factory.option(EnrichOptionsEnum.IGNORE_LIST)
                    .dataType(String.class)
                    .abbrevs("ignore-list")
                    .build())
            .build();

    /**
     * Typed as Integer, so the parser converts the value and non-numeric input fails at parse
     * time.
     */
    public static final Share LIMIT_O = Factory.share()
            .add(Factory.option(EnrichOptionsEnum.LIMIT)
                    .dataType(Integer.class)
                    .abbrevs("limit")
                    .build())
            .build();

    /**
     * Required, so report always receives an output target.
     */
    public static final Share OUTPUT_O = Factory.share()
            .add(Factory.option(EnrichOptionsEnum.OUTPUT)
                    .dataType(String.class)
                    .abbrevs("output")
                    .required()
                    .build())
            .build();
}
