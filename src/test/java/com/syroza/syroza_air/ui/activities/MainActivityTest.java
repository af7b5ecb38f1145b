/*
 * Robolectric tests that start MainActivity and check its layout and settings navigation. One test
 * checks that the broadcast drawing view is the main layout's first child and that the application
 * singleton holds the menu bar's real, nonzero height. The other clicks the settings button,
 * builds SettingsActivity from the intent that the click started, and checks that four preference
 * keys exist.
 */
package com.syroza.syroza_air.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.syroza.syroza_air.R;
import com.syroza.syroza_air.libs.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsBroadcastViewWithMenuBarAtItsFoot() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup main = activity.findViewById(R.id.main_layout);
        assertTrue(main.getChildAt(0) instanceof BroadcastDrawView);
        // Equal zero heights would pass this check, so the next line demands a positive value.
        assertEquals(activity.findViewById(R.id.menu_bar).getHeight(), MyApplication.getInstance().m_MenuBarHeight);
        assertTrue(MyApplication.getInstance().m_MenuBarHeight > 0);
    }

    @Test
    public void settingsButtonOpensSettings() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.settings).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The settings screen is built from the very intent the click sent, not from a fresh one.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        // The key is the assertion message, so a failure names the missing preference.
        for (String key : new String[] {"server_address", "server_port", "sound_notification", "vibrate_notification"})
            assertTrue(key, settings.findPreference(key) != null);
    }
}
