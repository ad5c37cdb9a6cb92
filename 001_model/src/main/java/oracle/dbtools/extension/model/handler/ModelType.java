/*
 * Builds the parser tree for the model command from the constants in ModelCommands and
 * ModelOptions; ModelCommand.createType returns this tree, and ModelCommand.handleEvent later
 * dispatches on the id of the matched type.
 */
package oracle.dbtools.extension.model.handler;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public class ModelType {
    public static Type getCommandType() {
        // The root MODEL ("model") holds three children: CONFIG ("cfg"), which carries the LIST
        // flag and the CHAT_MODEL ("cm") and EMBEDDING_MODEL ("em") subcommands; INGEST ("igt")
        // with path, table and threads; and DELETE ("dlt") with file path and table. Chat and
        // embedding share the same serving-type, compartment and config-path option objects and
        // differ only in the model-name option. A new tree is built on each call.
        return Factory.type(ModelCommands.MODEL).abbrevs(ModelOptions.MODEL_S).base()
                .add(Factory.type(ModelCommands.CONFIG).abbrevs(ModelOptions.CONFIG_S)
                        .add(Factory.type(ModelCommands.CHAT_MODEL).abbrevs(ModelOptions.CHAT_MODEL_S)
                                .add(ModelOptions.CHAT_MODEL_NAME_O)
                                .add(ModelOptions.SERVING_TYPE_O)
                                .add(ModelOptions.COMPARTMENT_ID_O)
                                .add(ModelOptions.CONFIG_PATH_O)
                                .with(ModelOptions.DEBUG_O)
                                .with(ModelOptions.VERBOSE_O)
                                .build())
                        .add(Factory.type(ModelCommands.EMBEDDING_MODEL).abbrevs(ModelOptions.EMBEDDING_MODEL_S)
                                .add(ModelOptions.EMBEDDING_MODEL_NAME_O)
                                .add(ModelOptions.SERVING_TYPE_O)
                                .add(ModelOptions.COMPARTMENT_ID_O)
                                .add(ModelOptions.CONFIG_PATH_O)
                                .with(ModelOptions.DEBUG_O)
                                .with(ModelOptions.VERBOSE_O)
                                .build())
                        .add(ModelOptions.LIST_O)
                        .build())
                .add(Factory.type(ModelCommands.INGEST).abbrevs(ModelOptions.INGEST_S)
                        .add(ModelOptions.PATH_O)
                        .add(ModelOptions.TABLE_O)
                        .add(ModelOptions.THREADS_O)
                        .with(ModelOptions.DEBUG_O)
                        .with(ModelOptions.VERBOSE_O)
                        .build())
                .add(Factory.type(ModelCommands.DELETE).abbrevs(ModelOptions.DELETE_S)
                        .add(ModelOptions.FILE_PATH_O)
                        .add(ModelOptions.TABLE_O)
                        .with(ModelOptions.DEBUG_O)
                        .with(ModelOptions.VERBOSE_O)
                        .build())
                .build();
    }
}
