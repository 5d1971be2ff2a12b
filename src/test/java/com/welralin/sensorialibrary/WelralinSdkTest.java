/*
 * Exercises the SDK's static entry points under Robolectric: the permission check, one logging
 * session at a time, the processed-data logger, the start service, and refusal when logging is
 * off. A second initialize throws, so each test first calls initializeAnew, which clears the
 * initialized flag and the session by reflection. The @After hook then re-initializes for
 * foreground use with logging on and no session.
 */
package com.welralin.sensorialibrary;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SDK start and logging sessions. initialize() runs once per process, so these tests reset the
 * SDK's static state first to try its options.
 */
@RunWith(RobolectricTestRunner.class)
public class WelralinSdkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so this list starts empty in every test.
     * The callbacks below record each report with its permissions, in call order.
     */
    private final List<String> calls = new ArrayList<>();

    private final SAPermissionsCallbackInterface permissions = new SAPermissionsCallbackInterface() {
        public void didPermissionsOptionalRationaleRequested(String[] p) { calls.add("rationale " + Arrays.toString(p)); }
        public void didPermissionsGranted(String[] p) { calls.add("granted " + Arrays.toString(p)); }
        public void didPermissionsToBeRequested(String[] p) { calls.add("request " + Arrays.toString(p)); }
        public void didPermissionsDisabled(String[] p) { calls.add("disabled " + Arrays.toString(p)); }
    };

    private static void initializeAnew(boolean background, boolean logging) {
        // These strings must match the SDK's private static field names, or setStaticField fails.
        ReflectionHelpers.setStaticField(WelralinSdk.class, "initialized", false);
        ReflectionHelpers.setStaticField(WelralinSdk.class, "sessionInfo", null);
        WelralinSdk.initialize(background, logging);
    }

    /** Leaves the SDK as the other tests expect it: initialized, logging on, no session. */
    @After
    public void initializeForOtherTests() {
        initializeAnew(false, true);
    }

    @Test
    public void permissionCheckReportsRequestedThenGrantedAndDisabled() {
        initializeAnew(true, true);
        // With nothing granted and background use on, both location permissions are requested
        // together. Once fine location is granted, the second check reports background location
        // disabled before it reports fine location granted.
        WelralinSdk.checkRequiredPermissions(app, permissions);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WelralinSdk.checkRequiredPermissions(app, permissions);
        assertEquals(Arrays.asList(
                "request [android.permission.ACCESS_FINE_LOCATION, android.permission.ACCESS_BACKGROUND_LOCATION]",
                "disabled [android.permission.ACCESS_BACKGROUND_LOCATION]",
                "granted [android.permission.ACCESS_FINE_LOCATION]"), calls);
        // The SDK is already initialized at this point, so a second initialize is refused.
        assertThrows(IllegalStateException.class, () -> WelralinSdk.initialize(true));
    }

    @Test
    public void backgroundLocationIsCheckedOnlyForBackgroundUse() {
        initializeAnew(false, true);
        WelralinSdk.checkRequiredPermissions(app, permissions);
        assertEquals(Arrays.asList("request [android.permission.ACCESS_FINE_LOCATION]"), calls);
    }

    @Test
    public void sessionLogsLinesUnderTheirHeaderInItsFolder() throws Exception {
        initializeAnew(false, true);
        // Storage is marked mounted first, since the session writes into its root folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SessionInfo session = WelralinSdk.startSession(app, "session");
        assertTrue(session.getRootFolder().isDirectory());
        assertThrows(IllegalStateException.class, () -> WelralinSdk.startSession(app, "session"));

        // The logger writes its header as the first line of the file named prefix plus name plus
        // .csv in the session folder, then each logged line below it.
        new SAProcessedDataLogger("steps", "Tick,Steps").logDataPoint("1,42");
        File log = new File(session.getRootFolder(), session.getFilePrefix() + "steps.csv");
        assertEquals(Arrays.asList("Tick,Steps", "1,42"), Files.readAllLines(log.toPath()));

        // endSession returns the session it closed, and throws once no session is open.
        assertEquals(session, WelralinSdk.endSession());
        assertThrows(IllegalStateException.class, WelralinSdk::endSession);
    }

    @Test
    public void startServiceIsStartedByAnIntent() {
        Intent intent = new Intent(app, WelralinStartIntentService.class);
        // There is no assertion: the test passes if the service survives create, one start command
        // and destroy without throwing.
        Robolectric.buildService(WelralinStartIntentService.class, intent).create().startCommand(0, 1).destroy();
    }

    @Test
    public void sessionIsRefusedWithLoggingOff() {
        initializeAnew(false, false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With logging off, startSession throws even though storage is mounted.
        assertThrows(IllegalStateException.class, () -> WelralinSdk.startSession(app));
    }
}
