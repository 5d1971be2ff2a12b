/*
 * Turns Android GATT events into changes of the owning service's shared mServiceStatus. A connect
 * triggers discovery. A disconnect either informs the bundle and delegate, fully restarts the
 * service on older APIs, or closes the gatt and resumes it after an error. Discovery succeeds only
 * if the subclass's onServiceFound finds its characteristics. Bundle calls run on the GATT
 * callback thread, and delegate calls are posted through the service's runOnUiThread.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import static com.welralin.sensorialibrary.WelralinSdk.SdkLog;

/**
 * GATT callback shared by the battery, generic access and streaming services. As in the other
 * services, a connection leads to service discovery, and discovery of the service to the bundle's
 * onServiceStarted, didServiceConnect (didServiceResume from pause) and connected; the disconnect and
 * error paths reconnect when auto-reconnect is on. Read, write and notification results go to every
 * subscribed command.
 */
abstract class SAServiceGattCallback extends BluetoothGattCallback {

    /**
     * The owning service; every branch reads and writes its status, handler, gatt and delegates
     * directly.
     */
    private final SAService service;

    SAServiceGattCallback(SAService service) {
        this.service = service;
    }

    /**
     * Looks up the characteristics that the service needs in the discovered service.
     *
     * @return false when one of them is missing
     */
    abstract boolean onServiceFound(BluetoothGattService gattService);

    /**
     * The bundle is told synchronously on the calling thread, and the delegate later on the
     * handler thread. An interrupt while notifying the bundle is only printed, so the delegate
     * still hears of the error.
     */
    private void serviceError(String method, SAErrors error) {
        if (service.mIBundle != null) {
            try {
                service.mIBundle.onServiceError(service.mDevice, service.getType(), error);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        service.runOnUiThread(() -> {
            if (service.mIServiceDelegate != null)
                service.mIServiceDelegate.didServiceError(service.mDevice, service.getType(), service.mServiceName, method, error, null);
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        SdkLog(Log.DEBUG, service.Tag, "onConnectionStateChange: " + status + " -> " + newState + ", API = " + Build.VERSION.SDK_INT);

        // A connect seen in any other status, such as already connected, starts no discovery.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // Discovery runs only from disconnected or paused.
            if (service.mServiceStatus.compare(service.SERVICE_STATUS_DISCONNECTED) || service.mServiceStatus.compare(service.SERVICE_STATUS_PAUSED)) {
                gatt.discoverServices();
            }
        } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The writer is removed before any status change, in both the pause and the lost-link
            // cases.
            service.deleteOptionalWriter();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !service.mServiceStatus.compare(service.SERVICE_STATUS_PAUSED)) {
                // Below API 21 a disconnect that was not a pause is a lost link: full stop, then a
                // fresh start and resume if auto-reconnect is on.
                service.mServiceStatus.set(service.SERVICE_STATUS_DISCONNECTED);
                // Pause, stop and the reset to uninitialized run together on the handler thread,
                // in that order. The optional restart then uses the saved delegate and context.
                service.runOnUiThread(() -> {
                    service.pause();
                    service.stop();
                    service.mServiceStatus.set(service.SERVICE_STATUS_UNINITIALIZED);
                    if (service.mAutoReconnect) {
                        try {
                            service.start(service.mIServiceDelegate, service.mContext);
                            service.resume();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // Runs on API 21 and later, or on a pause on any API. The bundle always hears of
                // the stop, but only a disconnect while paused produces didServicePause.
                if (service.mIBundle != null) {
                    try {
                        service.mIBundle.onServiceStopped(service.mDevice, service.getType(), service.mHandler);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (service.mServiceStatus.compare(service.SERVICE_STATUS_PAUSED)) {
                    service.runOnUiThread(() -> {
                        if (service.mIServiceDelegate != null)
                            service.mIServiceDelegate.didServicePause(service.mDevice, service.getType());
                    });
                }
            }
            // Counted down on every clean disconnect, whichever branch ran, which releases any
            // thread waiting on the latch.
            if (service.mCountDownLatch != null)
                service.mCountDownLatch.countDown();
        } else if ((status != BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED)
                || (status == 133 && newState == BluetoothProfile.STATE_CONNECTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
            // Covers a disconnect with a failing status and, on older APIs, a connect reported
            // with status 133. The status becomes disconnected at once, while closing the gatt and
            // any resume wait for the handler thread.
            service.deleteOptionalWriter();
            service.mServiceStatus.set(service.SERVICE_STATUS_DISCONNECTED);
            service.runOnUiThread(() -> {
                service.mConnectedGatt.close();
                if (service.mAutoReconnect) {
                    SdkLog(Log.DEBUG, service.Tag, "Try to reconnect from error:" + status);
                    try {
                        service.resume();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            // Any other failing status changes no state: the exception is created only so its
            // stack trace is printed.
            try {
                throw new SAException.UnmanagedConnectionException(status, newState);
            } catch (SAException.UnmanagedConnectionException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        SdkLog(Log.DEBUG, service.Tag, "onServicesDiscovered");
        // A failed discovery returns silently, with no error report and no status change.
        if (status != BluetoothGatt.GATT_SUCCESS)
            return;

        // Uses the service's stored gatt rather than the gatt argument.
        BluetoothGattService gattService = service.mConnectedGatt.getService(service.uuidService);
        if (gattService == null) {
            SdkLog(Log.INFO, service.Tag, "Service not found for UUID: " + service.uuidService);
            serviceError("onServicesDiscovered", SAErrors.ERROR_SERVICE_NOT_FOUND);
        } else if (!onServiceFound(gattService)) {
            serviceError("onServicesDiscovered", SAErrors.ERROR_CHARACTERISTIC_NOT_FOUND);
        } else if (service.mServiceStatus.compare(service.SERVICE_STATUS_DISCONNECTED) || service.mServiceStatus.compare(service.SERVICE_STATUS_PAUSED)) {
            if (service.mIBundle != null) {
                try {
                    // The bundle learns of the start before the delegate callback is posted.
                    service.mIBundle.onServiceStarted(service.mDevice, service.getType(), service.mHandler);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Disconnected reports connect, paused reports resume.
            final boolean resumed = service.mServiceStatus.compare(service.SERVICE_STATUS_PAUSED);
            service.runOnUiThread(() -> {
                if (service.mIServiceDelegate == null)
                    return;
                if (resumed)
                    service.mIServiceDelegate.didServiceResume(service.mDevice, service.getType());
                else
                    service.mIServiceDelegate.didServiceConnect(service.mDevice, service.getType());
            });
            // Set only after resumed was captured. The posted lambda runs later and would
            // otherwise always see connected.
            service.mServiceStatus.set(service.SERVICE_STATUS_CONNECTED);
        }
        // The ready thread is started only on first initialization, once connected is reached.
        if (service.firstInitialization && service.mServiceStatus.compare(service.SERVICE_STATUS_CONNECTED)) {
            service.mThreadStart.start();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Holds the subscribers lock for the whole loop and gives each command its own wrapper of
        // the same characteristic and status. Commands such as SAReadProtocolVersion test the
        // value's header in isMyCharacteristic to tell their own replies apart.
        synchronized (service.subscribers) {
            for (SACommand c : service.subscribers) {
                c.setCharacteristic(new WelralinGattCharacteristic(characteristic, status));
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Write results reach subscribers exactly like read results, carrying the write's status.
        onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications carry no status, so they are passed on as GATT_SUCCESS.
        onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
    }
}
