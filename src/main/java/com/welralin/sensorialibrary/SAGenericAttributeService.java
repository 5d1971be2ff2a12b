/*
 * Describes the standard Bluetooth Generic Attribute service, UUID 0x1801 on the Bluetooth base
 * UUID, for one device address. It supplies its name, UUID and Service type, but every lifecycle
 * and writer hook is empty and it gives no GATT callback.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothGattCallback;
import android.os.Handler;

import java.io.Serializable;
import java.util.UUID;

public class SAGenericAttributeService extends SAService implements Serializable {
    private final UUID UUID_GENERIC_ATTRIBUTE_SERVICE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    /**
     * This field is static, so each constructor call replaces the handler that all instances see.
     */
    private static Handler mSAHandler;

    public SAGenericAttributeService(String deviceMac, Handler handler, SABundleInterface delegate) {
        mDeviceMac = deviceMac;
        mServiceName = "Generic Attribute Service";
        mSAHandler = handler;
        uuidService = UUID_GENERIC_ATTRIBUTE_SERVICE;

    }

    @Override
    protected void runOnUiThread(Runnable runnable) {

    }

    @Override
    protected void setOptionalWriter(boolean isFwUpdate) {

    }

    @Override
    protected void deleteOptionalWriter() {

    }


    @Override
    public void stop() {

    }

    @Override
    public Service getType() {
        return Service.GENERIC_ATTRIBUTE_SERVICE;
    }

    @Override
    BluetoothGattCallback getGattCallBack() {
        // Callers get null here rather than a callback for this service.
        return null;
    }
}
