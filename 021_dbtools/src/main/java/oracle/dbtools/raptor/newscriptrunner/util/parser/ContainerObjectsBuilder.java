/*
 * Collects the pieces of a parser type definition: grammar, options, parameters, nested types,
 * help containers and mutual-exclusion references. It checks them and freezes them into a
 * ContainerObjects result. Callers register pieces through the add and set methods. build() then
 * appends the options, parameters and help containers of every registered AttributeContainer and
 * groups the mutual-exclusion references by group name. validate(Type) checks across the lists for
 * duplicate IDs, synonyms and help IDs and for bad group references, and reports all problems in
 * one exception. It sees only what the lists hold when it is called, so container attributes are
 * checked only if build() has already merged them.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.dbtools.raptor.newscriptrunner.util.help.HelpBundleBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;

class ContainerObjectsBuilder {
    /**
     * Stays null unless setGrammar is called; validate then skips all rule checks and the result
     * carries a null grammar.
     */
    private Grammar<?> grammar;

    /**
     * Describes one mutual-exclusion group: its name, whether one of its members must be given,
     * and the IDs of the attributes that belong to it.
     */
    static class MutexGroupMetadata {
        private final String groupName;
        private final boolean required;
        private final Set<Id> attributeIds;

        public MutexGroupMetadata(String groupName, boolean required, Set<Id> attributeIds) {
            this.groupName = groupName;
            this.required = required;
            // Copies the given set before wrapping it read-only, so later changes to the caller's
            // set do not reach this group.
            this.attributeIds = Collections.unmodifiableSet(new HashSet<>(attributeIds));
        }

        public String getGroupName() {
            return groupName;
        }

        public boolean isRequired() {
            return required;
        }

        public Set<Id> getAttributeIds() {
            return attributeIds;
        }
    }

    /**
     * Containers are only held here; their options, parameters and help containers are added to
     * the lists below when build() runs.
     */
    private final List<AttributeContainer> containers = new ArrayList<>();
    private final List<Option<?>> options = new ArrayList<>();
    private final List<Parameter<?>> parameters = new ArrayList<>();
    private final List<Type> nestedTypes = new ArrayList<>();
    private final List<HelpContainer> helpContainers = new ArrayList<>();
    /**
     * References made by Factory.chooseOne, each carrying a rule ID, a group name and a required
     * flag; they drive both group validation and the group metadata.
     */
    private final List<Factory.AttributeRef> attributeRefs = new ArrayList<>();

    void addContainer(AttributeContainer container) {
        containers.add(container);
    }

    void setGrammar(Grammar<?> grammar) {
        this.grammar = grammar;
    }

    void addOption(Option<?> option) {
        options.add(option);
    }

    void addParameter(Parameter<?> parameter) {
        parameters.add(parameter);
    }

    void addNestedType(Type nestedType) {
        nestedTypes.add(nestedType);
    }

    void addHelpContainer(HelpContainer helpContainer) {
        helpContainers.add(helpContainer);
    }

    void addAttributeRef(Factory.AttributeRef attributeRef) {
        attributeRefs.add(attributeRef);
    }

    void addHelpContainerFor(Object forObject) {
        addHelpContainerFor(forObject, "Help");
    }

    /**
     * The bundle name is the package of forObject's class plus bundleName, e.g. a class in package
     * a.b with the default gives "a.b.Help". The bundle is loaded through that class's own class
     * loader.
     */
    void addHelpContainerFor(Object forObject, String bundleName) {
        final StringBuilder buff = new StringBuilder();
        buff.append(forObject.getClass().getPackageName()).append(".").append(bundleName);
        helpContainers.add(new HelpBundleBuilder(buff.toString()).classLoader(forObject.getClass().getClassLoader()).build());
    }

    ContainerObjects build() {

        // Container contents are appended after the directly added items, so directly added ones
        // come first in each list.
        for (AttributeContainer container : containers) {
            options.addAll(container.getOptions());
            parameters.addAll(container.getParameters());
            helpContainers.addAll(container.getHelpContainers());
        }

        Map<String, MutexGroupMetadata> mutexGroupsMetadata = buildMutexGroupsMetadata();

        // The lists are unmodifiable views over this builder's own lists, not copies, so they show
        // anything added to the builder afterwards.
        return new ContainerObjects(this.grammar,
                Collections.unmodifiableList(this.options),
                Collections.unmodifiableList(this.parameters),
                Collections.unmodifiableList(this.nestedTypes),
                Collections.unmodifiableList(this.helpContainers),
                Collections.unmodifiableMap(mutexGroupsMetadata));
    }

    void validate(Type type) {
        StringBuilder errorBuff = new StringBuilder();

        // One ID set is shared by options, parameters, nested types and rules, so an ID must be
        // unique across all of these kinds. The help ID set is likewise shared and is seeded with
        // the type's own help ID.
        Set<Id> idSet = new HashSet<>();
        Set<String> helpIdSet = new HashSet<>();
        validateHelpId(errorBuff, helpIdSet, type.getHelpId());

        Set<String> synonymSet = new HashSet<>();
        for (Option option : options) {
            validateId(errorBuff, idSet, option.getId());
            validateHelpId(errorBuff, helpIdSet, option.getHelpId());
            validateSynonyms(errorBuff, synonymSet, option.getSynonyms().get());
        }

        // Parameter names use their own set, separate from option synonyms, so a parameter name
        // may equal an option synonym without an error.
        Set<String> nameSet = new HashSet<>();
        for (Parameter parameter : parameters) {
            validateId(errorBuff, idSet, parameter.getId());
            validateHelpId(errorBuff, helpIdSet, parameter.getHelpId());
            validateSynonym(errorBuff, nameSet, parameter.getName());
        }

        // Nested type synonyms are checked only against each other, not against option synonyms.
        Set<String> synonymSet1 = new HashSet<>();
        for (Type nestedType : nestedTypes) {
            validateId(errorBuff, idSet, nestedType.getId());
            validateHelpId(errorBuff, helpIdSet, nestedType.getHelpId());
            validateSynonyms(errorBuff, synonymSet1, nestedType.getSynonyms().get());
        }

        if (grammar != null) {
            Set<String> nameSet1 = new HashSet<>();
            for (Rule rule : grammar.getRules()) {
                validateId(errorBuff, idSet, rule.getId());
                validateSynonym(errorBuff, nameSet1, rule.getName());
                validateHelpId(errorBuff, helpIdSet, rule.getHelpId());
                // Named expressions are checked with add false. They may not reuse a help ID
                // collected so far, including the enclosing rule's own, but they do not register
                // theirs, so two named expressions can share one help ID.
                rule.getExpression().visitNamedExpressions(expr -> {
                    validateHelpId(errorBuff, helpIdSet, expr.getHelpId(), false);
                });
            }
        }

        validateMutuallyExclusiveGroups(errorBuff);

        // Errors are gathered rather than thrown one by one, so a single exception lists every
        // problem found.
        if (errorBuff.length() > 0) {
            throw new IllegalArgumentException("Invalid parser Type definition '" + type.getName() + "':-\n" + errorBuff.toString());
        }

    }

    private void validateSynonyms(StringBuilder errorBuff, Set<String> synonymSet, Set<String> synonyms) {
        for (String synonym : synonyms) {
            validateSynonym(errorBuff, synonymSet, synonym);
        }
    }

    private void validateId(StringBuilder errorBuff, Set<Id> idSet, Id id) {
        // HashSet.add returns false for an ID already present, so the first occurrence is accepted
        // and each later one is reported.
        if (!idSet.add(id)) {
            addValidationError(errorBuff, "duplicate ID", id.toString());
        }
    }

    private void validateSynonym(StringBuilder errorBuff, Set<String> synonymSet, String synonym) {
        if (!synonymSet.add(synonym)) {
            addValidationError(errorBuff, "duplicate synonym", synonym);
        }
    }

    private void validateHelpId(StringBuilder errorBuff, Set<String> helpIdSet, Optional<String> helpIdOptional) {
        validateHelpId(errorBuff, helpIdSet, helpIdOptional, true);
    }

    /**
     * With add true the help ID is registered and reported if already there. With add false it is
     * only looked up, so the caller is checked but leaves no trace for later checks.
     */
    private void validateHelpId(StringBuilder errorBuff, Set<String> helpIdSet, Optional<String> helpIdOptional, boolean add) {
        if (helpIdOptional.isPresent()) {
            String helpId = helpIdOptional.get();
            boolean contains;
            if (add) {
                contains = !helpIdSet.add(helpId);
            } else {
                contains = helpIdSet.contains(helpId);
            }
            if (contains) {
                addValidationError(errorBuff, "duplicate help ID", helpId);
            }
        }
    }

    private void validateMutuallyExclusiveGroups(StringBuilder errorBuff) {

        // Holds the distinct rule IDs that the chooseOne references name.
        Set<Id> groupReferences = new HashSet<>(attributeRefs.size());
        for (Factory.AttributeRef ar : attributeRefs) {
            groupReferences.add(ar.getRuleId());
        }

        for (Type nestedType : nestedTypes) {
            // Nested type IDs are reported here but not removed below. So a reference to a nested
            // type T appears both in this error and in the non-existent list, e.g. references to
            // option A and type T yield two errors mentioning T.
            if (groupReferences.contains(nestedType.getId())) {
                addValidationError(errorBuff, "You can not use nested types in mutually exclusive groups", nestedType.getName());
            }
        }

        // Removing every option and parameter ID leaves only references that match no attribute.
        for (Option<?> option : options) {
            groupReferences.remove(option.getId());
        }

        for (Parameter<?> parameter : parameters) {
            groupReferences.remove(parameter.getId());
        }

        if (!groupReferences.isEmpty()) {
            String invalidReferences = groupReferences.stream().map(Id::getName).collect(Collectors.joining(", "));
            addValidationError(errorBuff, "Mutual exclusivity group contains references to non-existent attributes", invalidReferences);
        }
    }

    private void addValidationError(StringBuilder errorBuff, String tag, String item) {
        // Entries are separated by newlines, with no newline before the first, and each is
        // indented two spaces, e.g. "  duplicate ID: X".
        if (errorBuff.length() > 0) {
            errorBuff.append("\n");
        }
        errorBuff.append("  ").append(tag).append(": ").append(item);
    }

    private Map<String, MutexGroupMetadata> buildMutexGroupsMetadata() {
        // With no references, an empty map is returned without building the helper maps.
        if (attributeRefs.isEmpty()) {
            return new HashMap<>(0);
        }

        Map<String, MutexGroupMetadata> mutexGroupsMetadata = new HashMap<>();
        Map<Id, List<String>> idToGroupNames = new HashMap<>(attributeRefs.size());
        Map<String, Boolean> groupRequiredStatus = new HashMap<>();
        Map<String, Set<Id>> groupToAllAttributeIds = new HashMap<>();

        // First part of computation is used for populating basic group metadata
        for (Factory.AttributeRef ar : attributeRefs) {
            Id key = ar.getRuleId();
            String groupName = ar.getGroupName();

            idToGroupNames.computeIfAbsent(key, k -> new ArrayList<>()).add(groupName);
            // Each reference overwrites the group's flag, so the last reference seen for a group
            // decides. References from one chooseOne call all carry the same flag.
            groupRequiredStatus.put(groupName, ar.isRequired());
            // A set, so an ID listed twice in one group counts once.
            groupToAllAttributeIds.computeIfAbsent(groupName, k -> new HashSet<>()).add(key);
        }

        // Second part of computation is used for populating the groups metadata structure
        for (Map.Entry<String, Set<Id>> entry : groupToAllAttributeIds.entrySet()) {
            String groupName = entry.getKey();
            // Every group in this loop was also put into groupRequiredStatus, so the lookup is
            // never null and the unboxing does not fail.
            boolean required = groupRequiredStatus.get(groupName);
            Set<Id> attributeIds = entry.getValue();

            mutexGroupsMetadata.put(groupName, new MutexGroupMetadata(groupName, required, attributeIds));
        }

        return mutexGroupsMetadata;
    }



    /**
     * Holds the read-only result of build(). Its constructor is private, so only the enclosing
     * builder creates it.
     */
    static class ContainerObjects {
        private final Grammar<?> grammar;
        private final List<Option<?>> options;
        private final List<Parameter<?>> parameters;
        private final List<Type> nestedTypes;
        private final List<HelpContainer> helpContainers;

        private final Map<String, MutexGroupMetadata> mutexGroupsMetadata;

        Grammar<?> getGrammar() {
            return this.grammar;
        }

        List<Option<?>> getOptions() {
            return this.options;
        }

        List<Parameter<?>> getParameters() {
            return this.parameters;
        }

        List<Type> getNestedTypes() {
            return this.nestedTypes;
        }

        List<HelpContainer> getHelpContainers() {
            return this.helpContainers;
        }

        /**
         * Keyed by group name; empty when no chooseOne references were added.
         */
        Map<String, MutexGroupMetadata> getMutexGroupsMetadata() {
            return this.mutexGroupsMetadata;
        }

        private ContainerObjects(Grammar<?> grammar, List<Option<?>> options, List<Parameter<?>> parameters, List<Type> nestedTypes, List<HelpContainer> helpContainers, Map<String, MutexGroupMetadata> mutexGroupsMetadata) {
            this.grammar = grammar;
            this.options = options;
            this.parameters = parameters;
            this.nestedTypes = nestedTypes;
            this.helpContainers = helpContainers;
            this.mutexGroupsMetadata = mutexGroupsMetadata;
        }
    }
}
