/*
 * Drives the module's band API against a Band that HostTest builds and connects, checking both the
 * answer each callback receives and the state the Band records. Reads come from Band fields set
 * before connect. Commands and settings are checked by reading the same fields back. Capability
 * flags set to false show which calls refuse with resultCode 1 and which still answer 0 while
 * doing nothing.
 */
package com.evsario.neurosdkmodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.neurotechnologyllc.neurosdk.def.NeuroParameterValue;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;
import java.util.Map;

/** Read the band, band commands, band settings, send to the band, history. */
public class BandTest extends HostTest {

    @Test
    public void commandsAnswerOneWithoutBandOrBluetooth() {
        // Before connect, every band call answers resultCode 1. The same Answer is reused below
        // because each callback replaces its map.
        Answer info = new Answer();
        module.neuroGetDeviceInfo(info);
        assertEquals(1, info.get("resultCode"));
        Answer reset = new Answer();
        module.neuroResetDevice(reset);
        assertEquals(1, reset.get("resultCode"));

        connect();
        // With Bluetooth reported unsupported after the connection, a setting still fails with 1
        // and the band keeps its default language 0.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        module.neuroSettingLanguage(1, reset);
        assertEquals(1, reset.get("resultCode"));
        assertEquals(0, band.language);
    }

    // reading the band

