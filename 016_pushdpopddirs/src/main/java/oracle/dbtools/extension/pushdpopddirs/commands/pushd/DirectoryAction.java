/*
 * Runs the `pushd` step once the parser has captured a path argument, and uses the shared
 * DirectoryManager stack. A `+N` or `_N` argument moves within the stack through navigateStack.
 * Any other argument is treated as a filesystem path. With -n, the validated path goes into second
 * position and the working directory stays the same. Without -n, the path is checked, the
 * directory is changed and the new directory is pushed. In both path cases an empty stack is first
 * seeded with the current _PWD, and the stack is printed after a successful change.
 */
package oracle.dbtools.extension.pushdpopddirs.commands.pushd;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Deque;
import java.util.Optional;
import java.util.function.BiConsumer;

import oracle.dbtools.extension.pushdpopddirs.commands.Messages;
import oracle.dbtools.extension.pushdpopddirs.service.DirectoryManager;
import oracle.dbtools.extension.pushdpopddirs.utils.FileUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Node;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;

// Handles directory navigation logic for the `pushd` command.
// Manages pushing directories to the stack, handling `+` or `_` symbols, and validating paths.
public class DirectoryAction implements BiConsumer<ScriptRunnerContext, ParsedCommand> {

    /**
     * Raw directory-path text from the parsed node; it may start with + or _ to address a stack
     * entry instead of a filesystem path.
     */
    private final String parameter;

    /**
     * The grammar's reference to DIRECTORY_RULE builds this object when a path argument is parsed;
     * only the node value is kept, and the context and environment are not used.
     */
    public DirectoryAction(Node node, TransformContext context, Environment environment) {
        this.parameter = (String) node.getValue();
    }

    @Override
    public void accept(ScriptRunnerContext ctx, ParsedCommand parsedCmd) {
        DirectoryManager directoryManager = ctx.getService(DirectoryManager.class);
        // Special case: Handle `+` and `_` symbols (e.g., pushd +1, pushd _1)
        if (isSpecialSymbolPath(parameter)) {
            handleSpecialSymbolPath(directoryManager, ctx, parameter);
        } else {
            String directoryPath = parameter;
            boolean isNFlagSet = parsedCmd.isFlagSet(PushdCommand.Symbol.N);
            // When pushd stack is empty, add current directory first
            if (isDirectoriesEmpty(directoryManager)) {
                String pwd = getPwd(ctx);
                directoryManager.pushDirectory(pwd);
            }
            // -n inserts below the top so the top still matches the working directory; an invalid
            // path inserts nothing, but the stack is still printed.
            if (isNFlagSet) {
                try {
                    Optional<Path> path = FileUtils.validatePath(ctx, directoryPath);

                    path.ifPresent(p -> directoryManager.pushInSecondPosition(p.toString()));
                    // Print directories
                    directoryManager.printDirectories(ctx, directoryManager.getDirectories());
                } catch (IOException e) {
                    // Validation failures arrive as IOException, and their message is shown
                    // unchanged.
                    ctx.writeln(e.getMessage());
                }
            } else {
                handleRegularDirectory(directoryManager, ctx, directoryPath);
            }
        }
    }

    public boolean isSpecialSymbolPath(String directoryPath) {
        // Only the first character is tested, so a name like +tmp also lands here and is then
        // rejected by the digit check.
        return directoryPath.startsWith("+") || directoryPath.startsWith("_");
    }

    private void handleSpecialSymbolPath(DirectoryManager directoryManager, ScriptRunnerContext ctx, String directoryPath) {
        String navigationSign = directoryPath.substring(0, 1); // Extract the symbol (+ or _)
        String navigationValue = directoryPath.substring(1); // Extract the numeric part

        // For example "_3" splits into sign "_" and value "3"; an empty remainder, as in a bare
        // "+", also passes because allMatch is true on an empty stream.
        if (isNumber(navigationValue)) {
            if (navigationSign.equals("+")) {
                // The whole parameter, sign included, is handed to navigateStack; + selects
                // pushPlus and _ selects pushMinest.
                directoryManager.navigateStack(ctx, directoryManager, directoryPath, directoryManager::pushPlus);
            } else if (navigationSign.equals("_")) {
                directoryManager.navigateStack(ctx, directoryManager, directoryPath, directoryManager::pushMinest);
            }
        } else {
            ctx.writeln(Messages.getString("PUSHD_PARAMETER_NOT_RECOGNIZED"));
        }
    }

    private boolean isNumber(String navigationValue) {
        return navigationValue.chars().allMatch(Character::isDigit);
    }

    private void handleRegularDirectory(DirectoryManager directoryManager, ScriptRunnerContext ctx, String directoryPath) {
        try {
            // The checks run in order: validity, then read and execute permission, then the actual
            // change. Any failure returns before the push, leaving the stack untouched.
            Optional<Path> validatedPath = FileUtils.validatePath(ctx, directoryPath);
            if (validatedPath.isEmpty()) {
                ctx.writeln(Messages.getString("DIRS_DIRECTORY_INVALID"));
                return;
            }

            Path newDir = validatedPath.get();
            if (!Files.isReadable(newDir) || !Files.isExecutable(newDir)) {
                ctx.writeln(MessageFormat.format(Messages.getString("POPD_PERMISSION_DENIED_NAVIGATE"), newDir.toString()));
                return;
            }

            Path changedDir = FileUtils.changeDirectory(ctx, directoryPath);
            if (changedDir == null) {
                ctx.writeln(Messages.getString("DIRS_DIRECTORY_NOT_FOUND"));
                return;
            }

            // The directory is pushed only after a successful change, so the stack top equals the
            // new working directory.
            directoryManager.pushDirectory(changedDir.toString());

            // Print directories
            directoryManager.printDirectories(ctx, directoryManager.getDirectories());
        } catch (NullPointerException e) {
            ctx.writeln(Messages.getString("DIRS_UNEXPECTED_ERROR") + e.getMessage());
        } catch (IOException e) {
             ctx.writeln(e.getMessage());
        }
    }

    private boolean isDirectoriesEmpty(DirectoryManager directoryManager) {
        Deque<String> directories = directoryManager.getDirectories();
        return directories.isEmpty();
    }

    private String getPwd(ScriptRunnerContext ctx) {
        // Reads the _PWD variable from the context map as the current working directory.
        return Paths.get((String) ctx.getMap().get(ScriptRunnerContext.SqlplusVariable._PWD.toString())).toString();
    }

}
