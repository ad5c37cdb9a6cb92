/*
 * Wraps a named resource bundle as a HelpContainer. The builder records the bundle name and an
 * optional class loader, and build() hands both to a private container. The container picks a
 * locale from the environment, falling back to the JVM default. It loads the bundle for each
 * locale at most once through a concurrent cache and answers lookups as Optionals, so an unknown
 * key, a missing bundle or a non-string entry all give an empty result rather than an exception.
 */
package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

/**
 * Builds a {@link HelpContainer} over a resource bundle, e.g.
 * {@code new HelpBundleBuilder("a.b.Help").classLoader(cl).build()}.
 */
public class HelpBundleBuilder {
    private final String bundleName;
    /**
     * Stays null until classLoader(...) is called; build() then uses the loader of
     * HelpBundleBuilder instead.
     */
    private ClassLoader classLoader;

    public HelpBundleBuilder(String bundleName) {
        this.bundleName = bundleName;
    }

    /**
     * The loader the bundle is looked up with; by default the loader of this class.
     */
    public HelpBundleBuilder classLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
        return this;
    }

    public HelpContainer build() {
        // Each call creates a new container with its own empty cache, so bundles loaded through
        // one built container are not shared with another.
        return new BundleHelpContainer(bundleName,
                classLoader != null ? classLoader : HelpBundleBuilder.class.getClassLoader());
    }

    /**
     * Loads the bundle lazily, once per locale; a missing bundle behaves as an empty one.
     */
    private static final class BundleHelpContainer implements HelpContainer {
        private final String bundleName;
        private final ClassLoader classLoader;
        /**
         * The cache also holds an empty Optional for a bundle that could not be found, so a
         * missing bundle is not searched for again for that locale.
         */
        private final Map<Locale, Optional<ResourceBundle>> bundles = new ConcurrentHashMap<>();

        private BundleHelpContainer(String bundleName, ClassLoader classLoader) {
            this.bundleName = bundleName;
            this.classLoader = classLoader;
        }

        @Override
        public String getContainerName() {
            return bundleName;
        }

        @Override
        public Optional<String> get(String key, Environment environment) {
            // ResourceBundle lookups reject a null key with an exception, so a null key is
            // answered as unknown here.
            if (key == null) {
                return Optional.empty();
            }
            // The environment's locale is used only when both the environment and its locale are
            // non-null; a null environment gives Locale.getDefault().
            Locale locale = environment != null && environment.getLocale() != null ? environment.getLocale()
                    : Locale.getDefault();
            // computeIfAbsent calls load only on the first request for a locale; later requests
            // reuse the cached result.
            Optional<ResourceBundle> bundle = bundles.computeIfAbsent(locale, this::load);
            if (bundle.isPresent() && bundle.get().containsKey(key)) {
                try {
                    return Optional.ofNullable(bundle.get().getString(key));
                } catch (MissingResourceException | ClassCastException e) {
                    return Optional.empty();
                }
            }
            return Optional.empty();
        }

        private Optional<ResourceBundle> load(Locale locale) {
            try {
                return Optional.of(ResourceBundle.getBundle(bundleName, locale, classLoader));
            } catch (MissingResourceException e) {
                return Optional.empty();
            }
        }

        @Override
        public String toString() {
            return bundleName;
        }
    }
}
