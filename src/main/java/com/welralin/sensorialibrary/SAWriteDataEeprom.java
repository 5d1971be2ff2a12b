package com.welralin.sensorialibrary;

import java.nio.ByteBuffer;
import java.util.Arrays;

class SAWriteDataEeprom extends SACommand{
    /**
     * Write data to the EEPROM.
     * @param startByte start user memory EEPROM index address
     * @param bufferLength buffer length from startByte
     * @param buffer buffer with data to be written
     */
    SAWriteDataEeprom(byte startByte, byte bufferLength, byte[] buffer) {
        // The start index and length are passed separately from the buffer, and the buffer length
        // is not checked against them here.
        super(SACommand.Command.WriteData, startByte, bufferLength, buffer);
    }

    private final byte[] myCommand = new byte[]{0x05, 0x02};

    /**
     * Check if the EEPROM Data properly written
     *
     * @return true if write is successful
     */
    boolean isSuccess(){
        WelralinGattCharacteristic myCharacteristic = waitForCharacteristic();
        return myCharacteristic != null && !this.isNack(myCharacteristic) && !this.isError(myCharacteristic);
    }

    @Override
    protected boolean isError(WelralinGattCharacteristic characteristic) {
        if(! super.isError(characteristic)) return false;

        // The try block covers a short error reply that has no byte 3; it falls back to a generic
        // failure.
        try {
            byte errorCode = characteristic.getValue()[3];
            // Detail codes 1 to 3 map to bounds, size and missing-EEPROM errors; any other code
            // maps to a generic failure.
            switch(errorCode) {
                case 0x01:
                    setError(SAErrors.ERROR_EXCEEDS_BOUNDS_EEPROM);
                    break;
                case 0x02:
                    setError(SAErrors.ERROR_MAXIMUM_NUMBER_OF_BYTES_EEPROM);
                    break;
                case 0x03:
                    setError(SAErrors.ERROR_NO_EEPROM);
                    break;
                default:
                    setError(SAErrors.ERROR_FAILURE);
                    break;
            }
        } catch (Exception ex) {
            setError(SAErrors.ERROR_FAILURE);
        }
        return true;
    }

    @Override
    protected boolean isMyCharacteristic(WelralinGattCharacteristic characteristic) {
        ByteBuffer aCopy = ByteBuffer.allocate(2);
        if (characteristic.getValue() == null || characteristic.getValue().length < 2) return false;
        aCopy.put(characteristic.getValue(),0,2);
        // Every reply that begins 05 02 is claimed; the ACK, NACK or error status is checked
        // afterwards.
        return (Arrays.equals(myCommand,aCopy.array()));
    }

}
