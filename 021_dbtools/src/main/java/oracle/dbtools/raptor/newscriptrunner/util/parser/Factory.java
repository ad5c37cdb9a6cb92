package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;
import java.util.UUID;

import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.PrimitiveTransformers;

/**
 * Static entry points of the builder DSL for types, attributes, grammars and grammar expressions.
 * It has no instances.
 */
public class Factory {

    private static final String REFERENCE_GROUP_PREFIX = "ref_group_";

    /**
     * Specify the properties needed for a <code>Type<code/> definition:<br>
     * <li>Type ID</li>
     *
     * @param id the ID of the type
     * @return an instance of <code>TypeBuilder</code>
     */
    public static TypeBuilder type(Id id) {
        return new TypeBuilder(id);
    }

    /**
     * Specify the properties needed for a <code>ShareTypeBuilder<code/><br>
     *
     * @return an instance of <code>ShareBuilder</code>
     */
    public static ShareBuilder share() {
        return new ShareBuilder();
    }

    /**
     * Specify the properties needed for an <code>Option<code/> definition:<br>
     * <li>attribute ID</li>
     *
     * @param id the ID of the option
     * @return an instance of <code>OptionBuilder</code>
     */
    public static OptionBuilder option(Id id) {
        return new OptionBuilder(id);
    }

    /**
     * Specify the properties needed for a <code>Parameter<code/> definition:<br>
     * <li>attribute ID</li>
     *
     * @param id the ID of the parameter
     * @return an instance of <code>ParameterBuilder</code>
     */
    public static ParameterBuilder parameter(Id id) {
        return new ParameterBuilder(id);
    }

    /**
     * Define a <code>Grammar</code>.
     *
     * @return an instance of <code>GrammarBuilder</code>
     */
    public static GrammarBuilder grammar() {
        return new GrammarBuilder();
    }

    /**
     * Define a <code>Rule</code>.
     *
     * @return an instance of <code>RuleBuilder</code>
     */
    public static RuleBuilder rule(Id id) {
        return new RuleBuilder(id);
    }

    /**
     * Define a <code>Ref</code>.
     *
     * @return an instance of <code>RefBuilder</code>
     */
    public static RefBuilder ref(Id ruleId) {
        // A null transformer is passed on to RefBuilder unchanged.
        return ref(null, ruleId);
    }

    /**
     * Define a <code>Ref</code>.
     *
     * @param transformer the transformer which coerces the <code>Node</code> to a different data type
     * @return an instance of <code>RefBuilder</code>
     */
    public static RefBuilder ref(Transformer<Node, ?> transformer, Id ruleId) {
        return new RefBuilder(transformer, ruleId);
    }

    /**
     * Define a word (e.g. a keyword) that must be parsed in sequence.
     *
     * @param name the word name
     * @return an instance of <code>WordBuilder</code>
     */
    public static WordBuilder word(String name) {
        return new WordBuilder(name);
    }

    /**
     * Define a variable that is parsed a token at a time.
     *
     * @param name the variable name
     * @return an instance of <code>VarBuilder</code>
     */
    public static VarBuilder var(String name) {
        // With no type given, the variable uses the primitive String transformer.
        return var(name, PrimitiveTransformers.get(String.class));
    }

    /**
     * Define a variable that is parsed a token at a time.
     *
     * @param name     the variable name
     * @param dataType the data type of the variable (used to identify a transformer to produce the value).
     * @return an instance of <code>VarBuilder</code>
     */
    public static VarBuilder var(String name, Class<?> dataType) {
        return var(name, PrimitiveTransformers.get(dataType));
    }

    /**
     * Define a variable that is parsed a token at a time.
     *
     * @param name        the variable name
     * @param transformer the transformer which coerces the <code>Node</code> to a different data type
     * @return an instance of <code>VarBuilder</code>
     */
    public static VarBuilder var(String name, Transformer<String, ?>... transformer) {
        return new VarBuilder(transformer, name);
    }

    /**
     * Define a literal value (like a single word or a phrase) that is repeated until the whole string from the <code>Node</code> has been consumed.
     *
     * @param name the variable name
     * @return an instance of <code>LiteralBuilder</code>
     */
    public static LiteralBuilder literal(String name) {
        return new LiteralBuilder(name);
    }

    /**
     * Specify a branch that runs as a dead-end.
     *
     * @return an instance of <code>EpsilonBuilder</code>
     */
    public static EpsilonBuilder epsilon() {
        return new EpsilonBuilder();
    }

    /**
     * Define a <code>Seq</code>: a sequence of <code>Expressions</code> that must each match in sequence.
     *
     * @return an instance of <code>ExpressionBuilder</code>
     */
    public static SeqBuilder seq(ExpressionBuilder... exprs) {
        return seq(null, exprs);
    }

    /**
     * Define a <code>Seq</code>: a sequence of <code>Expressions</code> that must each match in sequence.
     *
     * @param transformer the transformer which coerces the <code>Node</code> to a different data type
     * @return an instance of <code>ExpressionBuilder</code>
     */
    public static SeqBuilder seq(Transformer<List<Node>, ?> transformer, ExpressionBuilder... exprs) {
        return new SeqBuilder(transformer, exprs);
    }

    /**
     * Define a <code>Choice</code>: a set of <code>Expressions</code> of which only one must match.
     *
     * @return an instance of <code>ExpressionBuilder</code>
     */
    public static ChoiceBuilder choice(ExpressionBuilder... exprs) {
        return choice(null, exprs);
    }

