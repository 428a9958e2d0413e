/* Stand-in for the wristband SDK, which no registry serves: written from this project's callers, called members only. */
package com.neurotechnologyllc.neurosdk.def;

/** The connected band's state as read from it. */
public class NeuroDeviceInfo {
    private final String fwareVersion;
    private final int batteryValue;
    private final int batteryState;
    private final double batteryVoltage;
    private final int skinState;
    private final boolean skinWet;

    public NeuroDeviceInfo(String fwareVersion, int batteryValue, int batteryState, double batteryVoltage, int skinState, boolean skinWet) {
        this.fwareVersion = fwareVersion;
        this.batteryValue = batteryValue;
        this.batteryState = batteryState;
        this.batteryVoltage = batteryVoltage;
        this.skinState = skinState;
        this.skinWet = skinWet;
    }

    public String getFwareVersion() { return fwareVersion; }
    public int getDeviceBatteryValue() { return batteryValue; }
    public int getDeviceBatteryState() { return batteryState; }
    public double getDeviceBatteryVoltage() { return batteryVoltage; }
    public int getSkinState() { return skinState; }
    public boolean isSkinWet() { return skinWet; }
}
