// Stand-in for the maker's modeling engine (oracle.dbtools.crest): the base of every object of a design.
package oracle.dbtools.crest.model.design;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A named object of a design, with an object ID and a comment.
 */
public class DesignObject {
    private String name;
    private String objectID;
    private String comment;
    private DesignPart owner;

    public DesignObject() {
    }

    public DesignObject(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The object ID read from the design; when the design gives none, one derived from the kind
     * and name of the object, so it is the same every time the design is read.
     */
    public String getObjectID() {
        if (objectID == null) {
            String seed = getClass().getSimpleName() + ":" + (owner != null ? owner.getName() + "." : "") + name;
            objectID = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
        }
        return objectID;
    }

    public void setObjectID(String objectID) {
        this.objectID = objectID;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /** The design part (model) the object lives in; null for the design itself. */
    public DesignPart getOwner() {
        return owner;
    }

    public void setOwner(DesignPart owner) {
        this.owner = owner;
    }

    /** The object's properties by display name, as the reports show them. */
    public Map<String, String> getProperties() {
        Map<String, String> props = new LinkedHashMap<>();
        props.put("Name", name);
        props.put("Object ID", getObjectID());
        props.put("Comment", comment == null ? "" : comment);
        return props;
    }

    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}
