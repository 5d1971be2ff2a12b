/*
 * Streams sensor data points from a device. After discovery, the callback registers a fresh set of
 * decoders from createDecoders with addListener, starts each on its own thread, and then enables
 * notifications on the data characteristic. Decoded points and decoding errors come back through
 * dataPointEvent, which logs the good points and posts both kinds to the delegate on the main
 * thread. A disconnect calls deleteOptionalWriter, which stops and unregisters the current
 * decoders, so the next discovery starts from an empty list. Subclasses swap the UUIDs in their
 * constructors and override createDecoders.
 */
package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

import static com.welralin.sensorialibrary.WelralinSdk.SdkLog;

/**
 * Sensor streaming service: enables notifications on the data characteristic and runs one decoder
 * thread per streaming protocol; each decoder picks its own packets, and every decoded data point
 * goes to the raw data logger and to the delegate's didUpdateData.
 */
public class SAWelralinStreamingService extends SAStreamingService implements Serializable {

    /**
     * The default UUIDs; the constructors copy them into uuidService and uuidDataCharacteristic.
     */
    private final UUID UUID_WELRALIN_STREAMING_SERVICE = UUID.fromString("1cac0001-656e-696c-4b5f-6e6572726157");
    private final UUID UUID_WELRALIN_STREAMING_DATA_CHARACTERISTIC = UUID.fromString("1cac0003-656e-696c-4b5f-6e6572726157");

    /**
     * Nominal sampling period of the decoders in milliseconds (50 Hz); the code offers no other
     * source for it.
     */
    static final short NOMINAL_SAMPLING_PERIOD = 20;

    /**
     * Package-visible and reassigned by subclass constructors. It is read only when discovery
     * looks up the data characteristic.
     */
    UUID uuidDataCharacteristic;

    /**
     * Guarded by its own monitor: startDecoders fills it and deleteOptionalWriter empties it.
     */
    private final List<SAWelralinStreamingProtocols> decoders = new ArrayList<>();

    private final SAWelralinStreamingProtocols.DataPointEvent dataPointEvent = new SAWelralinStreamingProtocols.DataPointEvent() {
        @Override
        public void onReceiveDataPoint(SADataPoint aDataPoint) {
            // Both shorter overloads forward to the three-argument form of this anonymous class,
            // filling in success and a null extra value.
            onReceiveDataPoint(aDataPoint, SAErrors.ERROR_SUCCESS, null);
        }

        @Override
        public void onReceiveDataPoint(SADataPoint aDataPoint, SAErrors aError) {
            onReceiveDataPoint(aDataPoint, aError, null);
        }

        @Override
        public void onReceiveDataPoint(final SADataPoint aDataPoint, final SAErrors aError, final Object res) {
            if (aError == SAErrors.ERROR_SUCCESS) {
                // The logger runs synchronously on the decoder's thread; only the delegate call is
                // posted.
                if (mDataLogger != null)
                    mDataLogger.logDataPoint(aDataPoint);
                runOnUiThread(() -> {
                    if (mIServiceDelegate instanceof SAServiceStreamingServiceInterface)
                        ((SAServiceStreamingServiceInterface) mIServiceDelegate).didUpdateData(mDevice, getType(), aDataPoint);
                });
            } else {
                // res carries the received length of a packet of unexpected length.
                final String description = aError == SAErrors.ERROR_UNEXPECTED_PROTOCOL_LENGTH ? String.format(Locale.US, "Expected length=20 received length=%d", (Integer) res) : null;
                // Any other error carries a null description. For a 19-byte packet, the text reads
                // "Expected length=20 received length=19".
                runOnUiThread(() -> {
                    if (mIServiceDelegate != null)
                        mIServiceDelegate.didServiceError(mDevice, getType(), mServiceName, "readDataPoint", aError, description);
                });
            }
        }
    };

    private SAWelralinStreamingService() {

    }

