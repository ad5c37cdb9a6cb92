// Stand-in for the maker's skills registry library (module oracle.dbtools.skills): its failure type.
package oracle.dbtools.skills.registry;

/**
 * A failure of the skills registry: files, git, or an unknown repository.
 */
public class SkillsRegistryException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SkillsRegistryException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, from files or git, as the cause.
     */
    public SkillsRegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
