package oracle.dbtools.data.model;

/**
 * One field of a data file being loaded: its name and format in the file, whether it is
 * loaded, and the column it goes to (with the type a scan of the data detected).
 */
public class LoadField {
    private String name;
    private String format;
    private int length;
    /**
     * A field is loaded unless this is switched off.
     */
    private boolean load = true;
    private boolean compatible;
    private boolean checked;
    private Column column;
    private String detectedType;
    private int detectedPrecision;
    private int detectedScale;

    public LoadField() {
    }

    public LoadField(String name) {
        setName(name);
    }

    public String getName() {
        return name;
    }

    /** Also names the field's column when it has none yet. */
    public void setName(String name) {
        this.name = name;
        // Only an unnamed column takes the field's name; a column that already has a name keeps it
        // when the field is renamed.
        if (column != null && column.getName() == null) {
            column.setName(name);
        }
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /** The field's width in the data. */
    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean isLoad() {
        return load;
    }

    /**
     * Called with an argument, the is-methods set the flag instead of reading it.
     */
    public void isLoad(boolean load) {
        this.load = load;
    }

    public boolean isCompatible() {
        return compatible;
    }

    public void isCompatible(boolean compatible) {
        this.compatible = compatible;
    }

    public boolean isChecked() {
        return checked;
    }

    public void isChecked(boolean checked) {
        this.checked = checked;
    }

    /** The target column; made (named like the field) on first use. */
    public Column getColumn() {
        // A field with no name yet gets an unnamed column, which a later setName will name.
        if (column == null) {
            column = new Column();
            if (name != null) {
                column.setName(name);
            }
        }
        return column;
    }

    public void setColumn(Column column) {
        this.column = column;
    }

    public String getDetectedType() {
        return detectedType;
    }

    public void setDetectedType(String detectedType) {
        this.detectedType = detectedType;
    }

    public int getDetectedPrecision() {
        return detectedPrecision;
    }

    public void setDetectedPrecision(int detectedPrecision) {
        this.detectedPrecision = detectedPrecision;
    }

    public int getDetectedScale() {
        return detectedScale;
    }

    public void setDetectedScale(int detectedScale) {
        this.detectedScale = detectedScale;
    }

    @Override
    public String toString() {
        // Null while the field has no name.
        return name;
    }
}
