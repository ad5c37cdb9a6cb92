// Stand-in for the maker's modeling engine (oracle.dbtools.crest): a diagram of a relational model.
package oracle.dbtools.crest.swingui.relational;

import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.swingui.DesignPartView;

/**
 * A relational diagram: tables and views as boxes, foreign keys as lines.
 */
public class DPVRelational extends DesignPartView {
    public DPVRelational(RelationalDesign model) {
        super(model);
    }
}
