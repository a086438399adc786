/*
 * Launches whatever activity the manifest marks as launcher and renders its window to a PNG under
 * target. It then prints each text view's text, or its hint in brackets when the text is empty. It
 * relies on Host's setup for the provider process and the OpenVPN binding, and stops the provider
 * at the end.
 */
package com.solnoria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: its host (Robolectric) launches the manifest's MAIN/LAUNCHER activity, with the
 * provider stand-in and the OpenVPN stand-in in place, saves a screenshot of the screen and prints
 * its texts. Run with: mvn -B test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends Host {
    @Test
    public void start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is resolved from the launch intent, so the test follows the manifest instead
        // of naming an activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        // The window size comes from the layout pass that setup() performs. Native graphics mode
        // lets draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + type.getName() + "; screenshot: " + file);
        printTexts(screen);
        // Stops the provider process if this run started it; stopProvider returns at once when
        // provider is null.
        stopProvider();
    }

    /**
     * Walks the view tree depth first, so texts print in layout order. Views that are neither text
     * views nor groups are skipped.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
