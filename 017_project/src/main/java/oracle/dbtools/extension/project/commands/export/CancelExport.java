/*
 * Checked exception type that adds no fields or behaviour of its own.
 */
package oracle.dbtools.extension.project.commands.export;

public class CancelExport  extends Exception {

}
