/*
 * Reads the device's battery level over GATT. Discovery, through the callback from
 * getGattCallBack, stores the Battery Level characteristic. readBatteryLevel then passes that
 * characteristic and a fresh CSBatteryLevel command to the inherited requestCharacteristic and
 * converts the command's reply. Lifecycle calls only log and defer to SAService. The optional
 * writer hooks are empty, so the disconnect path's deleteOptionalWriter call does nothing here.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

import static com.welralin.sensorialibrary.WelralinSdk.SdkLog;

/**
 * Wraps the standard Bluetooth Battery Service: readBatteryLevel issues one blocking read of the
 * Battery Level characteristic (0x2A19).
 */
public class CSBatteryService extends SAService implements Serializable {

    /**
     * The standard 16-bit Battery Service id 0x180F on the Bluetooth base UUID. It is assigned to
     * uuidService, which the GATT callback looks up after discovery.
     */
    private final UUID UUID_BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    /**
     * Stays null until onServiceFound runs, so a read made before discovery hands a null
     * characteristic to requestCharacteristic.
     */
    private BluetoothGattCharacteristic mCharacteristicBatteryLevel = null;

    private CSBatteryService() {

    }

    public CSBatteryService(String deviceMac) {
        super(deviceMac);
        SdkLog(Log.DEBUG, Tag, "ctor");
        mServiceName = "Battery Service";
        uuidService = UUID_BATTERY_SERVICE;
    }

    CSBatteryService(String deviceMac, BlockingQueue<SABundleObject> bundle) {
        super(deviceMac, bundle);
        SdkLog(Log.DEBUG, Tag, "ctor");
        mServiceName = "Battery Service";
        uuidService = UUID_BATTERY_SERVICE;
    }

    @Override
    Service getType() {
        return Service.BATTERY_SERVICE;
    }

    @Override
    protected void runOnUiThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    @Override
    public void start(SAServiceInterface delegate, Context context) throws InterruptedException {
        SdkLog(Log.DEBUG, Tag, "start");
        // The handler is bound to the main looper before super.start, so anything posted through
        // runOnUiThread from then on runs on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
        super.start(delegate, context);
    }

    @Override
    protected void setOptionalWriter(boolean isDaemon) {

    }

    @Override
    protected void deleteOptionalWriter() {

    }

    @Override
    public void resume() throws InterruptedException {
        SdkLog(Log.DEBUG, Tag, "resume");
        super.resume();
    }

    @Override
    public void pause() {
        SdkLog(Log.DEBUG, Tag, "pause");
        super.pause();
    }

    @Override
    public void stop() {
        SdkLog(Log.DEBUG, Tag, "stop");
        super.stop();
    }

    @Override
    public void dispose() {

    }

    /**
     * Blocks until the level is read, so it must not run on the handler thread.
     *
     * @return the battery level in percent, or -1 (with didServiceError) when it cannot be read
     */
    public int readBatteryLevel() {
        final CSBatteryLevel command = new CSBatteryLevel();
        // The supplier turns the command's -1 failure value into null. The return below maps null
        // back to -1, so a level of 0 stays 0 and only a failed read yields -1.
        Integer batteryLevel = requestCharacteristic(command, mCharacteristicBatteryLevel, false, "readBatteryLevel", () -> {
            int level = command.readBatteryLevel();
            return level == -1 ? null : level;
        });
        return batteryLevel == null ? -1 : batteryLevel;
    }

    @Override
    BluetoothGattCallback getGattCallBack() {
        return new SAServiceGattCallback(this) {
            @Override
            boolean onServiceFound(BluetoothGattService gattService) {
                // The 16-bit command number is widened to a full 128-bit UUID. A false return
                // makes the callback report ERROR_CHARACTERISTIC_NOT_FOUND.
                mCharacteristicBatteryLevel = gattService.getCharacteristic(BluetoothUtils.get128BitBluetoothUUID(SACommand.Command.BatteryLevel.getNumVal()));
                return mCharacteristicBatteryLevel != null;
            }
        };
    }
}
