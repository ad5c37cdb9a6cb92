// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.CohereMessage.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public abstract class CohereMessage {
}
