package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Write command for the gyroscope sampling rate, sent as opcode 0x02. It matches replies whose
 * prefix is {0x03, 0x02}, the same prefix as the gyroscope range command.
 */
class SAWriteGyroscopeSamplingRate extends SACommand {
    SAWriteGyroscopeSamplingRate(byte[] payload) {
        super(Command.Gyroscope, (byte)0x02, payload);
    }

    private final byte[] myCommand = {0x03, 0x02};

    /**
     * Returns true only for the echo, and false on timeout, nack or error.
     */
    public boolean writeSamplingRate() {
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
        // Replies need at least three bytes, or the copy and the index read throw.
        ByteBuffer aCopy = ByteBuffer.allocate(2);
        if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
        aCopy.put(characteristic.getValue(), 0, 2);

        // if not an error and the write is echo-ed
        if(characteristic.getValue()[2] == 0x02) {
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
