/*
 * Records where an item comes from, either a parse node in source text or a declaration in the
 * database named by a Dotted value, plus an optional synthetic flag and message for generated
 * code. getFile and toString build display text, using the line number once setLinenum has
 * supplied it.
 */
package oracle.dbtools.app.injection;

import oracle.dbtools.parser.ParseNode;

public class Loc implements Comparable<Loc> {
    private LocType locType;
    private boolean synthetic; // Loc of synthetic generated code
    private String syntheticMsg;
    private String file;
    private ParseNode pos;
    /**
     * Stays null until setLinenum; toString then shows the parse node instead of a line.
     */
    Integer linenum;
    private Dotted dotted;

    Loc(ParseNode pos) {
        locType = LocType.PARSENODE;
        synthetic = false;
        this.pos = pos;
        this.linenum = null;
    }
    Loc(ParseNode pos, String syntheticMsg) {
        locType = LocType.PARSENODE;
        this.pos = pos;
        this.linenum = null;
        this.synthetic = true;
        this.syntheticMsg = syntheticMsg;
    }
    /**
     * Database locations leave pos and linenum unset, so they print with the database name rather
     * than a file.
     */
    Loc(Dotted dotted) {
        this.locType = LocType.DBDECL;
        this.dotted = dotted;
    }
    Loc(Dotted dotted, String syntheticMsg) {
        this.locType = LocType.DBDECL;
        this.dotted = dotted;
        this.synthetic = true;
        this.syntheticMsg = syntheticMsg;
    }

    void setLinenum(Integer line) {
        this.linenum = line;
    }

    boolean isSynthetic() {
        return synthetic;
    }

    public LocType getLocType() {
        return locType;
    }

    public Dotted getDbDecl() {
        // Checked only when assertions are enabled; a parse-node location then fails here.
        assert locType == LocType.DBDECL;
        return dotted;
    }

    public ParseNode getParseNode() {
        assert locType == LocType.PARSENODE;
        return pos;
    }

    public String getFile() {
        // Synthetic locations gain a suffix: their message, or "synthetic" when none was given, so
        // a synthetic database location without a message reads "DB:", the Dotted text, then "
        // synthetic".
        String synMsg = synthetic ? " "+(syntheticMsg == null ? "synthetic":syntheticMsg) : "";
        switch (locType) {
            case PARSENODE:
                return (file == null ? "" : file) + synMsg;
            case DBDECL:
                return "DB:"+dotted+synMsg;
            default:
                throw new IllegalStateException("locType="+locType);
        }
    }

    String getSyntheticMsg() {
        return syntheticMsg;
    }

    enum LocType {PARSENODE, DBDECL};

    /** Get a string describing the Loc.
     *
     * @return String
     */
    @Override
    public String toString() {
        return getFile() + (linenum == null ? " " + pos : (":" + linenum));
    }

    /** All Loc objects compare as equal.
     *
     * @param o
     * @return 0
     */
    @Override
    public int compareTo(Loc o) {
        return 0;
    }
}
