/*
 * Checks that a ConfigurationStorage image survives serialize and the byte-array constructor. It
 * also checks that the constructor refuses a bad image with the exception type for its fault: all
 * zeros, too short, an altered header or version byte, or a flipped body bit that the CRC catches.
 */
package com.welralin.sensorialibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationStorageTest {

    @Test
    public void serializedImageLoadsBackSerialAndPayload() throws Exception {
        ConfigurationStorage storage = new ConfigurationStorage();
        UUID serial = UUID.randomUUID();
        storage.setSerialNumber(serial);
        storage.setPayload(new byte[]{1, 2, 3});

        ConfigurationStorage loaded = new ConfigurationStorage(storage.serialize());
        assertEquals(serial, loaded.getSerialNumber());
        assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOf(loaded.getPayload(), 3));
        // The payload comes back at its full length of 224 bytes although only 3 were set, which
        // is why the check above compares just the first three.
        assertEquals(224, loaded.getPayload().length);
    }

    @Test
    public void blankShortBadAndCorruptImagesAreRefused() {
        byte[] image = new ConfigurationStorage().serialize();
        assertThrows(SAException.UnformattedStorageException.class, () -> new ConfigurationStorage(new byte[256]));
        assertThrows(SAException.InvalidStorageException.class, () -> new ConfigurationStorage(new byte[10]));

        byte[] badHeader = image.clone();
        badHeader[1] = 0x00;
        assertThrows(SAException.InvalidStorageException.class, () -> new ConfigurationStorage(badHeader));

        byte[] badVersion = image.clone();
        badVersion[3] = 0x00;
        assertThrows(SAException.InvalidStorageException.class, () -> new ConfigurationStorage(badVersion));

        byte[] badCrc = image.clone();
        // XOR with 0x01 flips one bit at offset 100 and leaves the length, header and version
        // bytes as they were, so only the CRC check can fail.
        badCrc[100] ^= 0x01;
        assertThrows(SAException.CrcFailedException.class, () -> new ConfigurationStorage(badCrc));
    }
}
