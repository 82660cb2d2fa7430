/*
 * One-way boolean flags stored through PrefsHelper: each reads false until its setter has run, and
 * the setters only ever write true, so nothing here clears a flag once set.
 */
package com.lantavel.theme.d;

public class FirstTimeFlags {
    public static boolean isAppFirstTimeOpen() {
        return PrefsHelper.getBooleanPref("SP_KEY_APP_FIRST_TIME_OPEN");
    }

    public static void setAppFirstTimeOpen() {
        PrefsHelper.putBooleanPref("SP_KEY_APP_FIRST_TIME_OPEN", true);
    }

    public static boolean isApplyButtonFirstTimeOpen() {
        return PrefsHelper.getBooleanPref("SP_KEY_APPLY_BUTTON_FIRST_TIME_OPEN");
    }

    public static void setApplyButtonFirstTimeOpen() {
        PrefsHelper.putBooleanPref("SP_KEY_APPLY_BUTTON_FIRST_TIME_OPEN", true);
    }
}
