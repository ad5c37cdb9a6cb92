/*
 * Defines a BACKGROUND command, abbreviated bg, that hands command text to JobsProcessor to run as
 * a job and then prints the new job's id. createType builds the syntax: a WAIT4 list of job names,
 * a TASKNAME, and a grammar whose START rule yields the command text as a String through
 * commandSpec. handleEvent reads those three parsed values and passes them to JobsProcessor.run. A
 * RuntimeException from that call is reported by printing its message instead of propagating. The
 * remaining methods supply the extension's name, version and descriptions from JobsMessages.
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
import oracle.dbtools.raptor.newscriptrunner.util.parser.Node;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.StringList;

public class BackgroundCommand extends ParsedCommandListener implements SQLCLService {
    /**
     * Identifiers for the command type, its grammar rule and its two options; handleEvent compares
     * with BACKGROUND by reference, which is exact for enum constants.
     */
    public static enum Symbol implements Id {
        BACKGROUND, START, TASKNAME, WAIT4
    }

    protected Type createType() {
        // WAIT4 (W4) is parsed into a List through the StringList transformer, which is why
        // handleEvent can cast it to List<String>. Both options complete from JobNameCompleter,
        // and the grammar's value defaults to the empty string.
        return Factory
                .type(Symbol.BACKGROUND)
                .abbrevs("bg")
                .add(Factory
                        .option(Symbol.WAIT4)
                        .abbrevs("W4")
                        .dataType(List.class)
                        .completer(new JobNameCompleter())
                        .transformer(new StringList())
                        .build())
                .add(Factory
                        .option(Symbol.TASKNAME)
                        .completer(new JobNameCompleter())
                        .abbrevs("TN")
                        .build())
                .set(Factory
                        .grammar()
                        .dataType(String.class)
                        .defaultValue("")
                        .add(Factory
                                .rule(Symbol.START)
                                .eq(Factory.seq(
                                        (childNodes, context, environment) -> commandSpec(childNodes, context,
                                                environment),
                                        Factory.literal("commandspec"))).helpId())
                        .build())
                .build();
    }

    /**
     * Transformer for the START rule: the rule's value is the value of its first child node, cast
     * to String. get(0) throws if the node list is empty.
     */
    private String commandSpec(List<Node> childNodes, TransformContext context, Environment environment) {
        return (String) childNodes.get(0).getValue();
    }

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
            ParsedCommand parsedCommand) {
        Id command = parsedCommand.getType().getId();
        if (command == Symbol.BACKGROUND) {
            try {
                // The grammar value is the command to run, TASKNAME names the job, and WAIT4
                // carries the listed job names; the returned Job's id is formatted into the
                // Jobs.Run.Started message.
                JobsProcessor.Job job = JobsProcessor.run(ctx, conn, cmd,
                        (String) parsedCommand.getGrammarValue(),
                        (String) parsedCommand.getOptionValue(Symbol.TASKNAME),
                        (List<String>) parsedCommand.getOptionValue(Symbol.WAIT4));
                ctx.writeln(JobsMessages.format("Jobs.Run.Started", job.getId()));
            } catch (RuntimeException e) {
                ctx.writeln(e.getMessage());
            }
        }
        // True is returned on every path, including ids other than BACKGROUND and a failed run.
        return true;
    }

    @Override
    public Class<? extends CommandListener> getCommandListener() {
        return this.getClass();
    }

    @Override
    public String getExtensionDescription() {
        return JobsMessages.getString("BACKGROUND_DESC");
    }

    @Override
    public String getExtensionName() {
        return "Background";
    }

    @Override
    public String getExtensionVersion() {
        return JobsMessages.getString("SQLclVersion.VERSION");
    }

    @Override
    public String getDescription() {
        return JobsMessages.getString("BACKGROUND_DESC");
    }
}
