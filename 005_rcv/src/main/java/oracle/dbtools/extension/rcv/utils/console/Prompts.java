package oracle.dbtools.extension.rcv.utils.console;

import java.io.Console;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import oracle.dbtools.extension.rcv.commands.RcvMessages;

public class Prompts extends ConsoleBase {
    public enum YES_OR_NO { Yes, No }
    /**
     * Prompts the user for text input with an optional default value.
     *
     * @param prompt        The prompt to display to the user.
     * @param defaultValue  The default value to use if the user enters nothing.
     * @return              The user-provided input or the default value.
     */
    public static String promptForTextInput(String prompt, String defaultValue) {
        // A new Scanner wraps System.in on each call; it is never closed, since closing it would
        // also close standard input.
        Scanner scanner = new Scanner(System.in);
        while (true) {
            logWithoutTs(prompt + (defaultValue != null ? " [" + defaultValue + "]: " : ": "));
            String input = normalize(scanner.nextLine());

            // normalize already maps blank input to null, so the isEmpty check only guards null
            // here.
            if (input == null || input.isEmpty()) {
                if (defaultValue != null) {
                    return defaultValue;
                } else {
                    logWithoutTs(RcvMessages.format("PROMPT_INPUT_CANNOT_BE_EMPTY"));
                    continue; // Re-prompt if the input is required
                }
            }

            // Remove surrounding quotes if present
            if (input.length() > 1 && ((input.startsWith("\"") && input.endsWith("\"")) ||
                    (input.startsWith("'") && input.endsWith("'")))) {
                input = input.substring(1, input.length() - 1);
            }

            return input; // Return normalized input
        }
    }

    /**
     * Prompts the user to enter 'yes' or 'no', or 'Y' or 'N'.
     *
     * @param prompt The prompt message to display to the user.
     * @param defaultValue The default value to use if the user just presses enter.
     * @return true if the user enters 'yes' or 'Y'; false otherwise.
     */
    public static boolean promptYesNo(String prompt, YES_OR_NO defaultValue) {
        Scanner scanner = new Scanner(System.in);
        while (true) {
            System.out.print(prompt + " (" + (defaultValue == YES_OR_NO.Yes ? "Y/n" : "y/N") + "): ");
            // nextLine throws if standard input is closed, so the null check below never fires.
            String input = scanner.nextLine().trim().toLowerCase();

            // Empty input after trimming takes the default; any default other than Yes, including
            // null, means false.
            if (input == null || input.isEmpty()) {
                return defaultValue == YES_OR_NO.Yes;
            }else if (input.equalsIgnoreCase("yes") || input.equalsIgnoreCase("Y")) {
                return true;
            } else if (input.equalsIgnoreCase("no") || input.equalsIgnoreCase("N")) {
                return false;
            }else{
                logWithoutTs(RcvMessages.format("PROMPT_ERROR_YES_OR_NO"));
            }

        }
    }

    /**
     * Prompts the user for a password and confirmation. Continues to prompt until a valid and matching password is entered.
     * This method attempts to use the console for secure input if available. If the console is not available, it falls back to a standard input mechanism.
     * A timeout is implemented for console input in cases where the console might hang.
     *
     * @param prompt  The message prompting the user to enter the password.
     * @param confirm The message prompting the user to confirm the password.
     * @return The password entered by the user.
     * @throws RuntimeException If the operation times out, or if an error occurs while reading input.
     */
    public static char[] promptAndConfirmPassword(String prompt, String confirm) {
        // System.console is null when input is redirected or there is no terminal, in which case
        // input is read with a Scanner and is echoed.
        Console console = System.console();
        if (console != null) {
            return promptAndConfirmPasswordWithConsole(console, prompt, confirm);
        } else {
            return promptAndConfirmPasswordWithScanner(prompt, confirm);
        }
    }

    private static char[] promptAndConfirmPasswordWithConsole(Console console, String prompt, String confirm) {
        // Reads run on a separate daemon thread so each prompt can be bounded by a timeout; a read
        // still blocked after shutdownNow in finally does not keep the JVM alive.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        char[] pwdCharArr = null;
        try {
            while (true) {
                pwdCharArr = promptPasswordWithTimeout(executor, console, prompt);
                // Empty passwords are rejected and both prompts start over.
                if (pwdCharArr.length == 0) {
                    logWithoutTs(RcvMessages.format("PROMPT_PASSWORD_EMPTY_ERROR"));
                    continue;
                }

                char[] pwdCharArr2 = promptPasswordWithTimeout(executor, console, confirm);
                if (Arrays.equals(pwdCharArr, pwdCharArr2)) {
                    return pwdCharArr;
                } else {
                    logWithoutTs(RcvMessages.format("PROMPT_PASSWORD_MISMATCH_ERROR"));
                }
            }
        } catch (TimeoutException e) {
            // A timeout on either prompt aborts the whole exchange rather than re-prompting.
            throw new RuntimeException("Timed out while waiting for user input", e);
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException("An error occurred while reading input.", e);
        } finally {
            executor.shutdownNow();
        }
    }

