package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;

/**
 * Builds a type, which is a definition of a command.
 */
public final class TypeBuilder {

    /**
     * The name, help id and abbreviations collected here become the type's synonyms when the type
     * is built.
     */
    private final NamePropertiesBuilder namePropertiesBuilder = new NamePropertiesBuilder();
    private final ContainerObjectsBuilder containerObjectsBuilder = new ContainerObjectsBuilder();
    private final Id id;
    private boolean base;

    /**
     * Sets name of the type.
     * <p>
     * Set's type name. For example: <tt>PROMPT</tt>.
     * 
     * @param name name of the type
     * @return <i>this</i> builder
     */
    public TypeBuilder name(String name) {
        namePropertiesBuilder.setName(name);
        return this;
    }
    
    /**
     * Sets help ID of the type.
     * 
     * @param helpId help ID of the type
     * @return <i>this</i> builder
     */
    public TypeBuilder helpId(String helpId) {
        namePropertiesBuilder.setHelpId(helpId);
        return this;
    }

    /**
     * Leaves help id of the type unset.
     * 
     * @return <i>this</i> builder
     */
    public TypeBuilder helpId() {
        namePropertiesBuilder.setHelpId(null);
        return this;
    }

    public TypeBuilder addHelpContainer(HelpContainer container) {
        containerObjectsBuilder.addHelpContainer(container);
        return this;
    }
    
    public TypeBuilder addHelpContainerFor(Object forObject) {
        containerObjectsBuilder.addHelpContainerFor(forObject);
        return this;
    }
    
    public TypeBuilder addHelpContainerFor(Object forObject, String bundleName) {
        containerObjectsBuilder.addHelpContainerFor(forObject, bundleName);
        return this;
    }
    
    /**
     * Sets abbreviations of the type. For example: <tt>PROMPT, PROMP, PROM, PRO, PR</tt>.
     * 
     * @param abbrevs list of abbreviations
     * @return <i>this</i> builder
     */
    public TypeBuilder abbrevs(String... abbrevs) {
        namePropertiesBuilder.setAbbrevs(abbrevs);
        return this;
    }

    /**
     * Adds owned container or attributes of a group.
     * 
     * @param container
     * @return <i>this</i> builder
     */
    public TypeBuilder with(AttributeContainer container) {
        containerObjectsBuilder.addContainer(container);
        return this;
    }

    /**
     * Sets syntax of the tokens following name of the type.
     * 
     * @param grammar grammar that follows the type name
     * @return <i>this</i> builder
     */
    public TypeBuilder set(Grammar<?> grammar) {
        containerObjectsBuilder.setGrammar(grammar);
        return this;
    }

    /**
     * Sets literal grammar. See {@link #set(Grammar)}.
     * 
     * @param id identifier of the grammar
     * @return <i>this</i> builder
     */
    public TypeBuilder setLiteralGrammar(Id id) {
        set(Factory.grammar().dataType(String.class).defaultValue("")
            .add(Factory.rule(id)
                .eq(Factory.seq(this::literalTransformer, Factory.literal(id.getName()).helpId(id.getHelpId())))
                .helpId())
            .build());
        return this;
    }

    public TypeBuilder add(Option<?> option) {
        containerObjectsBuilder.addOption(option);
        return this;
    }

    public TypeBuilder add(Parameter<?> parameter) {
        containerObjectsBuilder.addParameter(parameter);
        return this;
    }

    public TypeBuilder add(Factory.AttributeRef... attributeRefs) {
        for (Factory.AttributeRef attributeRef : attributeRefs) {
            containerObjectsBuilder.addAttributeRef(attributeRef);
        }
        return this;
    }

    public TypeBuilder add(Type nestedType) {
        containerObjectsBuilder.addNestedType(nestedType);
        return this;
    }

    public TypeBuilder base() {
        base = true;
        return this;
    }
    
    /**
     * Builds the type.
     * 
     * @return a new type.
     */
    public Type build() {
        // The type is constructed first and validated afterwards, because validate takes the
        // finished type. It is never returned if validation throws.
        Type type = new TypeImpl(this, namePropertiesBuilder.build(id, true), containerObjectsBuilder.build());
        containerObjectsBuilder.validate(type);
        return type;
    }

    /**
     * Instances are created only from within this package, through the protected constructor.
     */
    protected TypeBuilder(Id id) {
        this.id = id;
    }

    /**
     * Takes the value of the single literal child. The sequence built by setLiteralGrammar always
     * has exactly one child.
     */
    private String literalTransformer(List<Node> childNodes, TransformContext context, Environment environment) {
        return (String) childNodes.get(0).getValue();
    }

    private static class TypeImpl implements Type {

        private final Id id;
        private final String name;
        private final Optional<String> helpId;
        private final Synonyms synonyms;
        private final Grammar<?> grammar;
        private final List<Option<?>> options;
        private final List<Parameter<?>> parameters;
        private final List<Type> nestedTypes;
        private final List<HelpContainer> helpContainers;
        private final boolean base;
        private final Map<String, ContainerObjectsBuilder.MutexGroupMetadata> mutexGroupsMetadata;

        private TypeImpl(TypeBuilder builder, NamePropertiesBuilder.NameProperties nameProperties,
            ContainerObjectsBuilder.ContainerObjects containerObjects) {
            id = builder.id;
            grammar = containerObjects.getGrammar();
            options = containerObjects.getOptions();
            parameters = containerObjects.getParameters();
            nestedTypes = containerObjects.getNestedTypes();
            // Only the help containers are wrapped as unmodifiable. The other lists are kept
            // exactly as the container builder returns them.
            helpContainers = Collections.unmodifiableList( containerObjects.getHelpContainers());
            mutexGroupsMetadata = containerObjects.getMutexGroupsMetadata();
            name = nameProperties.getName();
            helpId = nameProperties.getHelpId();
            synonyms = nameProperties.getSynonyms();
            // Base is read at build time, so calling base() after build() does not affect an
            // already built type.
            base = builder.base;
        }

        @Override
        public Id getId() {
            return id;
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
        public Syntax getSyntax() {
            return synonyms.getNameSyntax();
        }

        @Override
        public Synonyms getSynonyms() {
            return synonyms;
        }

        @Override
        public Grammar<?> getGrammar() {
            return grammar;
        }

        @Override
        public List<Option<?>> getOptions() {
            return options;
        }

        @Override
        public List<Parameter<?>> getParameters() {
            return parameters;
        }
        @Override
		public List<Type> getNestedTypes() {
            return nestedTypes;
        }

        @Override
        public List<HelpContainer> getHelpContainers() {
            return helpContainers;
        }
        
        @Override
        public boolean isBase() {
            return base;
        }

		@Override
		public Map<String, ContainerObjectsBuilder.MutexGroupMetadata> getMutexGroupsMetadata() {
			return mutexGroupsMetadata;
		}
    }
}
