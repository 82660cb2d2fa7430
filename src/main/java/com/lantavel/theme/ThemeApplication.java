/*
 * Sets up the application: it installs MultiDex while the base context is attached, then
 * initialises analytics and logging after the framework's onCreate.
 */
package com.lantavel.theme;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.tormerio.app.framework.AppFramework;
import net.vallara.common.utils.Logger;
import com.lantavel.theme.d.AnalyticsTracker;

public class ThemeApplication extends AppFramework {
    @Override
    public void onCreate() {
        super.onCreate();
        AnalyticsTracker.init();
        Logger.init();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Must run before super.attachBaseContext so classes from secondary dex files can load
        // during framework setup.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

}
