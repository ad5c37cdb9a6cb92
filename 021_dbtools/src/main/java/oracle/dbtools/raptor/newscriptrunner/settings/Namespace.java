/*
 * Describes one settings namespace as a read-mostly value built from a root Type plus plugin
 * Types. The Builder gathers types, help containers and capabilities, and the private constructor
 * flattens the parameters and options of the root, each plugin and all their nested types into two
 * lowercase-keyed maps: one by canonical name and one that also holds synonyms. Lookups such as
 * getSetting and getSettingDescription go through the synonym map. Help text is searched across
 * the help containers in the order they were added. Capabilities are keyed by their interface
 * class, so each kind holds at most one.
 */
package oracle.dbtools.raptor.newscriptrunner.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.Capability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomSetSyntax;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomShowCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceCustomStoreCapability;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.NamespaceSettingsShowCapability;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpBundleBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.OptionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parameter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Synonyms;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

public final class Namespace {
    private final String name;
    private final Type rootType;
    private final List<Type> pluginTypes;
    /**
     * Keyed only by lowercased canonical option name; this is what getSettings exposes.
     */
    private final Map<String, Option<?>> settings;
    /**
     * Holds the same options, also keyed by each lowercased synonym; getSetting resolves names
     * here.
     */
    private final Map<String, Option<?>> settingsWithSynonyms;
    private final List<HelpContainer> helpContainers;
    /**
     * One instance per capability interface; a later Builder call for the same kind replaces the
     * earlier one.
     */
    private final Map<Class<? extends NamespaceCapability>, NamespaceCapability> namespaceCapabilities;

    private Namespace(Builder builder) {
        rootType = builder.baseType;
        name = builder.name.toLowerCase();
        helpContainers = Collections.unmodifiableList(builder.helpContainers);
        pluginTypes = List.copyOf(builder.types);
        namespaceCapabilities = Map.copyOf(builder.namespaceCapabilities);

        Map<String, Option<?>> mutableOptions = new HashMap<>();
        Map<String, Option<?>> mutableOptionsWithSynonyms = new HashMap<>();

        // The root is flattened first and plugins follow in list order, so a plugin option with an
        // existing name replaces it in settings, while a clashing synonym makes construction fail.
        buildOptions(rootType, mutableOptions, mutableOptionsWithSynonyms);
        for (Type plugin : pluginTypes) {
            buildOptions(plugin, mutableOptions, mutableOptionsWithSynonyms);
        }
        settings = Map.copyOf(mutableOptions);
        settingsWithSynonyms = Map.copyOf(mutableOptionsWithSynonyms);
    }

    public String getName() {
        return name;
    }

    /**
     * Returns synonyms for this namespace
     */
    public Synonyms getSynonyms() {
        return rootType.getSynonyms();
    }

    public Type getRoot() {
        return rootType;
    }

    public Map<String, Option<?>> getSettings() {
        return settings;
    }

    /**
     * Matching ignores case and accepts canonical names or synonyms; an unknown name yields null,
     * and a null name throws NullPointerException from toLowerCase.
     */
    public Option<?> getSetting(String name) {
        return settingsWithSynonyms.get(name.toLowerCase());
    }

    public List<Type> getTypes() {
        return pluginTypes;
    }

    public List<HelpContainer> getHelpContainers() {
        return helpContainers;
    }

    public Optional<NamespaceCustomSetSyntax> getCustomSetSyntax() {
        return getCapability(NamespaceCustomSetSyntax.class);
    }

    public Optional<NamespaceCustomStoreCapability> getCustomStoreCapability() {
        return getCapability(NamespaceCustomStoreCapability.class);
    }

    public Optional<NamespaceCustomShowCapability> getCustomShowCapability() {
        return getCapability(NamespaceCustomShowCapability.class);
    }

    public Optional<NamespaceSettingsShowCapability> getSettingsShowCapability() {
        return getCapability(NamespaceSettingsShowCapability.class);
    }

