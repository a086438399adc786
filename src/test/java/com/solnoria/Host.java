/*
 * Base class for the Robolectric tests. Before each test it resets the shared Global selection
 * state, starts the provider server process if nothing answers on local port 443, and routes binds
 * for ExternalOpenVPNService to that service's own binder. Helpers then drive activities: next
 * follows a started intent, waitUntil pumps the main looper while background tasks finish, and
 * openMain chains the login, splash and main screens using a saved login.
 */
package com.solnoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.peldevex.Global;
import com.peldevex.Servers;

import de.blinkt.openvpn.api.ExternalOpenVPNService;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does the host's part for the tests and the start: runs the provider stand-in as a child process,
 * hands bindService the OpenVPN stand-in's own binder, follows started activities and waits for
 * AsyncTasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    /**
     * Static, so one process serves every test class in the JVM. It stays null when another
     * process already answered on the port.
     */
    private static Process provider;

    protected Application app;

    @Before
    public void setUpHost() throws Exception {
        // Global fields are static and outlive a test, so each test resets them to no server, no
        // selection and first start.
        Global.servers = new Servers();
        Global.selectedServer = null;
        Global.selectedTopology = Servers.TopologyType.Unknown;
        Global.selectedProtocol = Servers.ProtocolType.Unknown;
        Global.selectedPort = -1;
        Global.appFirstStart = true;
        Global.setLastIP(null);
        app = RuntimeEnvironment.getApplication();
        startProvider();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExternalOpenVPNService.class),
                Robolectric.setupService(ExternalOpenVPNService.class).onBind(null));
    }

    /**
     * Any failure, including the 500 ms connect timeout, counts as not answering.
     */
    static boolean providerAnswers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void startProvider() throws Exception {
        // Checks the port first, so a server already running, whether from an earlier test or
        // started outside, is reused.
        if (providerAnswers()) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        provider = new ProcessBuilder(java, "stubs/provider/ProviderServer.java")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/provider.log"))).start();
        // The shutdown hook stops the child process even if no test calls stopProvider.
        Runtime.getRuntime().addShutdownHook(new Thread(Host::stopProvider));
        // Polls up to 300 times at 100 ms, about 30 seconds, before failing the test.
        for (int i = 0; i < 300 && !providerAnswers(); i++) Thread.sleep(100);
        if (!providerAnswers()) fail("the provider stand-in did not start");
    }

    static void stopProvider() {
        if (provider == null) return;
        provider.destroy();
        try {
            // Waiting after destroy lets the process exit before a later startProvider checks the
            // port again.
            provider.waitFor();
        } catch (InterruptedException ignored) {
        }
        provider = null;
    }

    /** Idles the main looper until the condition holds, while AsyncTasks run on their own threads. */
    protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Tries up to 1000 rounds of 20 ms sleep before failing. Idling first lets queued
        // onPostExecute callbacks run before the condition is checked.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Builds the activity that the given one started, from the intent it started it with. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The login screen with a remembered login, through the splash screen to the main screen. */
    MainActivity openMain() throws Exception {
        // With the remember flag and a login saved, LoginActivity goes straight to the splash
        // screen, which starts the main screen once it is done.
        prefs().edit().putString("remember_me", "1").putString("username", "ann").putString("password", "pw").commit();
        Activity splash = next(Robolectric.buildActivity(LoginActivity.class).setup().get(), SplashActivity.class);
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = next(splash, MainActivity.class);
        // Returns only after Global's last IP is set, which the tests use as the sign that the
        // main screen finished loading.
        waitUntil(() -> Global.getLastIP() != null);
        return main;
    }

    SharedPreferences prefs() {
        // The same preference file that OvpnConfigsTest writes to; tests read and set app settings
        // through it.
        return app.getSharedPreferences("SolnoRia", Context.MODE_PRIVATE);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }
}
