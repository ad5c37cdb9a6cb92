package oracle.dbtools.extension.rcv.models.systemcommands;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * Runs an outside program and collects its output (standard output and error together) and exit
 * code. Input for the program can be written through a CommandInput; secret lines are written
 * without being logged.
 */
public class SystemCommand {
    private Logger logger;
    private final Map<String, String> environment = new HashMap<>();

    public SystemCommand() {
    }

    public SystemCommand logger(Logger logger) {
        this.logger = logger;
        return this;
    }

    public SystemCommand setEnvironmentVariable(String name, String value) {
        // Null names or values are ignored, so the inherited environment value, if any, stays.
        if (name != null && value != null) {
            environment.put(name, value);
        }
        return this;
    }

    public ExecutionResult run(String... command) {
        return run(Arrays.asList(command));
    }

    public ExecutionResult run(List<String> command) {
        return run(command, null);
    }

    /**
     * Runs the command, hands its standard input to the writer (when given) and waits for it to
     * end. A program that cannot be started gives return code -1 and the error text as output.
     */
    public ExecutionResult run(List<String> command, InputWriter inputWriter) {
        log(Level.FINE, "Running: " + String.join(" ", command));
        // Error output is merged into standard output, so one reader collects both, interleaved as
        // the program wrote them.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(environment);
        try {
            Process process = builder.start();
            StringBuilder output = new StringBuilder();
            // The reader starts before any input is written or waited on. Otherwise a program that
            // fills its output pipe would block, and waitFor would never return.
            Thread reader = new Thread(() -> readAll(process.getInputStream(), output));
            reader.start();
            // Closing the input after the writer is done signals end of input, so a program that
            // reads to the end can finish.
            try (CommandInput input = new CommandInput(process)) {
                if (inputWriter != null) {
                    inputWriter.write(input);
                }
            } catch (Exception e) {
                // A failed write is only logged. The program still runs to the end and its return
                // code is reported.
                log(Level.FINE, "Failed to write input: " + e.getMessage());
            }
            int rc = process.waitFor();
            // Joining after waitFor makes sure all output has been collected before it is read.
            reader.join();
            String out = output.toString();
            log(Level.FINE, "Return code " + rc + ", output: " + out);
            return new ExecutionResult(out, rc);
        } catch (IOException e) {
            log(Level.FINE, "Failed to run " + command + ": " + e.getMessage());
            return new ExecutionResult(e.getMessage(), -1);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see it. The program may still be
            // running.
            Thread.currentThread().interrupt();
            return new ExecutionResult(e.getMessage(), -1);
        }
    }

    /**
     * Starts the command without waiting; its output goes to the given file, or is discarded.
     */
    Process start(List<String> command, java.io.File outputFile, boolean append) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(environment);
        if (outputFile != null) {
            // With append the output is added to an existing file; otherwise the file is
            // truncated.
            builder.redirectOutput(append ? ProcessBuilder.Redirect.appendTo(outputFile) : ProcessBuilder.Redirect.to(outputFile));
        } else {
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        }
        return builder.start();
    }

    Logger getLogger() {
        return logger;
    }

    private void log(Level level, String message) {
        if (logger != null) {
            logger.log(level, message);
        }
    }

    /**
     * Reads until the program closes its output and decodes as UTF-8 whatever the platform
     * charset. On a read error nothing is appended.
     */
    private static void readAll(InputStream in, StringBuilder output) {
        try {
            byte[] bytes = in.readAllBytes();
            synchronized (output) {
                output.append(new String(bytes, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the process ended
        }
    }

    /**
     * Writes the lines a program reads from its standard input.
     */
    @FunctionalInterface
    public interface InputWriter {
        void write(CommandInput input) throws Exception;
    }

    /**
     * Standard input of a running program.
     */
    public static class CommandInput implements AutoCloseable {
        private final BufferedWriter writer;

        CommandInput(Process process) {
            this.writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
        }

        public void writeLine(String line) throws IOException {
            writer.write(line);
            writer.newLine();
            writer.flush();
        }

        public void writeSecretLine(TextSecret secret) throws IOException {
            if (secret != null && secret.isPresent()) {
                // The secret is written from a copy that is zero-filled afterwards. Nothing here
                // passes it to the logger.
                char[] chars = secret.map(c -> c.clone());
                try {
                    writer.write(chars);
                } finally {
                    Arrays.fill(chars, '\0');
                }
            }
            // The line break is written even without a secret, so the program still gets an empty
            // line.
            writer.newLine();
            writer.flush();
        }

        @Override
        public void close() throws IOException {
            try {
                // Closing after the program has ended can fail, and that failure is ignored.
                writer.close();
            } catch (IOException e) {
                // the program may already have ended
            }
        }
    }

    /**
     * Output and exit code of a finished program.
     */
    public static class ExecutionResult {
        private final String output;
        private final int returnCode;

        public ExecutionResult(String output, int returnCode) {
            this.output = output;
            this.returnCode = returnCode;
        }

        public String getOutput() {
            return output;
        }

        public int getReturnCode() {
            return returnCode;
        }

        @Override
        public String toString() {
            return "rc=" + returnCode + ": " + output;
        }
    }
}
