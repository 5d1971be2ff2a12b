/*
 * Packs a configuration into a fixed 256-byte storage image and rebuilds one from such an image.
 * The layout is: header at bytes 0–1, version at 2–3, big-endian seconds timestamp at 4–11, serial
 * UUID at 12–27, payload at 28–251, and CRC32 at 252–255. serialize fills the header, then the
 * payload, then the CRC, which covers bytes 0–251. load checks the image before it assigns any
 * field. Parceling goes through the same serialize and load pair.
 */
package com.welralin.sensorialibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

public class ConfigurationStorage implements Parcelable {
    private static final String iTAG = ConfigurationStorage.class.getSimpleName();

    /**
     * EEPROM_LENGTH is the image size. EEPROM_NET_PAYLOAD is the count of leading bytes covered by
     * the CRC, which are all bytes but the trailing four.
     */
    private static final int EEPROM_LENGTH = 256;
    private static final int EEPROM_NET_PAYLOAD = 252;
    private static final int HEADER_OFFSET = 0;
    private static final int HEADER_LENGTH = 2;
    private static final byte[] HEADER = new byte[]{0x53, 0x48};

    /**
     * Returns the static array itself, so writes to it change the header that load expects for
     * every instance.
     */
    public byte[] getHeader() {
        return HEADER;
    }

    private static final int VERSION_OFFSET = HEADER_OFFSET + HEADER_LENGTH;
    private static final int VERSION_LENGTH = 2;
    private static final byte[] VERSION = new byte[]{0x31, 0x30};

    public byte[] getVersion() {
        return VERSION;
    }

    private static final int TIMESTAMP_OFFSET = VERSION_OFFSET + VERSION_LENGTH;
    private static final int TIMESTAMP_LENGTH = 8;
    /**
     * Seconds since the epoch, refreshed by each setter and by format.
     */
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    private void setTimestamp() {
        this.timestamp = System.currentTimeMillis() / 1000L;
    }

    private static final int SERIALNUMBER_OFFSET = TIMESTAMP_OFFSET + TIMESTAMP_LENGTH;
    private static final int SERIALNUMBER_LENGTH = 16;
    private UUID serialNumber;

    public UUID getSerialNumber() {
        return serialNumber;
    }

    /**
     * Setting the serial also restamps the time.
     */
    public void setSerialNumber(UUID value) {
        this.serialNumber = value;
        setTimestamp();
    }

    private static final int PAYLOAD_OFFSET = SERIALNUMBER_OFFSET + SERIALNUMBER_LENGTH;
    /**
     * Works out to 256-2-2-8-16-4 = 224 bytes, so the payload spans offsets 28 through 251 and
     * ends right where the CRC begins.
     */
    private static final int PAYLOAD_LENGTH = EEPROM_LENGTH - HEADER_LENGTH - VERSION_LENGTH - TIMESTAMP_LENGTH - SERIALNUMBER_LENGTH - ConfigurationStorage.CRC_LENGTH;
    private byte[] payload = null;

    public byte[] getPayload() {
        return payload;
    }

    /**
     * Stores the caller's array reference. serialize writes at most 224 bytes of it and zero-fills
     * the rest.
     */
    public void setPayload(byte[] payload) {
        this.payload = payload;
        setTimestamp();
    }

    private static final int CRC_OFFSET = EEPROM_NET_PAYLOAD;
    private static final int CRC_LENGTH = 4;

    public ConfigurationStorage() {
        format();
    }

    public ConfigurationStorage(byte[] fromBytes) throws SAException.InvalidStorageException, SAException.UnformattedStorageException, SAException.CrcFailedException {
        load(fromBytes);
    }

    /**
     * Leaves a zero UUID and a null payload, which serialize writes as 224 zero bytes.
     */
    public void format() {
        this.setSerialNumber(new UUID(0, 0));
        this.setPayload(null);
    }

    /**
     * Checks run in this order: null, length, blank first byte, header, version, then CRC. A
     * failure throws before any field changes, so an earlier state survives. Input longer than 256
     * bytes passes, and only its first 256 are read.
     */
    void load(byte[] storageBytes) throws SAException.UnformattedStorageException, SAException.InvalidStorageException, SAException.CrcFailedException {
        if (storageBytes == null) {
            throw new SAException.InvalidStorageException("Input cannot null");
        }
        WelralinSdk.SdkLog(Log.INFO, iTAG, SAWelralinControlPointService.ToHexString(storageBytes));
        if (storageBytes.length < 256) {
            throw new SAException.InvalidStorageException("Invalid payload length", storageBytes);
        }

        // A leading 0x00 or 0xFF marks blank storage. It is tested before the header so that blank
        // media raise the unformatted error instead of the invalid one.
        if (storageBytes[0] == 0x00 || storageBytes[0] == (byte) 0xFF) {
            throw new SAException.UnformattedStorageException();
        }
        if (!Arrays.equals(Arrays.copyOfRange(storageBytes, 0, HEADER_LENGTH), HEADER)) {
            throw new SAException.InvalidStorageException("Invalid header", storageBytes);
        } else if (!Arrays.equals(Arrays.copyOfRange(storageBytes, VERSION_OFFSET, VERSION_OFFSET + VERSION_LENGTH), VERSION)) {
            throw new SAException.InvalidStorageException("Invalid version", storageBytes);
        }

        CRC32 Crc32 = new CRC32();
        // Runs over bytes 0 to 251, the same span fillCrc32ForSerialization hashes.
        Crc32.update(storageBytes, HEADER_OFFSET, EEPROM_NET_PAYLOAD);

        long checkCrc32 = Crc32.getValue();
        UInt32 storedCrc = new UInt32(storageBytes, CRC_OFFSET);
        long crc32 = storedCrc.longValue();
        if ((checkCrc32) != (crc32)){
            throw new SAException.CrcFailedException(storageBytes);
        }

        // Not set through setTimestamp, so a loaded image keeps its stored time.
        timestamp = toLong(Arrays.copyOfRange(storageBytes, TIMESTAMP_OFFSET, TIMESTAMP_OFFSET + TIMESTAMP_LENGTH));

        // The first eight bytes are the most significant half of the UUID and the next eight the
        // least, in the order fillHeaderForSerialization writes them.
        long ser1 = toLong(Arrays.copyOfRange(storageBytes, SERIALNUMBER_OFFSET, SERIALNUMBER_OFFSET + 8));
        long ser2 = toLong(Arrays.copyOfRange(storageBytes, SERIALNUMBER_OFFSET + 8, SERIALNUMBER_OFFSET + 16));
        serialNumber = new UUID(ser1, ser2);

        payload = new byte[PAYLOAD_LENGTH];
        System.arraycopy(storageBytes, PAYLOAD_OFFSET, payload, 0, PAYLOAD_LENGTH);
    }

