// Stand-in for the maker's cloud SDK type com.oracle.bmc.Realm.
package com.oracle.bmc;

/** A cloud realm: the domain its regions' service endpoints live under. */
public final class Realm {
    public static final Realm OC1 = new Realm("oc1", "oraclecloud.com");

    private final String realmId;
    private final String secondLevelDomain;

    private Realm(String realmId, String secondLevelDomain) {
        this.realmId = realmId;
        this.secondLevelDomain = secondLevelDomain;
    }

    public String getRealmId() {
        return realmId;
    }

    public String getSecondLevelDomain() {
        return secondLevelDomain;
    }

    @Override
    public String toString() {
        return realmId;
    }
}
