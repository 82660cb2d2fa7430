package com.tormerio.app.framework;

import net.vallara.common.utils.LaunchInfoStore;

public class LaunchStats {
    /**
     * The current launch's id: 1 on the first launch after install.
     */
    public static int getLaunchCount() {
        LaunchInfoStore.LaunchInfo launchInfo = LaunchInfoStore.getCurrentLaunchInfo();
        // Without launch info this returns 0.
        return launchInfo == null ? 0 : launchInfo.launchId;
    }

    /**
     * The install launch is pending until a later launch begins.
     */
    public static boolean isPendingComplete() {
        // False on the first launch (1) and when no launch info exists (0).
        return getLaunchCount() > 1;
    }
}
