package com.tormerio.app.tracking;

import com.tormerio.app.framework.ConsentManager;

public class TrackingPolicy {
    /**
     * Tracking runs only while the user's consent stands.
     */
    public static boolean isTrackingDisabled() {
        // Both UNKNOWN and DECLINED count as disabled.
        return ConsentManager.getConsentState() != ConsentManager.ConsentState.ACCEPTED;
    }
}