    /**
     * Class.cast(null) returns null, so a kind that was never registered gives an empty Optional
     * rather than an exception.
     */
    public <T extends NamespaceCapability> Optional<T> getCapability(Class<T> capabilityType) {
        Objects.requireNonNull(capabilityType, "capabilityType");
        return Optional.ofNullable(capabilityType.cast(namespaceCapabilities.get(capabilityType)));
    }

    public Optional<String> getSettingDescription(String name, Environment environment) {
        return getSettingDescription(name, environment, null);
    }

    /**
     * Resolution order: a non-blank preferredHelpId wins if any container has text for it;
     * otherwise the setting's own help id is used. An unknown setting throws
     * IllegalArgumentException before any help lookup.
     */
    public Optional<String> getSettingDescription(String name, Environment environment,
                                                  String preferredHelpId) {
        Option<?> setting = getSetting(name.toLowerCase());
        if (setting == null) {
            throw new IllegalArgumentException("no setting found with id " + name);
        }
        if (preferredHelpId != null && !preferredHelpId.isBlank()) {
            Optional<String> preferredHelpText = getHelpText(preferredHelpId, environment);
            if (preferredHelpText.isPresent()) {
                return preferredHelpText;
            }
        }
        // Without an explicit help id the uppercased name is used: setting "echo" is looked up as
        // "ECHO", then "ECHO_" plus the summary extension.
        String helpId = setting.getHelpId().orElse(name.toUpperCase());
        return getHelpText(helpId, environment);
    }

    /**
     * Within each container the plain id is tried before the id with the summary suffix, and only
     * then is the next container checked. A suffixed match in an earlier container therefore beats
     * a plain match in a later one.
     */
    private Optional<String> getHelpText(String helpId, Environment environment) {
        String helpIdWithExtension =
                helpId + "_" + HelpPagesBuilder.Extensions.SUMMARY.getDefault();

        for (HelpContainer helpContainer : helpContainers) {
            Optional<String> helpTextWithoutExtension = helpContainer.get(helpId, environment);
            if (helpTextWithoutExtension.isPresent()) {
                return helpTextWithoutExtension;
            }
            Optional<String> helpTextWithExtension = helpContainer.get(helpIdWithExtension,
                    environment);
            if (helpTextWithExtension.isPresent()) {
                return helpTextWithExtension;
            }
        }
        return Optional.empty();
    }

    /**
     * Flattens one type depth-first into the two maps: its parameters, then its declared options,
     * then its nested types recursively.
     */
    private void buildOptions(Type type,
                              Map<String, Option<?>> options,
                              Map<String, Option<?>> optionsWithSynonyms) {

        for (Parameter<?> parameter : type.getParameters()) {
            // Each parameter is turned into an Option that carries its id, name, default, data
            // type, completers, transformer and capabilities; no synonyms are registered for it.
            OptionBuilder paramOption =
                    Factory.option(parameter.getId())
                            .name(parameter.getName())
                            .defaultValue(parameter.getDefaultValue())
                            .dataType(parameter.getDataType())
                            .completer(parameter.getSemanticCompleters()
                                    .toArray(new SemanticCompleter[0]))
                            .transformer(parameter.getTransformer())
                            .capability(parameter.getCapabilities().toArray(new Capability[0]));

            if (parameter.isRequired()) {
                paramOption.required();
            }
            Option<Object> option = paramOption.build();
            // Parameter options are stored in both maps under their lowercased name without any
            // conflict check, overwriting an earlier entry with that key.
            String optionName = option.getName().toLowerCase();
            options.put(optionName, option);
            optionsWithSynonyms.put(optionName, option);
        }
        for (Option<?> option : type.getOptions()) {
            // Each synonym is checked against what is already registered. A synonym held by an
            // option with a different name fails. The same name with a different data type also
            // fails. The same name and type keeps the existing entry.
            for (String synonym : option.getSynonyms().get()) {
                Option<?> existingOption = optionsWithSynonyms.get(synonym.toLowerCase());
                if (existingOption != null) {
                    // For example, if "pagesize" and "linesize" both list synonym "p", the second
                    // one seen throws here and the Namespace cannot be built.
                    if (!option.getName().equalsIgnoreCase(existingOption.getName())) {
                        throw new IllegalStateException(
                                String.format(
                                        "duplicate synonym: %s, it is used for option %s and option %s",
                                        synonym, option.getName(), existingOption.getName()));
                    }
                    if (!option.getDataType().equals(existingOption.getDataType())) {
                        throw new IllegalStateException(String.format(
                                "data type mismatch, option %s is defined multiple times with different data types",
                                option.getName()));
                    }
                } else {
                    optionsWithSynonyms.put(synonym.toLowerCase(), option);
                }
            }
            // The canonical map is written unconditionally, so a redefinition of the same name
            // replaces it here. Synonyms already present in the synonym map still point at the
            // first definition.
            options.put(option.getName().toLowerCase(), option);
        }
        // Nested types are visited after this type's own entries, so their conflicts are judged
        // against everything registered so far.
        for (Type childType : type.getNestedTypes()) {
            buildOptions(childType, options, optionsWithSynonyms);
        }
    }

