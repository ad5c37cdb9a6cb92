/*
 * Collects attribute settings through chained setters, each returning the concrete builder type B.
 * Once the settings are made, AttributeImpl's constructor reads them from the builder, fills gaps
 * with defaults and keeps immutable copies. Subclasses supply the concrete builder and attribute
 * types. The unchecked casts to B hold only when each subclass passes itself as B, and validate
 * can then check a built attribute's default value against its data type.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.Capability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.DisabledCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.SetCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.ShowCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.StoreCapability;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.ChainedTransformer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.PrimitiveTransformers;

@SuppressWarnings("unchecked")
public abstract class AttributeBuilder<B extends AttributeBuilder<B>> {
    private Class<?> type;
    private boolean required;
    private Transformer<String, ?> transformer;
    private final List<SemanticCompleter> completers = new LinkedList<>();
    private Object defaultValue;
    /**
     * Keyed by each capability's runtime class, so a later capability of the same class replaces
     * an earlier one; LinkedHashMap keeps insertion order.
     */
    private final Map<Class<? extends Capability>, Capability> capabilities = new LinkedHashMap<>();
    private Restricted.Level restrictionLevel;

    public B dataType(Class<?> type) {
        this.type = type;

        return (B) this;
    }

    /**
     * One transformer is used as is; any other count, including none, is wrapped in a
     * ChainedTransformer.
     */
    public B transformer(Transformer<String, ?>... transformer) {
        if (transformer.length == 1) {
            this.transformer = transformer[0];
        } else {
            this.transformer = new ChainedTransformer<>(transformer);
        }

        return (B) this;
    }

    /**
     * Repeated calls append in call order rather than replacing earlier completers.
     */
    public B completer(SemanticCompleter... completer) {
        for (var tmp : completer) {
            completers.add(tmp);
        }

        return (B) this;
    }

    public B required() {
        this.required = true;

        return (B) this;
    }

    public B defaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;

        return (B) this;
    }

    public B capability(Capability... capabilities) {
        Objects.requireNonNull(capabilities, "capability can not be null");

        // getClass() on each element supplies the map key, so duplicates by class collapse to the
        // last one given.
        for (var capability : capabilities) {
            this.capabilities.put(capability.getClass(), capability);
        }

        return (B) this;
    }

    public B restrictionLevel(Restricted.Level level) {
        this.restrictionLevel = level;

        return (B) this;
    }

    protected AttributeBuilder() {}

    /**
     * Throws when a non-null default is not an instance of the resolved type, for example an
     * Integer default on an attribute with no dataType, which resolves to String; a null default
     * always passes.
     */
    protected void validate(AttributeImpl<?> attribute) {
        if ((attribute.defaultValue != null) &&
                (!attribute.type.isAssignableFrom(attribute.defaultValue.getClass()))) {
            throw new IllegalArgumentException(
                    "type of defaultValue is inconsistent with the type of attribute with name " +
                            attribute.getName()
            );
        }
    }

    /**
     * Immutable attribute built from a builder's state; concrete subclasses supply the remaining
     * members such as the id and name.
     */
    protected static abstract class AttributeImpl<T> implements Attribute<T> {
        private final Class<T> type;
        private final boolean required;
        private final Transformer<String, T> transformer;
        private final java.util.List<SemanticCompleter> completers;
        private final T defaultValue;
        private final Map<Class<? extends Capability>, Capability> capabilities;
        private final Restricted.Level restrictionLevel;

        protected AttributeImpl(AttributeBuilder<?> builder) {
            // With no dataType set, the attribute is String-typed.
            this.type = (builder.type != null) ? (Class<T>) builder.type : (Class<T>) String.class;
            this.required = builder.required;

            if (builder.transformer == null) {
                // With no explicit transformer, one is looked up for the resolved data type.
                this.transformer = PrimitiveTransformers.<T>get(this.type);
            } else {
                this.transformer = (Transformer<String, T>) builder.transformer;
            }

            this.completers = List.copyOf(builder.completers);
            this.defaultValue = (T) builder.defaultValue;
            // The defaults are written into the builder's own map, so a builder reused afterwards
            // already carries these three capabilities.
            if (builder.capabilities.isEmpty()) {
                // If no capabilities are specified, the default set, show
                // and store capabilities are used.
                builder.capabilities.put(SetCapability.class, SetCapability.getDefault());
                builder.capabilities.put(ShowCapability.class, ShowCapability.getDefault());
                builder.capabilities.put(StoreCapability.class, StoreCapability.getDefault());
            }
            // Runs after the defaults are added: a DisabledCapability alone gives size 1 and
            // passes, while DisabledCapability plus any other entry throws.
            validateCapabilities(builder.capabilities);
            // The attribute keeps its own copy, so later builder calls do not change it.
            this.capabilities = Map.copyOf(builder.capabilities);
            // A missing restriction level becomes NONE.
            this.restrictionLevel = (builder.restrictionLevel == null) ? Restricted.Level.NONE
                    : builder.restrictionLevel;
        }

        private void validateCapabilities(Map<Class<? extends Capability>, Capability> capabilities) {
            if (capabilities.get(DisabledCapability.class) != null && capabilities.size() > 1) {
                throw new IllegalStateException(String.format("%s capability should be specified alone, and %s has other capabilities with it",
                        DisabledCapability.class.getSimpleName(), getName()));
            }
        }

        @Override
        public Class<T> getDataType() {
            return this.type;
        }

        @Override
        public Transformer<String, T> getTransformer() {
            return this.transformer;
        }

        @Override
        public List<SemanticCompleter> getSemanticCompleters() {
            return this.completers;
        }

        @Override
        public Restricted.Level getRestrictionLevel() {
            return this.restrictionLevel;
        }

        @Override
        public Set<Capability> getCapabilities() {
            // Builds a new immutable set from the map values on every call.
            return Set.copyOf(capabilities.values());
        }

        @Override
        public Optional<Capability> getCapability(Class capabilityClass) {
            // Lookup is by exact class key, unlike hasCapability's instance match, so asking for a
            // superclass of a stored capability returns empty.
            return Optional.ofNullable(capabilities.get(capabilityClass));
        }

        @Override
        public boolean isRequired() {
            return this.required;
        }

        @Override
        public T getDefaultValue() {
            return this.defaultValue;
        }
    }
}
