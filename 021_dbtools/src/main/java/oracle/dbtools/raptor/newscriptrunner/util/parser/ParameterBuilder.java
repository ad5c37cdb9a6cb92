/*
 * Assembles a positional parameter. The name and help id collect in a NamePropertiesBuilder, and
 * the id is fixed when the builder is constructed. build() then combines these with whatever the
 * AttributeBuilder base holds into a ParameterImpl, and that parameter must pass validate before
 * it is returned. Setters return the builder so calls can be chained. Each build() call makes a
 * new parameter from the current settings.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.Optional;

/**
 * Builds a positional Parameter from an Id and an optional name and help id.
 */
public final class ParameterBuilder extends AttributeBuilder<ParameterBuilder> {

    private final NamePropertiesBuilder namePropertiesBuilder = new NamePropertiesBuilder();
    private final Id id;

    public ParameterBuilder name(/* @NonNull */ String name) {
        namePropertiesBuilder.setName(name);
        return this;
    }

    public ParameterBuilder helpId(String helpId) {
        namePropertiesBuilder.setHelpId(helpId);
        return this;
    }

    /**
     * Leaves the help id of the parameter unset.
     */
    public ParameterBuilder helpId() {
        namePropertiesBuilder.setHelpId(null);
        return this;
    }

    public <T> Parameter<T> build() {
        // Name properties are resolved only here, at build time, so the last name or helpId call
        // made before build is the one that counts.
        final ParameterImpl<T> parameter = new ParameterImpl<>(this, namePropertiesBuilder.build(id, true));
        // validate sees the finished parameter before any caller does, so a rejected parameter
        // never leaves the builder.
        validate(parameter);
        return parameter;
    }

    /**
     * Instances are created by subclasses or same-package code, which must supply the id.
     */
    protected ParameterBuilder(Id id) {
        this.id = id;
    }

    private static class ParameterImpl<T> extends AttributeImpl<T> implements Parameter<T> {
        private final Id id;
        private final String name;
        private final Optional<String> helpId;

        private ParameterImpl(ParameterBuilder builder, NamePropertiesBuilder.NameProperties nameProperties) {
            super(builder);
            // The id is read from the builder's own field, while the name and help id come from
            // the resolved name properties.
            this.id = builder.id;
            this.name = nameProperties.getName();
            this.helpId = nameProperties.getHelpId();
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

        /**
         * A parameter is written as its lower-cased name in angle brackets, e.g. {@code <file>}.
         */
        @Override
        public Syntax getSyntax() {
            // The false flag means Syntax.getNested never wraps a parameter in braces when it
            // appears inside a larger element.
            return new Syntax("<" + name.toLowerCase() + ">", false);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
