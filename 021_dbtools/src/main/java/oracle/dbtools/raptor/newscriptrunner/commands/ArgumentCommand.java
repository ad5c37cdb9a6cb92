/*
 * Implements the ARGUMENT command, which gives a numbered script argument a value only when it has
 * none yet. The public handleEvent strips continuation characters, checks that the command
 * matches, then passes to the parent listener. The protected overload works on the ParsedCommand
 * for the grammar that createType returns. It stores either the DEFAULT text or a value prompted
 * from the user in the context map, keyed by the argument number as a string.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptUtils;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.CommandPageAssemblers;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public class ArgumentCommand extends ParsedCommandListener {
    
    private static final String HELP_BUNDLE = "argument.Help";

    public ArgumentCommand() {
        super();      
    }
    
    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

        // To normalize the statement this code has to run before matches is called.
        normalizeContinuation(cmd);

        // Returning false tells the caller that this listener did not handle the command.
        if (!matches(cmd)) {
            return false;
        }

        return super.handleEvent(conn, ctx, cmd);
    }
    
    @Override
    protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
        // The cast relies on the grammar declaring ARG_NUM as a required Integer checked by
        // PositiveIntegerTransformer.
        Integer argNum = (Integer) parsedCommand.getParameterValue(ArgumentOptionsAll.Symbol.ARG_NUM);
        String action = (String) parsedCommand.getParameterValue(ArgumentOptionsAll.Symbol.ACTION);
        String actionVal = (String) parsedCommand.getParameterValue(ArgumentOptionsAll.Symbol.ACTION_VALUE);
        
        // The map key is the decimal text of the number, so ARGUMENT 3 uses key "3".
        String argNumStr = argNum.toString();

        // get the value for this argument from the map
        Map<String,String> map = ctx.getMap();
        // An existing entry wins: if the map has "1" set to "x", ARGUMENT 1 DEFAULT y leaves it as
        // "x", and no prompt is shown.
        if (map.containsKey(argNumStr)) {
            // already set, keep the existing value
            return true;
        }
        
        // Compared case-insensitively; StringEnum limits ACTION to these two words, and any other
        // value would leave the map unchanged.
        if ("default".equalsIgnoreCase(action)) {
            map.put(argNumStr, actionVal);
        }
        else if ("prompt".equalsIgnoreCase(action)) {
            // The ACTION_VALUE text is passed to the prompt provider, and its answer becomes the
            // argument's value.
            String val = ctx.getSubstitutionFieldProvider().getPromptedField(ctx,actionVal,false);
            map.put(argNumStr, val);
        }

        // Reports the command as handled whether a value was stored or an existing one was kept.
        return true;
    }

    @Override
    protected Type createType() {
        return ArgumentOptionsAll.getCommandType();
    }
    
    @Override
    public boolean needsConnection() {
        // Can run without a database connection.
        return false;
    }

    @Override
    public String getDescription() {
        return Messages.getString("ARGUMENT_COMMAND_DESCRIPTION");
    }

    @Override
    public Optional<String> getHelp(ScriptRunnerContext ctx, String str) {
        HelpPages pages = createHelpPages(ctx, createType());
        return pages.get(str);
    }

    @Override
    public boolean isSqlPlus() {
        return false;
    }
    
    @Override
    protected HelpPages createHelpPages(ScriptRunnerContext plusContext, Type command) {
        return new HelpPagesBuilder(plusContext.getEnvironment())
            .enableColorCode(plusContext.isCommandLine())
            .addHelpContainerFor(this, HELP_BUNDLE)
            .addPages(new CommandPageAssemblers(command))
            .build();
    }
    
    /**
     * Runs first so that matches sees the SQL with continuation characters removed; commands
     * already marked with STRIPPED_CONTINUATION are left as they are.
     */
    private void normalizeContinuation(ISQLCommand cmd) {
        // skip if continuation characters were already stripped
        if (cmd.getProperty("STRIPPED_CONTINUATION") == null) {
            cmd.setSql(ScriptUtils.checkforContinuationChars(cmd.getSql()));
        }
    }
}
