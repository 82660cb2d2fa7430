package net.vallara.common.config;

import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.event.EventCenter;

public class ConfigRefresher {
    /**
     * Reloads the config and tells the observers of hs.commons.config.CONFIG_CHANGED on the main
     * thread.
     */
    public static void refresh() {
        // The reload comes first, so observers reading the config see the new values.
        ConfigManager.reload();
        EventCenter.postEvent("hs.commons.config.CONFIG_CHANGED");
    }
}
