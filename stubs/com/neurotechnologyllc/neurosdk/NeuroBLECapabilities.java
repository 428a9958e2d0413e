/* Stand-in for the wristband SDK, which no registry serves: written from this project's callers, called members only. */
package com.neurotechnologyllc.neurosdk;

import java.util.HashSet;
import java.util.Set;

import standin.Band;

/** What the connected band can do, read from it when asked. */
public class NeuroBLECapabilities {
    private final Set<Integer> measurements;
    private final boolean screen, calibrationBPM, calibrationGlu, selfTest, deviceReset, deviceErase, deviceTurnOff, findDevice;

    NeuroBLECapabilities(Band band) {
        measurements = new HashSet<>(band.measurements);
        screen = band.hasScreen;
        calibrationBPM = band.hasCalibrationBPM;
        calibrationGlu = band.hasCalibrationGlu;
        selfTest = band.hasSelfTest;
        deviceReset = band.hasReset;
        deviceErase = band.hasErase;
        deviceTurnOff = band.hasTurnOff;
        findDevice = band.hasFind;
    }

    public boolean isHasMeasurement(int parameter) { return measurements.contains(parameter); }
    public boolean isHasScreen() { return screen; }
    public boolean isHasCalibrationBPM() { return calibrationBPM; }
    public boolean isHasCalibrationGlu() { return calibrationGlu; }
    public boolean isHasSupportSelfTest() { return selfTest; }
    public boolean isHasSupportDeviceReset() { return deviceReset; }
    public boolean isHasSupportDeviceErase() { return deviceErase; }
    public boolean isHasSupportDeviceTurnOff() { return deviceTurnOff; }
    public boolean isHasSupportFindDevice() { return findDevice; }
}
