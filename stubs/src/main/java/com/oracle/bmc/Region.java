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

    private static final String[] KNOWN_REGION_IDS = { "ap-mumbai-1", "ap-seoul-1", "ap-sydney-1", "ap-tokyo-1",
            "ca-toronto-1", "eu-amsterdam-1", "eu-frankfurt-1", "eu-zurich-1", "sa-saopaulo-1", "uk-london-1",
            "us-ashburn-1", "us-chicago-1", "us-phoenix-1", "us-sanjose-1" };
    private static boolean instanceMetadataServiceEnabled;
    private static Region regionFromImds;

    /** The regions known to the stand-in. */
    public static Region[] values() {
        Region[] regions = new Region[KNOWN_REGION_IDS.length];
        for (int i = 0; i < regions.length; i++) {
            regions[i] = new Region(KNOWN_REGION_IDS[i]);
        }
        return regions;
    }

    /**
     * Every region here is placed in OC1, whatever its id, where the SDK gives each region its own
     * realm.
     */
    public Realm getRealm() {
        return Realm.OC1;
    }

    public static void enableInstanceMetadataService() {
        instanceMetadataServiceEnabled = true;
    }

    /**
     * Off the cloud there is no instance metadata service; the stand-in takes the region from the
     * oci.imds.region system property when it is set.
     */
    public static void registerFromInstanceMetadataService() {
        String region = System.getProperty("oci.imds.region");
        if (instanceMetadataServiceEnabled && region != null && !region.isBlank()) {
            regionFromImds = fromRegionCodeOrId(region);
        }
    }

    /** The region found by registerFromInstanceMetadataService, or null. */
    public static Region getRegionFromImds() {
        return regionFromImds;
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
