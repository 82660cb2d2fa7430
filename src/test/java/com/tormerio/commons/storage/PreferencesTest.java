/*
 * Checks Preferences in three ways. The default store and a named store keep separate values for
 * the same key. Direct writes reach the named store's XML file. An observer registered for one
 * store and key hears only changes to that pair. It ends with the FirstTimeFlags read and set
 * behavior.
 */
package com.tormerio.commons.storage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.ContentObserver;
import android.os.Looper;

import com.lantavel.theme.d.FirstTimeFlags;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void storesAreSeparateDirectWritesPersistObserversHearTheirKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Preferences def = Preferences.getInstance();
        Preferences named = Preferences.getInstanceNamed(app, "t_named");
        def.putString("k", "d");
        named.putInt("k", 5);
        assertEquals("d", def.getString("k", null));
        assertEquals(5, named.getInt("k", 0));

        named.putStringDirect("s", "v1");
        named.putLongDirect("l", 77L);
        named.putBooleanDirect("b", true);
        // The file is read right after the direct calls, so those writes must be on disk by the
        // time they return.
        String xml = new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/t_named.xml").toPath()));
        assertTrue(xml, xml.contains(">v1<") && xml.contains("\"l\" value=\"77\"") && xml.contains("\"b\" value=\"true\""));

        List<Boolean> heard = new ArrayList<>();
        // Registered for key watched in the default store, whose file name is the package name
        // plus _preferences.
        Preferences.registerObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                heard.add(true);
            }
        }, app.getPackageName() + "_preferences", "watched");
        // A watched key in the other store and an unwatched key in this store both stay silent.
        def.putBoolean("unwatched", true);
        named.putBoolean("watched", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
        // Only a change to watched in the default store notifies, once the main looper runs.
        def.putBoolean("watched", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());

        // The app-open flag starts false and becomes true once set. The apply-button flag is
        // separate and stays false.
        assertFalse(FirstTimeFlags.isAppFirstTimeOpen());
        FirstTimeFlags.setAppFirstTimeOpen();
        assertTrue(FirstTimeFlags.isAppFirstTimeOpen());
        assertFalse(FirstTimeFlags.isApplyButtonFirstTimeOpen());
    }
}
