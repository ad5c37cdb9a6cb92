/*
 * Offers the ID of each job from JobsProcessor.list() as a completion candidate, turning the ID
 * into text and tagging it as a Java variable item.
 */
package oracle.dbtools.extension.jobs.completers;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.backgroundTask.jobs.JobsProcessor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class JobIdCompleter implements SemanticCompleter {
    @Override
    public List<CompletionItem> complete(String word, ScriptRunnerContext ctx, Map<String, Object> commandArgs) {
        // Builds one item per job in list order, so a job ID of 7 becomes the item "7". Callers
        // cannot modify the returned list.
        return JobsProcessor.list().stream()
                .map(JobsProcessor.Job::getId)
                .map(id -> new CompletionItem(String.valueOf(id), CompletionItem.Type.JAVA_VARIABLE))
                .collect(Collectors.toUnmodifiableList());
    }
}
