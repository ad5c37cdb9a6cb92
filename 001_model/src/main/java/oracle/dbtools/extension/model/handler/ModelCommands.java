/*
 * Names the model command and its subcommands, showing underscores in the inherited name as
 * hyphens and mapping hyphens back to underscores in the help id.
 */
package oracle.dbtools.extension.model.handler;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

public enum ModelCommands implements Id {

    MODEL,CONFIG, INGEST, CHAT_MODEL, EMBEDDING_MODEL, DELETE;

    @Override
    public String getName() {
        return Id.super.getName().replace("_","-");
    }

    @Override
    public String getHelpId() {
        return Id.super.getHelpId().replace("-","_");
    }

}
