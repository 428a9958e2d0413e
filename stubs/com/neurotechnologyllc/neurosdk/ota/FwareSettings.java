/* Stand-in for the wristband SDK, which no registry serves: written from this project's callers, called members only. */
package com.neurotechnologyllc.neurosdk.ota;

/** The checks a firmware update obeys: battery level over a threshold, and a version other than the band's. */
public class FwareSettings {
    private static FwareSettings instance;

    public static synchronized FwareSettings getInstance() {
        if (instance == null) {
            instance = new FwareSettings();
        }
        return instance;
    }

    private boolean batteryCheckEnabled = true;
    private int lowBatteryThreshold = 30;
    private boolean versionCheckEnabled = true;

    public boolean isBatteryCheckEnabled() { return batteryCheckEnabled; }
    public void setBatteryCheckEnabled(boolean enabled) { batteryCheckEnabled = enabled; }
    public int getLowBatteryThreshold() { return lowBatteryThreshold; }
    public void setLowBatteryThreshold(int percent) { lowBatteryThreshold = percent; }
    public boolean isVersionCheckEnabled() { return versionCheckEnabled; }
    public void setVersionCheckEnabled(boolean enabled) { versionCheckEnabled = enabled; }
}
