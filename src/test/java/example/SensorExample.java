/*
 * Runs the whole SDK flow once against the SensorStandIn sensor and prints what it finds. The flow
 * covers the permission check, a logging session, a scan, the connection, device information
 * reads, twenty streamed points and the raw CSV path. The class is itself every listener. Each
 * callback only sets a volatile flag or appends to a copy-on-write list. run blocks on each of
 * these with waitFor before making the next call, so every step begins only after the previous
 * step's callback has arrived.
 */
package example;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.welralin.sensorialibrary.CSDeviceInformationService;
import com.welralin.sensorialibrary.SACore;
import com.welralin.sensorialibrary.SADataPoint;
import com.welralin.sensorialibrary.SADevice;
import com.welralin.sensorialibrary.SADeviceInterface;
import com.welralin.sensorialibrary.SAErrors;
import com.welralin.sensorialibrary.SAPermissionsCallbackInterface;
import com.welralin.sensorialibrary.SAService;
import com.welralin.sensorialibrary.SAServiceStreamingServiceInterface;
import com.welralin.sensorialibrary.SAWelralinStreamingService;
import com.welralin.sensorialibrary.SessionInfo;
import com.welralin.sensorialibrary.WelralinSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.SensorStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK as an app uses it: initialize with the permission check, start a logging session, scan
 * and connect, read the device information, stream a few data points, end the session. Run under
 * Robolectric against the sensor stand-in: mvn test -Dtest=SensorExample
 */
@RunWith(RobolectricTestRunner.class)
public class SensorExample implements SADeviceInterface, SAServiceStreamingServiceInterface, SAPermissionsCallbackInterface {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Volatile because the test thread polls these flags while callbacks set them. run never
     * resets them.
     */
    private volatile boolean initialized, scanCompleted, connected, serviceConnected;
    /**
     * Holds the last device reported by discovery, and stays null if the scan reports none.
     */
    private volatile SADevice sensor;
    private final List<SAService.Service> readyServices = new CopyOnWriteArrayList<>();
    private final List<SADataPoint> points = new CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        // The host's part: what a phone with the sensor nearby provides.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // install turns the adapter on and adds one scan result for the sensor, so it has to come
        // before SACore scans.
        SensorStandIn.install(app);

        // The app's part.
        WelralinSdk.initialize(false, true);
        // Foreground use with fine location already granted, so this check reports it granted
        // instead of asking for it.
        WelralinSdk.checkRequiredPermissions(app, this);
        // Logging is on, so the session is accepted. It stays open until endSession near the end
        // of run.
        WelralinSdk.startSession(app);

        // SACore reports to this class. Scanning starts only after didInitialized has set the
        // flag.
        SACore core = new SACore(this, app);
        waitFor(() -> initialized);
        core.startScan(1500);
        waitFor(() -> scanCompleted);
        System.out.println("Found: " + sensor.deviceName + " (code " + sensor.deviceCode + ", " + sensor.deviceMac + ")");

        core.connect(sensor);
        waitFor(() -> connected);

        // Services are looked up by type once connected and cast to their concrete classes. Each
        // one is given a listener with start, then resumed, before it reports.
        CSDeviceInformationService information = (CSDeviceInformationService) core.getServiceByType(SAService.Service.DEVICE_INFORMATION_SERVICE);
        information.start(this, app);
        information.resume();
        // Any service's connect sets this flag, but only the information service has been started
        // at this point.
        waitFor(() -> serviceConnected);
        System.out.println("Manufacturer: " + information.readManufacturerName());
        System.out.println("Firmware: " + information.readFirmwareRevision());