    public static Builder builder(Type baseType) {
        return new Builder(baseType);
    }

    public static final class Builder {
        private final String name;
        private final List<Type> types;
        private final Type baseType;
        private final List<HelpContainer> helpContainers;
        private final Map<Class<? extends NamespaceCapability>, NamespaceCapability> namespaceCapabilities;

        private Builder(Type baseType) {
            this.baseType = baseType;
            // Namespace takes its name from the base type; the Namespace constructor lowercases
            // it.
            this.name = baseType.getName();
            this.types = new ArrayList<>();
            this.helpContainers = new ArrayList<>();
            this.namespaceCapabilities = new HashMap<>();
        }

        public Builder types(Type... types) {
            Objects.requireNonNull(types, "types list can not be null");
            // Repeated calls append; List.of rejects null elements with NullPointerException.
            this.types.addAll(List.of(types));
            return this;
        }

        public Builder helpContainers(HelpContainer... helpContainers) {
            Objects.requireNonNull(helpContainers, "help containers list can not be null");
            // Containers are consulted later in exactly the order added here.
            this.helpContainers.addAll(Arrays.asList(helpContainers));
            return this;
        }

        /**
         * Loads a bundle named after the object's package plus ".Help": an object whose class is
         * in package a.b yields bundle a.b.Help.
         */
        public Builder helpContainerFor(Object object) {
            this.helpContainers.add(new HelpBundleBuilder(
                    Objects.requireNonNull(object, "Help container can not be null")
                            .getClass()
                            .getPackageName()
                            + ".Help")
                    .build());
            return this;
        }

        public Builder customSetSyntax(NamespaceCustomSetSyntax syntax) {
            namespaceCapabilities.put(NamespaceCustomSetSyntax.class,
                    Objects.requireNonNull(syntax, "syntax"));
            return this;
        }

        public Builder customStoreCapability(NamespaceCustomStoreCapability customStoreCapability) {
            namespaceCapabilities.put(
                    NamespaceCustomStoreCapability.class,
                    Objects.requireNonNull(customStoreCapability, "customStoreCapability"));
            return this;
        }

        public Builder customShowCapability(NamespaceCustomShowCapability customShowCapability) {
            namespaceCapabilities.put(
                    NamespaceCustomShowCapability.class,
                    Objects.requireNonNull(customShowCapability, "customShowCapability"));
            return this;
        }

        public Builder settingsShowCapability(NamespaceSettingsShowCapability settingsShowCapability) {
            namespaceCapabilities.put(
                    NamespaceSettingsShowCapability.class,
                    Objects.requireNonNull(settingsShowCapability, "settingsShowCapability"));
            return this;
        }

        /**
         * Each call builds a new Namespace from the builder's current state, recomputing both
         * option maps.
         */
        public Namespace build() {
            return new Namespace(this);
        }
    }
}