    private static char[] promptAndConfirmPasswordWithScanner(String prompt, String confirm) {
        Scanner scanner = new Scanner(System.in);
        char[] pwdCharArr = null;
        while (true) {
            System.out.print(prompt);
            String password = scanner.nextLine();
            pwdCharArr = password.toCharArray();
            if (pwdCharArr.length == 0) {
                logWithoutTs(RcvMessages.format("PROMPT_PASSWORD_EMPTY_ERROR"));
                continue;
            }

            System.out.print(confirm);
            String confirmPassword = scanner.nextLine();
            char[] pwdCharArr2 = confirmPassword.toCharArray();

            if (Arrays.equals(pwdCharArr, pwdCharArr2)) {
                return pwdCharArr; // Passwords match, return the password
            } else {
                logWithoutTs(RcvMessages.format("PROMPT_PASSWORD_MISMATCH_ERROR"));
            }
        }
    }

    private static char[] promptPasswordWithTimeout(ExecutorService executor, Console console, String prompt)
            throws InterruptedException, ExecutionException, TimeoutException {
        System.out.println(prompt);
        // readPassword can return null at end of input, which would fail the length check in the
        // caller.
        Future<char[]> future = executor.submit(() -> console.readPassword());
        try {
            // Each prompt waits at most 30 seconds.
            return future.get(30, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // Cancels with interrupt so the reader task does not keep holding the single executor
            // thread.
            future.cancel(true);
            throw e;
        }
    }

    public static char[] promptForPassword(String prompt){
        // As in promptAndConfirmPassword, input is read with a Scanner when there is no console.
        Console console = System.console();
        Scanner scanner = console == null ? new Scanner(System.in) : null;
        char[] pwdCharArr;
        while (true) {
            System.out.println(prompt);
            pwdCharArr = console != null ? console.readPassword() : scanner.nextLine().toCharArray();
            if (pwdCharArr.length == 0) {
                logWithoutTs(RcvMessages.format("PROMPT_PASSWORD_EMPTY_ERROR"));
                continue;
            }

            break;
        }
        return pwdCharArr;
    }

    public static boolean confirm(String confirmMessage) {
        Scanner scanner = new Scanner(System.in);
        while (true) {
            System.out.print(confirmMessage);
            // Only the full words "yes" and "no" are accepted, in any case; "y" and "n" re-prompt.
            String userInput = scanner.nextLine().trim().toLowerCase();
            if (userInput.equals("yes")) {
                return true;
            } else if (userInput.equals("no")) {
                return false;
            }else{
                logWithoutTs(RcvMessages.format("PROMPT_ERROR_YES_OR_NO"));
            }
        }
    }

    /**
     * Prompts the user to make a single selection from a list of options, with a default choice option.
     *
     * @param prompt The prompt message to display to the user.
     * @param defaultChoice The default choice index (1-based) if the user enters nothing.
     * @param options The list of options to display.
     * @return The user's choice (1-based index) or the default choice.
     */
    public static int promptForSingleSelection(String prompt, int defaultChoice, List<String> options) {
        Scanner scanner = new Scanner(System.in);
        while (true) {
            logWithoutTs(prompt);
            lineSpacer(); // Spacer

            // Display each option
            for (int i = 0; i < options.size(); i++) {
                logWithoutTs((i + 1) + ") " + options.get(i));
            }

            lineSpacer(); // Spacer

            // The default choice is shown but not checked against the option range and is returned
            // as given.
            System.out.print(RcvMessages.format("PROMPT_CHOICE_WITH_DEFAULT", defaultChoice));
            String input = normalize(scanner.nextLine());

            // If the user presses ENTER, use the default choice
            if (input == null || input.isEmpty()) {
                return defaultChoice;
            }

            // Try to parse the input as an integer
            try {
                int choice = Integer.parseInt(input);
                // Valid choices are 1-based: with 3 options only 1, 2 or 3 are accepted.
                if (choice < 1 || choice > options.size()) {
                    logWithoutTs(RcvMessages.format("PROMPT_ERROR_NUMERIC_RANGE", options.size()));
                } else {
                    return choice; // Valid choice
                }
            } catch (NumberFormatException e) {
                logWithoutTs(RcvMessages.format("PROMPT_ERROR_NUMERIC"));
            }
        }
    }
}
