/*
 * Implements the `pushd` command for the script runner. handleEvent first claims lines whose first
 * word is pushd and rewrites `-N` to `_N`. It then parses the line with the grammar from
 * createType. What comes next depends on the flags and on whether a path was given: -s pushes the
 * active script's directory, a path is handled by DirectoryAction, and a bare pushd navigates the
 * stack with +1. The help pages are built from the same grammar.
 */
package oracle.dbtools.extension.pushdpopddirs.commands.pushd;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.extension.pushdpopddirs.commands.Messages;
import oracle.dbtools.extension.pushdpopddirs.service.DirectoryManager;
import oracle.dbtools.extension.pushdpopddirs.utils.ScriptDirectoryResolver;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.CommandPageAssemblers;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parser;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

// Command `pushd` saves the current working directory to a stack.
public class PushdCommand extends CommandListener implements IHelp {
    /**
     * Keyword used for matching via getCommand and, through its length, for locating the argument
     * in handleMinusCase.
     */
    private final String PUSHD_CMD = "PUSHD";

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // Returning false declines the line. Every matched line returns true even when parsing
        // fails, since the parser reports its errors through ctx.writeln.
        if (!matches(cmd.getSql())) {
            return false;
        }

        // The rewrite happens before parsing, so the argument reaches the grammar as _N rather
        // than as text starting with a minus.
        String command = handleMinusCase(cmd);

