package oracle.dbtools.raptor.ssh.core;

import oracle.dbtools.common.utils.ModelUtil;

/**
 * General descriptor for SSH client/host resources identified by name.
 */
public abstract class Descriptor
// ==============================
{
    /**
     * Return the name of this Descriptor.
     * @return the descriptor name
     */
    public final String getName()
        { return name; }

    /**
     * Constructor
     * @param name the descriptor name
     */
    protected Descriptor (String name)
    // ================================
    {
        this.name = name;
    }
    
    protected boolean equalsImpl (Descriptor d)
    // ================================
    {
        // Descriptors are compared by name only. Two null names count as equal when
        // ModelUtil.areEqual treats them that way.
        return ModelUtil.areEqual (name, d.name);
    }

    private final String name;
}
