package com.example.ide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host here, from the manifest's launcher intent as Android
 * would, and writes the first screen to target/main_screen.png. Not part of the test run:
 * mvn test -Dtest=LaunchApp (the update check asks -Dide.update.url, by default a closed local
 * port).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void start() throws Exception {
        // A -Dide.update.url given on the command line is kept. Otherwise the update check goes to
        // a closed local port and fails without using the network.
        if (System.getProperty("ide.update.url") == null) {
            System.setProperty("ide.update.url", "http://127.0.0.1:9/config.json");
        }
        Context context = RuntimeEnvironment.getApplication();
        // The class comes from the manifest's launcher entry, so this follows whichever activity
        // the manifest names.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> start =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, launch).setup().get();
        // This runs pending main-thread work before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the view must already be laid out. Native
        // graphics mode is what makes the pixels real.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // target/ must already exist, as it does under Maven.
        try (FileOutputStream out = new FileOutputStream("target/main_screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen written to target/main_screen.png");
    }
}
