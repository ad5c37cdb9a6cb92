package oracle.dbtools.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A data file being loaded, described by its fields in file order.
 */
public class LoadFile {
    private String fileName;
    private final List<LoadField> fields = new ArrayList<>();

    public LoadFile() {
    }

    public LoadFile(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** The fields, in file order (the list itself, not a copy). */
    public List<LoadField> getFields() {
        // Changes to the returned list change this file's fields.
        return fields;
    }

    public void addField(LoadField field) {
        fields.add(field);
    }

    public void removeFields() {
        // Clears the same list that getFields returns, so earlier callers of getFields see it
        // empty.
        fields.clear();
    }

    public int getFieldCount() {
        return fields.size();
    }
}
