/*
 * Prints colored messages to the current script runner context and keeps one progress line below
 * the newest output. The progress text is stored as a context property. Each general message
 * erases that line with carriage returns and spaces, writes the message, then redraws the stored
 * text. Debug and verbose variants print only when the matching ModelConfig flag is on, while
 * error and success variants default to red and green. Every public path ends in a synchronized
 * method on the class, so writes from several threads do not interleave mid-line.
 */
package oracle.dbtools.extension.model.messages;

import java.io.IOException;

import oracle.dbtools.extension.model.core.config.ModelConfig;
import oracle.dbtools.extension.model.core.utils.ConsoleColors;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Writes colored console messages and keeps an in-place progress line.
 */
public class ModelMessages {
    /**
     * Context key for the progress text now on screen. A missing or non-String value reads as
     * empty, and empty means no progress line is shown.
     */
    private static final String PROGRESS_PROPERTY = "model.progress.line";

    public static synchronized void generalMsg(ConsoleColors clr, String msg){
        ScriptRunnerContext context = ModelConfig.getCurrentContext();
        // The text is read before erasing so that the redraw below restores exactly what was
        // removed.
        String progress = progressLine(context);
        clearProgressLine(context, progress);
        context.writeln(clr.code+msg+ ConsoleColors.RESET.code);
        writeProgressLine(context, progress);
        flush(context);
    }

    public static synchronized void progressMsg(String message) {
        ScriptRunnerContext context = ModelConfig.getCurrentContext();
        clearProgressLine(context, progressLine(context));
        context.putProperty(PROGRESS_PROPERTY, message);
        writeProgressLine(context, message);
        flush(context);
    }

    public static synchronized void clearProgress() {
        ScriptRunnerContext context = ModelConfig.getCurrentContext();
        clearProgressLine(context, progressLine(context));
        context.putProperty(PROGRESS_PROPERTY, "");
        flush(context);
    }

    /**
     * The text is captured before clearProgress empties the property, then printed as an ordinary
     * message so the last progress state stays in the output. The nested calls take the same class
     * lock again, which Java's reentrant monitors allow.
     */
    public static synchronized void finishProgress() {
        ScriptRunnerContext context = ModelConfig.getCurrentContext();
        String progress = progressLine(context);
        clearProgress();
        if (!progress.isEmpty()) {
            generalMsg(progress);
        }
    }

    private static String progressLine(ScriptRunnerContext context) {
        Object progress = context.getProperty(PROGRESS_PROPERTY);
        return progress instanceof String ? (String) progress : "";
    }

    private static void clearProgressLine(ScriptRunnerContext context, String line) {
        if (!line.isEmpty()) {
            // The first return moves to the start of the line, the spaces overwrite every
            // character, and the second return leaves the cursor at the start. For "50%" this
            // writes a return, three spaces and a return.
            writeProgressLine(context, "\r" + " ".repeat(line.length()) + "\r");
        }
    }

    private static void writeProgressLine(ScriptRunnerContext context, String line) {
        if (line.isEmpty()) {
            return;
        }
        try {
            context.getOutputStream().writeToNotSpool(context.stringToByteArrayForScriptRunnerNonStatic(line));
        } catch (java.io.IOException e) {
            // Progress output failures are ignored.
        }
    }

    private static void flush(ScriptRunnerContext context) {
        try {
            context.getOutputStream().getMainStream().flush();
        } catch (java.io.IOException e) {
            // Flush failures are ignored.
        }
    }

    /**
     * The flag is checked on every call, so a change in ModelConfig applies to the next message.
     */
    public static void debugMsg(ConsoleColors clr, String msg) {
        if (ModelConfig.isDebugEnabled()) {
            generalMsg(clr, msg);
        }
    }

    public static void verboseMsg(ConsoleColors clr, String msg) {
        if (ModelConfig.isVerboseEnabled()) {
            generalMsg(clr, msg);
        }
    }

    public static void verboseMsg(String message) {
        verboseMsg(ConsoleColors.RESET, message);
    }

    public static void debugMsg(String msg) {
        debugMsg(ConsoleColors.RESET, msg);
    }

    public static void generalMsg(String msg) {
        generalMsg(ConsoleColors.RESET, msg);
    }

    public static void errorMsg(ConsoleColors clr, String err) {
        generalMsg(clr, err);
    }

    public static void errorMsg(String err) {
        errorMsg(ConsoleColors.RED, err);
    }

    public static void successMsg(ConsoleColors clr, String err) {
        generalMsg(clr, err);
    }

    public static void successMsg(String msg) {
        successMsg(ConsoleColors.GREEN, msg);
    }

}
