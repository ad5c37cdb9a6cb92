/*
 * Holds the metadata of one column: name, datatype with precision and scale, format text, comment,
 * nullability, editability, identity flag, default text and a link back to a source column by id
 * and name. The first name ever set is kept apart as the default name, so later renames do not
 * lose it. refreshData copies the descriptive attributes from another Column onto this one and
 * leaves the source id and source name untouched.
 */
package oracle.dbtools.data.model;

public class Column {
    private String m_defaultName;       //Name first assigned to the column
    private String m_name;       //Column name
    /**
     * Starts as "" rather than null, so the getter returns an empty string until a name is set;
     * the setter stores whatever it is given, null included.
     */
    private String sourceColumnName="";
	private String m_type;       //Datatype for the column
    private int m_precision;     //Precision for columns that have it
    private int m_scale;         //Scale for columns that have it
    private String m_format;     //Formatted data string (Nulls, dates, intervals, raw)
    private String m_comment;    //Comment (if supported/set)
    private boolean m_nullable;  //Is null allowed?
    /**
     * -1 until setSourceColID is called; refreshData never copies it, so a refreshed column keeps
     * its own source id.
     */
    private int sourceColID=-1;
    private String defaultString;
    private boolean m_editable;
    private boolean m_identity;
    

    public String getComment() {
        return m_comment;
    }
    
    public void setComment(String comment) {
        m_comment = comment;
    }
    
    public String getName() {
        return m_name;
    }

    public String getDefaultName() {
    	return m_defaultName;
    }
    
    /**
     * Only the first non-null name fixes m_defaultName: setName("A") then setName("B") leaves name
     * "B" and default name "A". If the first call passes null, the default name stays null and the
     * next call sets it.
     */
    public void setName(String name) {
        m_name = name;
        if (m_defaultName == null) {
        	m_defaultName = name;
        }
    }
    
    public String getType() {
        return m_type;
    }
    
    public void setType(String type) {
        m_type = type;
    }
    
    public int getPrecision() {
        return m_precision;
    }
    
    public void setPrecision(int precision) {
        this.m_precision = precision;
    }
    
    public int getScale() {
        return m_scale;
    }
    
    public void setScale(int scale) {
        this.m_scale = scale;
    }
    
    public String getFormat() {
        return m_format;
    }
    
    public void setFormat(String format) {
        m_format = format;
    }
    
    public boolean isIdentity() {
        return m_identity;
    }
    
    public void setIdentity(boolean isIdentity) {
        this.m_identity = isIdentity;
    }
    
    public boolean isNullable() {
        return m_nullable;
    }
    
    public void setNullable(boolean isNullable) {
        this.m_nullable = isNullable;
    }

    public boolean isEditable() {
        return m_editable;
    }
    
    public void setEditable(boolean isEditable) {
        this.m_editable = isEditable;
    }

	public int getSourceColID() {
		return sourceColID;
	}

	public void setSourceColID(int id) {
		this.sourceColID = id;
	}
    public String getDefault() {
    	return defaultString;
    }

    public void setDefault(String defaultid) {
    	this.defaultString = defaultid;
    }

	public String getSourceColumnName() {
		return sourceColumnName;
	}

	public void setSourceColumnName(String name) {
		sourceColumnName=name;

	}
	
	/**
	 * A null argument leaves this column unchanged.
	 */
	public void refreshData(Column column) {
	    if(column != null) {
            // Going through setName rather than assigning m_name means the default name is filled
            // from the other column only if this one has none yet.
            this.setName(column.getName());
            this.setType(column.getType());
            this.setScale(column.getScale());
            this.setPrecision(column.getPrecision());
            this.setNullable(column.isNullable());
            this.setDefault(column.getDefault());
            this.setFormat(column.getFormat());
            this.setComment(column.getComment());
            this.setEditable(column.isEditable());
            this.setIdentity(column.isIdentity());
        }
    }
}
