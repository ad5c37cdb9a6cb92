// Stand-in for the maker's modeling engine (oracle.dbtools.crest): an RDBMS site (a named target database type).
package oracle.dbtools.crest.model.design.storage;

import oracle.dbtools.crest.model.design.DesignObject;

/**
 * An RDBMS site: a name and the RDBMS type it stands for. Each built-in RDBMS type is a site of
 * its own (its type is itself); a design may add sites such as "Production" of type "Oracle
 * Database 19c".
 */
public class RDBMSSite extends DesignObject {
    private final RDBMSSite type;

    public RDBMSSite(String name, RDBMSSite type) {
        super(name);
        this.type = type;
    }

    /** The built-in site of this site's RDBMS type. */
    public RDBMSSite getRDBMSType() {
        return type == null ? this : type.getRDBMSType();
    }
}
