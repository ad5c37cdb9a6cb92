package oracle.dbtools.extension.rcv.models;

/** Different system types that RCV commands can run on */
public enum SystemType {
    /**
     * Only ON_PREMISES is outside OCI.
     */
    OCI_VM, OCI_BASE_DB, OCI_EXADBD, ON_PREMISES;

    /**
     * Every value other than ON_PREMISES counts as OCI.
     */
    public boolean isOCI() { return !equals(ON_PREMISES); }

    public boolean databasesManagedByOCI() { return equals(OCI_BASE_DB) || equals(OCI_EXADBD);}
}
