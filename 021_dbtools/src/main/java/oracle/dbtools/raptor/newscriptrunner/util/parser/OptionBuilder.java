/*
 * Configures and creates an Option: a command attribute with an ID, a name, abbreviations, an
 * optional help ID, and flag and multi-value settings. Data type and transformer settings come
 * from AttributeBuilder, whose settings OptionImpl also receives through its super constructor.
 * build() turns the name settings into name properties, copies the remaining fields into an
 * OptionImpl and validates it before returning. OptionImpl reports its syntax as a dash followed
 * by the name syntax of its synonyms.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.Optional;
import java.util.Set;

import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.PrimitiveTransformers;

public final class OptionBuilder extends AttributeBuilder<OptionBuilder> {

    private final NamePropertiesBuilder namePropertiesBuilder = new NamePropertiesBuilder();
    private final Id id;
    private boolean flag;
    private boolean multiValue;

    public OptionBuilder name(/* @NonNull */ String name) {
        namePropertiesBuilder.setName(name);
        return this;
    }

    public OptionBuilder helpId(String helpId) {
        namePropertiesBuilder.setHelpId(helpId);
        return this;
    }

    public OptionBuilder helpId() {
        namePropertiesBuilder.setHelpId(null);
        return this;
    }

    /**
     * Abbreviations go to the name properties builder, whose result supplies the option's Synonyms
     * at build time.
     */
    public OptionBuilder abbrevs(/* @NonNull */ String... abbrevs) {
        namePropertiesBuilder.setAbbrevs(abbrevs);
        return this;
    }

    /**
     * Specifies that this argument is a flag (i.e. its presence is important rather than any value expression).
     * <p>
     * This is a shortcut to specifying a <code>Boolean</code> data-type with a <code>BooleanTransformer</code>.
     *
     * @return this OptionBuilder instance
     */
    public OptionBuilder flag() {
        // Marks the option as a flag and also sets a Boolean data type and the Boolean primitive
        // transformer in one call.
        this.flag = true;
        return this.dataType(Boolean.class).transformer(PrimitiveTransformers.get(Boolean.class));
    }

    /**
     * Specifies that this option can occur multiple times.
     *
     * @return this OptionBuilder instance
     */
    public OptionBuilder multiValue() {
        this.multiValue = true;
        return this;
    }

    /**
     * The element type T is chosen by the caller. Validation runs on the finished option, so it
     * checks the same values callers will see.
     */
    public <T> Option<T> build() {
        final OptionImpl<T> option = new OptionImpl<>(this, namePropertiesBuilder.build(id, true));
        validate(option);
        return option;
    }

    protected OptionBuilder(Id id) {
        this.id = id;
    }


    // === Private implementations === //

    private static class OptionImpl<T> extends AttributeImpl<T> implements Option<T> {

        private final Id id;
        private final String name;
        private final Optional<String> helpId;
        private final Synonyms synonyms;
        private final boolean flag;
        private final boolean multiValue;
        private Set<String> mutuallyExclusiveGroups = null;

        private OptionImpl(OptionBuilder builder, NamePropertiesBuilder.NameProperties nameProperties) {
            super(builder);
            this.id = builder.id;
            this.flag = builder.flag;
            this.multiValue = builder.multiValue;
            this.name = nameProperties.getName();
            this.helpId = nameProperties.getHelpId();
            this.synonyms = nameProperties.getSynonyms();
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
        public boolean isFlag() {
            return this.flag;
        }

        @Override
        public boolean isMultiValue() {
            return multiValue;
        }

        /**
         * Prefixes the name syntax with a dash, e.g. name syntax "file" gives "-file", and keeps
         * the name syntax's bracket setting.
         */
        @Override
        public Syntax getSyntax() {
            final StringBuilder buff = new StringBuilder();
            buff.append('-');
            final Syntax nameSyntax = synonyms.getNameSyntax();
            buff.append(nameSyntax.get());
            return new Syntax(buff.toString(), nameSyntax.bracketIfNested());
        }

        @Override
        public Synonyms getSynonyms() {
            return this.synonyms;
        }
    }
}
