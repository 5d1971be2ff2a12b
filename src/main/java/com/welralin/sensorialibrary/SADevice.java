package com.welralin.sensorialibrary;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Welralin device: device to be scanned
 */
public class SADevice implements Parcelable {

    /**
     * device code
     */
    public String deviceCode;
    /**
     * device mac Address
     */
    public String deviceMac;
    /**
     * device name
     */
    public String deviceName;
    /**
     * bluetooth device
     */
    public BluetoothDevice device;
    /**
     * RSSI during the scan period
     */
    public int rssiAtScanTime;
    /**
     * default constructor
     */
    protected SADevice() { }

    /**
     * constructor to be used with user full name device
     * @param name name
     * @param device BluetoothDevice
     */
    public SADevice(String name, final BluetoothDevice device) {

        this.device = device;
        this.deviceName = name;
        this.deviceMac = device.getAddress();
        try {
            // The device code is the name after its first 12 characters. Shorter names make
            // substring throw, so the MAC address is used instead.
            this.deviceCode = name.substring(12);
        }
        catch (Exception exc)
        {
            this.deviceCode = deviceMac;
        }
        // -100 stands in for the RSSI because this constructor has no scan reading.
        this.rssiAtScanTime = -100;
    }

    /**
     * constructor by a scanned device
     *
     * @param device device's result
     * @param rssi rssi of the reading
     */
    public SADevice(final BluetoothDevice device, int rssi) {
        this.device = device;
        this.deviceName = device.getName();
        this.deviceMac = device.getAddress();
        // BluetoothDevice.getName can return null, so the MAC address fills both the name and the
        // code.
        if (deviceName == null)
        {
            this.deviceName = deviceMac;
            this.deviceCode = deviceMac;
        }
        else {
            try {
                this.deviceCode = deviceName.substring(12);
            }
            catch (Exception exc)
            {
                this.deviceCode = deviceMac;
            }
        }

        this.rssiAtScanTime = rssi;
    }

    /**
     * constructor to read from a parcel
     * @param in parcel to read information
     */
    protected SADevice(Parcel in) {
        // Reads fields in the same order writeToParcel writes them; keep the two in step.
        deviceCode = in.readString();
        deviceMac = in.readString();
        deviceName = in.readString();
        rssiAtScanTime = in.readInt();
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
    }

    /**
     * parcelable creator for SADevice
     */
    public static final Creator<SADevice> CREATOR = new Creator<SADevice>() {
        @Override
        public SADevice createFromParcel(Parcel in) {
            return new SADevice(in);
        }

        @Override
        public SADevice[] newArray(int size) {
            return new SADevice[size];
        }
    };

    @Override
    public String toString() {
        return deviceName + " / rssi:" + rssiAtScanTime;
    }

    /**
     * Two devices are equal only when both MAC address and name match. A null deviceMac or
     * deviceName on either side throws, and hashCode is not overridden to match.
     */
    @Override
    public boolean equals(Object object)
    {
        if (object == null) return false;

        if (SADevice.class.isAssignableFrom(object.getClass()))
        {
            final SADevice cst = (SADevice)object;

            //mac address differs
            if (cst.deviceMac.compareTo(this.deviceMac) != 0)
                return false;
            //name differs
            if (cst.deviceName.compareTo(this.deviceName) != 0)
                return false;

        }
        else return false;

        return true;
    }

    /**
     * no special contents in this parcelable
     *
     * @return 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * write this device to a parcel
     * @param dest parcel to support the data
     * @param flags flags passed on to the bluetooth device
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceCode);
        dest.writeString(deviceMac);
        dest.writeString(deviceName);
        dest.writeInt(rssiAtScanTime);
        dest.writeParcelable(device, flags);
    }

    public int returnRSSI() {
        return rssiAtScanTime;
    }
}