    /**
     * Define a <code>Choice</code>: a set of <code>Expressions</code> of which only one must match.
     *
     * @param transformer the transformer which coerces the <code>Node</code> to a different data type
     * @return an instance of <code>ExpressionBuilder</code>
     */
    public static ChoiceBuilder choice(Transformer<Node, ?> transformer, ExpressionBuilder... exprs) {
        return new ChoiceBuilder(transformer, exprs);
    }

    /**
     * Define a choice between multiple attribute references (options/parameters) using mutual exclusivity.
     *
     * @param refs the attribute references to choose from
     * @return an instance of <code>ChooseOneRefsBuilder</code>
     */
    public static ChooseOneRefsBuilder chooseOne(RefBuilder... refs) {
        // At least two references are needed, but this is only checked in build(), not here.
        return new ChooseOneRefsBuilder(refs);
    }

    /**
     * Turns several refs into AttributeRefs that share one group name and one required flag. Each
     * build() call creates a new array of AttributeRef objects.
     */
    public static class ChooseOneRefsBuilder {

        private final RefBuilder[] refs;
        private String groupName;
        private boolean required = false;


        private ChooseOneRefsBuilder(RefBuilder[] refs) {
            this.refs = refs;
        }

        /**
         * Specify the group name for mutual exclusivity.
         * If not specified, a random group ID will be generated.
         *
         * @param groupName the name of the mutually exclusive group
         * @return this builder
         */
        public ChooseOneRefsBuilder group(String groupName) {
            this.groupName = groupName;
            return this;
        }

        /**
         * Specify that one of the attributes in a mutually exclusive group must be provided.
         *
         * @return this builder
         */
        public ChooseOneRefsBuilder required() {
            this.required = true;
            return this;
        }

        /**
         * Apply mutual exclusivity to the references and return them as an array
         *
         * @return an array of attribute references with mutual exclusivity applied
         */
        public AttributeRef[] build() {
            // A group with a single member would exclude nothing, so it is rejected.
            if (refs.length < 2) {
                throw new IllegalArgumentException("chooseOne() requires at least 2 references for mutual exclusivity");
            }

            // The generated name is stored in the field, so later build() calls on this builder
            // reuse it. As long as no group name is given, refs from different chooseOne() calls
            // stay in separate groups.
            if (groupName == null) {
                groupName = REFERENCE_GROUP_PREFIX + UUID.randomUUID().toString();
            }

            AttributeRef[] result = new AttributeRef[refs.length];
            for (int i = 0; i < refs.length; i++) {
                result[i] = new AttributeRef(refs[i], groupName, required);
            }
            return result;
        }
    }

    /**
     * One member of a mutual exclusivity group. It is identified by the rule ID of its ref, and
     * ContainerObjectsBuilder checks that this ID names an option or parameter.
     */
    public static class AttributeRef {
        private final RefBuilder ref;
        private final String groupName;
        private final boolean required;

        private AttributeRef(RefBuilder ref, String groupName, boolean required) {
            this.ref = ref;
            this.groupName = groupName;
            this.required = required;
        }

        public Id getRuleId() {
            return ref.getRuleId();
        }

        public String getGroupName() {
            return groupName;
        }

        public boolean isRequired() {
            return required;
        }
    }

    /**
     * Define a <code>Plus</code>: a set of <code>Expressions</code> that must match one or more times in sequence.
     *
     * @return an instance of <code>ExpressionBuilder</code>
     */
    public static PlusBuilder plus(ExpressionBuilder expr) {
        return plus(null, expr);
    }

    /**
     * Define a <code>Plus</code>: a set of <code>Expressions</code> that must match one or more times in sequence.
     *
     * @param transformer the transformer which coerces the <code>Node</code> to a different data type
     * @return an instance of <code>ExpressionBuilder</code>
     */
    public static PlusBuilder plus(Transformer<List<Node>, ?> transformer, ExpressionBuilder expr) {
        return new PlusBuilder(transformer, expr);
    }

    /**
     * Define a <code>QMark</code>: an optional set of <code>Expressions</code> that must all match if any match.
     *
     * @return an instance of <code>ExpressionBuilder</code>
     */
    public static QMarkBuilder qmark(ExpressionBuilder expr) {
        return qmark(null, expr);
    }

    /**
     * Define a <code>QMark</code>: an optional set of <code>Expressions</code> that must all match if any match.
     *
     * @param transformer the transformer which coerces the <code>Node</code> to a different data type
     * @return an instance of <code>ExpressionBuilder</code>
     */
    public static QMarkBuilder qmark(Transformer<Node, ?> transformer, ExpressionBuilder expr) {
        return new QMarkBuilder(transformer, expr);
    }

    /**
     * Define a <code>Star</code>: a set of <code>Expressions</code> that must match zero or more times in sequence.
     *
     * @return an instance of <code>ExpressionBuilder</code>
     */
    public static StarBuilder star(ExpressionBuilder expr) {
        return star(null, expr);
    }

    /**
     * Define a <code>Star</code>: a set of <code>Expressions</code> that must match zero or more times in sequence.
     *
     * @param transformer the transformer which coerces the <code>Node</code> to a different data type
     * @return an instance of <code>ExpressionBuilder</code>
     */
    public static StarBuilder star(Transformer<List<Node>, ?> transformer, ExpressionBuilder expr) {
        return new StarBuilder(transformer, expr);
    }

    private Factory() {
    }
}
