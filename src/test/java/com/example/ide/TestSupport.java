package com.example.ide;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Drives the app as Android and a surveyor would under Robolectric: activities start from the
 * intents the screens send, fixes come through Robolectric's LocationManager.
 */
final class TestSupport {
    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Nothing listens on this port, so the update check fails at once unless a test serves it. */
    static void noUpdateServer() {
        // Port 9 is used here as an address that nothing answers, so the request fails quickly.
        System.setProperty("ide.update.url", "http://127.0.0.1:9/config.json");
    }

    /** What MainActivity last asked the user to allow. */
    static String[] locationAsked;

    /**
     * MainActivity as the launcher starts it, from the manifest's launcher intent; the user
     * allows the location permission it asks for.
     */
    static MainActivity launchFromLauncher() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity activity = (MainActivity) start(launch);
        // Recorded so tests can check which permissions MainActivity asked for.
        locationAsked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The permission request shows up as a started activity; it is taken off the queue so that
        // nextStarted() returns what the app starts next.
        nextStarted(); // the permission dialog
        grantLocation();
        return activity;
    }

    /** Starts the activity that an intent names, as Android would. */
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start and resume; idling then runs what those posted to the
            // main looper.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // A component that names no class on the test classpath fails the test.
            throw new AssertionError(e);
        }
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user grants the location permission that MainActivity asks for. */
    static void grantLocation() {
        shadowOf(app()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static void gpsEnabled(boolean enabled) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    /** A GPS fix one second after the last; Robolectric drops a fix that is not newer. */
    static void fix(double latitude, double longitude, float accuracy) {
        // Moving the looper clock forward 1 s makes the new fix newer than the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // Uses the looper-driven clock, so a fix's age matches the time moved on by fix() and
        // waitPastLimit().
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        idle();
    }

    /** Past LocationManagerHelper's 30 s limit for a fix. */
    static void waitPastLimit() {
        // 31 s runs any 30 s timeout that was posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a view of the dialog that is showing now. */
    static void clickInDialog(int id) {
        // Fails with a NullPointerException if no dialog was ever shown or the id is not in it.
        latestDialog().findViewById(id).performClick();
        idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }
}
