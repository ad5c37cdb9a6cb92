/*
 * Offers Settings as a service; create collects namespaces from every Feature found by service
 * loading and builds a SettingsImpl from them.
 */
package oracle.dbtools.raptor.newscriptrunner.settings;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.util.container.ProviderFactory;

/**
 * Provider factory that makes Settings available as a service.
 */
public class SettingsProviderFactory implements ProviderFactory<Settings> {

    @Override
    public Class<Settings> getType() {
        return Settings.class;
    }

    @Override
    public ProviderFactory.Role getRole() {
        return ProviderFactory.Role.SERVICE;
    }

    @Override
    public Settings create(ProviderFactory.CreateContext context) {
        // Each call starts a new builder and registry, so runtime values are not shared between
        // created instances.
        List<Namespace> namespaces = Settings.builder().registerFeatures().namespaces();
        return new SettingsImpl(namespaces);
    }
}
