/*
 * Holds one REST module's settings in plain mutable fields, plus the templates that belong to it.
 * Setters store whatever they are given without checks. Templates are kept in the order they were
 * added, and duplicates are kept too.
 */
package oracle.dbtools.rest.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A REST module: name, URI prefix, status, page size, allowed origins and its templates.
 */
public class RestModule {
    private String name;
    private String uriPrefix;
    private String status;
    private int itemsPerPage;
    private String originsAllowed;
    private String comments;
    /**
     * Final and created once, so addTemplate and getTemplates work on the same list. getTemplates
     * hands out this list itself, so changes made through it show up in the module.
     */
    private final List<RestTemplate> templates = new ArrayList<>();

    public RestModule() {
    }

    /**
     * Only name and prefix are set here; status, originsAllowed and comments stay null and
     * itemsPerPage stays 0.
     */
    public RestModule(String name, String uriPrefix) {
        this.name = name;
        this.uriPrefix = uriPrefix;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getURIPrefix() {
        return uriPrefix;
    }

    public void setURIPrefix(String uriPrefix) {
        this.uriPrefix = uriPrefix;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getItemsPerPage() {
        return itemsPerPage;
    }

    public void setItemsPerPage(int itemsPerPage) {
        this.itemsPerPage = itemsPerPage;
    }

    public String getOriginsAllowed() {
        return originsAllowed;
    }

    public void setOriginsAllowed(String originsAllowed) {
        this.originsAllowed = originsAllowed;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * The live list, never null; it is empty until a template is added.
     */
    public List<RestTemplate> getTemplates() {
        return templates;
    }

    public void addTemplate(RestTemplate template) {
        templates.add(template);
    }
}
