/*
 * Acts as the home screen of a theme package: it shows the recommended themes and hands theme or
 * locker-screen application to a supported keyboard app through VIEW intents built from that app's
 * configured scheme. findInstalledKeyboard runs in onCreate before setupViews and again on every
 * onResume. It sets the shared fields installedKeyboard and keyboardSupported, which every later
 * path reads to choose between launching the keyboard app and showing a dialog that opens the
 * store. Applying a theme goes from the adapter's ActionListener through a 600 ms delayed
 * applyTheme while a loading dialog shows. A config-change observer reloads the theme list into
 * the adapter.
 */
package com.lantavel.theme;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.tormerio.app.store.StoreHelper;
import com.tormerio.app.framework.AppFramework;
import com.tormerio.app.framework.LaunchStats;
import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.event.EventCenter;
import com.tormerio.commons.event.EventListener;
import com.tormerio.commons.storage.Preferences;
import net.vallara.common.utils.Logger;
import net.vallara.common.analytics.AnalyticsLogger;
import com.tormerio.commons.storage.StorageBase;
import com.lantavel.theme.adapter.ThemeAdapter;
import com.lantavel.theme.c.RecommendTheme;
import com.lantavel.theme.d.AnalyticsTracker;
import com.lantavel.theme.d.EventLogger;
import com.lantavel.theme.d.FirstTimeFlags;
import com.lantavel.theme.darkknight.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    /**
     * Created with the thread that constructs the activity; it only carries the delayed applyTheme
     * post, which onDestroy removes.
     */
    Handler handler = new Handler();
    /**
     * One-shot flag for this activity instance: the first qualifying back press opens the locker,
     * and any later press leaves normally.
     */
    boolean backPressHandled = false;
    private MainActivity.ActionListener listener;
    private Toolbar toolbar;
    private ThemeAdapter adapter;
    private List<RecommendTheme> themes;
    /**
     * True only when the matched keyboard's versionCode is at least its configured
     * SupportVersionCode, so whenever this is true installedKeyboard is non-null.
     */
    private boolean keyboardSupported;
    /**
     * Maps a keyboard package to the display name used in the download dialog; a package missing
     * from this map yields null.
     */
    private Map<String,String> keyboardNames = new HashMap<>();
    /**
     * The config entry of the first supported keyboard found installed, read through its
     * PackageName, Scheme and SupportVersionCode keys; null when none of the configured packages
     * is installed.
     */
    private Map<String, Object> installedKeyboard = null;
    private String title;
    private MaterialDialog progressDialog;
    /**
     * Registered in onCreate only after setupViews has built the adapter, so the reload here
     * always finds an adapter; it is removed again in onDestroy.
     */
    private EventListener configListener = new EventListener() {
        @Override
        public void onEvent(String s, StorageBase storageBase) {
            if (s.equals("hs.commons.config.CONFIG_CHANGED")) {
                Logger.debug("dev,HS_NOTIFICATION_CONFIG_CHANGED!");
                themes=RecommendTheme.loadRecommendThemes();
                adapter.setThemes(themes);
                adapter.notifyDataSetChanged();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        keyboardNames.put("com.masterkeyboard.emoji", getString(R.string.master_key_name));
        keyboardNames.put("com.smartkeyboard.emoji", getString(R.string.smiley_key_Name));
        keyboardNames.put("com.lantavel.colorkeyboard", getString(R.string.rainbow_key_name));
        keyboardNames.put("com.mobipioneer.emojikeyboard", getString(R.string.tiger_key_name));

        findInstalledKeyboard();
        setupViews();
        // The package scan only runs while isAppFirstTimeOpen() returns false, and off the main
        // thread because it walks every installed package; checkInstalledKeyboards calls
        // setAppFirstTimeOpen() once its loop ends.
        if(FirstTimeFlags.isAppFirstTimeOpen() == false) {
            new  Thread() {
                @Override
                public void run() {
                    checkInstalledKeyboards();
                }
            }.start();
        }
        EventCenter.addObserver("hs.commons.config.CONFIG_CHANGED",configListener);
    }
    @Override
    protected void onResume() {
        // Detection is repeated on every resume so that a keyboard installed or updated meanwhile,
        // for example from the store, is picked up before the next click.
        findInstalledKeyboard();
        super.onResume();
        AnalyticsTracker.sendEvent(LOG_TAG, "themepackage_homepage_show");
        EventLogger.logEvent("themepackage_homepage_show", null, null);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void setupViews() {
        toolbar = findViewById(R.id.toolbar);
        // The app name plus " Theme" is passed as the fallback value for the config path
        // Application/CurrentTheme/ThemeName.
        title = ConfigManager.getString(getString(R.string.app_name) + " Theme", new String[]{"Application","CurrentTheme", "ThemeName"});
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(Color.BLACK);
        setSupportActionBar(toolbar);
        // Fires only on the first launch and only while the preference is unset; writing the
        // preference first keeps the event to a single send.
        if (!Preferences.getInstance().getBoolean("theme_mainpage_first_viewed", false) && LaunchStats.getLaunchCount() == 1) {
            Preferences.getInstance().putBoolean("theme_mainpage_first_viewed", true);
            Logger.info("theme_mainpage_first_viewed");
            AnalyticsLogger.logEvent("theme_mainpage_first_viewed","themeName",getString(R.string.app_name));
        }

        final RecyclerView recyclerView = findViewById(R.id.recommend_recycler_view);
        assert recyclerView != null;
        // Nested scrolling is turned off and the layout manager auto-measures, so the list sizes
        // itself to its content instead of scrolling on its own.
        recyclerView.setNestedScrollingEnabled(false);
        themes=RecommendTheme.loadRecommendThemes();
        listener = new MainActivity.ActionListener();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setHasFixedSize(true);
        int spacingPixels = getResources().getDimensionPixelOffset(R.dimen.view_margin);
        recyclerView.addItemDecoration(new SpacingDecoration(spacingPixels));
        recyclerView.setLayoutManager(layoutManager);

        // onCreate has run findInstalledKeyboard, so canShowLocker sees the installed keyboard.
        adapter = new ThemeAdapter(themes, listener,this, canShowLocker());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Adds the top spacing from position 2 onward and extra bottom spacing after the last item.
     * For example, with 5 items, positions 2, 3 and 4 get a top gap, and position 4 also gets a
     * bottom gap.
     */
    private class SpacingDecoration extends RecyclerView.ItemDecoration {
        int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int pos = parent.getChildAdapterPosition(view);
            if (pos > 1) { // views from the third on get a top margin
                outRect.top = spacing;
            }
            if (pos == parent.getAdapter().getItemCount() - 1) {
                outRect.bottom = spacing;
            }
        }
    }

    /**
     * Receives the adapter's button callbacks; onDestroy clears this reference and the adapter's
     * copy of it.
     */
    private class ActionListener implements ThemeAdapter.ThemeAdapterListener {
        @Override
        public void onRightButtonClick() {
            // The loading dialog appears at once, and applyTheme runs 600 ms later on the handler;
            // onDestroy drops the post if the activity goes away first.
            showLoading();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyTheme();

                }
            }, 600);
        }

        @Override
        public void onLockerClick() {
            AnalyticsLogger.logEvent("keyboard_setaslockscreen_button_clicked", "occasion", "theme_package");
            openLockerSettings();
        }
    }

    /**
     * showDownloadDialog shows a dialog and returns true only when no supported keyboard is
     * installed; otherwise the locker is launched directly.
     */
    private void openLockerSettings(){
        boolean show = showDownloadDialog();
        if(!show){
            launchLocker(installedKeyboard,"theme_package_set_button");
        }
    }
    @Override
    public void onBackPressed() {
        // While the locker can be offered, the first back press opens the keyboard's locker screen
        // instead of leaving.
        if (shouldShowLockerOnBack() && !backPressHandled) {
            backPressHandled = true;
            launchLocker(installedKeyboard, "theme_package_back_button");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Decides the adapter's locker option at build time: it needs a supported keyboard and a
     * non-empty lockerImgUrl in config.
     */
    private boolean canShowLocker(){
        return keyboardSupported && !TextUtils.isEmpty(getLockerImageUrl());
    }

    /**
     * Adds the provider check from isLockerEnabled to the conditions of canShowLocker, so each
     * back press asks the keyboard app for its locker state.
     */
    private boolean shouldShowLockerOnBack() {
        return keyboardSupported && isLockerEnabled(installedKeyboard) && !TextUtils.isEmpty(getLockerImageUrl());
    }

    private boolean isLockerEnabled(Map<String, Object> installedKeyboard){
        if(!keyboardSupported){
            return false;
        }
        // Callers reach this line only with keyboardSupported true, which guarantees that
        // installedKeyboard is non-null.
        String uriStr = "content://" + installedKeyboard.get("PackageName") + ".locker.provider";
        Logger.debug(LOG_TAG, "uriStr: " + uriStr);
        Uri uri = Uri.parse(uriStr);
        Bundle bundle;
        try {
            bundle = MainActivity.this.getContentResolver().call(uri, "GET_LOCKER_STATE", null, null);
        }catch (IllegalArgumentException e){
            Logger.info(LOG_TAG, "catch IllegalArgumentException e: " + e.getMessage());
            return false;
        }
        if(bundle != null) {
            boolean isLockerEnable = bundle.getBoolean("LOCKER_ENABLE", false);
            boolean isUserTouched = bundle.getBoolean("KEY_USER_TOUCHED", false);
            Logger.debug(LOG_TAG, "isLockerEnable: " + isLockerEnable);
            return !isLockerEnable && !isUserTouched;
        }else {
            Logger.warn(LOG_TAG, "bundle is null!");
            return false;
        }
    }

    /**
     * Returns an empty string when config has no lockerImgUrl, which makes both locker checks
     * false.
     */
    private String getLockerImageUrl(){
        return ConfigManager.getString("", new String[]{"Application","CurrentTheme", "lockerImgUrl"});
    }

    /**
     * Does nothing when no supported keyboard is installed; if no activity resolves the intent, it
     * falls back to the download dialog.
     */
    private void launchLocker(Map<String,Object> installedKeyboard,String launchOccasion){
        if(keyboardSupported){
            Intent intent = buildLockerIntent(installedKeyboard,launchOccasion);
            if(isIntentHandled(intent)){
                this.startActivity(intent);
            }
            else{
                showDownloadDialog();
                Logger.warn(LOG_TAG, "intent not supported");
            }
        }
    }

    private Intent buildLockerIntent(Map<String,Object> installedKeyboard,String launchOccasion){
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(String.format("%s://locker?pkName=", installedKeyboard.get("Scheme")) + getPackageName()));
        intent.putExtra("lockerBgUri", getLockerImageUrl());
        intent.putExtra("launchOccasion", launchOccasion);
        // NEW_TASK together with CLEAR_TASK starts the keyboard app in a fresh task instead of
        // stacking it on this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Runs on the handler about 600 ms after the apply click. When the theme intent starts, the
     * loading dialog stays up until onPause hides it; every other path hides it here or in
     * launchThemeIntent.
     */
    public void applyTheme() {
        Map<String, Object> installedKeyboard = this.installedKeyboard;
        // Sends apply_clicked only on the first apply with a keyboard found, then sets the flag
        // that stops later sends.
        if(FirstTimeFlags.isApplyButtonFirstTimeOpen() == false && installedKeyboard != null){
            String packageName = (String) installedKeyboard.get("PackageName");
            AnalyticsTracker.sendScreenEvent(LOG_TAG, "apply_clicked", packageName);
            EventLogger.logEvent("apply_clicked", "packageName", packageName);
            FirstTimeFlags.setApplyButtonFirstTimeOpen();
        }
        if (keyboardSupported) {
            String enableHint = String.format("%s Enabled", getString(R.string.app_name));

            // The intent is built here only to decide the success toast; launchThemeIntent builds
            // and resolves it again before starting it.
            Intent intent = buildThemeIntent(installedKeyboard);
            if(isIntentHandled(intent)) {
                ToastUtils.show(enableHint);
            }
            launchThemeIntent(installedKeyboard);
        } else {
            showDownloadDialog();
            hideLoading();
            AnalyticsTracker.sendEvent(LOG_TAG, "alert_almostDone_show");
            EventLogger.logEvent("alert_almostDone_show", null, null);
        }
    }

    private void launchThemeIntent(Map<String, Object> installedKeyboard) {
        Intent intent = buildThemeIntent(installedKeyboard);
        if (isIntentHandled(intent)) {
            this.startActivity(intent);
        }
        else {
            String enableHint = String.format("%s Enable Failed", getString(R.string.app_name));
            ToastUtils.show(enableHint);
            hideLoading();
        }
    }

    private Intent buildThemeIntent(Map<String, Object> installedKeyboard) {
        Intent intent = new Intent("android.intent.action.VIEW");
        // Same form as the locker URI but with host "theme": "<Scheme>://theme?pkName=<this
        // package>".
        intent.setData(Uri.parse(String.format("%s://theme?pkName=", installedKeyboard.get("Scheme")) + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * With MATCH_DEFAULT_ONLY, only activities that take CATEGORY_DEFAULT count, which are the
     * ones an implicit startActivity can reach.
     */
    private boolean isIntentHandled(Intent intent) {
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Covers the successful launch path, where the keyboard app coming to the front pauses
        // this activity while the loading dialog is still up.
        hideLoading();

    }

    /**
     * Returns false without any UI when a supported keyboard exists. Otherwise it names the
     * installed but too-old keyboard, or the color keyboard when nothing matched, and the "get
     * now" button opens the store page for that package. For example, an outdated
     * com.smartkeyboard.emoji makes the dialog name the smiley keyboard and open that package in
     * the store.
     */
    private boolean showDownloadDialog() {
        if (keyboardSupported) {
            return false;
        }
        String colorName = keyboardNames.get("com.lantavel.colorkeyboard");
        String keyboardName;
        final String keyboardPackage;
        if(installedKeyboard!=null){
            // The display name is null for a configured package missing from keyboardNames.
            keyboardName = keyboardNames.get(installedKeyboard.get("PackageName"));
            keyboardPackage = (String)installedKeyboard.get("PackageName");
        }else{
            keyboardName = colorName;
            keyboardPackage = "com.lantavel.colorkeyboard";
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogStyle2);
        dialog.setTitle(getString(R.string.text_almost_done));
        String content = AppFramework.getContext().getResources().getString(R.string.text_tip_download_keyboard, keyboardName);
        dialog.setMessage(content);
        dialog.setNegativeButton(getString(R.string.text_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(getString(R.string.text_get_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.sendEvent(LOG_TAG, "alert_almostDone_getNow_clicked");
                EventLogger.logEvent("alert_almostDone_getNow_clicked", null, null);
                dialog.dismiss();
                StoreHelper.openStore(keyboardPackage);
            }
        });
        dialog.create().show();
        return true;
    }


    private void showLoading(){
        // The first call builds and shows the dialog; later calls show the existing one again.
        if(progressDialog == null){
            progressDialog = new MaterialDialog.Builder(this)
                    .content(getString(R.string.loading_text))
                    .widgetColorRes(R.color.light_button_normal)
                    .backgroundColor(Color.WHITE)
                    .contentColor(Color.BLACK)
                    .progress(true,15)
                    .show();
        }else{
            progressDialog.show();
        }
    }

    private void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs on a background thread from onCreate and only sends analytics, one keboard_existed
     * event per configured entry installed at or above its SupportVersionCode. Unlike
     * findInstalledKeyboard, it checks every entry and skips outdated installs. It touches no
     * activity fields.
     */
    private void checkInstalledKeyboards()
    {
        List<Map> supportedLockers = ConfigManager.getList("Application", "CurrentTheme", "SupportedKeyboardApps");
        List<PackageInfo> packages = AppFramework.getContext().getPackageManager().getInstalledPackages(0);
        int size = packages.size();

        //从配置文件中查找是否存在已安装的支持主题的键盘
        for (Map supportedLocker : supportedLockers) {
            for (int i = 0; i < size; ++i) {
                PackageInfo packageInfo = packages.get(i);
                // The package match ignores case. A non-numeric SupportVersionCode makes parseInt
                // throw NumberFormatException, which nothing here catches.
                if (packageInfo.packageName.equalsIgnoreCase((String)supportedLocker.get("PackageName")) &&
                        packageInfo.versionCode >= Integer.parseInt(supportedLocker.get("SupportVersionCode").toString()))
                {

                    Logger.debug("dev,找到安装了支持主题的键盘，版本号:" + packageInfo.versionCode);
                    String packageName = (String) supportedLocker.get("PackageName");
                    AnalyticsTracker.sendScreenEvent(LOG_TAG, "keboard_existed", packageName);
                    EventLogger.logEvent("keboard_existed", "packageName", packageName);
                }
            }
        }
        FirstTimeFlags.setAppFirstTimeOpen();
    }

        /**
         * Resets the shared state, then walks the config entries in their listed order; the first
         * entry whose package is installed wins whatever its version. For example, with
         * SupportVersionCode "120" and an installed versionCode of 118, installedKeyboard is set
         * and keyboardSupported stays false, so the user is offered the store instead. The map is
         * returned only when the keyboard is supported and has both PackageName and Scheme;
         * otherwise the result is null.
         */
        private Map<String, Object> findInstalledKeyboard()
        {
            installedKeyboard = null;
            keyboardSupported = false;
            List<Map> supportedLockers = ConfigManager.getList("Application", "CurrentTheme", "SupportedKeyboardApps");
            List<PackageInfo> packages = AppFramework.getContext().getPackageManager().getInstalledPackages(0);
            int size = packages.size();


            for (Map supportedLocker : supportedLockers) {
                for (int i = 0; i < size; ++i) {
                    PackageInfo packageInfo = packages.get(i);
                    if (packageInfo.packageName.equalsIgnoreCase((String)supportedLocker.get("PackageName"))) {
                        keyboardSupported = packageInfo.versionCode >= Integer.parseInt(supportedLocker.get("SupportVersionCode").toString());
                        installedKeyboard = supportedLocker;
                        break;
                    }
                }
                // Leaves the outer loop too, so later config entries cannot replace the first
                // installed match.
                if(installedKeyboard!=null)break;
            }

            if(keyboardSupported && installedKeyboard.containsKey("PackageName") && installedKeyboard.containsKey("Scheme"))
            {
                return installedKeyboard;
            }
            return null;
        }


    @Override
    public void finish() {
        super.finish();
        // Passing 0 and 0 closes the activity without an exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending applyTheme and clears the adapter's reference so delayed callbacks
        // cannot reach this destroyed activity.
        handler.removeCallbacksAndMessages(null);
        adapter.setListener(null);
        listener = null;
        // Unregisters the listener added in onCreate, so config changes no longer reach this
        // activity's adapter.
        EventCenter.removeObserver(configListener);
    }

}
