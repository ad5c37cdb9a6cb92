/*
 * Generates DDL for a relational model loaded from a design and sends it to a file or to the
 * script runner output. The constructor keeps the output file, DDL config file and database site
 * options. generateDDL loads the model, optionally applies a DDL config, builds the script with
 * DDLFileMaker and routes the text.
 */
package oracle.dbtools.raptor.scriptrunner.commands.modeler;

import java.text.MessageFormat;
import java.util.Map;

import oracle.dbtools.crest.exports.ddl.DDLFileMaker;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.swingui.ddl.DDLConfig;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class ModelerDDLGenerator extends AbstractModelerGenerator {

  private String outputFileName;
  private String ddlConfigFileName;
  private String dbSiteName;

  public ModelerDDLGenerator(ScriptRunnerContext ctx, Map<String, String> arguments) {
    super(ctx, arguments);
    // Absent options stay null, which later selects console output or skips config loading.
    this.outputFileName = arguments.get("-OUTPUTFILE");
    this.ddlConfigFileName = arguments.get("-DDLCONFIGFILE");
    this.dbSiteName = arguments.get("-DBSITE");
  }

  public void generateDDL() {
    try {
      RelationalDesign relModel = loadRelationalModel(designFileName, relModelName, dbSiteName);
      if (relModel != null) {
        StorageDesign sd = relModel.getStorageDesign();

        // Both null and an empty name skip config loading, so generation uses the model's current
        // settings.
        if (ddlConfigFileName != null && !"".equalsIgnoreCase(ddlConfigFileName))
        {
          // Setting the properties into the widgets that are on disk.
          DDLConfig.loadConfig(ddlConfigFileName, relModel);
        }

        DDLFileMaker ddlFileMaker = new DDLFileMaker(relModel.getDesign());
        // The storage design must be set before generateDDLContent so storage clauses come from
        // it.
        ddlFileMaker.setStorageDesign(sd);
        ddlFileMaker.generateDDLContent();
        String content = ddlFileMaker.getContent();
        // With no output file the script goes to the context output, preceded by a newline.
        if(outputFileName != null) {
          saveLocalCopy(outputFileName, content);
        } else {
          ctx.write("\n");
          ctx.write(content);
        }
      } else {
        ctx.write(Messages.getString("RELATIONAL_MODEL_NOT_EXISTS"));
      }
    } catch (Exception e) {
      // Any failure, including a missing config or write error, is reported as a message instead
      // of being rethrown.
      ctx.write(MessageFormat.format(Messages.getString("MODELER_GENERIC_ERROR"), e.getMessage()));
    }
  }
}
