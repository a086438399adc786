/*
 * Tests the settings screen opened from the main screen's settings icon. Saved preferences fill
 * its fields and checkboxes, and Save writes the edited values back and closes the screen. The
 * show-login box is the inverse of remember_me: it starts unchecked when remember_me is "1", and
 * saving it checked stores "0".
 */
package com.solnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.peldevex.Global;
import com.solnoria.solnoria.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends Host {
    @Test
    public void savedPreferencesFillTheScreenAndSaveStoresChanges() throws Exception {
        prefs().edit().putString("username", "ann").putString("password", "pw").putString("remember_me", "1")
                .putString("start_on_boot", "1").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> Global.getLastIP() != null);
        main.findViewById(R.id.imgSetting).performClick();
        SettingsActivity settings = next(main, SettingsActivity.class);

        assertEquals("ann", text(settings, R.id.edUsername));
        assertEquals("pw", text(settings, R.id.edPassword));
        assertFalse(((CheckBox) settings.findViewById(R.id.cbShowLoginScreen)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.cbStartOnBoot)).isChecked());
        // connect_on_start was never saved, so its box starts unchecked.
        assertFalse(((CheckBox) settings.findViewById(R.id.cbConnectOnStart)).isChecked());

        setText(settings, R.id.edUsername, "bob");
        ((CheckBox) settings.findViewById(R.id.cbShowLoginScreen)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.cbStartOnBoot)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.cbConnectOnStart)).setChecked(true);
        settings.findViewById(R.id.btnSave).performClick();

        assertEquals("bob", prefs().getString("username", ""));
        assertEquals("0", prefs().getString("remember_me", ""));
        assertEquals("0", prefs().getString("start_on_boot", ""));
        assertEquals("1", prefs().getString("connect_on_start", ""));
        // Save finishes the screen after writing the preferences.
        assertTrue(settings.isFinishing());
    }
}
