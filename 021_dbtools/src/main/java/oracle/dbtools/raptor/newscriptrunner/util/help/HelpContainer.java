package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

/**
 * A source of help texts, usually a resource bundle.
 */
public interface HelpContainer {

    /** The name of the container, e.g. the bundle name. */
    String getContainerName();

    /** The text under the key, in the environment's locale; empty when the key is unknown. */
    Optional<String> get(String key, Environment environment);
}
