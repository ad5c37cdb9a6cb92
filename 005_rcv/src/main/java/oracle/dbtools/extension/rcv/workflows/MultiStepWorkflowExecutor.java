/*
 * Runs a list of workflow steps one after another in list order; an exception from any step stops
 * the remaining ones.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.util.List;
import java.util.logging.Level;

public class MultiStepWorkflowExecutor {
    public static void run(List<Step<?>> steps, WorkflowLogger logger, boolean verbose) {
        int numSteps = steps.size();
        // Banners appear only in verbose mode with at least two steps, so a single step prints no
        // "1 of 1" line.
        boolean printProgress = verbose && numSteps > 1;
        for (int i = 0; i < numSteps; i += 1) {
            Step<?> step = steps.get(i);
            if (printProgress) {
                String progress = String.format("Start - step %d of %d", i + 1, numSteps);
                logger.log(Level.INFO, progress);
            }
            step.run();
            if (printProgress) {
                logger.log(Level.INFO, String.valueOf('-').repeat(50));
            }
        }
    }
}
