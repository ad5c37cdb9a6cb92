/*
 * Builds an expression that consumes one token and turns its text into a value through one
 * transformer or a chain of them. Beyond matching, parsing gathers transformer error messages as
 * semantic errors and collects completions from the transformer and from any attached semantic
 * completers. Completions are offered only at the end of the input: after trailing whitespace when
 * no token is left, or right after the last token.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.ChainedTransformer;

/**
 * Builds expression that matches a single token transformed into a variable value.
 */
public class VarBuilder extends ExpressionBuilder {

    private final NamePropertiesBuilder namePropertiesBuilder = new NamePropertiesBuilder();
    private final Transformer<String, ?> transformer;
    private final List<SemanticCompleter> completers = new LinkedList<>();

    /**
     * Sets help ID of the variable rule. For example: <tt>VARIABLE</tt>.
     * 
     * @param helpId help ID of the variable rule
     * @return <i>this</i> builder
     */
    public VarBuilder helpId(String helpId) {
        namePropertiesBuilder.setHelpId(helpId);
        return this;
    }

    /**
     * Leaves help id of the rule unset.
     * 
     * @return <i>this</i> builder
     */
    public VarBuilder helpId() {
        namePropertiesBuilder.setHelpId(null);
        return this;
    }
    
    /**
     * List.of rejects null elements, so passing a null completer throws.
     */
    public VarBuilder completer(SemanticCompleter... completer) {
        completers.addAll(List.of(completer));
        return this;
    }

    protected VarBuilder(Transformer<String, ?>[] transformers, String name) {
        // A single transformer is used as is; two or more are wrapped in a chain.
        if (transformers.length == 1) {
            transformer = transformers[0];
        } else {
            transformer = new ChainedTransformer<>(transformers);
        }
        // A null name throws at once.
        namePropertiesBuilder.setName(Objects.requireNonNull(name));
    }

    @Override
    protected Expression build(GrammarBuildContext context) {
        return context.compose(new Var(context, this, namePropertiesBuilder.build(false)));
    }

    private static class Var implements NamedExpression {

        private final String name;
        private final Optional<String> helpId;
        private final Transformer<String, ?> transformer;
        private final List<SemanticCompleter> semanticCompleters;

        Var(GrammarBuildContext context, VarBuilder builder, NamePropertiesBuilder.NameProperties nameProperties) {
            name = nameProperties.getName();
            helpId = nameProperties.getHelpId();
            transformer = builder.transformer;
            // This holds the builder's own list, not a copy, so completers added to the builder
            // later are seen here too.
            semanticCompleters = builder.completers;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Optional<String> getHelpId() {
            return helpId;
        }

        @Override
        public Set<String> getSynonyms() {
            return Collections.singleton(name);
        }

        @Override
        public Syntax getSyntax() {
            StringBuilder buff = new StringBuilder();
            buff.append('<');
            buff.append(name.toLowerCase());
            buff.append('>');
            return new Syntax(buff.toString(), false);
        }

        @Override
        public void visitNamedExpressions(NamedExpressionVisitor visitor) {
            // Only variables with a help id are offered to the visitor.
            if (helpId.isPresent()) {
                visitor.accept(this);
            }
        }
        
        @Override
        public void parse(Node node) {
            Token token = node.next();
            List<String> errors = new ArrayList<>();
            List<String> completions = new ArrayList<>();
            // No token left: the input ended where a value was expected, so this is a parse error.
            if (token == null) {
                node.setParseErrorUsing(token);
                if (node.hasTrailingWhiteSpace()) {
                    // The empty string is transformed only to gather completions for the slot
                    // after the whitespace; the value and errors are dropped.
                    transformer.transform("", new TransformContextImpl(errors::add, completions::add), node.getEnvironment());
                    completeSemantically(node, completions::add);
                    node.mergeCompletions(completions);
                }
            } else {
                Object transformedValue = transform(transformer, token, token.getValue(), errors, completions, node.getEnvironment());
                // A null result from the transformer is taken as no match.
                if (transformedValue != null) {
                    node.setValue(transformedValue);
                    node.setMatched();
                } else {
                    node.setParseErrorUsing(token);
                }
                // Completions come only when the token is the last one and the cursor sits right
                // after it.
                if (!node.hasTrailingWhiteSpace() && !node.hasMoreTokens()) {
                    completeSemantically(node, completions::add);
                    node.mergeCompletions(completions);
                }
                // Transformer errors become semantic errors even when the token matched.
                for (String error : errors) {
                    node.addSemanticError(error);
                }
            }
        }

        @Override
        public String toString() {
            return "VAR";
        }

        private Object transform(Transformer<String, ?> transformer, Token token, String rawValue, List<String> errors, List<String> completions, Environment environment) {
            List<String> transformerErrors = new ArrayList<>();
            Object value = transformer.transform(rawValue, new TransformContextImpl(transformerErrors::add, completions::add), environment);
            if (!transformerErrors.isEmpty()) {
                // Each error is indented and put on its own line, e.g. ["bad", "too long"] gives "
                // bad\n  too long", then formatted with the raw text, token start and syntax.
                String detailMessage = "  " + String.join("\n  ", transformerErrors);
                errors.add(MessageFormat.format(Messages.getString(Messages.Key.FORMAT_ERROR, environment.getLocale()), rawValue, token.getStart(), getSyntax().get(), detailMessage));
            }
            return value;
        }
        
        private void completeSemantically(Node node, Consumer<String> completions) {
            for (SemanticCompleter completer : semanticCompleters) {
                // Each completer gets the node's raw value, the environment's context and an empty
                // map; only the entry text of each result is passed on.
                completer.complete(node.getRawValue(), node.getEnvironment().getCtx(), Map.of()).stream().map(c -> c.entry).forEach(completions);
            }
        }
    }
}
