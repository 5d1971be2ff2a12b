package com.welralin.sensorialibrary;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Static SDK state. initialize() may run only once per process, and at most one logging session is
 * open at a time.
 */
public class WelralinSdk {
    private static final Object sdkLock = new Object();

    private static final String TAG = "WelralinSDK/Init";

    private static boolean initialized = false;
    private static boolean useInBackgroundService = false;
    private static boolean synchronizedCallbacks = true;

    private static SessionInfo sessionInfo = null;

    /**
     * Use this constructor if you want to initialize the SDK during the application activity lifecycle.
     *
     * @param delegate an object that implements SAPermissionsCallbackInterface and that will be used to query handlers to requires permission required by the SDK
     * @param context An instance of context
     * @param enableRawDataLogging Whether or not allow the SDK to log data to local storage
     */
    @Deprecated
    public static void initialize(SAPermissionsCallbackInterface delegate, Context context, boolean enableRawDataLogging) throws IllegalStateException
    {
        // Calls the main initializer with background use off, verbose logging and synchronized
        // callbacks.
        initialize(false, enableRawDataLogging, Log.VERBOSE, true);
        // Must come after initialize, because the permission check throws if the SDK is not
        // initialized.
        checkRequiredPermissions(context, delegate);
    }

    /**
     * Use this constructor if you want to initialize the SDK during the application activity lifecycle.
     *
     * @param delegate an object that implements SAPermissionsCallbackInterface and that will be used to query handlers to requires permission required by the SDK
     * @param context An instance of context
     * @param requireBackgroundUse Whether or not the SDK will have to be used in background (BackgroundService)
     * @param enableRawDataLogging Whether or not allow the SDK to log data to local storage
     */
    @Deprecated
    public static void initialize(SAPermissionsCallbackInterface delegate, Context context, boolean requireBackgroundUse, boolean enableRawDataLogging) throws IllegalStateException
    {
        initialize(requireBackgroundUse, enableRawDataLogging, Log.VERBOSE, true);
        checkRequiredPermissions(context, delegate);
    }

    /**
     * Use this constructor if you want to initialize the SDK during the application activity lifecycle.
     *
     * @param delegate an object that implements SAPermissionsCallbackInterface and that will be used to query handlers to requires permission required by the SDK
     * @param context An instance of context
     * @param requireBackgroundUse Whether or not the SDK will have to be used in background (BackgroundService)
     * @param enableRawDataLogging Whether or not allow the SDK to log data to local storage
     * @param minimumLogLevel The minimum log level to show internal messages
     * @param synchronizedCallbacks Whether or not all callbacks must be synchronous
     */
    @Deprecated
    public static void initialize(SAPermissionsCallbackInterface delegate, Context context, boolean requireBackgroundUse, boolean enableRawDataLogging, int minimumLogLevel, boolean synchronizedCallbacks) throws IllegalStateException
    {
        initialize(requireBackgroundUse, enableRawDataLogging, minimumLogLevel, synchronizedCallbacks);
        checkRequiredPermissions(context, delegate);
    }


    /**
     * Initializes the SDK without background use.
     *
     * @param enableRawDataLogging Whether or not allow the SDK to log data to local storage
     */
    public static void initialize(boolean enableRawDataLogging) throws IllegalStateException
    {
        initialize(false, enableRawDataLogging, Log.VERBOSE, true);
    }

    /**
     * Use this constructor if you want to initialize the SDK during the application activity lifecycle.
     *
     * @param requireBackgroundUse Whether or not the SDK will have to be used in background (BackgroundService)
     * @param enableRawDataLogging Whether or not allow the SDK to log data to local storage
     */
    public static void initialize(boolean requireBackgroundUse, boolean enableRawDataLogging) throws IllegalStateException
    {
        initialize(requireBackgroundUse, enableRawDataLogging, Log.VERBOSE, true);
    }

    /**
     * Use this constructor if you want to initialize the SDK during the application activity lifecycle.
     *
     * @param requireBackgroundUse Whether or not the SDK will have to be used in background (BackgroundService)
     * @param enableRawDataLogging Whether or not allow the SDK to log data to local storage
     * @param minimumLogLevel The minimum log level to show internal messages
     * @param synchronizedCallbacks Whether or not all callbacks must be synchronous
     */
    public static void initialize(boolean requireBackgroundUse, boolean enableRawDataLogging, int minimumLogLevel, boolean synchronizedCallbacks) throws IllegalStateException
    {
        // The lock makes the check-and-set atomic, so a second caller gets IllegalStateException
        // rather than re-initializing.
        synchronized (sdkLock) {
            if (initialized)
                throw new IllegalStateException("SDK already initialized");

            initialized = true;
            useInBackgroundService = requireBackgroundUse;
            WelralinSdk.synchronizedCallbacks = synchronizedCallbacks;
            WelralinSdk.minimumLogLevel = minimumLogLevel;

            // The one flag turns on both the raw and the processed data loggers.
            SARawDataLogger.enableDataLoggers(enableRawDataLogging);
            SAProcessedDataLogger.enableDataLoggers(enableRawDataLogging);
        }
    }

    /**
     * Start a logging session.
     *
     * @param context An instance of context
     */
    public static SessionInfo startSession(Context context)
    {
        // "." uses the external files directory itself as the session folder.
        return startSession(context, ".");
    }

