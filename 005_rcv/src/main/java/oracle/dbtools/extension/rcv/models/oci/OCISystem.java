/*
 * Abstract base mapping a database unique name to its OCID per host type.
 */
package oracle.dbtools.extension.rcv.models.oci;

public abstract class OCISystem {
    
    public abstract String getDatabaseOcid(String dbUniqueName);
}
