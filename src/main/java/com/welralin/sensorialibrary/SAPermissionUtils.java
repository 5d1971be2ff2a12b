package com.welralin.sensorialibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * @ingroup sensorialibrary
 *
 * @brief Utility for checking, storing and verifying permissions.
 *
 */
class SAPermissionUtils {
    /**
     * This tag is shared with initialization logging.
     */
    private static final String TAG = "WelralinSDK/Init";

    /**
     * The permission name is appended to this prefix, so each permission gets its own first-time
     * flag.
     */
    private static final String FIRST_TIME_KEY = "firstTime."; // add one per permission
    private static final String WELRALIN_SDK_PERMISSIONS_FILE = "sensorialibrary_permission";

    /**
     * @brief Permission statuses.
     */
    public enum PermissionStatus {
        permissionGranted, // permission has been granted
        permissionToBeRequested,  // permission not granted and needs to be requested
        permissionOptionalRationaleRequested, // permission not granted, optional rationale should be presented to user
        permissionDisabled // permission denied and not to be used in future
    }

    // Apis
    /**
     * Checks whether the permission is being checked for the first time. Used to determine the permission status.
     * @param context
     * @param permission
     * @return true if the permission has not been checked before.
     */
    private static boolean getApplicationLaunchedFirstTime(Context context, String permission) {
        SharedPreferences preferences = context.getSharedPreferences(WELRALIN_SDK_PERMISSIONS_FILE, Activity.MODE_PRIVATE);
        // The default is true, so a permission never seen before reads as first time.
        boolean isFirstTime = preferences.getBoolean(FIRST_TIME_KEY + permission, true);

        return isFirstTime;
    }

    /**
     * Called when a certain permission has been launched for the first time.
     * @param context
     * @param permission
     */
    private static void setApplicationLaunchedFirstTime(Context context, String permission) {
        SharedPreferences preferences = context.getSharedPreferences(WELRALIN_SDK_PERMISSIONS_FILE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(FIRST_TIME_KEY + permission, false);
        // apply() writes asynchronously. An immediate re-read through the same SharedPreferences
        // instance already sees false.
        editor.apply();
    }

    /**
     * Returns true if the API level is 23 or higher.
     * @returns true if the API level is 23 or higher.
     */
    private static boolean isRuntimePermissionRequired() {
        // Below API 23, permissions are granted at install, so no runtime check is needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Check that a permission is granted.
     * @param context
     * @param permission
     * @return permission status.
     */
    static PermissionStatus checkPermission(Context context, String permission)
    {

        WelralinSdk.SdkLog(Log.DEBUG, TAG, "check permission: " + permission);

        // permission granted automatically if install version < android M
        if(!isRuntimePermissionRequired()) {
            WelralinSdk.SdkLog(Log.DEBUG, TAG, "Runtime permission not required, API < 23");
            return PermissionStatus.permissionGranted;
        }

        // permission not granted
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {

            // The rationale query needs an Activity. Other contexts fall back to the first-time
            // flag alone.
            if (context instanceof Activity) {

                // Optional rationale should be displayed only if the user has denied permission
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
                    return PermissionStatus.permissionOptionalRationaleRequested;
                }

                // launch runtime permission request for the first time
                if (getApplicationLaunchedFirstTime(context, permission)) {
                    WelralinSdk.SdkLog(Log.DEBUG, TAG, "ApplicationLaunchedFirstTime");
                    // The flag is cleared here, so only the first unmet check returns
                    // permissionToBeRequested. Every later denied check reports
                    // permissionDisabled.
                    setApplicationLaunchedFirstTime(context, permission);

                    return PermissionStatus.permissionToBeRequested;
                }
                // else, app already launched before and activated "never ask again" by now
                else {
                    WelralinSdk.SdkLog(Log.DEBUG, TAG, "onPermissionDisabled");
                    return PermissionStatus.permissionDisabled;
                }
            } else {
                WelralinSdk.SdkLog(Log.DEBUG, TAG, "Service: Permission Requested");

                // app first time launch
                if (getApplicationLaunchedFirstTime(context, permission)) {
                    WelralinSdk.SdkLog(Log.DEBUG, TAG, "ApplicationLaunchedFirstTime");
                    setApplicationLaunchedFirstTime(context, permission);

                    return PermissionStatus.permissionToBeRequested;
                }
                // else, app already launched before and activated "never ask again" by now
                else {
                    WelralinSdk.SdkLog(Log.DEBUG, TAG, "onPermissionDisabled");
                    return PermissionStatus.permissionDisabled;
                }
            }

        }
        // permission already granted
        else{
            WelralinSdk.SdkLog(Log.DEBUG, TAG, "Permission already granted");
            return PermissionStatus.permissionGranted;
        }

    }

}
