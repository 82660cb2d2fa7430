// Stand-in for the Flurry Analytics SDK event status: whether FlurryAgent.logEvent kept an event.
package com.flurry.android;

/**
 * Flurry itself defines further statuses.
 */
public enum FlurryEventRecordStatus {
    kFlurryEventFailed,
    kFlurryEventRecorded
}
