/*
 * Offers the name of each job from JobsProcessor.list() as a completion candidate, reading it from
 * the job's task descriptor and tagging it as a Java variable item.
 */
package oracle.dbtools.extension.jobs.completers;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.backgroundTask.jobs.JobsProcessor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public class JobNameCompleter implements SemanticCompleter {
    @Override
    public List<CompletionItem> complete(String word, ScriptRunnerContext ctx, Map<String, Object> commandArgs) {
        // Names pass through unchanged and in list order. Two jobs with the same name give two
        // identical items.
        return JobsProcessor.list().stream()
                .map(job -> job.getTask().getDescriptor().getName())
                .map(name -> new CompletionItem(name, CompletionItem.Type.JAVA_VARIABLE))
                .collect(Collectors.toUnmodifiableList());
    }
}
