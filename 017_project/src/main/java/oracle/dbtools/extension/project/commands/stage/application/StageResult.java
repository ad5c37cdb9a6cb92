/*
 * Holds the outcome of one stage run: the branch name, the error reports and the drop reports.
 */
package oracle.dbtools.extension.project.commands.stage.application;

import java.util.List;

public record StageResult(String branch, List<StageEntryReport> errors, List<StageEntryReport> drops) {}
