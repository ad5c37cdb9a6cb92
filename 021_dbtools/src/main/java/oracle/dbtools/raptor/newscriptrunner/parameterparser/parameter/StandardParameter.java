package oracle.dbtools.raptor.newscriptrunner.parameterparser.parameter;

/**
 * Description of one parameter of a command model: its name, a short description and whether it
 * must be given.
 */
public class StandardParameter {
    /**
     * All three fields are set only by the constructor, and a null name or description is not
     * checked.
     */
    private final String name;
    private final String description;
    private final boolean required;

    public StandardParameter(String name, String description, boolean required) {
        this.name = name;
        this.description = description;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }
}
