// Stand-in for the maker's cloud SDK type com.oracle.bmc.Region.
package com.oracle.bmc;

import java.util.Locale;

/** A cloud region, named by its id ("us-ashburn-1"). */
public final class Region {
    private final String regionId;

    private Region(String regionId) {
        this.regionId = regionId;
    }

    /** The region of an id such as "us-ashburn-1" (a region code is taken as the id). */
    public static Region fromRegionCodeOrId(String regionCodeOrId) {
        if (regionCodeOrId == null || regionCodeOrId.isBlank()) {
            throw new IllegalArgumentException("A region id is required");
        }
        return new Region(regionCodeOrId.trim().toLowerCase(Locale.ROOT));
    }

    public static Region fromRegionId(String regionId) {
        return fromRegionCodeOrId(regionId);
    }

    public String getRegionId() {
        return regionId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Region r && r.regionId.equals(regionId);
    }

    @Override
    public int hashCode() {
        return regionId.hashCode();
    }

    @Override
    public String toString() {
        return regionId;
    }
}
