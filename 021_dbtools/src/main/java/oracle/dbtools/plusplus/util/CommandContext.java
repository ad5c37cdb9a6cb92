// Stand-in for the maker's command context helper (oracle.dbtools.plusplus.util.CommandContext); kept in 021 because it wraps ScriptRunnerContext.
package oracle.dbtools.plusplus.util;

import java.util.Objects;
import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * What a command runs in: the script context and the command's class; messages for the user go
 * to the context's output, one per line.
 */
public final class CommandContext {
    private final ScriptRunnerContext context;
    private final Class<?> command;

    private CommandContext(ScriptRunnerContext context, Class<?> command) {
        // The context is required; a null one fails here rather than at the first message.
        this.context = Objects.requireNonNull(context);
        this.command = command;
    }

    public static CommandContext of(ScriptRunnerContext context, Class<?> command) {
        return new CommandContext(context, command);
    }

    public ScriptRunnerContext getScriptRunnerContext() {
        return context;
    }

    public Class<?> getCommand() {
        return command;
    }

    /** Writes each message given to it on its own line of the context's output. */
    public Consumer<String> getMessageLogger() {
        return message -> {
            // Null messages are skipped, so nothing is written for them.
            if (message != null) {
                context.writeln(message);
            }
        };
    }
}
