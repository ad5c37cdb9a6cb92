package oracle.dbtools.raptor.newscriptrunner.settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.util.ServiceLoaderUtils;

/**
 * {@code Settings} contain settings available in SQLcl. They are able to:
 * <ul>
 *     <li>Retrieve and set values</li>
 * </ul>
 */
public interface Settings {

    /**
     * Gets a namespace by the namespace or synonym name.
     *
     * @param name namespace name or synonym
     * @return namespace Optional or empty if not found
     * @throws IllegalArgumentException if name is null or blank
     */
    Optional<Namespace> getNamespace(String name);

    /**
     * Gets all namespaces.
     *
     * @return all registered namespaces
     */
    List<Namespace> getNamespaces();

    /**
     * Gets a flat map by full setting path. Normalized and flattened setting.
     *
     * @return flat map of setting path and setting
     */
    Map<SettingPath, Option<?>> getAllSettings();

    /**
     * Gets a setting by path.
     *
     * @param path the setting path
     * @return the setting Optional or empty if not found
     */
    Optional<Option<?>> getSetting(SettingPath path);

    /**
     * Sets a value by path.
     *
     * @param path the setting path
     * @param value the new value
     * @return whether the value was set successfully
     * @throws IllegalArgumentException if no setting is found or the value is invalid
     */
    boolean setValue(SettingPath path, Object value);

    /**
     * Gets a setting current value by path.
     *
     * @param path the setting path
     * @return the current value, or the default value when unset
     * @throws IllegalArgumentException if no setting is found
     */
    Object getSettingValue(SettingPath path);

    /**
     * Gets the Setting description by path.
     *
     * @param path the setting path
     * @param environment the environment
     * @return setting description or empty
     */
    Optional<String> getSettingDescription(SettingPath path, Environment environment);

    /**
     * Each call returns a new, empty builder.
     */
    static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder collecting the namespaces of a {@link Settings} instance.
     */
    final class Builder {

        private final List<Namespace> namespaces = new ArrayList<>();

        private Builder() {
        }

        /**
         * Adds a namespace to the builder.
         *
         * @param namespace the namespace to add
         * @return this builder
         */
        public Builder addNamespace(Namespace namespace) {
            // Duplicates and nulls are accepted here; conflicting synonyms or setting paths only
            // fail when SettingsImpl is built.
            namespaces.add(namespace);
            return this;
        }

        /**
         * Configures setting features from one feature module.
         *
         * @param feature feature configurator
         * @return this builder
         */
        public Builder register(Feature feature) {
            feature.configure(this);
            return this;
        }

        /**
         * Configures all discovered Settings features.
         *
         * @return this builder
         */
        public Builder registerFeatures() {
            // Features come from ServiceLoader in its discovery order, which decides the order in
            // which namespaces are added.
            Iterator<Feature> features = ServiceLoaderUtils.safeIterator(
                ServiceLoader.load(Feature.class),
                Feature.class,
                Settings.class
            );
            while (features.hasNext()) {
                register(features.next());
            }
            return this;
        }

        /**
         * Returns registered namespaces.
         *
         * @return namespaces
         */
        public List<Namespace> namespaces() {
            // This returns the builder's live list, not a copy, so later additions remain visible
            // to the caller.
            return namespaces;
        }
    }

    /**
     * Service-discovered contributor of Settings namespaces.
     */
    @FunctionalInterface
    interface Feature {

        /**
         * Adds namespaces to a Settings builder.
         *
         * @param builder destination builder
         */
        void configure(Builder builder);
    }
}