    /**
     * Start a logging session.
     *
     * @param context An instance of context
     * @param rootFolder The folder, relative to the app's external files directory, used for this session
     */
    public static synchronized SessionInfo startSession(Context context, String rootFolder)
    {
        // Synchronized, so concurrent callers cannot both pass this check.
        if(sessionInfo != null)
            throw new IllegalStateException("A session is already in progress. You need to call endSession() before starting a new session.");

        // Sessions need raw logging, which initialize() enables.
        if(!SARawDataLogger.areDataLoggersEnabled())
            throw new IllegalStateException("Raw data logs are not enabled or allowed by user");

        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state))
            throw new IllegalStateException("No external storage - unable to log data");

        // getExternalFilesDir(null) can be null; File then treats rootFolder as a path relative to
        // the working directory.
        File file = new File(context.getExternalFilesDir(null), rootFolder);
        if(!file.exists())
        {
            if(!file.mkdirs())
                throw new IllegalStateException(String.format("Unable to access folder %s - permission not asked/granted by user or invalid path", rootFolder));
        }
        else
        {
            if(!file.canWrite())
                throw new IllegalStateException(String.format("Unable to access folder %s - permission not asked/granted by user?", rootFolder));
        }

        // The session is recorded only after the folder checks succeed, so a failed start leaves
        // no open session.
        sessionInfo = new SessionInfo(file);

        return sessionInfo;
    }

    /**
     * End the current logging session.
     */
    public static SessionInfo endSession()
    {
        if(sessionInfo == null)
            throw new IllegalStateException("No session in progress. You need to call startSession() first.");

        // Clears the session before returning it, so the caller gets the ended session and may
        // start a new one.
        SessionInfo temp = sessionInfo;
        sessionInfo = null;

        return temp;
    }

    /**
     * Get the info about the current session started by startSession()
     *
     * @return null if not session in progress or the current SessionInfo instance
     */
    public static SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Checks if all the permissions required to work with WelralinSDK library are granted.
     *
     * @param context An instance of context
     * @param delegate an object that implements SAPermissionsCallbackInterface and that will be used to query handlers to requires permission required by the SDK
     */
    public static void checkRequiredPermissions(Context context, SAPermissionsCallbackInterface delegate) throws IllegalStateException
    {
        // Only the initialized check is guarded; the permission queries run outside the lock.
        synchronized (sdkLock) {
            if (!initialized)
                throw new IllegalStateException("SDK not yet initialized");
        }

        ArrayList<String> permissionsToBeRequested       = new ArrayList<>();
        ArrayList<String> permissionsGranted             = new ArrayList<>();
        ArrayList<String> permissionsOptionalRationale   = new ArrayList<>();
        ArrayList<String> permissionsDisabled            = new ArrayList<>();

        // Access Location mandatory.
        switch(SAPermissionUtils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            case permissionToBeRequested:
                permissionsToBeRequested.add(Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            case permissionGranted:
                permissionsGranted.add(Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            case permissionDisabled:
                permissionsDisabled.add(Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            case permissionOptionalRationaleRequested:
                permissionsOptionalRationale.add(Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            default:
                break;
        }

        // but if used in background, we need ACCESS_BACKGROUND_LOCATION
        if(useInBackgroundService && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            switch (SAPermissionUtils.checkPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                case permissionToBeRequested:
                    permissionsToBeRequested.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    break;
                case permissionGranted:
                    permissionsGranted.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    break;
                case permissionDisabled:
                    permissionsDisabled.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    break;
                case permissionOptionalRationaleRequested:
                    permissionsOptionalRationale.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    break;
                default:
                    break;
            }
        }

        // Storage write permission is asked only up to Android P, and only when logging is on.
        if(SARawDataLogger.areDataLoggersEnabled() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // WRITE_EXTERNAL_STORAGE
            switch(SAPermissionUtils.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                case permissionToBeRequested:
                    permissionsToBeRequested.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    break;
                case permissionGranted:
                    permissionsGranted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    break;
                case permissionDisabled:
                    permissionsDisabled.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    break;
                case permissionOptionalRationaleRequested:
                    permissionsOptionalRationale.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    break;
                default:
                    break;
            }
        }

        // Now perform the callbacks: disabled, optional rationale, to be requested, granted.
        if(!permissionsDisabled.isEmpty())
            delegate.didPermissionsDisabled(permissionsDisabled.toArray(new String[0]));

        if(!permissionsOptionalRationale.isEmpty())
            delegate.didPermissionsOptionalRationaleRequested(permissionsOptionalRationale.toArray(new String[0]));

        if(!permissionsToBeRequested.isEmpty())
            delegate.didPermissionsToBeRequested(permissionsToBeRequested.toArray(new String[0]));

        if(!permissionsGranted.isEmpty())
            delegate.didPermissionsGranted(permissionsGranted.toArray(new String[0]));
    }

    public static boolean isInitialized() { return initialized; }

    public static boolean isSynchronized() { return synchronizedCallbacks; }

    /**
     * Defaults to INFO until initialize() sets it, so messages logged before initialization below
     * INFO are dropped.
     */
    private static int minimumLogLevel = Log.INFO;

    public static void SdkLog(int logLevel, String tag, String msg)
    {
        // Log priorities rise from VERBOSE to ASSERT. A message passes when its level is at or
        // above the minimum, and unknown levels print nothing.
        if(minimumLogLevel <= logLevel) {
            switch (logLevel) {
                case Log.VERBOSE:
                    Log.v(tag, msg);
                    break;
                case Log.DEBUG:
                    Log.d(tag, msg);
                    break;
                case Log.INFO:
                    Log.i(tag, msg);
                    break;
                case Log.WARN:
                    Log.w(tag, msg);
                    break;
                case Log.ERROR:
                    Log.e(tag, msg);
                    break;
                case Log.ASSERT:
                    Log.wtf(tag, msg);
                    break;
            }
        }
    }
}
