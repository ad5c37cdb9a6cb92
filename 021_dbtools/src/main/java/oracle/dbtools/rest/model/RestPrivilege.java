/*
 * Holds one REST privilege: four text fields and three name lists for roles, URL patterns and
 * modules. The lists have no add methods; callers fill them through the getters, which return the
 * lists themselves.
 */
package oracle.dbtools.rest.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A REST privilege: name, label, description, comments, the roles that hold it and the modules
 * and URL patterns it protects.
 */
public class RestPrivilege {
    private String name;
    private String label;
    private String description;
    private String comments;
    /**
     * The three lists are final and start empty, so they are never null or replaced.
     */
    private final List<String> roles = new ArrayList<>();
    private final List<String> patterns = new ArrayList<>();
    private final List<String> modules = new ArrayList<>();

    public RestPrivilege() {
    }

    /**
     * Only the name is set; label, description and comments stay null.
     */
    public RestPrivilege(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public List<String> getRoles() {
        return roles;
    }

    public List<String> getPatterns() {
        return patterns;
    }

    public List<String> getModules() {
        return modules;
    }
}
