/*
 * Checks a set of runtime permissions and reports at most one outcome through
 * OnPermissionResponse. If every permission is already held, it answers at once without asking.
 * Otherwise it registers a broadcast receiver before starting the system request, so the receiver
 * is in place before any result can be broadcast. The result comes back as a broadcast carrying
 * requestCode and grantResults extras.
 */
package com.telroto.ariavpn.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for runtime permissions and answers once. The answer comes from the "PERMISSION_RECEIVER"
 * broadcast that the activity's onRequestPermissionsResult sends.
 */
public class PermissionHandler {

    private static final int REQUEST_CODE = 1001;

    public interface OnPermissionResponse {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    public void checkPermission(final Activity activity, String[] permissions, final OnPermissionResponse response) {
        int[] current = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            current[i] = ContextCompat.checkSelfPermission(activity, permissions[i]);
        }
        if (allGranted(current)) {
            response.onPermissionGranted();
            return;
        }
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast for another request is ignored and leaves this receiver registered
                // to wait for the matching one.
                if (intent.getIntExtra("requestCode", -1) != REQUEST_CODE) {
                    return;
                }
                // Unregistering before answering means later broadcasts with this code go unheard,
                // so the listener is called once.
                activity.unregisterReceiver(this);
                if (allGranted(intent.getIntArrayExtra("grantResults"))) {
                    response.onPermissionGranted();
                } else {
                    response.onPermissionDenied();
                }
            }
        }, new IntentFilter("PERMISSION_RECEIVER"));
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    /**
     * An empty result, as when the request was interrupted, counts as refused.
     */
    private static boolean allGranted(int[] results) {
        for (int result : results) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return results.length > 0;
    }
}
