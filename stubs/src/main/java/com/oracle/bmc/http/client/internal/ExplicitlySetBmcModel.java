// Stand-in for the maker's cloud SDK type com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel.
package com.oracle.bmc.http.client.internal;

/** Base of the cloud service models. */
public abstract class ExplicitlySetBmcModel {
}
