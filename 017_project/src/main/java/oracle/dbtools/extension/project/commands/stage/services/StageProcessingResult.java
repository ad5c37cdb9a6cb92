/*
 * Collects the per-entry outcomes of staging and offers filtered views of them: drop reports,
 * error reports and generated artifacts, each kept in outcome order. Results are combined with
 * merge, which builds a new list so that neither input changes.
 */
package oracle.dbtools.extension.project.commands.stage.services;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import oracle.dbtools.extension.project.commands.stage.application.StageEntryReport;

public record StageProcessingResult(LinkedList<StageEntryOutcome> entryOutcomes) {

    /**
     * A null list becomes an empty one, so the filter methods never see null; a non-null list is
     * stored as given.
     */
    public StageProcessingResult {
        entryOutcomes = entryOutcomes == null ? new LinkedList<>() : entryOutcomes;
    }

    public static StageProcessingResult empty() {
        return new StageProcessingResult(new LinkedList<>());
    }

    /**
     * This result's outcomes come first, then those of other; a null other gives a copy of this
     * result.
     */
    public StageProcessingResult merge(StageProcessingResult other) {
        LinkedList<StageEntryOutcome> mergedOutcomes = new LinkedList<>(entryOutcomes);
        if (other != null) {
            mergedOutcomes.addAll(other.entryOutcomes());
        }
        return new StageProcessingResult(mergedOutcomes);
    }

    public List<StageEntryReport> drops() {
        List<StageEntryReport> drops = new ArrayList<>();
        for (StageEntryOutcome outcome : entryOutcomes) {
            // The drop and error flags are tested separately, so one outcome can show up in both
            // drops and errors.
            if (outcome.drop()) {
                drops.add(outcome.report());
            }
        }
        return drops;
    }

    public List<StageEntryReport> errors() {
        List<StageEntryReport> errors = new ArrayList<>();
        for (StageEntryOutcome outcome : entryOutcomes) {
            if (outcome.error()) {
                errors.add(outcome.report());
            }
        }
        return errors;
    }

    public List<StageGeneratedArtifact> generatedArtifacts() {
        List<StageGeneratedArtifact> generatedArtifacts = new ArrayList<>();
        for (StageEntryOutcome outcome : entryOutcomes) {
            if (outcome.generatedArtifact() != null) {
                generatedArtifacts.add(outcome.generatedArtifact());
            }
        }
        return generatedArtifacts;
    }
}
