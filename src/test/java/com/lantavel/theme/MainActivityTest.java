/*
 * Drives MainActivity through Robolectric to check the home screen, the apply flow against
 * installed keyboards, the locker offer, and the share chooser. Each test builds the activity with
 * start(), which runs the full lifecycle and drains the main looper. It then acts on views and
 * reads what the activity launched from the application's shadow. install() and resolve() make
 * keyboards and their deep links visible by registering packages and resolve targets with the
 * shadow package manager. apply() taps the apply button and returns the message of any alert that
 * follows the progress dialog. Started intents are consumed one at a time, so each check reads the
 * next launch in order.
 */
package com.lantavel.theme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lantavel.theme.adapter.ThemeAdapter;
import com.lantavel.theme.darkknight.R;
import com.tormerio.commons.storage.Preferences;

import net.vallara.common.config.ConfigRefresher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This theme's package name, sent as pkName in every keyboard and locker deep link checked
     * below.
     */
    private static final String ME = "com.lantavel.theme.darkknight";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void homeShowsTitleBannerCardsAndReloadsOnConfigChange() throws Exception {
        MainActivity a = start().get();
        assertEquals("Dark Knight Theme", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        // The pager holds three pages, and the indicator gets one child per page.
        assertEquals(3, ((ViewPager) a.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.pagerIndicator)).getChildCount());
        // Showing the home page sets the first-viewed flag.
        assertTrue(Preferences.getInstance().getBoolean("theme_mainpage_first_viewed", false));
        RecyclerView rv = a.findViewById(R.id.recommend_recycler_view);
        // The row count follows ThemeAdapter's rule of one top row plus one row per pair of
        // themes, so three rows mean three or four recommended themes. Row 1 holds the first pair.
        assertEquals(3, rv.getAdapter().getItemCount());
        View row = rv.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Neon", ((TextView) row.findViewById(R.id.theme_name1)).getText().toString());
        assertEquals("Galaxy", ((TextView) row.findViewById(R.id.theme_name2)).getText().toString());

        // Tapping a card opens the store link for that theme's package.
        row.findViewById(R.id.theme_container1).performClick();
        assertEquals("market://details?id=com.lantavel.theme.neon", shadowOf(app).getNextStartedActivity().getDataString());
        row.findViewById(R.id.more_menu_image2).performClick();
        idle();
        // The second card's more menu opens a list in its own window. The test takes the newest
        // root view from WindowManagerGlobal's private mViews list, then walks up from the
        // Download entry to its ListView before clicking item 0.
        List<View> roots = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        ArrayList<View> found = new ArrayList<>();
        roots.get(roots.size() - 1).findViewsWithText(found, "Download", View.FIND_VIEWS_WITH_TEXT);
        View v = found.get(0);
        while (!(v instanceof ListView)) v = (View) v.getParent();
        ((ListView) v).performItemClick(null, 0, 0);
        assertEquals("market://details?id=com.lantavel.theme.galaxy", shadowOf(app).getNextStartedActivity().getDataString());

        ThemeAdapter ad = (ThemeAdapter) rv.getAdapter();
        // With an empty theme list only the top row remains, so the count is 1. A config refresh
        // must reload the recommended list back to three rows.
        ad.setThemes(new ArrayList<>());
        ad.notifyDataSetChanged();
        assertEquals(1, ad.getItemCount());
        ConfigRefresher.refresh();
        idle();
        assertEquals(3, ad.getItemCount());
    }

    @Test
    public void applyOffersDownloadUntilASupportedKeyboardIsInstalled() {
        ActivityController<MainActivity> c = start();
        // With no keyboard installed, apply prompts to install the default keyboard, and the
        // prompt's positive button opens that keyboard's store link.
        assertEquals("Install Rainbow Keyboard to use this theme.", apply(c.get()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.lantavel.colorkeyboard", shadowOf(app).getNextStartedActivity().getDataString());

        // Version 9 of the other keyboard still gets the install prompt, now naming that keyboard.
        // The pause and resume before each apply let the activity run its resume path with the
        // changed package set.
        install("com.masterkeyboard.emoji", 9);
        c.pause().resume();
        assertEquals("Install Master Keyboard to use this theme.", apply(c.get()));

        // The user updates the keyboard from the store and comes back.
        install("com.masterkeyboard.emoji", 10);
        // Version 10 plus a resolvable theme deep link makes apply succeed. The result is a toast
        // and a launch of the deep link carrying this package.
        resolve(view("masterkeyboard://theme?pkName=" + ME), "com.masterkeyboard.emoji", null);
        c.pause().resume();
        apply(c.get());
        assertEquals("Dark Knight Enabled", ShadowToast.getTextOfLatestToast());
        assertEquals("masterkeyboard://theme?pkName=" + ME, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void supportedKeyboardAppliesThemeAndOffersLockerOnHeaderAndFirstBack() {
        final Bundle state = new Bundle();
        // The activity reads locker state through this provider's call(). Every GET_LOCKER_STATE
        // call returns the same Bundle, so later puts on state change what the next activity sees.
        ShadowContentResolver.registerProviderInternal("com.lantavel.colorkeyboard.locker.provider", new ContentProvider() {
            public Bundle call(String method, String arg, Bundle extras) {
                return "GET_LOCKER_STATE".equals(method) ? state : null;
            }
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // The default keyboard at version 10, with both its theme and locker deep links
        // resolvable, lets apply succeed and turns the left header button into the locker offer.
        install("com.lantavel.colorkeyboard", 10);
        resolve(view("colorkeyboard://theme?pkName=" + ME), "com.lantavel.colorkeyboard", null);
        resolve(view("colorkeyboard://locker?pkName=" + ME), "com.lantavel.colorkeyboard", null);
        // With both flags false, the test expects the locker offer on the first back press.
        state.putBoolean("LOCKER_ENABLE", false);
        state.putBoolean("KEY_USER_TOUCHED", false);
        MainActivity a = start().get();
        apply(a);
        assertEquals("Dark Knight Enabled", ShadowToast.getTextOfLatestToast());
        assertEquals("colorkeyboard://theme?pkName=" + ME, shadowOf(app).getNextStartedActivity().getDataString());
        TextView left = a.findViewById(R.id.theme_detail_left_btn);
        assertEquals("Set locker", left.getText().toString());
        left.performClick();
        Intent set = shadowOf(app).getNextStartedActivity();
        assertEquals("colorkeyboard://locker?pkName=" + ME, set.getDataString());
        assertEquals("theme_package_set_button", set.getStringExtra("launchOccasion"));

        // The first back press does not finish; it launches the locker deep link with a background
        // image extra. The second press finishes.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        Intent locker = shadowOf(app).getNextStartedActivity();
        assertEquals("colorkeyboard://locker?pkName=" + ME, locker.getDataString());
        assertEquals("assets://locker/dark_knight.png", locker.getStringExtra("lockerBgUri"));
        a.onBackPressed();
        assertTrue(a.isFinishing());

        // If either flag is true, back finishes at once and nothing is launched. LOCKER_ENABLE is
        // reset each round, so exactly one flag is true per run.
        for (String key : new String[]{"LOCKER_ENABLE", "KEY_USER_TOUCHED"}) {
            state.putBoolean("LOCKER_ENABLE", false);
            state.putBoolean(key, true);
            a = start().get();
            a.onBackPressed();
            assertTrue(key, a.isFinishing());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void shareButtonOpensChooserWithImageAndPriorityApps() throws Exception {
        // Sharing runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*");
        String[] apps = {"com.android.bluetooth", "com.whatsapp", "org.zed", "com.facebook.katana", "org.alpha"};
        // Each package resolves the image send intent under a label equal to the last segment of
        // its name; for example, com.android.bluetooth gets the label bluetooth.
        for (String p : apps) resolve(send, p, p.substring(p.lastIndexOf('.') + 1));
        // With no supported keyboard installed, the left header button reads Share instead of Set
        // locker.
        TextView left = start().get().findViewById(R.id.theme_detail_left_btn);
        assertEquals("Share", left.getText().toString());
        left.performClick();

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent base = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        StringBuilder order = new StringBuilder();
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            order.append(((Intent) p).getPackage()).append(' ');
        }
        // The string is the initial intents' packages, each followed by a space, then the base
        // intent's package. The bluetooth package is left out. The two packages listed first
        // appear in a different order from the one they were registered in. org.alpha and org.zed
        // follow alphabetically, and the last of them becomes the base intent.
        assertEquals("com.facebook.katana com.whatsapp org.alpha org.zed", order + base.getPackage());
        Uri image = base.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared through this package's own provider authority, and its reported size
        // matches the raw share_app resource.
        assertEquals("content://" + ME + ".provider", image.getScheme() + "://" + image.getAuthority());
        Cursor size = app.getContentResolver().query(image, new String[]{OpenableColumns.SIZE}, null, null, null);
        assertTrue(size.moveToFirst());
        assertEquals(app.getResources().openRawResource(R.raw.share_app).available(), size.getLong(0));
    }

    /**
     * Runs the full setup lifecycle, then drains the main looper so that posted work has run
     * before any check.
     */
    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    /**
     * Taps apply and requires a MaterialDialog to be showing at once. It then advances the main
     * looper 600 ms and returns the message of the latest dialog if that is an AlertDialog. It
     * returns null otherwise, which is the success path.
     */
    private String apply(MainActivity a) {
        a.findViewById(R.id.theme_detail_right_btn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof MaterialDialog && d.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Registers pkg as a resolver for exactly the intent i, with an optional label that may be
     * null.
     */
    private void resolve(Intent i, String pkg, String label) {
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = pkg;
        r.activityInfo.name = pkg + ".Main";
        r.activityInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(i, r);
    }

    /**
     * Registers only a name and versionCode. The test relies on a second install of the same name
     * taking the new version.
     */
    private void install(String pkg, int version) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionCode = version;
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    /**
     * Runs every task due on the main looper without advancing its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
