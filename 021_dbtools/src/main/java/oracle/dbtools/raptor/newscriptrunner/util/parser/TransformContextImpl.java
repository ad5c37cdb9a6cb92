/*
 * Adapts two string consumers to TransformContext: errors and completions are forwarded to their
 * consumer, and null strings are ignored. Whether a completion consumer exists tells transformers
 * if completions are wanted at all.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;

/**
 * Transform context that hands errors and completions to consumers; either consumer may be null,
 * in which case those items are dropped.
 */
public class TransformContextImpl implements TransformContext {
    private final Consumer<String> errorConsumer;
    private final Consumer<String> completionConsumer;

    public TransformContextImpl(Consumer<String> errorConsumer, Consumer<String> completionConsumer) {
        this.errorConsumer = errorConsumer;
        this.completionConsumer = completionConsumer;
    }

    public TransformContextImpl(Consumer<String> errorConsumer) {
        // The one-argument form has no completion consumer, so completions are dropped and
        // requiresCompletions returns false.
        this(errorConsumer, null);
    }

    @Override
    public void addError(String error) {
        // An error is dropped when it is null as well as when there is no consumer.
        if (errorConsumer != null && error != null) {
            errorConsumer.accept(error);
        }
    }

    @Override
    public void addCompletion(String completion) {
        if (completionConsumer != null && completion != null) {
            completionConsumer.accept(completion);
        }
    }

    @Override
    public boolean requiresCompletions() {
        return completionConsumer != null;
    }
}