    @SuppressWarnings("unchecked")
    @Test
    public void readDeviceInfo() {
        // Band fields must be set before connect so the values come back through
        // neuroGetDeviceInfo. devName and devMAC are the ones HostTest passes to the Band.
        band.fwareVersion = "2.1.0";
        band.batteryValue = 64;
        band.skinWet = true;
        connect();
        Answer answer = new Answer();
        module.neuroGetDeviceInfo(answer);
        assertEquals(0, answer.get("resultCode"));
        Map<String, Object> info = (Map<String, Object>) answer.get("info");
        assertEquals("Band A", info.get("devName"));
        assertEquals(MAC, info.get("devMAC"));
        assertEquals("2.1.0", info.get("version"));
        assertEquals(64, info.get("batValue"));
        assertEquals(true, info.get("skinIsWet"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void readCapabilities() {
        band.measurements.clear();
        // Measurements 3 and 6 come back as measEcg and measBPM true while measTemp is false.
        // hasFindDevice is true although this test never sets it.
        band.measurements.addAll(Arrays.asList(3, 6));
        band.hasScreen = false;
        connect();
        Answer answer = new Answer();
        module.neuroGetDeviceCapabilities(answer);
        Map<String, Object> info = (Map<String, Object>) answer.get("info");
        assertEquals(true, info.get("measEcg"));
        assertEquals(true, info.get("measBPM"));
        assertEquals(false, info.get("measTemp"));
        assertEquals(false, info.get("hasScreen"));
        assertEquals(true, info.get("hasFindDevice"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void selfInspectionReportsBandParts() {
        band.selfTest.clear();
        // The band's key "Bat" is answered as "Battery" while "PPG" keeps its name, and info holds
        // one entry per band part, so its size is 2.
        band.selfTest.put("Bat", 0);
        band.selfTest.put("PPG", 2);
        connect();
        Answer answer = new Answer();
        module.neuroGetSelfInspection(answer);
        Map<String, Object> info = (Map<String, Object>) answer.get("info");
        assertEquals(2, info.size());
        assertEquals(0, info.get("Battery"));
        assertEquals(2, info.get("PPG"));

        // The reused Answer would still hold the earlier info map if no callback came, so the null
        // shows a fresh answer without info once self test is off.
        band.hasSelfTest = false;
        module.neuroGetSelfInspection(answer);
        assertNull(answer.get("info"));
    }

    // band commands

    @Test
    public void bandCommandsChangeTheBand() {
        connect();
        band.language = 1;
        // One history entry is added so erase has something to clear.
        band.history.add(new NeuroParameterValue(1, 36.6, 1000));
        Answer answer = new Answer();
        module.neuroResetDevice(answer);
        assertEquals(0, answer.get("resultCode"));
        assertEquals(0, band.language);
        module.neuroEraseDevice(answer);
        assertTrue(band.history.isEmpty());
        // Find device with 5 starts the band signalling, and after 5000 ms of looper time it has
        // stopped.
        module.neuroFindDevice(5, answer);
        assertTrue(band.isSignalling());
        idleFor(5000);
        assertFalse(band.isSignalling());

        module.neuroTurnOffDevice(answer);
        // Turning off takes effect only once the main looper runs. After that, the last event is
        // ON_DISCONNECTED and the module reports no connection.
        idle();
        assertFalse(band.poweredOn);
        assertEquals("ON_DISCONNECTED", states().get(states().size() - 1));
        assertFalse(module.neuroIsDeviceConnected());
    }

    @Test
    public void bandWithoutCapabilityIgnoresCommand() {
        // Without the reset and turn-off capabilities, both commands still answer 0, but the
        // language stays 1 and the band stays connected.
        band.hasReset = false;
        band.hasTurnOff = false;
        connect();
        band.language = 1;
        Answer answer = new Answer();
        module.neuroResetDevice(answer);
        module.neuroTurnOffDevice(answer);
        assertEquals(0, answer.get("resultCode"));
        assertEquals(1, band.language);
        assertTrue(module.neuroIsDeviceConnected());
    }

    // band settings

    @Test
    public void settingsAreStoredOnTheBand() {
        connect();
        Answer answer = new Answer();
        module.neuroSettingLanguage(1, answer);
        assertEquals(0, answer.get("resultCode"));
        // Arguments 180, 75, 1 and 40 are stored in the same order in band.userInfo.
        module.neuroSettingUserInfo(180, 75, 1, 40, answer);
        module.neuroSettingHandWear(true, answer);
        module.neuroSettingMeasureInterval(2, 15, answer);
        assertEquals(0, answer.get("resultCode"));
        assertEquals(1, band.language);
        assertArrayEquals(new int[]{180, 75, 1, 40}, band.userInfo);
        assertTrue(band.leftHandWear);

        // The stored interval 15.9 is answered as 15, so the fraction is cut off, not rounded.
        band.measureIntervals.put(2, 15.9);
        module.neuroGetSettingMeasureInterval(2, answer);
        assertEquals(15, answer.get("interval"));
    }

    @Test
    public void bandRefusalReachesCallback() {
        // Trimming the band's measurements makes it refuse interval 2: the callback gets
        // resultCode 1 and nothing is stored.
        band.measurements.remove(2);
        connect();
        Answer answer = new Answer();
        module.neuroSettingMeasureInterval(2, 15, answer);
        assertEquals(1, answer.get("resultCode"));
        assertTrue(band.measureIntervals.isEmpty());
    }

    // sending to the band

    @Test
    public void sendsAreKeptByTheBand() {
        connect();
        Answer answer = new Answer();
        // Every send is stored as strings. Message type 3 becomes "3", and each weather call
        // appends its type as the fourth string.
        module.neuroSendMessageToDevice(3, "Title", "Body", answer);
        assertEquals(0, answer.get("resultCode"));
        module.neuroSendTodayWeather("10", "20", "15", 2, answer);
        module.neuroSendTomorrowWeather("5", "12", "8", 1, answer);
        module.neuroSendBPMCalibration(120, 80, answer);
        module.neuroSendBloodSugarCalibration(5.5f, 1, answer);
        assertEquals(0, answer.get("resultCode"));
        assertArrayEquals(new String[]{"3", "Title", "Body"}, band.messages.get(0));
        assertArrayEquals(new String[]{"10", "20", "15", "2"}, band.todayWeather);
        assertArrayEquals(new String[]{"5", "12", "8", "1"}, band.tomorrowWeather);
        assertArrayEquals(new int[]{120, 80}, band.bpmCalibration);
        // A zero delta shows the float 5.5 reaches the band unchanged.
        assertEquals(5.5f, band.bloodSugarCalibration, 0.0f);
    }

    @Test
    public void bandWithoutScreenOrCalibrationAnswersNonZero() {
        // Without a screen and glucose calibration, both sends answer 1 and the band stores
        // nothing. bloodSugarCalibration stays null until a send succeeds.
        band.hasScreen = false;
        band.hasCalibrationGlu = false;
        connect();
        Answer answer = new Answer();
        module.neuroSendMessageToDevice(3, "Title", "Body", answer);
        assertEquals(1, answer.get("resultCode"));
        module.neuroSendBloodSugarCalibration(5.5f, 1, answer);
        assertEquals(1, answer.get("resultCode"));
        assertTrue(band.messages.isEmpty());
        assertNull(band.bloodSugarCalibration);
    }

    // history

    @Test
    public void historyIsReadAndDeleted() {
        band.history.add(new NeuroParameterValue(1, 36.6, 1000));
        connect();
        Answer answer = new Answer();
        module.neuroGetHistory(answer);
        assertEquals(0, answer.get("resultCode"));
        // Reading history and syncing both answer 0 without removing the entry; only
        // neuroDeleteHistory empties band.history.
        module.neuroMeasureSync(answer);
        assertEquals(0, answer.get("resultCode"));
        assertEquals(1, band.history.size());
        module.neuroDeleteHistory(answer);
        assertEquals(0, answer.get("resultCode"));
        assertTrue(band.history.isEmpty());
    }
}
