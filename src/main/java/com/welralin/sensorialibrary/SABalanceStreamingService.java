/*
 * Streams balance data. It is the sensor streaming service with its own service and data
 * characteristic UUIDs, and a single balance decoder in place of the seven sensor decoders.
 * Notification setup, decoder threads and data-point delivery are inherited unchanged.
 */
package com.welralin.sensorialibrary;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

/**
 * Balance streaming service: the sensor streaming service over the balance service and its data
 * characteristic, decoded by the H20 balance decoder.
 */
public class SABalanceStreamingService extends SAWelralinStreamingService implements Serializable {

    private final UUID UUID_BALANCE_STREAMING_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private final UUID UUID_BALANCE_STREAMING_DATA_CHARACTERISTIC = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    public SABalanceStreamingService(String deviceMac) {
        super(deviceMac);
        // Assigned after super, so these values replace the ones the parent constructor set,
        // before any connection uses them.
        mServiceName = "Balance Streaming Service";
        uuidService = UUID_BALANCE_STREAMING_SERVICE;
        uuidDataCharacteristic = UUID_BALANCE_STREAMING_DATA_CHARACTERISTIC;
    }

    SABalanceStreamingService(String deviceMac, BlockingQueue<SABundleObject> bundle) {
        super(deviceMac, bundle);
        mServiceName = "Balance Streaming Service";
        uuidService = UUID_BALANCE_STREAMING_SERVICE;
        uuidDataCharacteristic = UUID_BALANCE_STREAMING_DATA_CHARACTERISTIC;
    }

    @Override
    Service getType() {
        return Service.BALANCE_STREAMING_SERVICE;
    }

    @Override
    List<SAWelralinStreamingProtocols> createDecoders(SAWelralinStreamingProtocols.DataPointEvent event) {
        // One decoder, sharing the parent's data-point event and its 20 ms nominal period.
        // singletonList cannot be changed, but it is only iterated.
        return Collections.singletonList(new SAH20BalanceProtocol(event, NOMINAL_SAMPLING_PERIOD));
    }
}
