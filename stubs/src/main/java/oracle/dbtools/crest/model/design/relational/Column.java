// Stand-in for the maker's modeling engine (oracle.dbtools.crest): a column of a table.
package oracle.dbtools.crest.model.design.relational;

import oracle.dbtools.crest.model.design.DataTypedObject;

/**
 * A column: typed by a domain or a logical type; its native type is set for the selected RDBMS
 * site when the relational model is opened.
 */
public class Column extends DataTypedObject {
    public Column(String name) {
        super(name);
    }
}
