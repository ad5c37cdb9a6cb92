/*
 * Checked exception with no state, thrown by DmlDiffCommand.checkIfCancelled when the script
 * runner reports an interrupt.
 */
package oracle.dbtools.extension.project.diff.dml;

public class CancelCommand extends Exception {
}
