// Stand-in for the maker's bind variable type (oracle.dbtools.raptor.query.Bind).
package oracle.dbtools.raptor.query;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;

/**
 * A bind variable: of a statement (name, position in the text) or of the shell (VARIABLE x
 * NUMBER: name, type, value). The type is the base type name (e.g. NUMBER); the bracket is the
 * full declared type (e.g. NUMBER(10,2)) when one was given.
 */
public class Bind {
    /** Direction of a bind in a call. */
    public enum Mode {
        IN, OUT, INOUT, UNKNOWN
    }

    private final String name;
    private String type;
    private String bracket;
    private String prompt;
    private String value;
    private String tooltip;
    private Mode mode;
    private Object valueObj;
    private DataType dataType;
    private DataValue dataValue;
    private int begin = -1;
    private int end = -1;
    private boolean host;

    public Bind(String name) {
        this(name, null, null, null, null, Mode.UNKNOWN);
    }

    public Bind(String name, String type, String prompt, String value, String tooltip, Mode mode) {
        this.name = name;
        this.type = type;
        this.prompt = prompt;
        this.value = value;
        this.tooltip = tooltip;
        this.mode = mode == null ? Mode.UNKNOWN : mode;
    }

    public Bind(String name, String type, String bracket, String prompt, String value, String tooltip) {
        this(name, type, prompt, value, tooltip, Mode.UNKNOWN);
        this.bracket = bracket;
    }

    /** A bind found at [begin, end) of a statement's text (begin is the colon or "${"). */
    public Bind(String name, int begin, int end) {
        this(name);
        this.begin = begin;
        this.end = end;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The full declared type; the type itself when none with a size was given. */
    public String getBracket() {
        return bracket != null ? bracket : type;
    }

    public void setBracket(String bracket) {
        this.bracket = bracket;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode == null ? Mode.UNKNOWN : mode;
    }

    /** The raw value of an OUT bind as the driver returned it. */
    public Object getValueObj() {
        return valueObj;
    }

    public void setValueObj(Object valueObj) {
        this.valueObj = valueObj;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public DataValue getDataValue() {
        return dataValue;
    }

    /** Sets the typed value; its text form becomes the value. */
    public void setDataValue(DataValue dataValue) {
        this.dataValue = dataValue;
        this.value = dataValue == null ? null : String.valueOf(dataValue);
    }

    /** Offset of the bind in its statement's text, or -1. */
    public int getBegin() {
        return begin;
    }

    /** Offset just after the bind in its statement's text, or -1. */
    public int getEnd() {
        return end;
    }

    /** Whether this is a ${name} bind of a host command. */
    public boolean isHostBind() {
        return host;
    }

    public void setHostBind(boolean host) {
        this.host = host;
    }

    @Override
    public String toString() {
        return name + (value != null ? "=" + value : "");
    }
}