    public SAWelralinStreamingService(String deviceMac) {
        super(deviceMac);
        mServiceName = "Welralin Streaming Service";
        uuidService = UUID_WELRALIN_STREAMING_SERVICE;
        uuidDataCharacteristic = UUID_WELRALIN_STREAMING_DATA_CHARACTERISTIC;
    }

    SAWelralinStreamingService(String deviceMac, BlockingQueue<SABundleObject> bundle) {
        super(deviceMac, bundle);
        mServiceName = "Welralin Streaming Service";
        uuidService = UUID_WELRALIN_STREAMING_SERVICE;
        uuidDataCharacteristic = UUID_WELRALIN_STREAMING_DATA_CHARACTERISTIC;
    }

    @Override
    Service getType() {
        return Service.WELRALIN_STREAMING_SERVICE;
    }

    /**
     * The decoders of the packets that this service streams.
     */
    List<SAWelralinStreamingProtocols> createDecoders(SAWelralinStreamingProtocols.DataPointEvent event) {
        // All seven decoders share the same event and nominal period. Arrays.asList returns a
        // fixed-size list, which startDecoders only iterates.
        return Arrays.asList(
                new SAD20Protocol(event, NOMINAL_SAMPLING_PERIOD),
                new SAE20Protocol(event, NOMINAL_SAMPLING_PERIOD),
                new SAF20Protocol(event, NOMINAL_SAMPLING_PERIOD),
                new SAG20Protocol(event, NOMINAL_SAMPLING_PERIOD),
                new SAH20Protocol(event, NOMINAL_SAMPLING_PERIOD),
                new SAI20Protocol(event, NOMINAL_SAMPLING_PERIOD),
                new SAJ20Protocol(event, NOMINAL_SAMPLING_PERIOD));
    }

    @Override
    protected void runOnUiThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    @Override
    public void start(SAServiceInterface delegate, Context context) throws InterruptedException {
        SdkLog(Log.DEBUG, Tag, "start");
        // Bound to the main looper before super.start, so data points and errors reach the
        // delegate on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
        super.start(delegate, context);
    }

    @Override
    protected void setOptionalWriter(boolean isDaemon) {

    }

    /**
     * Stops the decoders and unsubscribes them; called on pause and on disconnect.
     */
    @Override
    protected void deleteOptionalWriter() {
        synchronized (decoders) {
            for (SAWelralinStreamingProtocols decoder : decoders) {
                // Each decoder is told to stop before it is unregistered. Clearing afterwards
                // leaves the list holding only decoders started by the next discovery.
                decoder.stopRead();
                removeListener(decoder);
            }
            decoders.clear();
        }
    }

    private void startDecoders() {
        synchronized (decoders) {
            // Every call builds new decoder instances, so a restart never reuses a stopped
            // decoder.
            for (final SAWelralinStreamingProtocols decoder : createDecoders(dataPointEvent)) {
                addListener(decoder);
                decoders.add(decoder);
                // Each decoder reads on its own thread, named after its TAG. This class ends those
                // threads only through stopRead.
                new Thread(decoder::readDataPoint, decoder.TAG).start();
            }
        }
    }

    @Override
    BluetoothGattCallback getGattCallBack() {
        return new SAServiceGattCallback(this) {
            @Override
            boolean onServiceFound(BluetoothGattService gattService) {
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(uuidDataCharacteristic);
                // A data characteristic without descriptors counts as missing, because
                // notifications are enabled by writing its first descriptor.
                if (characteristic == null || characteristic.getDescriptors().isEmpty())
                    return false;
                // The decoders are subscribed before notifications start, so no packet is missed.
                startDecoders();
                // setCharacteristicNotification only turns on local delivery. Writing
                // ENABLE_NOTIFICATION_VALUE to the descriptor is what asks the device to send
                // notifications.
                mConnectedGatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mConnectedGatt.writeDescriptor(descriptor);
                return true;
            }
        };
    }
}
