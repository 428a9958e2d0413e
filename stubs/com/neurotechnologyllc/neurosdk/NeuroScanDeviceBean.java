/* Stand-in for the wristband SDK, which no registry serves: written from this project's callers, called members only. */
package com.neurotechnologyllc.neurosdk;

import android.bluetooth.BluetoothDevice;

/** One band seen by a scan. */
public class NeuroScanDeviceBean {
    private final String deviceName;
    private final String deviceMac;
    private final int deviceNum;
    private final int deviceRssi;
    private final BluetoothDevice device;

    public NeuroScanDeviceBean(String deviceName, String deviceMac, int deviceNum, int deviceRssi, BluetoothDevice device) {
        this.deviceName = deviceName;
        this.deviceMac = deviceMac;
        this.deviceNum = deviceNum;
        this.deviceRssi = deviceRssi;
        this.device = device;
    }

    public String getDeviceName() { return deviceName; }
    public String getDeviceMac() { return deviceMac; }
    public int getDeviceNum() { return deviceNum; }
    public int getDeviceRssi() { return deviceRssi; }
    public BluetoothDevice getDevice() { return device; }
}
