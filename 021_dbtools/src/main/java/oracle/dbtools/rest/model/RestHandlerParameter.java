package oracle.dbtools.rest.model;

/**
 * A parameter of a REST handler: the name it has in the request, the bind variable it maps to,
 * where it comes from (HEADER, URI or RESPONSE), its direction and data type.
 */
public class RestHandlerParameter {
    private String name;
    private String bindVariable;
    /**
     * Where the value comes from, e.g. HEADER, URI or RESPONSE.
     */
    private String sourceType;
    /**
     * Holds the direction of the parameter.
     */
    private String accessMethod;
    private String paramType;
    private String comments;

    /**
     * Leaves every field null until its setter is called.
     */
    public RestHandlerParameter() {
    }

    /**
     * The comments stay null here and must be set with setComments.
     */
    public RestHandlerParameter(String name, String bindVariable, String sourceType, String accessMethod, String paramType) {
        this.name = name;
        this.bindVariable = bindVariable;
        this.sourceType = sourceType;
        this.accessMethod = accessMethod;
        this.paramType = paramType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBindVariable() {
        return bindVariable;
    }

    public void setBindVariable(String bindVariable) {
        this.bindVariable = bindVariable;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getAccessMethod() {
        return accessMethod;
    }

    public void setAccessMethod(String accessMethod) {
        this.accessMethod = accessMethod;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
