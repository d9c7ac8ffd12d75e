/*
 * Runs the update check that MainActivity starts at launch against a local MockWebServer, whose
 * URL is passed in through a system property. Each launch enqueues one response, and launchWith
 * waits for the request, then polls the main looper for a new dialog. For a newer version with an
 * accepted link, the dialog's update button queues one DownloadManager request. A simulated
 * completion broadcast then leads either to the package installer or to the unknown-sources
 * settings. Same or older versions, refused links, malformed JSON and server errors show no
 * dialog.
 */
package com.example.ide;

import static com.example.ide.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the update check that MainActivity starts, against a MockWebServer as the update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /**
     * One server per test instance: started in setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * The accepted download link: https on the update server's own host name. It is only handed to
     * DownloadManager and compared with the request's URI, never fetched here.
     */
    private String apk;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        noUpdateServer();
        // refuse receivers registered without an export flag, as Android 14+ does for apps targeting 34
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        // The server has to be started before url() can give its address.
        server.start();
        System.setProperty("ide.update.url", server.url("/config.json").toString());
        apk = "https://" + server.getHostName() + "/ide-2.0.apk";
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Restores the property value that other tests rely on, so their update checks do not
        // point at this server after it has shut down.
        noUpdateServer();
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    @Test
    public void newerVersionDownloadsAndInstalls() throws Exception {
        // The link arrives wrapped in spaces and backticks, yet the request URI below equals the
        // bare link, so the app strips them.
        Dialog dialog = launchWith(config(2, "2.0", "  `" + apk + "`  "), 3000);
        assertNotNull("no update dialog", dialog);
        assertTrue(dialog.isShowing());
        assertEquals("2.0", ((TextView) dialog.findViewById(R.id.tv_version)).getText().toString());

        // The update button closes the dialog and queues exactly one download.
        clickInDialog(R.id.btn_update);
        assertFalse(dialog.isShowing());
        DownloadManager.Request request = onlyDownload();
        assertEquals(Uri.parse(apk), shadowOf(request).getUri());

        // Installs are allowed before the download completes, so completion leads straight to the
        // installer intent.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        finishDownload(request);
        Intent install = nextStarted();
        assertNotNull("no install intent", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNotNull(install.getData());
    }

    @Test
    public void installsNotAllowedOpenUnknownSourcesSettings() throws Exception {
        launchWith(config(5, "5.0", apk), 3000);
        clickInDialog(R.id.btn_update);
        DownloadManager.Request request = onlyDownload();

        // With installs not allowed, completion opens the unknown-sources settings for this
        // package and starts nothing else.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
        finishDownload(request);
        Intent settings = nextStarted();
        assertNotNull("no settings intent", settings);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:" + app().getPackageName()), settings.getData());
        assertNull(nextStarted());

        // the user allows installs from this app and comes back: the install goes on
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and then resuming MainActivity plays the return from settings; on resume the
        // pending install starts.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        Intent install = nextStarted();
        assertNotNull("no install intent", install);
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void cancelClosesTheDialogAndDownloadsNothing() throws Exception {
        Dialog dialog = launchWith(config(2, "2.0", apk), 3000);
        clickInDialog(R.id.btn_cancel);
        assertFalse(dialog.isShowing());
        // A request count of zero shows that cancel queued no download.
        assertEquals(0, shadowOf(downloads()).getRequestCount());
    }

    @Test
    public void sameOrOlderVersionUntrustedLinkBadJsonOrServerErrorShowNoDialog() throws Exception {
        // Version code 1 counts as the same version; each case gets 1 s to show a dialog, and none
        // does.
        assertNull("same version", launchWith(config(1, "1.0", apk), 1000));
        assertNull("older version", launchWith(config(0, "0.9", apk), 1000));
        // The link must be https and on the update server's host; a plain http link or another
        // host is refused.
        assertNull("plain http link", launchWith(config(2, "2.0", apk.replace("https:", "http:")), 1000));
        assertNull("another host", launchWith(config(2, "2.0", "https://elsewhere.example/ide-2.0.apk"), 1000));
        assertNull("malformed JSON", launchWith(new MockResponse().setBody("{\"versionCode\": 2,"), 1000));
        assertNull("server error", launchWith(config(2, "2.0", apk).setResponseCode(500), 1000));
        // Six launches made six requests, so every case reached the server and was refused on its
        // answer.
        assertEquals(6, server.getRequestCount());
        assertEquals(0, shadowOf(downloads()).getRequestCount());
    }

    private static MockResponse config(int versionCode, String versionName, String downloadUrl) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(
                "{\"versionCode\": " + versionCode + ", \"versionName\": \"" + versionName
                        + "\", \"downloadUrl\": \"" + downloadUrl + "\"}");
    }

    /**
     * Launches MainActivity with the server answering {@code response}, waits for the request and
     * then, up to {@code waitMs}, for the update dialog that the answer posts to the main looper.
     */
    private Dialog launchWith(MockResponse response, long waitMs) throws Exception {
        server.enqueue(response);
        // Kept so that a dialog from an earlier launch in the same test is not taken for this
        // launch's.
        Dialog before = latestDialog();
        // each launch asks for the location permission afresh, as after a new install
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // launchFromLauncher takes the permission-dialog intent off the started queue and grants
        // location, so later nextStarted() calls see only what the update flow starts.
        main = launchFromLauncher();
        // Blocks for up to 5 s until the request reaches the server, before any polling.
        assertNotNull("no request to the update server", server.takeRequest(5, TimeUnit.SECONDS));
        long end = System.currentTimeMillis() + waitMs;
        // The main looper is idled on each pass so the posted answer can show its dialog; the 20
        // ms sleep gives the background work time between passes.
        while (System.currentTimeMillis() < end) {
            idle();
            if (latestDialog() != before) {
                return latestDialog();
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static DownloadManager downloads() {
        return (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private static DownloadManager.Request onlyDownload() {
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        // Takes the id from the first row of the download query and fetches that request from the
        // shadow; the cursor closes on exit.
        try (Cursor cursor = downloads().query(new DownloadManager.Query())) {
            assertTrue(cursor.moveToFirst());
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
            return shadowOf(downloads()).getRequest(id);
        }
    }

    /** The download provider reports the download finished. */
    private static void finishDownload(DownloadManager.Request request) {
        // Marks the request successful, then broadcasts completion with its id, which is how the
        // app learns the download finished.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        idle();
    }
}
