/*
 * Reads and writes a device's Generic Access characteristics: name, appearance, preferred
 * connection parameters and the two address flags. When discovery finds the service, the callback
 * fills characteristicMap, keyed by each characteristic's 16-bit id. Every public read or write
 * builds its command and goes through request, which picks the characteristic for that command's
 * id. request then calls the inherited requestCharacteristic with a supplier that turns the
 * command's reply into the result. Writes that succeed are then reported on the main thread to a
 * delegate implementing CSGenericAccessServiceInterface.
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
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.function.Supplier;

import static com.welralin.sensorialibrary.WelralinSdk.SdkLog;

/**
 * Wraps the standard Bluetooth Generic Access Service: after discovery it maps each 16-bit
 * characteristic id to its GATT characteristic; each read or write below is one blocking request.
 */
public class CSGenericAccessService extends SAService implements Serializable {

    /**
     * The standard 16-bit id 0x1800 on the Bluetooth base UUID, stored in uuidService for lookup
     * after discovery.
     */
    private final UUID UUID_GENERIC_ACCESS_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");

    /**
     * Filled during discovery and read by request. A later discovery replaces entries with the
     * same id, since HashMap.put overwrites by key.
     */
    private final HashMap<Integer, BluetoothGattCharacteristic> characteristicMap = new HashMap<>();

    private CSGenericAccessService() {

    }

    public CSGenericAccessService(String deviceMac) {
        super(deviceMac);
        SdkLog(Log.DEBUG, Tag, "ctor");
        mServiceName = "Generic Access Service";
        uuidService = UUID_GENERIC_ACCESS_SERVICE;
    }

    CSGenericAccessService(String deviceMac, BlockingQueue<SABundleObject> bundle) {
        super(deviceMac, bundle);
        SdkLog(Log.DEBUG, Tag, "ctor");
        mServiceName = "Generic Access Service";
        uuidService = UUID_GENERIC_ACCESS_SERVICE;
    }

    @Override
    Service getType() {
        return Service.GENERIC_ACCESS_SERVICE;
    }

    @Override
    protected void runOnUiThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    @Override
    public void start(SAServiceInterface delegate, Context context) throws InterruptedException {
        SdkLog(Log.DEBUG, Tag, "start");
        // Bound to the main looper before super.start, so runOnUiThread callbacks, including the
        // write confirmations, run on the main thread.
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

    public String readDeviceName() {
        final CSDeviceName command = new CSDeviceName();
        // A plain read: false selects a read rather than a write, and the method reference turns
        // the command's reply into the name.
        return request(command, false, "readDeviceName", command::readDeviceName);
    }

    public Appearance readAppearance() {
        final CSAppearance command = new CSAppearance();
        return request(command, false, "readAppearance", command::readAppearance);
    }

    public PeripheralPreferredConnectionParameters readPeripheralPreferredConnectionParameters() {
        final CSPeriferalPreferredConnectionParameters command = new CSPeriferalPreferredConnectionParameters();
        return request(command, false, "readPeripheralPreferredConnectionParameters", command::readData);
    }

    public Boolean readCentralAddressResolutionSupport() {
        final CSCentralAddressResolutionSupport command = new CSCentralAddressResolutionSupport();
        return request(command, false, "readCentralAddressResolutionSupport", command::readData);
    }

    public Boolean readResolvablePrivateAddressOnly() {
        final CSResolvablePrivateAddressOnly command = new CSResolvablePrivateAddressOnly();
        return request(command, false, "readResolvablePrivateAddressOnly", command::readData);
    }

    /**
     * Reports didServiceDeviceNameSet once the device has accepted the name.
     */
    public boolean writeDeviceName(String deviceName) {
        // The name is fixed into the command when it is built; the actual write happens inside
        // request, with write set to true.
        final CSDeviceName command = new CSDeviceName(deviceName);
        // The supplier returns TRUE on success and null otherwise. So a null result from request
        // means the write failed, and no callback follows.
        if (request(command, true, "writeDeviceName", () -> command.writeDeviceName() ? Boolean.TRUE : null) == null)
            return false;
        // The delegate type is checked on the main thread. A delegate that does not implement
        // CSGenericAccessServiceInterface gets nothing, while the method still returns true.
        runOnUiThread(() -> {
            if (mIServiceDelegate instanceof CSGenericAccessServiceInterface)
                ((CSGenericAccessServiceInterface) mIServiceDelegate).didServiceDeviceNameSet(mDevice, getType());
        });
        return true;
    }

    /**
     * Reports didServiceAppearanceSet once the device has accepted the appearance.
     */
    public boolean writeAppearance(Appearance appearance) {
        final CSAppearance command = new CSAppearance(appearance);
        // Same pattern as the name write: TRUE marks success, and null marks failure and returns
        // before any callback.
        if (request(command, true, "writeAppearance", () -> command.writeAppearance() ? Boolean.TRUE : null) == null)
            return false;
        runOnUiThread(() -> {
            // Reports the appearance the caller asked for, not a value read back from the device.
            if (mIServiceDelegate instanceof CSGenericAccessServiceInterface)
                ((CSGenericAccessServiceInterface) mIServiceDelegate).didServiceAppearanceSet(mDevice, getType(), appearance);
        });
        return true;
    }

    private <T> T request(SACommand command, boolean write, String method, Supplier<T> reply) {
        // The command's characteristic id is widened to int to match the map's keys. An id absent
        // from the map, or a call before discovery, yields a null characteristic.
        return requestCharacteristic(command, characteristicMap.get((int) command.getCharacteristic()), write, method, reply);
    }

    @Override
    BluetoothGattCallback getGattCallBack() {
        return new SAServiceGattCallback(this) {
            @Override
            boolean onServiceFound(BluetoothGattService gattService) {
                for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                    // Keys are the 16-bit short form of each UUID, which lets DeviceName and
                    // Appearance be found by their command numbers.
                    characteristicMap.put((int) BluetoothUtils.get16BitBluetoothUUID(characteristic.getUuid()), characteristic);
                }
                // Device name and appearance are the mandatory characteristics.
                return characteristicMap.containsKey(SACommand.Command.DeviceName.getNumVal())
                        && characteristicMap.containsKey(SACommand.Command.Appearance.getNumVal());
            }
        };
    }
}
