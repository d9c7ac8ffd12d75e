/*
 * Checks a remote JSON config for a newer build, asks the user, then downloads and installs the
 * APK. checkForUpdates reads the installed version code and fetches the config asynchronously.
 * parseUpdateInfo compares version codes and screens the download URL, and showUpdateDialog posts
 * a dialog on the Activity's UI thread. downloadApk enqueues the file with DownloadManager and
 * registers a completion receiver, and installApk launches the package installer. When install
 * permission is missing, the URI is parked in pendingInstallUri, so the host must call
 * resumePendingInstall on resume to finish the install.
 */
package com.example.ide.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.ide.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
    private static final String TAG = "UpdateManager";
    private static final String CONFIG_URL = "https://updates.example/config.json";

    /**
     * Must be an Activity for the dialog to appear; with any other context the version check still
     * runs but stops before any prompt.
     */
    private Context context;
    private BroadcastReceiver downloadReceiver;
    /**
     * Read once per instance from the system property ide.update.url, falling back to CONFIG_URL.
     * Its host also decides which download URLs isTrustedDownloadUrl accepts.
     */
    private final String configUrl = System.getProperty("ide.update.url", CONFIG_URL);
    // A downloaded APK that waits for the user to allow installs from this app
    private Uri pendingInstallUri;

    public UpdateManager(Context context) {
        this.context = context;
    }

    public void checkForUpdates() {
        // Get current version code
        int currentVersionCode = getCurrentVersionCode();
        // -1 is the value getCurrentVersionCode returns when the package lookup fails; without a
        // valid code no comparison is possible, so nothing is fetched.
        if (currentVersionCode == -1) {
            Log.e(TAG, "Failed to get current version code");
            return;
        }

        Log.d(TAG, "Current version code: " + currentVersionCode);

        // Create OkHttp client
        OkHttpClient client = new OkHttpClient();

        // Create request to get config.json
        Request request = new Request.Builder()
                .url(configUrl)
                .build();

        // Execute request
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Network error: " + e.getMessage());
            }

            // OkHttp calls back on a background thread, which is why showUpdateDialog switches to
            // the UI thread before it touches any views.
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String json = response.body().string();
                    Log.d(TAG, "Config response: " + json);

                    // Parse JSON response
                    parseUpdateInfo(json, currentVersionCode);
                } else {
                    Log.e(TAG, "Failed to get config: " + response.code());
                    response.close();
                }
            }
        });
    }

    private int getCurrentVersionCode() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Only this int versionCode is compared with the remote code; the version name plays
            // no part in deciding whether an update exists.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }

    private void parseUpdateInfo(String json, int currentVersionCode) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getInt and getString throw JSONException on a missing key, so a config lacking any
            // of the three fields is only logged. Example: with installed code 5, remote 6 with a
            // plain http URL or a URL on another host is refused; remote 6 over https on the
            // config host shows the dialog; remote 5 or lower reports no update whatever the URL.
            int remoteVersionCode = jsonObject.getInt("versionCode");
            String remoteVersionName = jsonObject.getString("versionName");
            String downloadUrl = jsonObject.getString("downloadUrl");

            Log.d(TAG, "Remote version code: " + remoteVersionCode);
            Log.d(TAG, "Remote version name: " + remoteVersionName);
            Log.d(TAG, "Download URL: " + downloadUrl);

            // Compare versions; an APK is only taken over https from the update server's own host
            if (remoteVersionCode > currentVersionCode && !isTrustedDownloadUrl(downloadUrl)) {
                Log.e(TAG, "Download URL refused: " + downloadUrl);
            } else if (remoteVersionCode > currentVersionCode) {
                Log.d(TAG, "New version available");
                // Show update dialog
                showUpdateDialog(remoteVersionName, downloadUrl);
            } else {
                Log.d(TAG, "No new version available");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse config: " + e.getMessage());
        }
    }

    private boolean isTrustedDownloadUrl(String downloadUrl) {
        // Cleans the URL the same way downloadApk does, so the URL checked is the URL later
        // downloaded. The check accepts only the https scheme with a host equal, ignoring case, to
        // the config URL's host. For example, an https URL on that host wrapped in backticks
        // passes, while an http URL on the same host or an https URL on another host fails.
        Uri uri = Uri.parse(downloadUrl.trim().replace("`", ""));
        return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                && uri.getHost().equalsIgnoreCase(Uri.parse(configUrl).getHost());
    }

    private void showUpdateDialog(String versionName, String downloadUrl) {
        // Only an Activity offers runOnUiThread and a window for the dialog; with any other
        // context the update is skipped after logging.
        if (!(context instanceof Activity)) {
            Log.e(TAG, "Context is not an Activity, cannot show update dialog");
            return;
        }

        Activity activity = (Activity) context;
        activity.runOnUiThread(() -> {
            // Any failure while building the dialog, such as a missing view ID, is caught and
            // logged instead of propagating on the UI thread.
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialogTheme);
                View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_update, null);

                // Set version info
                TextView tvVersion = dialogView.findViewById(R.id.tv_version);
                tvVersion.setText(versionName);

                // Set up buttons
                Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
                Button btnUpdate = dialogView.findViewById(R.id.btn_update);

                // Because the dialog is non-cancelable, back presses and outside taps do not close
                // it; only the two buttons dismiss it.
                AlertDialog dialog = builder.setView(dialogView)
                        .setCancelable(false)
                        .create();

                btnCancel.setOnClickListener(v -> {
                    Log.d(TAG, "User canceled update");
                    dialog.dismiss();
                });

                btnUpdate.setOnClickListener(v -> {
                    Log.d(TAG, "User agreed to update");
                    // The dialog is dismissed before the download starts, and downloadApk returns
                    // quickly because DownloadManager runs the transfer in the background.
                    dialog.dismiss();
                    // Start download
                    downloadApk(downloadUrl);
                });

                dialog.show();
            } catch (Exception e) {
                Log.e(TAG, "Error showing update dialog: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    private void downloadApk(String downloadUrl) {
        Log.d(TAG, "Starting download: " + downloadUrl);

        // Strip surrounding whitespace and backticks from the URL
        String fixedDownloadUrl = downloadUrl.trim().replace("`", "");
        Log.d(TAG, "Cleaned download URL: " + fixedDownloadUrl);

        // Create download request
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fixedDownloadUrl));
        request.setTitle("下载新版本");
        request.setDescription("正在下载...");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

        // Set destination in the public Downloads directory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ide-update.apk");
        } else {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ide-update.apk");
        }

        // Enqueue download
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The receiver below compares against the ID returned here, because
        // ACTION_DOWNLOAD_COMPLETE is broadcast for every finished download, not only this one.
        long downloadId = downloadManager.enqueue(request);
        Log.d(TAG, "Download enqueued with ID: " + downloadId);

        // Create download receiver
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id == downloadId) {
                    Log.d(TAG, "Download completed");
                    // Get URI of the downloaded file
                    Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
                    if (uri != null) {
                        Log.d(TAG, "Downloaded file URI: " + uri.toString());
                        // Install APK
                        installApk(uri);
                    } else {
                        Log.e(TAG, "Failed to get downloaded file URI");
                    }
                    // Unregister receiver
                    try {
                        // Unregistering after its own download means later unrelated completions
                        // no longer reach this receiver; a failure here is only logged.
                        context.unregisterReceiver(this);
                    } catch (Exception e) {
                        Log.e(TAG, "Error unregistering receiver: " + e.getMessage());
                    }
                }
            }
        };

        // Register receiver: the broadcast comes from the download provider (another app), so
        // Android 14+ needs it registered as exported
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The overload of registerReceiver that takes a flag is used from API 33 upward; older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(downloadReceiver, filter);
        }
    }

    /** Called when the activity resumes: installs a download that waited for the install permission. */
    public void resumePendingInstall() {
        // pendingInstallUri is only set inside the API 26+ branch of installApk, and the null
        // check short-circuits, so canRequestPackageInstalls is not reached on older versions. The
        // field is cleared before the retry so a later resume cannot repeat the install. If
        // permission is still missing, the URI stays parked for the next resume.
        if (pendingInstallUri != null && context.getPackageManager().canRequestPackageInstalls()) {
            Uri uri = pendingInstallUri;
            pendingInstallUri = null;
            installApk(uri);
        }
    }

    private void installApk(Uri uri) {
        Log.d(TAG, "Installing APK: " + uri.toString());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package-archive MIME type routes the intent to the installer, and the read grant
        // lets the installer open the download's content URI.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // For Android 8.0 and above, check install permission
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean hasInstallPermission = context.getPackageManager().canRequestPackageInstalls();
                if (!hasInstallPermission) {
                    // Request install permission
                    Log.d(TAG, "Requesting install permission");
                    // The URI is parked before settings open, because the user comes back through
                    // an activity resume rather than to this call; resumePendingInstall picks it
                    // up there.
                    pendingInstallUri = uri;
                    Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    permissionIntent.setData(Uri.parse("package:" + context.getPackageName()));
                    context.startActivity(permissionIntent);
                    return;
                }
            }
            context.startActivity(intent);
            Log.d(TAG, "Installation activity started");
        } catch (Exception e) {
            Log.e(TAG, "Failed to install APK: " + e.getMessage());
            // Fall back to opening the URI with any viewer
            try {
                // This fallback intent carries the URI without the APK type or the read grant,
                // leaving the choice of handler to the system.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(browserIntent);
                Log.d(TAG, "Opened APK in browser");
            } catch (Exception ex) {
                Log.e(TAG, "Failed to open APK in browser: " + ex.getMessage());
            }
        }
    }
}
