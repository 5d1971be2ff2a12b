package com.welralin.sensorialibrary;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.SensorStandIn;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts where an app starts: the host's part done, the SDK initialized, the sensor stand-in
 * installed, SACore created. Records every delegate callback as "method arg arg ...", and the data
 * points on their own.
 */
class SensorHarness {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * These lists are copy-on-write because callbacks are added from SDK threads while waitFor
     * iterates over them.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<SADataPoint> points = new CopyOnWriteArrayList<>();
    final SensorStandIn standIn;
    final Object delegate = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{SADeviceInterface.class, SAServiceStreamingServiceInterface.class, SAServiceControlPointInterface.class,
                    CSGenericAccessServiceInterface.class, CSHealthThermometerServiceInterface.class},
            (proxy, method, args) -> {
                // Object methods are answered directly, so comparing or hashing the proxy records
                // no event.
                if (method.getDeclaringClass() == Object.class)
                    return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "delegate";
                StringBuilder event = new StringBuilder(method.getName());
                for (Object arg : args == null ? new Object[0] : args) {
                    // Data points are kept apart and SACore arguments are left out. Devices are
                    // recorded by name and short arrays by their contents.
                    if (arg instanceof SADataPoint)
                        points.add((SADataPoint) arg);
                    else if (!(arg instanceof SACore))
                        event.append(' ').append(arg instanceof SADevice ? ((SADevice) arg).deviceName
                                : arg instanceof short[] ? Arrays.toString((short[]) arg) : arg);
                }
                events.add(event.toString());
                // Every delegate method gets null back. A delegate method with a primitive return
                // type would make the proxy throw NullPointerException.
                return null;
            });
    SACore core;
    SADevice sensor;

    SensorHarness() {
        // Location permission, the BLE feature and mounted external storage are granted before the
        // core is created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        standIn = SensorStandIn.install(app);
        // The SDK is initialized once per JVM, because the tests share it.
        if (!WelralinSdk.isInitialized())
            WelralinSdk.initialize(false, true);
    }

    SACore newCore() {
        core = new SACore((SADeviceInterface) delegate, app);
        return core;
    }

    /** Set up, scan and connect, as an app does. */
    SensorHarness connected() {
        newCore();
        waitFor("didInitialized");
        core.startScan(1500);
        waitFor("didDeviceScanCompleted");
        sensor = core.getDeviceDiscoveredList().get(0);
        core.connect(sensor);
        waitFor("didConnect");
        return this;
    }

    /** The service that SACore discovered, started and resumed as an app does. */
    @SuppressWarnings("unchecked")
    <T extends SAService> T service(SAService.Service type) throws InterruptedException {
        T service = (T) core.getServiceByType(type);
        assertNotNull(type + " discovered", service);
        service.start((SAServiceInterface) delegate, app);
        service.resume();
        waitFor("didServiceConnect " + SensorStandIn.NAME + " " + type);
        return service;
    }

    /** Pumps the main looper, where the SDK posts its callbacks, until the event (its leading words) comes. */
    String waitFor(String prefix) {
        // 1000 rounds of a 10 ms looper step and a 10 ms sleep wait at least 10 s of real time
        // before failing.
        for (int i = 0; i < 1000; i++) {
            for (String event : events)
                if (event.equals(prefix) || event.startsWith(prefix + " "))
                    return event;
            // This advances the main looper's clock, so callbacks posted with a delay also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + prefix + " in " + events);
    }

    /** The object as its creator rebuilds it from a Parcel, as after an Intent or a Bundle. */
    static <T> T throughParcel(Parcelable parcelable, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        // The parcel is rewound to its start, so the creator reads from the first field written.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    /** Lets the posted callbacks run. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
