/*
 * Defines the JOBS command, abbreviated JB, with CANCEL, LOGS and DELETE subcommands that act on
 * background jobs. createType assembles the syntax tree. handleEvent uses the id of the parsed
 * type to choose one call among JobsUtil.list, cancel, delete, showLogs and deleteLogs. It passes
 * along the ID and TASKNAME option values and, for DELETE, the ALL and FINISHED flags. beginEvent
 * initialises JobsProcessor with the script context, and the naming and description methods read
 * JobsMessages.
 */
package oracle.dbtools.extension.jobs;

import java.sql.Connection;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.extension.jobs.completers.JobIdCompleter;
import oracle.dbtools.extension.jobs.completers.JobNameCompleter;
import oracle.dbtools.raptor.backgroundTask.jobs.JobsProcessor;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public class JobsCommand extends ParsedCommandListener implements SQLCLService {
    public static enum Symbol implements Id {
        JOBS, ID, TASKNAME, START, WAIT4, CANCEL, LOGS, DELETE, DELETE_LOGS, ALL, FINISHED
    }

    protected Type createType() {
        // The id and taskname Option objects are built once and added both to the top-level type
        // and to each of CANCEL, LOGS and DELETE. As a result, every level accepts the same ID
        // option, typed Integer, and the same TASKNAME option, completed from job names.
        Option<Integer> id = Factory
                .option(Symbol.ID)
                .abbrevs("I")
                .dataType(Integer.class)
                .completer(new JobIdCompleter())
                .build();
        Option<String> taskname = Factory
                .option(Symbol.TASKNAME)
                .completer(new JobNameCompleter())
                .abbrevs("TN")
                .build();
        Type cancel = Factory
                .type(Symbol.CANCEL)
                .abbrevs("C")
                .add(id)
                .add(taskname)
                .build();
        // LOGS carries a nested type with id DELETE_LOGS but displayed name DELETE and
        // abbreviation D. Under LOGS that word reaches DELETE_LOGS, while directly under JOBS it
        // reaches the DELETE type, which also uses D.
        Type logs = Factory
                .type(Symbol.LOGS)
                .abbrevs("L")
                .add(id)
                .add(taskname)
                .add(Factory
                        .type(Symbol.DELETE_LOGS)
                        .name("DELETE")
                        .abbrevs("D")
                        .build())
                .build();
        // ALL and FINISHED are flags without a value; handleEvent reads them with isFlagSet rather
        // than getOptionValue.
        Type delete = Factory
                .type(Symbol.DELETE)
                .abbrevs("D")
                .add(id)
                .add(taskname)
                .add(Factory.option(Symbol.ALL).abbrevs("A").flag().build())
                .add(Factory.option(Symbol.FINISHED).abbrevs("F").flag().build())
                .build();
        return Factory
                .type(Symbol.JOBS)
                .abbrevs("JB")
                .add(id)
                .add(taskname)
                .add(cancel)
                .add(logs)
                .add(delete)
                .build();
    }

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
            ParsedCommand parsedCommand) {
        Id command = parsedCommand.getType().getId();
        // At most one branch runs per event, chosen by the id of the parsed type; the DELETE_LOGS
        // branch passes only the context.
        if (command == Symbol.JOBS) {
            JobsUtil.list(ctx, (Integer) parsedCommand.getOptionValue(Symbol.ID),
                    (String) parsedCommand.getOptionValue(Symbol.TASKNAME));
        } else if (command == Symbol.CANCEL) {
            JobsUtil.cancel(ctx, (Integer) parsedCommand.getOptionValue(Symbol.ID),
                    (String) parsedCommand.getOptionValue(Symbol.TASKNAME));
        } else if (command == Symbol.DELETE) {
            JobsUtil.delete(ctx, (Integer) parsedCommand.getOptionValue(Symbol.ID),
                    (String) parsedCommand.getOptionValue(Symbol.TASKNAME), parsedCommand.isFlagSet(Symbol.ALL),
                    parsedCommand.isFlagSet(Symbol.FINISHED));
        } else if (command == Symbol.LOGS) {
            JobsUtil.showLogs(ctx, (Integer) parsedCommand.getOptionValue(Symbol.ID),
                    (String) parsedCommand.getOptionValue(Symbol.TASKNAME));
        } else if (command == Symbol.DELETE_LOGS) {
            JobsUtil.deleteLogs(ctx);
        }
        // True is returned whether or not any id matched.
        return true;
    }

    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // Each command event begins by handing the current context to JobsProcessor.init.
        JobsProcessor.init(ctx);
    }

    @Override
    public Class<? extends CommandListener> getCommandListener() {
        return this.getClass();
    }

    @Override
    public String getExtensionDescription() {
        return JobsMessages.getString("JOBS_DESC");
    }

    @Override
    public String getExtensionName() {
        return "Jobs";
    }

    @Override
    public String getExtensionVersion() {
        return JobsMessages.getString("SQLclVersion.VERSION");
    }

    @Override
    public String getDescription() {
        return JobsMessages.getString("JOBS_DESC");
    }
}
