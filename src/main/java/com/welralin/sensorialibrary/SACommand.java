package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Base class for characteristic commands
 */
abstract class SACommand {

	/**
	 * Numeric values are written as the first two bytes of every built command, so changing one
	 * changes what goes on the wire; the last group are 16-bit Bluetooth SIG characteristic UUIDs.
	 */
	enum Command {
		//basic Welralin protocol commands;
		ReadProtocolVersion(0x101),
		ReadSystemStatus(0x102),
		LoadSystemWideDefaultSettings(0x103),
		PrepareSystemToEnterDFUMode(0x104),
		ResetPowerCycleSystem(0x105),
		SetAdvertisingSleepTimeout(0x106),
		AutoWakeUpMode(0x107),

		DisableLed(0x201),
		EnableLed(0x202),
		DriveLed(0x203),

		Accelerometer(0x301),
		Gyroscope(0x302),
		Magnetometer(0x303),

		ADC(0x304),
		Channel0(0x401),
		Channel1(0x402),
		Channel2(0x403),
		Events(0x404),

		ReadData(0x501),
		WriteData(0x502),
		DetectEEPROM12C(0x503),
		ReleaseEEPROM12C(0x504),
        HapticDriverInitialize(0x601),
        HapticDriverDetectI2C(0x602),
        HapticDriverReleaseI2C(0x603),
        HapticDriverTurnMotorOn(0x604),
        HapticDriverTurnMotorOff(0x605),


		//Bluetooth SIG standard commands
		DeviceName(0x2A00),
		Appearance(0x2A01),
		PeriferalPreferredConnectionParameters(0x2A04),
		CentralAddressResolutionSupport(0x2AA6),
		ResolvablePrivateAddressOnly(0x2AC9),
		GeneralStreamingProtocol(0x03),
		BatteryLevel(0x2A19),
		Temperature(0x2A1C),
		ManufacturerName(0x2A29),
		SerialNumber(0x2A25),
		HardwareRevision(0x2A27),
		FirmwareRevision(0x2A26);

		private int numVal;

		Command(int numVal) {
			this.numVal = numVal;
		}

		public int getNumVal() {
			return numVal;
		}
	}

	/**
	 * Maps Android GATT status codes to SAErrors; any status not listed falls back to
	 * ERROR_FAILURE in convertGattStatusToSAErrors.
	 */
	private static final SparseArray<SAErrors> GattToSAErrors;
	static
	{
		GattToSAErrors = new SparseArray<SAErrors>();
		GattToSAErrors.put(BluetoothGatt.GATT_SUCCESS, SAErrors.ERROR_SUCCESS);
		GattToSAErrors.put(BluetoothGatt.GATT_FAILURE, 								SAErrors.ERROR_FAILURE);
		GattToSAErrors.put(BluetoothGatt.GATT_CONNECTION_CONGESTED, 				SAErrors.ERROR_CONNECTION_CONGESTED);
		GattToSAErrors.put(BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION, 			SAErrors.ERROR_INSUFFICIENT_AUTHENTICATION);
		GattToSAErrors.put(BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION,				SAErrors.ERROR_INSUFFICIENT_ENCRYPTION );
		GattToSAErrors.put(BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, 			SAErrors.ERROR_INVALID_ATTRIBUTE_LENGTH);
		GattToSAErrors.put(BluetoothGatt.GATT_INVALID_OFFSET,						SAErrors.ERROR_INVALID_OFFSET);
		GattToSAErrors.put(BluetoothGatt.GATT_READ_NOT_PERMITTED,					SAErrors.ERROR_READ_NOT_PERMITTED);
		GattToSAErrors.put(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED,				SAErrors.ERROR_REQUEST_NOT_SUPPORTED);
		GattToSAErrors.put(BluetoothGatt.GATT_WRITE_NOT_PERMITTED, 					SAErrors.ERROR_WRITE_NOT_PERMITTED);
	}

