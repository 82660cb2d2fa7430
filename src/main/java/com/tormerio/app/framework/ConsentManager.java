package com.tormerio.app.framework;

import com.tormerio.commons.storage.Preferences;

/**
 * Keeps the user's answer to the data-collection consent; nothing is accepted until the user says
 * so.
 */
public class ConsentManager {
    private static final String PREF_KEY_CONSENT = "hs.app.consent.PREF_KEY_CONSENT_STATE";

    public enum ConsentState {
        UNKNOWN, ACCEPTED, DECLINED
    }

    public static ConsentState getConsentState() {
        // With nothing stored this gives UNKNOWN. A stored string that is not a constant name
        // makes valueOf throw IllegalArgumentException.
        return ConsentState.valueOf(Preferences.getInstance().getStringDirect(PREF_KEY_CONSENT, ConsentState.UNKNOWN.name()));
    }

    public static void setConsentState(ConsentState state) {
        // state must not be null, since name() is called on it.
        Preferences.getInstance().putStringDirect(PREF_KEY_CONSENT, state.name());
    }
}
