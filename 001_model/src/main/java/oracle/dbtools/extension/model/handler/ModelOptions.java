/*
 * Defines the options parsed by the model commands: their long names from the Options enum, short
 * abbreviations, data types, completers, transformers, defaults and whether they are required.
 * ModelType attaches these shared static instances to the command tree, so one option object can
 * serve several subcommands.
 */
package oracle.dbtools.extension.model.handler;

import com.oracle.bmc.generativeai.model.ModelCapability;

import java.util.List;

import oracle.dbtools.extension.model.completers.ModelNameCompleter;
import oracle.dbtools.extension.model.completers.TargetTableCompleter;
import oracle.dbtools.net.commands.completers.CompartmentCompleter;
import oracle.dbtools.net.commands.completers.CompartmentTransformer;
import oracle.dbtools.raptor.newscriptrunner.util.completer.FileCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.OptionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Share;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.StringEnum;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.ToUpperCase;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.number.PositiveIntegerTransformer;

public class ModelOptions {
    // command abbreviations
    public static final String MODEL_S = "model";
    public static final String CONFIG_S = "cfg";
    public static final String INGEST_S = "igt";
    public static final String DELETE_S = "dlt";
    // config subcommand abbreviations
    public static final String CHAT_MODEL_S = "cm";
    public static final String EMBEDDING_MODEL_S = "em";
    // option abbreviations
    public static final String PATH_S = "fp";
    /**
     * PATH_S and FILE_PATH_S hold the same text "fp"; PATH_O is attached only to ingest and
     * FILE_PATH_O only to delete, so each command sees just one option with that abbreviation.
     */
    public static final String FILE_PATH_S = "fp";
    public static final String TABLE_S = "tb";
    public static final String MODEL_NAME_S = "mn";
    public static final String COMPARTMENT_ID_S = "ci";
    public static final String SERVING_TYPE_S = "st";
    public static final String CONFIG_PATH_S = "ocp";
    public static final String LIST_S = "ls";
    public static final String DEBUG_S = "de";
    public static final String VERBOSE_S = "v";
    public static final String THREADS_S = "th";

    // paths
    public static final Option<String> PATH_O = Factory.option(Options.PATH).abbrevs(FILE_PATH_S)
            .dataType(String.class).completer(new FileCompleter()).required().build();

    public static final Option<String> FILE_PATH_O = Factory.option(Options.FILE_PATH).abbrevs(PATH_S)
            .dataType(String.class).completer(new FileCompleter()).required().build();

    /**
     * Required for both ingest and delete; completion draws candidates from TargetTableCompleter.
     */
    public static final Option<String> TABLE_O = Factory.option(Options.TABLE).abbrevs(TABLE_S)
            .dataType(String.class).completer(new TargetTableCompleter()).required().build();

    /**
     * Optional for ingest; when omitted the value is 4, and a given value goes through
     * PositiveIntegerTransformer.
     */
    public static final Option<Integer> THREADS_O = Factory.option(Options.THREADS).abbrevs(THREADS_S)
            .dataType(Integer.class).defaultValue(4).transformer(new PositiveIntegerTransformer()).build();

    // model names
    public static final Option<String> CHAT_MODEL_NAME_O = Factory.option(Options.MODEL_NAME).abbrevs(MODEL_NAME_S)
            .completer(new ModelNameCompleter(List.of(ModelCapability.Chat, ModelCapability.TextGeneration)))
            .dataType(String.class).required().build();

    /**
     * Shares the MODEL_NAME id and "mn" abbreviation with CHAT_MODEL_NAME_O; the two live under
     * different config subcommands, and only the completer differs, offering models with the
     * TextEmbeddings capability instead of Chat or TextGeneration.
     */
    public static final Option<String> EMBEDDING_MODEL_NAME_O = Factory.option(Options.MODEL_NAME).abbrevs(MODEL_NAME_S)
            .completer(new ModelNameCompleter(List.of(ModelCapability.TextEmbeddings)))
            .dataType(String.class).required().build();

    // chat and embedding models
    public static final Option<String> COMPARTMENT_ID_O = Factory.option(Options.COMPARTMENT_ID)
            .abbrevs(COMPARTMENT_ID_S)
            .dataType(String.class)
            .completer(CompartmentCompleter.ofDisplayNames())
            .transformer(CompartmentTransformer.create())
            .required()
            .build();

    /**
     * ToUpperCase is added ahead of StringEnum, whose two allowed values are written in upper
     * case; the option is required for both chat and embedding model configuration.
     */
    public static final Option<String> SERVING_TYPE_O = Factory.option(Options.SERVING_TYPE)
            .abbrevs(SERVING_TYPE_S)
            .dataType(String.class)
            .transformer(new ToUpperCase())
            .transformer(new StringEnum(true, "ON-DEMAND", "DEDICATED"))
            .required()
            .build();

    /**
     * A flag with no default, attached directly to the config command rather than to one of its
     * subcommands.
     */
    public static final Option<Boolean> LIST_O = Factory.option(Options.LIST).abbrevs(LIST_S).dataType(Boolean.class).flag().build();

    // debug and verbose
    public static final Share DEBUG_O = Factory.share().add(Factory.option(Options.DEBUG).abbrevs(DEBUG_S)
                                                    .dataType(Boolean.class).defaultValue(Boolean.FALSE).flag().build()).build();

    /**
     * DEBUG_O and VERBOSE_O each wrap a single flag defaulting to FALSE in a Share, which
     * ModelType adds with with() to every leaf command: chat-model, embedding-model, ingest and
     * delete.
     */
    public static final Share VERBOSE_O = Factory.share().add(Factory.option(Options.VERBOSE).abbrevs(VERBOSE_S)
                                                                  .dataType(Boolean.class).defaultValue(Boolean.FALSE).flag().build()).build();

    /**
     * Neither required nor defaulted; ModelUtils.resolveOciConfigPath maps a null or blank path to
     * the .oci/config file under the user's home directory.
     */
    public static final Option<String> CONFIG_PATH_O = Factory.option(Options.CONFIG_PATH)
            .abbrevs(CONFIG_PATH_S)
            .dataType(String.class)
            .completer(new FileCompleter())
            .build();

    /**
     * Ids of every option; as in ModelCommands, getName shows underscores as hyphens, so a
     * constant such as FILE_PATH gets a hyphenated long name, and getHelpId turns hyphens back
     * into underscores.
     */
    public enum Options implements Id {
        DEBUG,
        VERBOSE,
        PATH,
        FILE_PATH,
        TABLE,
        MODEL_NAME,
        COMPARTMENT_ID,
        SERVING_TYPE,
        CONFIG_PATH,
        LIST,
        THREADS;

        @Override
        public String getName() {
            return Id.super.getName().replace("_","-");
        }

        @Override
        public String getHelpId() {
            return Id.super.getHelpId().replace("-","_");
        }
    }
}
