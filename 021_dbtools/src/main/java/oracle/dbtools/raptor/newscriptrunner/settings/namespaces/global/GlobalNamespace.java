/*
 * Registers the global settings namespace with the settings builder, building it from the option
 * type GlobalOptions creates and using this feature as its help container.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global;

import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;

public class GlobalNamespace implements Settings.Feature {

    @Override
    public void configure(Settings.Builder builder) {
        Namespace namespace = Namespace.builder(GlobalOptions.createType())
            .helpContainerFor(this)
            .build();
        builder.addNamespace(namespace);
    }
}
