package oracle.dbtools.raptor.newscriptrunner.util.command;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.Connected;
import oracle.dbtools.raptor.newscriptrunner.commands.Messages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.CommandPageAssemblers;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parser;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/**
 * ParsedCommandListener that uses ParsedCommand to handle commands
 */
public abstract class ParsedCommandListener extends CommandListener implements IHelp, Connected {

    /**
     * Template method for handling commands that use the new command parser
     * Subclasses should override handleEvent(Connection, ScriptRunnerContext, ISQLCommand,
     * ParsedCommand).
     */
    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // Returning false lets other listeners try this command.
        if (!matches(cmd)) {
            return false;
        }

        List<String> errors = new ArrayList<String>();
        Optional<ParsedCommand> optParsedCommand = parseCommand(conn, ctx, cmd, errors::add);

        // Parsing failed: report the errors and treat the command as handled
        if (!optParsedCommand.isPresent()) {
            handleParserErrors(conn, ctx, cmd, errors);
            return true;
        }

        ParsedCommand parsedCommand = optParsedCommand.get();
        // Parameters are stored before the subclass runs, so the subclass can read them from the
        // context.
        loadParams(ctx, parsedCommand);
        return handleEvent(conn, ctx, cmd, parsedCommand);
    }

    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // Nothing to do
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // Nothing to do
    }

    @Override
    public Type getParserType() {
        return createType();
    }

    protected abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand);

    /**
     * Creates the grammar definition for this command Subclasses must implement this method to
     * define the command-specific grammar
     */
    protected abstract Type createType();

    /**
     * Override if the returned option parameter values need to be saved.
     * 
     * @return the parameter
     */
    protected String getParameterSetName() {
        return null;
    }

    /**
     * Parses the command Subclasses can override this to customize parsing behavior
     */
    protected Optional<ParsedCommand> parseCommand(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, Consumer<String> errorConsumer) {
        Type type = createType();
        // A fresh grammar and parser are built for every command.
        Parser parser = new Parser(type, ctx.getEnvironment());
        return parser.parse(adjustCmdSql(cmd.getSql()), errorConsumer);
    }

    protected String adjustCmdSql(String cmdSql) {
        return cmdSql;
    }

    protected void loadParams(ScriptRunnerContext ctx, ParsedCommand parsedCommand) {
        if (getParameterSetName() != null) {
            for (Option<?> option : parsedCommand.getType().getOptions()) {
                // Every option of the type is stored, unset ones included, under its lower-cased
                // name.
                ctx.getParameterInstance().putParameter(getParameterSetName(), option.getName().toLowerCase(), parsedCommand.getOptionValue(option.getId()));
            }
        }
    }

    /**
     * Write errors and suggestions message to ctx
     * 
     * @param conn     the connection
     * @param ctx      the context
     * @param cmd      the command
     * @param errors   the error
     */
    protected void handleParserErrors(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, List<String> errors) {
        // With no collected errors nothing is printed, not even the help hint.
        if (errors != null && !errors.isEmpty()) {
            // Print parser errors
            errors.forEach(ctx::writeln);

            StringBuilder baseHelpPath = new StringBuilder(getCommand().toUpperCase());
            // For a command like "X SUB ..." this yields "X SUB", so the hint points at the
            // sub-command's help page.
            String helpPath = handleHelpPath(cmd, createType(), baseHelpPath);

            // Print help suggestion message
            String helpMessage = MessageFormat.format(Messages.getString("HELP_SUGGESTION"), (helpPath.isEmpty() ? getCommand().toUpperCase() : helpPath));
            ctx.writeln(System.lineSeparator() + helpMessage);
        }
    }

    /**
     * Walks the nested types whose names appear in the command text and appends them to the
     * helpPath.
     * 
     * @param cmd      cmd the command
     * @param myType   type the object
     * @param helpPath the string
     * @return the helpPath
     */
    private String handleHelpPath(ISQLCommand cmd, Type myType, StringBuilder helpPath) {
        if (!myType.getNestedTypes().isEmpty()) {
            for (Type type : myType.getNestedTypes()) {
                // The nested name may appear anywhere in the text, so the first nested type in
                // declaration order whose name occurs wins.
                if (cmd.getSql().toUpperCase().startsWith(createType().getName().toUpperCase())
                        && cmd.getSql().toUpperCase().contains(type.getName().toUpperCase())) {
                    helpPath.append(' ').append(type.getName().toUpperCase());
                    if (!type.getNestedTypes().isEmpty())
                        handleHelpPath(cmd, type, helpPath);
                    return helpPath.toString();
                }
            }
        }
        return helpPath.toString();
    }

    protected HelpPages createHelpPages(ScriptRunnerContext ctx, Type type) {
        // Assumes the linesize property is set to an integer; otherwise this throws.
        int lineSize = Integer.parseInt(ctx.getProperty("linesize").toString());
        HelpPagesBuilder helpPages = new HelpPagesBuilder(ctx.getEnvironment()).lineSize(lineSize).enableColorCode(ctx.isCommandLine()).addHelpContainerFor(this)
                .addPages(new CommandPageAssemblers(type));
        return helpPages.build();
    }

    /**
     * Checks if this listener can handle the given command
     */
    protected boolean matches(ISQLCommand cmd) {
        Type type = createType();
        // The text is upper-cased before lexing, so only the first token is compared, against the
        // upper-cased name and synonyms.
        String cmdString = cmd.getSql().toUpperCase().trim();
        List<LexerToken> tokens = Lexer.parse(cmdString);
        if (tokens.isEmpty()) {
            return false;
        }
        if (tokens.get(0).content.equals(type.getName().toUpperCase())) {
            return true;
        }
        for (String abbr : type.getSynonyms().get()) {
            if (tokens.get(0).content.equals(abbr.toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The command help is being given for
     */
    @Override
    public String getCommand() {
        return createType().getName();
    }

    @Override
    public Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath) {
        return createHelpPages(ctx, createType()).get(pagePath);
    }

    @Override
    public boolean isSqlPlus() {
        return false;
    }

    @Override
    public boolean needsConnection() {
        return true;
    }

}
