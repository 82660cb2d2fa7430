/*
 * Loads a configuration map from an app asset on first use and answers string lookups from it. The
 * lookups cover two sections under "libCommons": RemoteConfig and IPLocaleManager. Every getter
 * goes through loadConfig, which uses double-checked locking, so the asset is read at most once
 * after a non-null result.
 */
package com.tormerio.commons.storage;

import java.util.Map;

import com.tormerio.app.framework.AppFramework;

import net.vallara.common.utils.ConfigLoader;
import net.vallara.common.utils.Logger;
import net.vallara.common.utils.MapUtils;

public class RemoteConfigKeys {
    /**
     * Volatile so that a thread passing the unlocked null check sees a map that another thread has
     * fully assigned inside the lock.
     */
    static private volatile Map<String, ?> configMap;

    static private Map<String, ?> loadConfig() {
        // If the loader returns null, the field stays null, and each later call tries the load
        // again.
        if (configMap == null) {
            synchronized (RemoteConfigKeys.class) {
                if (configMap == null) {
                    long startTime = System.currentTimeMillis();
                    configMap = ConfigLoader.loadFromAssets(AppFramework.getContext()
                            .getAssets(), "9d4b749d32898add");
                    long endTime = System.currentTimeMillis();
                    // Logs how long the asset load took, in milliseconds.
                    Logger.debug("LibStorageUtils", endTime - startTime + "");
                }
            }
        }
        return configMap;
    }

    static public String getServerSigKeyName() {
        // The looked-up value gets the "remoteconfig_" prefix to form the key name, unlike the
        // other getters, which return values as stored.
        return "remoteconfig_" + MapUtils.getString(loadConfig(), "libCommons", "RemoteConfig", "PlistServerSigKey");
    }

    static public String getServerHashKey() {
        return MapUtils.getString(loadConfig(), "libCommons", "RemoteConfig", "PlistServerHashKey");
    }

    static public String getServerEncryptionKey() {
        return MapUtils.getString(loadConfig(), "libCommons", "RemoteConfig", "PlistServerEncryptionKey");
    }

    static public String getServerEncryptionKeyVersion() {
        return MapUtils.getString(loadConfig(), "libCommons", "RemoteConfig", "PlistServerEncryptionKeyVersion");
    }

    static public String getIpLocaleServerUrl() {
        return MapUtils.getString(loadConfig(), "libCommons", "IPLocaleManager", "IPLocaleServerURL");
    }

    static public String getIpLocaleKey() {
        return MapUtils.getString(loadConfig(), "libCommons", "IPLocaleManager", "IPLocaleKey");
    }
}