	private Integer characteristic;
	/**
	 * value to be set to a characteristic on the thread object
	 */
	protected Object value;

	private final String iTAG = SACommand.class.getSimpleName();

	private ByteBuffer commandBuffer;
	private BlockingQueue<QueueableComplexObject> queue;
    protected volatile boolean terminated = false;


	/**
	 * Volatile because callbacks on other threads set the error while the command thread reads and
	 * clears it.
	 */
	private volatile SAErrors error;

	/**
	 * Every constructor chains here so the queue exists before any callback can be delivered
	 * through setCharacteristic.
	 */
	private SACommand(){
		queue = new LinkedBlockingDeque<>();
		error = SAErrors.ERROR_SUCCESS;
	}

	/**
	 * The value argument is not stored; characteristic stays null, so getCharacteristic would
	 * throw on such a command.
	 */
	SACommand(Object value) {
		this();
	}

	SACommand(Integer characteristic, Object value) {
		this();
		this.characteristic = characteristic;
		this.value = value;
	}

	SACommand(Integer characteristic) {
		this(characteristic, null);
	}

	SACommand(final Command command) {
		this();
		BuildCommand(command, null);
	}

	/**
	 * Build a command to a specific characteristic.
	 * @param command the command to build
	 * @param payload the payload of the command. The command size is 20 bytes. Therefore, if the payload doesn't has 18 bytes it will be complemented with zeros.
	 */
	SACommand(final Command command, final byte[] payload) {
		this();
		BuildCommand(command, payload);
	}

	SACommand(final Command command,  byte offset, byte chunkLength)
	{
		this();
		byte [] payload = new byte[2];
		payload[0] = offset;
		payload[1] = chunkLength;

		BuildCommand(command, payload);
	}

	/**
	 *
	 * @param command command
	 * @param function function
	 */
	SACommand(final Command command,  byte function)
	{
		this();
		byte [] payload = new byte[1];
		payload[0] = function;

		BuildCommand(command, payload);
	}

	/**
	 *
	 * @param command command
	 * @param function offset
	 * @param chunk chunk to write
	 */
	SACommand(final Command command,  byte function, byte[] chunk)
	{
		this();

		// Payload is the function byte followed by the chunk; anything past 18 bytes in total is
		// cut off by BuildCommand.
		byte [] payload = new byte[1+chunk.length];
		payload[0] = function;
		System.arraycopy(chunk,0,payload,1, chunk.length);

		BuildCommand(command, payload);
	}

	/**
	 * Build a command whose 18 byte payload starts with offset and chunk length, followed by the chunk
	 *
	 * @param command command
	 * @param offset offset
	 * @param chunklength chunk length
	 * @param chunk chunk to write
	 */
	SACommand(final Command command,  byte offset, byte chunklength, byte[] chunk)
	{
		this();

		// Fixed at 18 bytes so the unused tail is zero; a chunk longer than 16 bytes makes
		// arraycopy throw.
		byte [] payload = new byte[18];
		payload[0] = offset;
		payload[1] = chunklength;
		System.arraycopy(chunk,0,payload,2, chunk.length);

		WelralinSdk.SdkLog(Log.INFO, iTAG, SAService.ToHexString(payload));

		BuildCommand(command, payload);
	}

	/**
	 * hex string to be used for logging purposes
	 *
	 * @return hex value for the write operation
	 */
	String getHex() {
		return null;
	}

	/**
	 * value to be set to a characteristic on the thread object.
	 *
	 * @param c characteristic to set a descriptor
	 */
	void setValue(BluetoothGattCharacteristic c) {
		//empty implementation
	}

	/**
	 * set error code to be processed in this object
	 *
	 * @param error error code
	 */
	void setError(SAErrors error) {
		this.error = error;
	}

