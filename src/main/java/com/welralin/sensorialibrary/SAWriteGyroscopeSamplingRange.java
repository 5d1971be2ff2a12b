package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Write command for the gyroscope sampling range, sent as opcode 0x04. A reply counts as its own
 * only when its first two bytes are {0x03, 0x02}.
 */
class SAWriteGyroscopeSamplingRange extends SACommand {
    SAWriteGyroscopeSamplingRange(byte[] payload) {
        super(Command.Gyroscope, (byte)0x04, payload);
    }

    private final byte[] myCommand = {0x03, 0x02};

    /**
     * Blocks until a matching reply arrives. Returns true only for a plain echo, and false on no
     * reply, a nack or an error.
     */
    public boolean writeSamplingRange() {
        final WelralinGattCharacteristic characteristic = waitForCharacteristic();

        // fails on no answer, a nack or an error
        if(characteristic == null || this.isNack(characteristic) || this.isError(characteristic))
            return false;

        return true;
    }

    @Override
    protected boolean isError(WelralinGattCharacteristic characteristic)
    {
        // Only the base error test decides; this override adds no subcode check yet.
        if(!super.isError(characteristic)) return false;

        // todo: check if has error subcode such as 21

        return true;
    }

    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic) {
        // Replies shorter than three bytes throw here or at the index-2 read below.
        ByteBuffer aCopy = ByteBuffer.allocate(2);
        if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
        aCopy.put(characteristic.getValue(), 0, 2);

        // if not an error and the write is echo-ed
        if(characteristic.getValue()[2] == 0x04) {
            return Arrays.equals(myCommand, aCopy.array());
        }

        // if an error
        if(characteristic.getValue()[2] == 0x08) {
            // todo: detect which error code and take action accordingly
            return Arrays.equals(myCommand, aCopy.array()) && characteristic.getValue().length == 3;
        }

        // if an nack
        if(characteristic.getValue()[2] == 0x15) {
            return Arrays.equals(myCommand, aCopy.array()) && characteristic.getValue().length == 4;
        }

        return false;
    }
}
