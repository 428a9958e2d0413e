/* Stand-in for the wristband SDK, which no registry serves: written from this project's callers, called members only. */
package com.neurotechnologyllc.neurosdk.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/** A band as the search keeps it; it travels in broadcasts as a Parcelable extra. */
public class BLEDeviceItem implements Parcelable {
    private final String deviceName;
    private final String deviceMAC;
    private final String deviceType;
    private final int deviceNum;
    private int deviceRssi;
    private final BluetoothDevice device;

    public BLEDeviceItem(String deviceName, String deviceMAC, String deviceType, int deviceNum, int deviceRssi, BluetoothDevice device) {
        this.deviceName = deviceName;
        this.deviceMAC = deviceMAC;
        this.deviceType = deviceType;
        this.deviceNum = deviceNum;
        this.deviceRssi = deviceRssi;
        this.device = device;
    }

    public String getDeviceName() { return deviceName; }
    public String getDeviceMAC() { return deviceMAC; }
    public int getDeviceRssi() { return deviceRssi; }
    public void setDeviceRssi(int deviceRssi) { this.deviceRssi = deviceRssi; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceName);
        dest.writeString(deviceMAC);
        dest.writeString(deviceType);
        dest.writeInt(deviceNum);
        dest.writeInt(deviceRssi);
        dest.writeParcelable(device, flags);
    }

    public static final Creator<BLEDeviceItem> CREATOR = new Creator<BLEDeviceItem>() {
        @Override
        public BLEDeviceItem createFromParcel(Parcel in) {
            return new BLEDeviceItem(in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt(),
                    in.readParcelable(BluetoothDevice.class.getClassLoader()));
        }

        @Override
        public BLEDeviceItem[] newArray(int size) { return new BLEDeviceItem[size]; }
    };
}
