/*
 * Drives the streaming and balance streaming services of a connected SensorHarness against the
 * SensorStandIn sensor, and checks the decoded points, the raw CSV written during a logging
 * session, and the H20 decoder on hand-built packets. The stream helper waits for the ready event,
 * collects ten more points and pauses. assertDecoded then checks each point against the one before
 * it. The session test ends its session in a finally block, because the SDK refuses a second
 * startSession while one is open.
 */
package com.welralin.sensorialibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.nio.file.Files;
import java.util.List;

import standin.SensorStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Streaming against the sensor stand-in, which sends ticks counting up from 1 with channel 0's
 * sample equal to the tick modulo 1024, in the protocol set on channel 0.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

    private static final String SENSOR = SensorStandIn.NAME;

    /** Streams until the service is ready and ten points came, then pauses; returns the points. */
    private static List<SADataPoint> stream(SensorHarness harness, SAService.Service type) throws Exception {
        SAWelralinStreamingService streaming = harness.service(type);
        harness.waitFor("didServiceReady " + SENSOR + " " + type);
        // Points that came before the ready event are counted here, so the loop waits for ten more
        // than that. The returned list is the harness's own list, earlier points included.
        int ready = harness.points.size();
        // At most 1000 rounds of idling the harness and sleeping 10 ms, about ten seconds, before
        // the assertion below fails.
        for (int i = 0; i < 1000 && harness.points.size() < ready + 10; i++) {
            harness.idle();
            Thread.sleep(10);
        }
        assertTrue(harness.points.size() >= ready + 10);
        streaming.pause();
        harness.waitFor("didServicePause " + SENSOR + " " + type);
        return harness.points;
    }

    private static void assertDecoded(List<SADataPoint> points, ProtocolType protocol) {
        // The loop starts at 1 because each point is compared with its predecessor. A tick 1030
        // must follow 1029, and channel 0 must then read 1030 % 1024 = 6.
        for (int i = 1; i < points.size(); i++) {
            SADataPoint point = points.get(i);
            assertEquals(protocol, point.getProtocolType());
            assertEquals(points.get(i - 1).getTickCount() + 1, point.getTickCount());
            assertEquals(point.getTickCount() % 1024, point.getChannels()[0]);
            assertEquals(0, point.getPacketsLost());
        }
    }

    @Test
    public void sensorStreamingDecodesAndLogsTheChannelZeroProtocol() throws Exception {
        SensorHarness harness = new SensorHarness().connected();
        SessionInfo session = WelralinSdk.startSession(harness.app, "streaming");
        try {
            List<SADataPoint> points = stream(harness, SAService.Service.WELRALIN_STREAMING_SERVICE);
            assertDecoded(points, ProtocolType.H20);
            assertEquals(1000 / SAWelralinStreamingService.NOMINAL_SAMPLING_PERIOD, points.get(0).getNominalSamplingRate());

            // SENSOR holds only letters, digits and hyphens, so the file name is the session
            // prefix plus SENSOR unchanged.
            File csv = new File(session.getRootFolder(), session.getFilePrefix() + SENSOR + ".csv");
            List<String> lines = Files.readAllLines(csv.toPath());
            assertEquals(SADataPoint.getRawDataHeaders(), lines.get(0));
            assertEquals("DeviceName: " + SENSOR, lines.get(3));
            // Index 9 is the first data row, where field 2 is the tick and field 4 is channel 0. A
            // tick of 1029 must pair with 5.
            String[] first = lines.get(9).split(",");
            assertEquals(Integer.parseInt(first[2]) % 1024, Integer.parseInt(first[4]));
            // Rows start at index 9, so more than 18 lines means at least ten data rows, matching
            // the ten points awaited.
            assertTrue(lines.size() > 18);
        } finally {
            WelralinSdk.endSession();
        }
    }

    @Test
    public void protocolSetOnChannelZeroIsStreamedAndDecoded() throws Exception {
        SensorHarness harness = new SensorHarness().connected();
        SAWelralinControlPointService controlPoint = harness.service(SAService.Service.WELRALIN_CONTROL_POINT_SERVICE);
        // The sensor reads channel 0's protocol for every packet it streams, so once this reply
        // has arrived the stream below carries D20.
        assertTrue(controlPoint.setChannelProtocolType((short) 0, ProtocolType.D20));
        harness.waitFor("didServiceChannelProtocolTypeSet " + SENSOR + " WELRALIN_CONTROL_POINT_SERVICE " + ProtocolType.D20.getByteVal());
        assertDecoded(stream(harness, SAService.Service.WELRALIN_STREAMING_SERVICE), ProtocolType.D20);
    }

    @Test
    public void decodedPointsCountOnlyGapsAndKeepTheirProtocolThroughParcels() {
        List<SADataPoint> points = new ArrayList<>();
        SAH20Protocol h20 = new SAH20Protocol(new SAWelralinStreamingProtocols.DataPointEvent() {
            public void onReceiveDataPoint(SADataPoint point) { points.add(point); }
            public void onReceiveDataPoint(SADataPoint point, SAErrors error) { }
            public void onReceiveDataPoint(SADataPoint point, SAErrors error, Object res) { }
        }, SAWelralinStreamingService.NOMINAL_SAMPLING_PERIOD);
        // H20 packets with ticks 5, 5 again, then 8.
        for (int tick : new int[]{5, 5, 8}) {
            byte[] packet = new byte[20];
            // 0x20 puts protocol id 2 in the high nibble. Byte 2 is the tick's low byte, and byte
            // 3 stays 0.
            packet[0] = 0x20;
            packet[2] = (byte) tick;
            h20.analyze(packet, 0);
        }
        // A repeated tick 5 counts no lost packets. Tick 8 after 5 counts ticks 6 and 7, so 2.
        assertEquals(0, points.get(1).getPacketsLost());
        assertEquals(2, points.get(2).getPacketsLost());

        assertEquals(ProtocolType.H20, SensorHarness.throughParcel(points.get(2), SADataPoint.CREATOR).getProtocolType());
        assertEquals(0, ProtocolType.UNKNOWN.getByteVal());
    }

    @Test
    public void balanceStreamingDecodesItsPackets() throws Exception {
        SensorHarness harness = new SensorHarness().connected();
        // The sensor sends balance packets with protocol id 2 whatever channel 0 is set to, so
        // they decode as H20.
        assertDecoded(stream(harness, SAService.Service.BALANCE_STREAMING_SERVICE), ProtocolType.H20);
    }
}
