/*
 * Describes one command attribute: its value type, the transformer between strings and typed
 * values, its completers, whether it is required, its default, its restriction level and its
 * capabilities. The default methods derive their answers from these getters.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.Capability;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

public interface Attribute<T> extends NamedItem {
    @Override
    Id getId();

    Class<T> getDataType();

    Transformer<String, T> getTransformer();

    List<SemanticCompleter> getSemanticCompleters();

    boolean isRequired();

    T getDefaultValue();

    Restricted.Level getRestrictionLevel();

    Set<Capability> getCapabilities();

    default boolean hasCapability(Class<? extends Capability> capabilityClass) {
        // Matches by instance, so a subclass of the requested capability class also counts.
        return getCapabilities().stream().anyMatch(capabilityClass::isInstance);
    }

    <C extends Capability> Optional<C> getCapability(Class<C> capabilityClass);

    default String getDefaultValueAsString() {
        // Prefers the transformer's string form of the default, falls back to toString, and
        // returns null when there is neither a transformer nor a default.
        if (getTransformer() != null) {
            return getTransformer().toString(getDefaultValue());
        } else if (getDefaultValue() != null) {
            return getDefaultValue().toString();
        }

        return null;
    }
}
