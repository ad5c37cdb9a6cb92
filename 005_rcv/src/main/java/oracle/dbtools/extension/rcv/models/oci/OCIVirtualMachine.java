/*
 * Virtual machine variant that returns null for every database unique name.
 */
package oracle.dbtools.extension.rcv.models.oci;

public class OCIVirtualMachine extends OCISystem {
    @Override
    public String getDatabaseOcid(String dbUniqueName) {
        return null;
    }
    
}
