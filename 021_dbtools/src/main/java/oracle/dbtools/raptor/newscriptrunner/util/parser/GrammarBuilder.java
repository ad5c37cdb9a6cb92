/*
 * Assembles a Grammar from rule builders in two passes. build() first validates the rule list and
 * the default value. It then builds every rule with one shared GrammarBuildContext and indexes the
 * rules by id in insertion order, so the first rule added stays the start rule. Next it runs the
 * context's resolvers with a lookup over that map, so a rule may refer to one defined after it.
 * The resulting grammar parses by running the start rule under a root node, and it reports
 * leftover tokens or a failed start rule as a parse error on that root.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;

/**
 * Builds a {@link Grammar} from rules; the first rule added is the start rule.
 */
public final class GrammarBuilder {
    /**
     * Order matters: the rule at index 0 becomes the start rule used by parse.
     */
    private final List<RuleBuilder> ruleBuilders = new ArrayList<>();
    /**
     * A null value is replaced by Object.class at build time.
     */
    private Class<?> dataType;
    private Object defaultValue;
    private boolean required;

    protected GrammarBuilder() {
    }

    public GrammarBuilder dataType(Class<?> dataType) {
        this.dataType = dataType;
        return this;
    }

    public GrammarBuilder defaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public GrammarBuilder required() {
        this.required = true;
        return this;
    }

    public GrammarBuilder add(RuleBuilder ruleBuilder) {
        ruleBuilders.add(ruleBuilder);
        return this;
    }

    /**
     * Builds every rule, then resolves the references between rules. An unknown or repeated rule
     * id, or a default value of the wrong type, is a definition error.
     */
    public <T> Grammar<T> build() {
        // Without rules there would be no start rule for parse to take from index 0.
        if (ruleBuilders.isEmpty()) {
            throw new IllegalArgumentException("a grammar needs at least one rule");
        }
        Class<?> type = dataType != null ? dataType : Object.class;
        // With dataType Integer.class, a default of "10" is rejected and 5 is accepted. An unset
        // dataType means Object, which accepts any value, and a null default always passes.
        if (defaultValue != null && !type.isAssignableFrom(defaultValue.getClass())) {
            throw new IllegalArgumentException("type of defaultValue is inconsistent with the type of the grammar");
        }
        // One context serves every rule, so the resolvers registered by all rules run together
        // after the last rule exists.
        GrammarBuildContext context = new GrammarBuildContext();
        Map<Id, Rule> ruleMap = new LinkedHashMap<>();
        for (RuleBuilder ruleBuilder : ruleBuilders) {
            Rule rule = ruleBuilder.build(context);
            // put returns the rule previously stored under the same id, which marks a repeated id.
            if (ruleMap.put(rule.getId(), rule) != null) {
                throw new IllegalArgumentException("duplicate rule id: " + rule.getId());
            }
        }
        // Resolution waits until every rule is in the map, so forward references work; resolve
        // also clears the resolvers afterwards.
        context.resolve(ruleId -> {
            Rule rule = ruleMap.get(ruleId);
            if (rule == null) {
                throw new IllegalArgumentException("reference to an undefined rule: " + ruleId);
            }
            return rule;
        });
        // The LinkedHashMap yields its values in insertion order, which keeps the start rule at
        // index 0 of the copied list.
        return new GrammarImpl<>(List.copyOf(ruleMap.values()), type, defaultValue, required);
    }

    private static final class GrammarImpl<T> implements Grammar<T> {
        private final List<Rule> rules;
        private final Class<?> dataType;
        private final T defaultValue;
        private final boolean required;

        @SuppressWarnings("unchecked")
        private GrammarImpl(List<Rule> rules, Class<?> dataType, Object defaultValue, boolean required) {
            this.rules = Collections.unmodifiableList(rules);
            this.dataType = dataType;
            this.defaultValue = (T) defaultValue;
            this.required = required;
        }

        @Override
        public List<Rule> getRules() {
            return rules;
        }

        @Override
        public Node parse(List<Token> tokens, Environment environment) {
            // A null token list is parsed as an empty one, and the root Node substitutes its
            // default environment for a null environment.
            Node root = new Node(tokens == null ? Collections.emptyList() : tokens, environment);
            Expression start = rules.get(0).getExpression();
            Node startNode = root.createChildContext(start);
            start.parse(startNode);
            // Completions and semantic errors are merged before the outcome is checked, so they
            // are gathered on failure too.
            root.mergeCompletions(startNode.getCompletions());
            root.mergeSemanticErrors(startNode.getSemanticErrors());
            if (startNode.isMatched()) {
                // Adding the child moves the root to the child's position and takes over the
                // child's furthest parse error.
                root.addChildNode(startNode);
                root.setValue(startNode.getValue());
                // For example, with tokens a b c and a start rule that consumes two, the root
                // stops at position 2 of 3 and the parse is not matched.
                if (root.hasMoreTokens()) {
                    // Left-over tokens: report the first one unless an element failed further in.
                    Node.ParseError furthest = root.getParseError();
                    // A recorded error at or beyond the root's position is kept. One at an earlier
                    // index, such as index 1 when the root is at 2, is replaced by an error on
                    // token c.
                    if (furthest == null || furthest.getTokenIndex() < root.getPosition()) {
                        // The root has no expression, so the message uses the generic
                        // unexpected-token detail.
                        root.setParseErrorUsing(root.firstUnconsumedToken());
                    }
                } else {
                    root.setMatched();
                }
            } else {
                root.setParseError(startNode.getParseError());
                if (root.getParseError() == null) {
                    // No child was added, so the root is still at position 0; the error names the
                    // first token, or the end of the line when there are no tokens.
                    root.setParseErrorUsing(root.firstUnconsumedToken());
                }
            }
            return root;
        }

        @Override
        public boolean isRequired() {
            return required;
        }

        @Override
        public T getDefaultValue() {
            return defaultValue;
        }

        @Override
        public Class<?> getDataType() {
            return dataType;
        }
    }
}