	/**
	 * obtain last error code
	 *
	 * @return the last error code
	 */
	SAErrors getLastError() {
		// Reading the error also resets it to success, so a second call returns ERROR_SUCCESS
		// unless a new error was set in between.
		SAErrors err = error;
		error = SAErrors.ERROR_SUCCESS;
		return err;
	}

	/**
	 * Verify if the obtained characteristic is a NACK answer to the previous command
	 * @param characteristic characteristic with NACK
	 * @return true if the Gatt server responded with a NACK. False otherwise
	 */
	boolean isNack(final WelralinGattCharacteristic characteristic)
	{
		// Reading byte 2 sits outside the try, so a value shorter than three bytes throws to the
		// caller instead of setting ERROR_FAILURE.
		final byte cmd1 = characteristic.getValue()[2];

		try {

			// Byte 2 equal to 0x15 marks a NACK; any other value means the response is not a NACK
			// and no error is set.
			if (cmd1 != (byte) 0x15)
				return false;

			//NACK: byte 3 carries the failure reason
			final byte cmd2 = characteristic.getValue()[3];
			switch (cmd2) {
				case (byte) 0xF3:
					setError(SAErrors.ERROR_UNKNOWN_FUNCTION);
					break;
				case (byte) 0xF2:
					setError(SAErrors.ERROR_UNKNOWN_PROPERTY);
					break;
				case (byte) 0xF1:
					setError(SAErrors.ERROR_UNKNOWN_BLOCK);
					break;
				case (byte) 0xFE:
					setError(SAErrors.ERROR_FEATURE_NOT_IMPLEMENTED);
					break;
				default:
					setError(SAErrors.ERROR_FAILURE);
					break;
			}

			// Every NACK returns true, with the reason left in the error field for getLastError.
			return	true;
		}
		catch (Exception ex)
		{
			setError(SAErrors.ERROR_FAILURE);
			return false;
		}
	}

	/**
	 * verify if an internal failure has occurred
	 *
	 * @return true if has failed
	 */
	protected boolean isInternalError() {
		return error != SAErrors.ERROR_SUCCESS;
	}

	/**
	 * verify if the handler has failed
	 *
	 * @param characteristic characteristic to be tested
	 * @return true if an error was reported
	 */
	protected boolean isError(WelralinGattCharacteristic characteristic) {

		//byte 2 equal to 0x09 reports a failure
		byte cmd1 = characteristic.getValue()[2];

		// Also true if an earlier step, such as isNack or waitForCharacteristic, left an error
		// set.
		return (cmd1 == 0x09 || error != SAErrors.ERROR_SUCCESS) ;
	}

	/**
	 * wait for a characteristic after a command
	 *
	 * @return a characteristic related to the command
	 */
	WelralinGattCharacteristic waitForCharacteristic() {
		return waitForCharacteristic(true);
	}