        Type type = getParserType();
        Parser parser = new Parser(type, ctx.getEnvironment());
        Optional<ParsedCommand> parsedCommand = parser.parse(command, ctx::writeln);
        if (parsedCommand.isPresent()) {

            // Holds the DirectoryAction built by the grammar when a path argument was given, and
            // null otherwise.
            BiConsumer<ScriptRunnerContext, ParsedCommand> biConsumer = parsedCommand.get().getGrammarValue();
            boolean isFlagSet = parsedCommand.get().isFlagSet(Symbol.N);

            boolean isScriptFlagSet = parsedCommand.get().isFlagSet(Symbol.S);
            // -s is accepted only on its own; combined with -n or with a path it is rejected.
            if (isScriptFlagSet) {
                if (!isFlagSet && Objects.isNull(biConsumer)) {
                    handleScriptDirectory(ctx);
                } else {
                    ctx.writeln(Messages.getString("COMMAND_NOT_SUPPORTED"));
                }
            } else if (!Objects.isNull(biConsumer)) {
                biConsumer.accept(ctx, parsedCommand.get());
            } else if (!isFlagSet) {
                DirectoryManager directoryManager = ctx.getService(DirectoryManager.class);
                //pushd command without argument exchanges top two dirs.
                String navigateToFirstPositionParam = "+1";
                directoryManager.navigateStack(ctx, directoryManager, "+1", directoryManager::pushPlus);
            } else {
                ctx.writeln(Messages.getString("COMMAND_NOT_SUPPORTED"));
                ctx.writeln("Command not supported");
            }
        }
        return true;
    }

    private void handleScriptDirectory(ScriptRunnerContext ctx) {
        // Needs an active local script: a missing or blank source ref, or an http or ftp one,
        // stops early with a message.
        String sourceRef = ctx.getSourceRef();
        if (sourceRef == null || sourceRef.isBlank()) {
            ctx.writeln(Messages.getString("PUSHD_NO_ACTIVE_SCRIPT_DIRECTORY"));
            return;
        }

        if (FileUtils.startsWithHttpOrFtp(sourceRef)) {
            ctx.writeln(Messages.getString("PUSHD_SCRIPT_DIRECTORY_NOT_LOCAL"));
            return;
        }

        try {
            Optional<Path> scriptDirectory = ScriptDirectoryResolver.getActiveLocalScriptDirectory(ctx);
            if (scriptDirectory.isEmpty()) {
                ctx.writeln(Messages.getString("PUSHD_NO_ACTIVE_SCRIPT_DIRECTORY"));
                return;
            }

            Path newDir = scriptDirectory.get();
            if (!Files.isReadable(newDir) || !Files.isExecutable(newDir)) {
                ctx.writeln(MessageFormat.format(Messages.getString("POPD_PERMISSION_DENIED_NAVIGATE"), newDir.toString()));
                return;
            }

            DirectoryManager directoryManager = ctx.getService(DirectoryManager.class);
            // As with a path argument, an empty stack is first seeded with the current _PWD so the
            // starting directory stays on the stack.
            if (directoryManager.getDirectories().isEmpty()) {
                directoryManager.pushDirectory(getPwd(ctx));
            }

            // Uses the extension's FileUtils, not the common one imported above; a null result
            // means the change failed, and nothing is pushed.
            Path changedDir = oracle.dbtools.extension.pushdpopddirs.utils.FileUtils.changeDirectory(ctx,
                    newDir.toString());
            if (changedDir == null) {
                ctx.writeln(Messages.getString("DIRS_DIRECTORY_INVALID"));
                return;
            }

            directoryManager.pushDirectory(changedDir.toString());
            directoryManager.printDirectories(ctx, directoryManager.getDirectories());
        } catch (IOException e) {
            // Any IOException while resolving or changing directory is reported as an invalid
            // directory rather than with its own message.
            ctx.writeln(Messages.getString("DIRS_DIRECTORY_INVALID"));
        }
    }

    // Handles the case when minus sign follows the pushd command e.g. pushd -1, the resulting command should be pushd _1
    private String handleMinusCase(ISQLCommand command) {
        // For "pushd -2" the trimmed length 8 exceeds 5, the text from index 6 is "-2", and the
        // digit check passes, so the SQL becomes "pushd _2". Index 6 assumes one character after
        // the five-letter keyword, and "pushd -x" is left unchanged.
        String trimmedCmd = command.getSql().trim();
        if (trimmedCmd.length() > PUSHD_CMD.length()) {
            int firstSpaceIndex = 6;
            String cmdParam = trimmedCmd.substring(firstSpaceIndex).trim();
            if (cmdParam.startsWith("-")) {
                int minusIndex = 1;
                if (cmdParam.substring(minusIndex).chars().allMatch(Character::isDigit)) {
                    command.setSql("pushd _" + cmdParam.substring(minusIndex));
                }
            }
        }
        // Returns the possibly rewritten SQL, which also stays stored on the command.
        return command.getSql();
    }

    private String getPwd(ScriptRunnerContext ctx) {
        // Reads the _PWD variable from the context map as the current working directory.
        return Paths.get((String) ctx.getMap().get(ScriptRunnerContext.SqlplusVariable._PWD.toString())).toString();
    }

    /**
     * No work is done before or after the command; all handling happens in handleEvent.
     */
    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

    }

    @Override
    public Type getParserType() {
        // A new Type is built on each call.
        return createType();
    }

    @Override
    public String getCommand() {
        return PUSHD_CMD;
    }

    @Override
    public Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath) {
        // Help pages are rebuilt from a fresh Type for each request and looked up by page path.
        return createHelpPages(ctx, createType())
                .get(pagePath);
    }

    @Override
    public boolean isSqlPlus() {
        return false;
    }

    @Override
    public String getDescription() {
        return Messages.getString("EXTENSION_DESCRIPTION");
    }

    public Type createType() {
        // START_RULE optionally references DIRECTORY_RULE. When a path is present, the parser
        // builds a DirectoryAction from its node, and that becomes the grammar value read in
        // handleEvent. The path variable completes through DirectoryOnlyCompleter.
        var grammar = Factory.grammar()
                .dataType(BiConsumer.class)
                .add(Factory.rule(Symbol.START_RULE)
                        .helpId()
                        .eq(Factory.qmark(Factory.ref(
                                DirectoryAction::new, // Link to DirectoryAction constructor
                                Symbol.DIRECTORY_RULE))))
                .add(Factory.rule(Symbol.DIRECTORY_RULE)
                        .helpId()
                        .flattened()
                        .eq(Factory.var("directory-path", String.class)
                                .completer(new SemanticCompleter[]{new DirectoryOnlyCompleter()})))
                .build();

        // Adds -n and -s as boolean flags, queried through Symbol.N and Symbol.S.
        return Factory.type(Symbol.PUSHD)
                .add(Factory.option(Symbol.N).name("n").flag().build())
                .add(Factory.option(Symbol.S).name("s").flag().build())
                .set(grammar)
                .build();
    }

    private boolean matches(String line) {
        // "pushd" and "PUSHD /tmp" match, while "pushdx" does not. Only a space ends the first
        // word, so "pushd" followed by a tab with no later space does not match.
        String trimmed = line.trim();
        String command = getCommand();

        if (trimmed.equalsIgnoreCase(command)) {
            return true;
        }

        int firstSpace = trimmed.indexOf(" ");
        if (firstSpace > 0) {
            // The first word is cut from the trimmed line at the index of its first space.
            String firstWord = trimmed.substring(0, firstSpace);
            return firstWord.equalsIgnoreCase(command);
        }

        return false;
    }

    private HelpPages createHelpPages(ScriptRunnerContext ctx, Type type) {
        // Colour codes are enabled only when running on the command line.
        return new HelpPagesBuilder(ctx.getEnvironment())
                .enableColorCode(ctx.isCommandLine())
                .addHelpContainerFor(this)
                .addPages(new CommandPageAssemblers(type))
                .build();
    }

    /**
     * Ids for the grammar rules, the command type and the two flags.
     */
    public enum Symbol implements Id {
        START_RULE,
        PUSHD,
        DIRECTORY_RULE,
        N,
        S
    }
}
