/*
 * A caller sets an AccuracyCallback and then calls getHighAccuracyLocation. GPS updates then
 * arrive on the main looper alongside a 30-second timeout posted to a main-thread Handler, so the
 * listener and the timeout never run at the same time. bestLocation is the state they share: the
 * listener keeps the most accurate fix and the timeout reports it. Each new request first stops
 * the previous one and clears bestLocation.
 */
package com.example.ide.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Gets one high-accuracy GPS fix through Android's LocationManager. Every fix's accuracy is
 * reported; the first fix of 15 m or better ends the request. When none comes within the time
 * limit, the best fix seen is reported instead, or a timeout when there was no fix at all.
 */
public class LocationManagerHelper {
    private static final String TAG = "LocationManagerHelper";
    /**
     * A fix at this value or better ends the request: 12 m and 15 m stop it, while 15.1 m keeps it
     * listening.
     */
    private static final float TARGET_ACCURACY = 15.0f; // 目标精度（米）
    private static final long TIMEOUT_MS = 30000; // 定位超时时间（毫秒）

    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AccuracyCallback accuracyCallback;
    private Location bestLocation; // 本次定位中精度最好的位置

    public interface AccuracyCallback {
        void onAccuracyUpdate(float accuracy);

        void onLocationReady(double latitude, double longitude, float accuracy);

        void onTimeout();
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            float accuracy = location.getAccuracy();
            Log.d(TAG, "Location update, accuracy: " + accuracy);
            // The callback may be null; every call into it is guarded, so fixes are still tracked
            // without one.
            if (accuracyCallback != null) {
                accuracyCallback.onAccuracyUpdate(accuracy);
            }
            // Strictly smaller, so on a tie the earlier fix is kept: two fixes of 20 m leave the
            // first as best.
            if (bestLocation == null || accuracy < bestLocation.getAccuracy()) {
                bestLocation = location;
            }
            if (accuracy <= TARGET_ACCURACY) {
                // Stopping first also removes the pending timeout, so the timeout cannot report a
                // second result after this one.
                stopLocationUpdates();
                if (accuracyCallback != null) {
                    accuracyCallback.onLocationReady(location.getLatitude(), location.getLongitude(), accuracy);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    // 超时：交出目前最好的位置，没有位置则报告超时
    private final Runnable timeoutRunnable = () -> {
        Location best = bestLocation;
        // Stops GPS updates as well, so no fix arrives after the timeout's result has been
        // reported.
        stopLocationUpdates();
        if (accuracyCallback == null) {
            return;
        }
        if (best != null) {
            accuracyCallback.onLocationReady(best.getLatitude(), best.getLongitude(), best.getAccuracy());
        } else {
            accuracyCallback.onTimeout();
        }
    };

    public LocationManagerHelper(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * 检查GPS定位是否开启
     */
    public boolean isLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void setAccuracyCallback(AccuracyCallback accuracyCallback) {
        this.accuracyCallback = accuracyCallback;
    }

    /**
     * 开始高精度定位
     */
    public void getHighAccuracyLocation() {
        stopLocationUpdates();
        bestLocation = null;
        try {
            // GPS provider only, at most one update per 1000 ms with no minimum distance,
            // delivered on the main looper like the timeout.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0,
                    locationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            // 没有定位权限时不会有位置，按超时处理
            Log.e(TAG, "Location permission missing", e);
            // Run at once rather than posted; bestLocation was just cleared, so the callback gets
            // onTimeout synchronously, inside this call.
            timeoutRunnable.run();
            return;
        }
        // Posted only after the updates are registered; a fix of 15 m or better within 30 s
        // removes it through stopLocationUpdates.
        handler.postDelayed(timeoutRunnable, TIMEOUT_MS);
    }

    /**
     * 停止定位（可重复调用）
     */
    public void stopLocationUpdates() {
        handler.removeCallbacks(timeoutRunnable);
        locationManager.removeUpdates(locationListener);
    }
}