    /**
     * The CRC must be filled last because it hashes the header and payload bytes already placed.
     */
    public byte[] serialize() {
        byte[] retval = new byte[EEPROM_LENGTH];

        Arrays.fill(retval, (byte) 0x00);

        fillHeaderForSerialization(retval);

        fillPayloadForSerialization(retval);

        fillCrc32ForSerialization(retval);
        WelralinSdk.SdkLog(Log.INFO, iTAG, SAWelralinControlPointService.ToHexString(retval));
        return retval;
    }

    private void fillHeaderForSerialization(byte[] payload) {
        System.arraycopy(HEADER, 0, payload, HEADER_OFFSET, HEADER_LENGTH);
        System.arraycopy(VERSION, 0, payload, VERSION_OFFSET, VERSION_LENGTH);

        ByteBuffer bbTimestamp = ByteBuffer.wrap(new byte[TIMESTAMP_LENGTH]);
        // ByteBuffer defaults to big-endian, and toLong reads the bytes back in that same order.
        bbTimestamp.putLong(timestamp);
        byte[] ts = bbTimestamp.array();
        System.arraycopy(ts, 0, payload, TIMESTAMP_OFFSET, TIMESTAMP_LENGTH);

        ByteBuffer bbGuid = ByteBuffer.wrap(new byte[SERIALNUMBER_LENGTH]);
        bbGuid.putLong(serialNumber.getMostSignificantBits());
        bbGuid.putLong(serialNumber.getLeastSignificantBits());
        System.arraycopy(bbGuid.array(), 0, payload, SERIALNUMBER_OFFSET, SERIALNUMBER_LENGTH);
    }

    private void fillPayloadForSerialization(byte[] payload) {
        if (this.payload != null) {
            // A shorter payload leaves zeros after it, and a longer one is cut at 224 bytes.
            System.arraycopy(this.payload, 0, payload, PAYLOAD_OFFSET, Math.min(this.payload.length, PAYLOAD_LENGTH));
        }
    }

    protected void fillCrc32ForSerialization(byte[] payload) {
        byte[] hex = payload;

        CRC32 Crc32 = new CRC32();
        // A CRC of 0x1234ABCD becomes the long bytes 00 00 00 00 12 34 AB CD, and 12 34 AB CD land
        // at offsets 252–255.
        Crc32.update(hex, HEADER_OFFSET, EEPROM_NET_PAYLOAD);

        ByteBuffer tmpPayload = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
        tmpPayload.putLong(Crc32.getValue());

        // the CRC32 value occupies the low 4 bytes of the big-endian long
        System.arraycopy(tmpPayload.array(), 4, payload, CRC_OFFSET, CRC_LENGTH);
    }

    /**
     * Decodes exactly eight bytes big-endian, and each caller passes an eight-byte slice.
     */
    private static long toLong(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.allocate(bytes.length);
        bb.put(bytes);
        bb.rewind();
        return bb.getLong();
    }

    /**
     * Reads into a 256-byte array, the size writeToParcel emits, and then applies the full
     * validation in load.
     */
    public ConfigurationStorage(Parcel in) throws SAException.InvalidStorageException, SAException.UnformattedStorageException, SAException.CrcFailedException {
        byte[] packet = new byte[256];
        in.readByteArray(packet);
        load(packet);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Serializing here also logs the image in hex.
        dest.writeByteArray(serialize());
    }

    /**
     * A parcel that fails validation yields a freshly formatted instance rather than null.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ConfigurationStorage createFromParcel(Parcel in) {
            try {
                return new ConfigurationStorage(in);
            } catch (SAException.InvalidStorageException | SAException.UnformattedStorageException | SAException.CrcFailedException e) {
                WelralinSdk.SdkLog(Log.ERROR, iTAG, "Unable to decode parcel into ConfigurationStorage object");
                e.printStackTrace();
                return new ConfigurationStorage();
            }
        }

        @Override
        public ConfigurationStorage[] newArray(int size) {
            return new ConfigurationStorage[size];
        }
    };
}
