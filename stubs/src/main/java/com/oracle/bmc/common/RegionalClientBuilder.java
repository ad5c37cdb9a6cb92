// Stand-in for the maker's cloud SDK type com.oracle.bmc.common.RegionalClientBuilder.
package com.oracle.bmc.common;

import com.oracle.bmc.Region;

/** A client builder that may be pointed at a region. */
public abstract class RegionalClientBuilder<B extends RegionalClientBuilder<B, C>, C> {
    protected Region region;

    @SuppressWarnings("unchecked")
    public B region(Region region) {
        this.region = region;
        return (B) this;
    }
}
