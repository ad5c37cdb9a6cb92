// Stand-in for the maker's modeling engine (oracle.dbtools.crest): the base of the objects drawn on a diagram.
package oracle.dbtools.crest.model.design;

/**
 * A design object that is shown as a box on a diagram (entities, tables and their views).
 */
public class Label extends DesignObject {
    private boolean generateInDDL = true;
    private boolean ddlSelected = true;

    public Label() {
    }

    public Label(String name) {
        super(name);
    }

    /** Whether the design marks this object for DDL generation (stored in the design file). */
    public boolean isGenerateInDDL() {
        return generateInDDL;
    }

    public void setGenerateInDDL(boolean generateInDDL) {
        this.generateInDDL = generateInDDL;
    }

    /** Whether the object is selected for the DDL being made now. */
    public boolean isDDLSelected() {
        return ddlSelected;
    }

    public void setDDLSelected(boolean ddlSelected) {
        this.ddlSelected = ddlSelected;
    }
}