        SAWelralinStreamingService streaming = (SAWelralinStreamingService) core.getServiceByType(SAService.Service.WELRALIN_STREAMING_SERVICE);
        streaming.start(this, app);
        streaming.resume();
        // The shared serviceConnected flag is already true, so readiness is tracked per service
        // instead. Twenty points leave more than enough for the last five printed.
        waitFor(() -> readyServices.contains(SAService.Service.WELRALIN_STREAMING_SERVICE) && points.size() >= 20);
        streaming.pause();
        // At least twenty points were awaited, so the last-five slice is in range.
        for (SADataPoint point : points.subList(points.size() - 5, points.size()))
            System.out.println("Data point: " + point.getProtocolType() + " tick " + point.getTickCount() + " channels " + Arrays.toString(point.getChannels()));

        SessionInfo session = WelralinSdk.endSession();
        // The device name keeps only letters, digits and hyphens, so a name like A B:1 becomes
        // AB1.
        File csv = new File(session.getRootFolder(), session.getFilePrefix() + sensor.deviceName.replaceAll("[^A-Za-z0-9\\-]", "") + ".csv");
        System.out.println("Raw data: " + csv.getAbsolutePath() + (csv.exists() ? "" : " (missing)"));
        core.dispose();
    }

    /** Pumps the main looper, where the SDK posts its callbacks, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds, each advancing the main looper by 10 ms and sleeping 10 ms of real
        // time so the sensor's own thread can run. That gives about ten seconds before giving up.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a condition met during the last round still passes.
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }

    @Override public void didInitialized(SACore core) { initialized = true; }
    /**
     * Keeps the most recent device, with no filtering by name.
     */
    @Override public void didDeviceDiscovered(SACore core, SADevice device) { sensor = device; }
    @Override public void didDeviceDiscoveredUpdated(SACore core, SADevice device, boolean removed) { }
    @Override public void didUninitialized(SACore core) { }
    @Override public void didDeviceScanning(SACore core) { System.out.println("Scanning..."); }
    @Override public void didDeviceScanCompleted(SACore core) { scanCompleted = true; }
    @Override public void didConnecting(SACore core, SADevice device) { System.out.println("Connecting to " + device.deviceName); }
    @Override public void didServicesDiscovered(SACore core, SADevice device) { }
    /**
     * connected is set only here, so run calls getServiceByType only after the connection is made.
     */
    @Override public void didConnect(SACore core, SADevice device) { connected = true; System.out.println("Connected, services: " + core.getServiceDiscoveredList()); }
    @Override public void didDisconnect(SACore core, SADevice device) { }
    @Override public void didSignalLost(SACore core, SADevice device) { }
    @Override public void didDeviceError(SACore core, SADevice device, SAErrors errorCode) { System.out.println("Device error: " + errorCode); }
    @Override public void didServiceStatusChange(SACore core, SADevice device, Map<SAService.Service, Boolean> services) { }
    @Override public void didRemoteRssiRead(SACore core, SADevice device, int rssi) { }

    @Override public void didServiceError(SADevice device, SAService.Service service, String name, String method, SAErrors error, String description) { System.out.println("Service error: " + name + " " + method + " " + error); }
    @Override public void didServiceConnect(SADevice device, SAService.Service service) { serviceConnected = true; }
    @Override public void didServiceDisconnect(SADevice device, SAService.Service service) { }
    @Override public void didServicePause(SADevice device, SAService.Service service) { }
    @Override public void didServiceResume(SADevice device, SAService.Service service) { }
    /**
     * Stored per service so run can wait for one service in particular.
     */
    @Override public void didServiceReady(SADevice device, SAService.Service service) { readyServices.add(service); }
    @Override public void didServiceReset(SADevice device, SAService.Service service) { }
    /**
     * Data points from every service land in this one list.
     */
    @Override public void didUpdateData(SADevice device, SAService.Service service, SADataPoint data) { points.add(data); }

    @Override public void didPermissionsOptionalRationaleRequested(String[] permissions) { }
    @Override public void didPermissionsGranted(String[] permissions) { System.out.println("Granted: " + Arrays.toString(permissions)); }
    @Override public void didPermissionsToBeRequested(String[] permissions) { System.out.println("To request: " + Arrays.toString(permissions)); }
    @Override public void didPermissionsDisabled(String[] permissions) { }
}