	/**
	 * wait for a characteristic after a command
	 *
	 * @param hasWrite write is present, otherwise only wait for the response. Used when we wake from a callback
	 * @return a characteristic related to the command
	 */
	WelralinGattCharacteristic waitForCharacteristic(boolean hasWrite) {
		QueueableComplexObject item;
		WelralinGattCharacteristic welralinGattCharacteristic = null;
		SAErrors eRet = SAErrors.ERROR_SUCCESS;

		// clear previous outdated callback
		if (hasWrite) {
			try {
				while (true) {
					item = queue.poll(30, TimeUnit.SECONDS);
					if (item == null) {
						eRet = SAErrors.ERROR_TIMEOUT;
						break;
					} else if (item instanceof StopObject) {
						eRet = SAErrors.ERROR_STOP;
						break;
					} else {
						// Any queued item that is not a StopObject must be a
						// WelralinGattCharacteristic, or this cast throws.
						welralinGattCharacteristic = (WelralinGattCharacteristic) item;
					}
					if (isMyCharacteristic(welralinGattCharacteristic)) {
						eRet = convertGattStatusToSAErrors(welralinGattCharacteristic.getStatus());
						break;
					}
				}
			} catch (InterruptedException e) {
				setError(SAErrors.ERROR_INTERRUPTED_EXCEPTION);
				return null;
			}
		}

		// take the returned value
		if (eRet == SAErrors.ERROR_SUCCESS) {
			try {
				while (true) {
					item = queue.poll(30, TimeUnit.SECONDS);
					if (item == null) {
						eRet = SAErrors.ERROR_TIMEOUT;
						break;
					} else if (item instanceof StopObject) {
						eRet = SAErrors.ERROR_STOP;
						break;
					} else {
						welralinGattCharacteristic = (WelralinGattCharacteristic) item;
					}
					if (isMyCharacteristic(welralinGattCharacteristic)) {
						eRet = convertGattStatusToSAErrors(welralinGattCharacteristic.getStatus());
						break;
					}
				}
			} catch (InterruptedException e) {
				setError(SAErrors.ERROR_INTERRUPTED_EXCEPTION);
				return null;
			}
		}

		if (eRet != SAErrors.ERROR_SUCCESS) {
            setError(eRet);
			welralinGattCharacteristic = null;
		}

		return welralinGattCharacteristic;
	}

    /**
     * implement to identify he characteristic (in sub classes)
     * @param welralinGattCharacteristic the just arrived characteristic
     * @return true if this characteristic belongs to this command
     */
    protected abstract boolean isMyCharacteristic(WelralinGattCharacteristic welralinGattCharacteristic);


    private SAErrors convertGattStatusToSAErrors(int status) {
		// Unknown statuses default to ERROR_FAILURE, so a new GATT code never reads as success.
		return GattToSAErrors.get(status, SAErrors.ERROR_FAILURE);
	}


	/**
	 * build command
	 *
	 * @param command command to build
	 * @param payload payload of the command
	 */
	private void BuildCommand(Command command, byte[] payload) {
		final int MAX_PAYLOAD_LENGTH = 18;
		final int PAYLOAD_OFFSET = 2;
		// build the byte[] array command
		commandBuffer = ByteBuffer.allocate(MAX_PAYLOAD_LENGTH + PAYLOAD_OFFSET);
		commandBuffer.put(new UInt16(command.getNumVal()).GetCommand(), 0, PAYLOAD_OFFSET);
		int payloadLength = payload == null ? 0 : Math.min(payload.length, MAX_PAYLOAD_LENGTH);
		if (payloadLength > 0) {
			commandBuffer.position(PAYLOAD_OFFSET);
			commandBuffer.put(payload, 0, payloadLength);
		}

		WelralinSdk.SdkLog(Log.INFO, iTAG, SAService.ToHexString(commandBuffer.array()));
	}

	/**
	 * retrieve written command to the Gatt server
	 *
	 * @return written command
	 */
	byte[] getCommand() {
		return commandBuffer.array();
	}

	/**
	 * retrieve characteristic to read the command response
	 *
	 * @return characteristic to read the command response
	 */
	short getCharacteristic() {
		return characteristic.shortValue();
	}

	/**
	 * queue characteristic associated with this command for processing
	 *
	 * @param o characteristic associated with this command
	 */
	void setCharacteristic(QueueableComplexObject o) {
		try {
			// The queue is unbounded, so put does not block for capacity.
			queue.put(o);
		} catch (InterruptedException e) {
			setError(SAErrors.ERROR_INTERRUPTED_EXCEPTION);
		} catch (NullPointerException e) {
			setError(SAErrors.ERROR_NULL_POINTER_CHARACTERISTIC);
		}
	}

	/**
	 * queue a stop marker and wait until the reader reports it has stopped
	 */
	void stopRead()
	{
		StopObject sgc = new StopObject();

		setCharacteristic(sgc);

		while (!terminated)
		{
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
		}
	}

	void stopped()
	{
        terminated = true;
	}
}
