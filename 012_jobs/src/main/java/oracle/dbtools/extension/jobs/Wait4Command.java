/*
 * Defines the WAIT4 command, also accepted as W4, which takes a list of task names and an integer
 * DELAY option. Before each command, beginEvent initializes JobsProcessor with the session
 * context. handleEvent then passes the parsed names and delay to JobsProcessor.wait4. The
 * remaining overrides report the extension's name, description and version.
 */
package oracle.dbtools.extension.jobs;

import java.sql.Connection;
import java.util.List;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.extension.jobs.completers.JobNameCompleter;
import oracle.dbtools.raptor.backgroundTask.jobs.JobsProcessor;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.StringList;

/**
 * Waits for task(s) to finish.
 */
public class Wait4Command extends ParsedCommandListener implements SQLCLService {

  /**
   * These ids name the command type, its task-name parameter and its delay option. handleEvent
   * matches the parsed type's id against WAIT4.
   */
  public static enum Symbol implements Id {
    WAIT4,
    TASKNAMES,
    DELAY
  }
    
  @Override
  protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, final ParsedCommand parsedCommand) {
    final Id command = parsedCommand.getType().getId();
    
    if ( command == Symbol.WAIT4 ) {
      // The cast is unchecked because createType declares the parameter as a raw List, whose
      // values come from the StringList transformer.
      @SuppressWarnings("unchecked")
      List<String> tasks = (List<String>) parsedCommand.getParameterValue(Symbol.TASKNAMES);
      // createType declares 0 as the default value for DELAY.
      Integer delay = (Integer) parsedCommand.getOptionValue(Symbol.DELAY);
      JobsProcessor.wait4(tasks, delay);
    }

    // Returns true whatever the command id, including when nothing was run.
    return true;
  }

  @Override
  public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    JobsProcessor.init(ctx);
  }

  @Override
  public Class<? extends CommandListener> getCommandListener() {
    return getClass();
  }

  @Override
  public String getExtensionDescription() {
    return JobsMessages.getString("WAIT_DESC");
  }
  
  @Override
  public String getExtensionName() {
    return "Wait4";
  }
  
  @Override
  public String getExtensionVersion() {
    return JobsMessages.getString( "SQLclVersion.VERSION" );
  }

  @Override
  public String getDescription() {
    return JobsMessages.getString("WAIT_DESC");
  }

  /**
   * The grammar is WAIT4 or W4, then task names completed by JobNameCompleter and split into a
   * list, plus option DELAY or D taking an integer.
   */
  @Override
  protected Type createType() {
    return Factory
        .type(Symbol.WAIT4)
        .abbrevs("W4")
        .add(Factory.parameter(Symbol.TASKNAMES)
            .dataType(List.class)
            .completer(new JobNameCompleter())
            .transformer(new StringList())
            .build())
        .add(Factory.option(Symbol.DELAY)
            .abbrevs("D")
            .dataType( Integer.class )
            .defaultValue( 0 )
            .build())
        .build();
  }
  
}
