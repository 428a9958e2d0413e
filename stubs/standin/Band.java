/*
 * Stand-in for a wristband (a device, not rebuilt). It holds one band's state and lets the example
 * host and the tests act as the world does: bring a band in range, take it away, press its
 * buttons. The SDK stand-in (NBLEClient) reads and changes this state; nothing here answers with
 * fixed values.
 */
package standin;

import android.os.SystemClock;

import com.neurotechnologyllc.neurosdk.def.NeuroParameterValue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class Band {

    /** What the connected client hears from the band. */
    public interface Link {
        void onLost();

        void onEvent(int eventType, Object data);
    }

    private static final List<Band> WORLD = new CopyOnWriteArrayList<>();

    /** The bands a scan can see now: in range and powered on. */
    public static List<Band> inRange() {
        List<Band> list = new ArrayList<>();
        for (Band band : WORLD) {
            if (band.inRange && band.poweredOn) {
                list.add(band);
            }
        }
        return list;
    }

    public static Band findInRange(String mac) {
        for (Band band : inRange()) {
            if (band.mac.equals(mac)) {
                return band;
            }
        }
        return null;
    }

    public static void clearWorld() {
        WORLD.clear();
    }

    public static final double DEFAULT_INTERVAL_MIN = 30.0;

    public final String mac;
    public String name;
    public int deviceNum;
    public int rssi = -60;
    public boolean inRange = false;
    public boolean poweredOn = true;
    public Link link = null;

    public int batteryValue = 80;
    public int batteryState = 0;
    public double batteryVoltage = 3.9;
    public String fwareVersion = "1.0.0";
    /** The firmware image as received in the last update, packet by packet. */
    public final ByteArrayOutputStream fwareImage = new ByteArrayOutputStream();
    public int skinState = 1;
    public boolean skinWet = false;

    public final Set<Integer> measurements = new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 17, 20));
    public boolean hasScreen = true;
    public boolean hasCalibrationBPM = true;
    public boolean hasCalibrationGlu = true;
    public boolean hasSelfTest = true;
    public boolean hasReset = true;
    public boolean hasErase = true;
    public boolean hasTurnOff = true;
    public boolean hasFind = true;
    /** Self-test result of each component the band has (TP, LCD, Bat, Flash, TEMP, GS, PPG, ECG, EDA). */
    public final Map<String, Integer> selfTest = new HashMap<>();

    // settings, back to these defaults on reset
    public int language = 0;
    public final Map<Integer, Double> measureIntervals = new HashMap<>();
    public int[] userInfo = null;
    public boolean leftHandWear = false;

    // what it was sent
    public final List<String[]> messages = new CopyOnWriteArrayList<>();
    public String[] todayWeather = null;
    public String[] tomorrowWeather = null;
    public int[] bpmCalibration = null;
    public Float bloodSugarCalibration = null;
    public int bloodSugarCalibrationType = 0;
    public long signalUntilMs = 0;

    /** What the sensors read when a parameter is measured, each with its time. */
    public final List<NeuroParameterValue> readings = new CopyOnWriteArrayList<>();
    /** Saved history: every reading the band has measured. */
    public final List<NeuroParameterValue> history = new CopyOnWriteArrayList<>();

    // online ECG
    public int ecgFreq = 500;
    public final List<Integer> ecgSamples = new ArrayList<>();
    public final List<Integer> rrIntervalsMs = new ArrayList<>();
    public boolean electrodeOff = false;

    /** Stored data by load type: Integer samples for ECG (0), MeasDataPoint for RR (1). */
    public final Map<Integer, List<Object>> storedData = new HashMap<>();
    public int storedEcgFreq = 250;
    public long storedDateStartMs = 0;

    public Band(String name, String mac, int deviceNum) {
        this.name = name;
        this.mac = mac;
        this.deviceNum = deviceNum;
        for (String part : new String[]{"TP", "LCD", "Bat", "Flash", "TEMP", "GS", "PPG", "ECG", "EDA"}) {
            selfTest.put(part, 0);
        }
        WORLD.add(this);
    }

    // ---- the world ----

    public void bringInRange() {
        inRange = true;
        poweredOn = true;
    }

    public void takeAway() {
        inRange = false;
        lose();
    }

    public void pressSos() {
        raise(0, null);
    }

    public void pressFindMobile(boolean start) {
        raise(1, start ? 1 : 0);
    }

    public void pressMusic(int command) {
        raise(2, command);
    }

    // ---- what the band does, on its own buttons or on a command ----

    public void reset() {
        language = 0;
        measureIntervals.clear();
        userInfo = null;
        leftHandWear = false;
        raise(3, null);
    }

    public void erase() {
        history.clear();
        storedData.clear();
        raise(4, null);
    }

    public void turnOff() {
        raise(5, null);
        poweredOn = false;
        lose();
    }

    public void signal(int timeS) {
        signalUntilMs = SystemClock.uptimeMillis() + timeS * 1000L;
    }

    public boolean isSignalling() {
        return SystemClock.uptimeMillis() < signalUntilMs;
    }

    private void raise(int eventType, Object data) {
        Link current = link;
        if (current != null) {
            current.onEvent(eventType, data);
        }
    }

    private void lose() {
        Link current = link;
        link = null;
        if (current != null) {
            current.onLost();
        }
    }
}
