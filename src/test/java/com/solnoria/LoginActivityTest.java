/*
 * Tests the login screen. A filled-in login is saved to preferences with the remember flag and
 * opens the splash screen. A remembered login skips this screen on the next launch. An empty
 * password shows an alert and stores nothing. Each social or sign-up link opens its page through a
 * view intent.
 */
package com.solnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import com.solnoria.solnoria.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends Host {
    @Test
    public void loginIsRememberedAndOpensSplash() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        setText(login, R.id.txtUsername, "ann");
        setText(login, R.id.txtPassword, "secret");
        ((CheckBox) login.findViewById(R.id.cbRememberMe)).setChecked(true);
        login.findViewById(R.id.btnLogin).performClick();

        assertEquals("ann", prefs().getString("username", ""));
        assertEquals("secret", prefs().getString("password", ""));
        assertEquals("1", prefs().getString("remember_me", ""));
        assertEquals(SplashActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With remember_me "1" saved by the first login, a new login screen starts the splash
        // screen and finishes itself during setup.
        assertEquals(SplashActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void loginNotRememberedKeepsNoPassword() {
        // An old password is saved first, to show that a login without remember removes it instead
        // of leaving it in place.
        prefs().edit().putString("password", "old").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        setText(login, R.id.txtUsername, "ann");
        setText(login, R.id.txtPassword, "secret");
        login.findViewById(R.id.btnLogin).performClick();

        assertEquals("ann", prefs().getString("username", ""));
        // Reading with a null default tells a removed key apart from one set to the empty string.
        assertNull(prefs().getString("password", null));
        assertEquals("0", prefs().getString("remember_me", ""));
        assertEquals(SplashActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyPasswordIsRefused() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        setText(login, R.id.txtUsername, "ann");
        login.findViewById(R.id.btnLogin).performClick();

        // The user name is set but the password is empty, so the check rejects the login before
        // anything is saved.
        assertEquals("Requires a user name and password", alertMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", prefs().getString("username", ""));
    }

    @Test
    public void linksOpenTheirPages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int[] links = {R.id.txtFacebook, R.id.txtTwitter, R.id.txtSignUp};
        String[] pages = {"https://www.facebook.com/ExampleApp", "https://twitter.com/ExampleApp", "https://shop.vendor.example/cart.php"};
        for (int i = 0; i < links.length; i++) {
            // Each click is matched against the next started intent in turn, so the links and
            // pages arrays must stay in the same order.
            login.findViewById(links[i]).performClick();
            Intent view = shadowOf(login).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(pages[i], view.getDataString());
        }
    }
}
