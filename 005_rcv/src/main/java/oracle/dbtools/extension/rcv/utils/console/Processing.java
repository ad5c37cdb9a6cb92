/*
 * Prints a localized processing message plus a rotating spinner character every 250 ms until the
 * requested number of seconds has passed.
 */
package oracle.dbtools.extension.rcv.utils.console;

import oracle.dbtools.extension.rcv.commands.RcvMessages;

public class Processing extends ConsoleBase {
    public static void processingSpinner(int durationInSeconds) {
        char[] spinnerChars = {'/', '-', '\\', '|'};
        int spinnerIndex = 0;
        long startTime = System.currentTimeMillis();
        // For example, 3 seconds gives a 3000 ms budget, so about 12 frames are printed.
        while (System.currentTimeMillis() - startTime < (durationInSeconds * 1000)) {
            System.out.print(RcvMessages.format("CONSOLE_PROCESSING") + spinnerChars[spinnerIndex]);
            // Cycles through the four characters with modulo, returning to '/' after '|'.
            spinnerIndex = (spinnerIndex + 1) % spinnerChars.length;
            try {
                Thread.sleep(250); // Adjust the frequency of the spin
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }
}
