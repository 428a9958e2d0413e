package com.evsario.neurosdkmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import com.neurotechnologyllc.neurosdk.def.NeuroParameterValue;
import com.neurotechnologyllc.neurosdk.measure.MeasDataPoint;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Measure a parameter, band events, online ECG, data download. */
public class StreamsTest extends HostTest {

    /**
     * Event lists arrive as a JSON string whose object holds the entries under list.
     */
    private JSONArray list(Map<String, Object> event) throws Exception {
        return new JSONObject((String) event.get("list")).getJSONArray("list");
    }

    /** Every entry of every ON_ECG so far, waiting until one of the given data type has come. */
    private List<JSONObject> ecgEntriesUntil(int dataType) throws Exception {
        // Gives up after ten seconds of wall-clock time and returns whatever came, so a missing
        // type then fails in ofType with the entries listed.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            List<JSONObject> entries = new ArrayList<>();
            boolean found = false;
            // Each pass rebuilds the list from every ON_ECG so far, so the result is cumulative
            // rather than only the new entries.
            for (Map<String, Object> event : all("ON_ECG")) {
                JSONArray list = list(event);
                for (int i = 0; i < list.length(); i++) {
                    entries.add(list.getJSONObject(i));
                    found |= list.getJSONObject(i).getInt("data_type") == dataType;
                }
            }
            if (found || System.currentTimeMillis() > end) {
                return entries;
            }
            idle();
            Thread.sleep(20);
        }
    }

    /**
     * Returns the first entry of the type; the AssertionError lists all entries to show what came
     * instead.
     */
    private static JSONObject ofType(List<JSONObject> entries, int dataType) throws Exception {
        for (JSONObject entry : entries) {
            if (entry.getInt("data_type") == dataType) {
                return entry;
            }
        }
        throw new AssertionError("no data_type " + dataType + " in " + entries);
    }

    // measuring a parameter

    @Test
    public void measureSendsReadingsThenEnd() throws Exception {
        // A blood pressure reading packs systolic into the high 16 bits and diastolic into the low
        // 16, so (120 << 16) | 80 must arrive as value_sys 120 and value_dia 80.
        band.readings.add(new NeuroParameterValue(6, (120 << 16) | 80, 1000));
        band.readings.add(new NeuroParameterValue(1, 36.6, 2000));
        connect();
        Answer answer = new Answer();
        module.neuroParamMeasureStart(6, answer);
        assertEquals(6, answer.get("parameter"));

        JSONArray list = list(waitFor("ON_MEAS"));
        assertEquals(1, list.length());
        assertEquals(120, list.getJSONObject(0).getInt("value_sys"));
        assertEquals(80, list.getJSONObject(0).getInt("value_dia"));
        assertEquals(1000, list.getJSONObject(0).getLong("time"));
        waitFor("ON_MEAS_END");
        // Only the parameter-6 reading is stored, because the band adds just the measured
        // parameter's readings to its history.
        assertEquals(1, band.history.size());

        events.clear();
        module.neuroParamMeasureStart(1, answer);
        JSONObject reading = list(waitFor("ON_MEAS")).getJSONObject(0);
        assertEquals(36.6, reading.getDouble("value"), 1e-9);
        // A plain-value parameter carries value and has no systolic or diastolic fields.
        assertFalse(reading.has("value_sys"));
    }

    // band events

    @Test
    public void bandButtonsReachHostAndFindMobileVibrates() {
        connect();
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        events.clear();
        band.pressSos();
        band.pressFindMobile(true);
        assertEquals("ON_EVENT_SOS", states().get(0));
        // Find-mobile carries 1 when switched on and 0 when off, and the default listener vibrates
        // only while it is on.
        assertEquals(1, last("ON_EVENT_FIND_MOBILE").get("value"));
        assertTrue(shadowOf(vibrator).isVibrating());
        band.pressFindMobile(false);
        assertEquals(0, last("ON_EVENT_FIND_MOBILE").get("value"));
        assertFalse(shadowOf(vibrator).isVibrating());

        band.pressFindMobile(true);
        module.neuroDisconnect(null);
        idle();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void findMobileWithoutDefaultListenerOrAfterHostDestroyDoesNotVibrate() {
        connect();
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        band.pressFindMobile(true);
        // Once the host is destroyed, the vibration started by the press is no longer running.
        module.getNeurosdkLifecycleEventListener().onHostDestroy();
        assertFalse(shadowOf(vibrator).isVibrating());

        // With the default listener disabled, the event still reaches the host with value 1, but
        // nothing vibrates.
        module.setFindMobileDefaultListenerEnabled(false);
        band.pressFindMobile(true);
        assertEquals(1, last("ON_EVENT_FIND_MOBILE").get("value"));
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void resetEraseTurnOffRaiseEvents() {
        connect();
        events.clear();
        module.neuroResetDevice(null);
        band.erase();
        module.neuroTurnOffDevice(null);
        idle();
        // Turning the band off also ends the connection, so ON_DISCONNECTED comes last.
        assertEquals(Arrays.asList("ON_EVENT_DEVICE_RESET", "ON_EVENT_DEVICE_ERASE", "ON_EVENT_DEVICE_TURN_OFF",
                "ON_DISCONNECTED"), states());
    }

    // online ECG

    @Test
    public void onlineEcgIsDownsampledAndStopsAfterItsTime() throws Exception {
        // At 500 Hz the band gives 500 samples per one-second tick, cycling through 0 to 9.
        band.ecgFreq = 500;
        for (int i = 0; i < 10; i++) {
            band.ecgSamples.add(i);
        }
        band.rrIntervalsMs.add(800);
        connect();
        Answer answer = new Answer();
        // Asking for 250 Hz from a 500 Hz band keeps every second sample, so a tick's 500 samples
        // become 250, starting with 1 and 3.
        module.neuroSettingEcgMeasureOnline(250, 200, answer);
        assertEquals(250, answer.get("setFreq"));
        module.neuroSettingEcgTimeLongMin(2, answer);
        module.neuroGetSettingEcgTimeLongMin(answer);
        assertEquals(2, answer.get("timeMin"));

        module.neuroEcgMeasureStart(answer);
        assertEquals(0, answer.get("resultCode"));
        idle();
        // Waits for an RR entry (type 1); the band sends the electrode status (type 3) and the
        // samples (type 2) of the same tick before it.
        List<JSONObject> entries = ecgEntriesUntil(1);
        assertEquals(false, ofType(entries, 3).get("status_off"));
        JSONObject ecg = ofType(entries, 2);
        assertEquals(250, ecg.getInt("freq"));
        assertEquals(250, ecg.getJSONArray("ecg").length());
        assertEquals(1, ecg.getJSONArray("ecg").getInt(0));
        assertEquals(3, ecg.getJSONArray("ecg").getInt(1));
        assertEquals(800, ofType(entries, 1).getInt("rr_value"));

        // Two minutes of looper time reaches the two-minute duration set above, after which the
        // band answers 3 and the host hears ON_ECG_STOPPED.
        idleFor(2 * 60000);
        assertTrue(states().contains("ON_ECG_STOPPED"));
    }

    @Test
    public void ecgAtARateTheBandCannotDivideReportsTheRateProduced() throws Exception {
        band.ecgFreq = 250;
        band.ecgSamples.add(1);
        connect();
        // 250 Hz cannot be divided down to 100, so every third sample is kept: a tick's 250
        // samples give 83 at 250/3 Hz, about 83.3 Hz.
        module.neuroSettingEcgMeasureOnline(100, 200, null);
        module.neuroEcgMeasureStart(null);
        idle();
        JSONObject ecg = ofType(ecgEntriesUntil(2), 2);
        assertEquals(83, ecg.getJSONArray("ecg").length());
        assertEquals(250 / 3.0, ecg.getDouble("freq"), 1e-9);
    }

    @Test
    public void ecgStopsOnRequest() throws Exception {
        band.ecgSamples.add(1);
        connect();
        module.neuroEcgMeasureStart(null);
        idle();
        Answer answer = new Answer();
        module.neuroEcgMeasureStop(answer);
        assertEquals(0, answer.get("resultCode"));
        // The stop answer and ON_ECG_STOPPED both come within the call, with no looper turn in
        // between.
        assertEquals("ON_ECG_STOPPED", states().get(states().size() - 1));
        // Counts the entries so far, then runs five seconds of looper ticks and a real wait; the
        // count must not grow.
        int count = ecgEntriesUntil(2).size();
        idleFor(5000);
        Thread.sleep(700);
        assertEquals(count, ecgEntriesUntil(2).size());
    }

    // data download

    @Test
    public void dataLoadSendsPacketsThenEnd() throws Exception {
        for (int i = 0; i < 250; i++) {
            band.storedData.computeIfAbsent(0, k -> new ArrayList<>()).add(i);
        }
        band.storedDateStartMs = 1700000000000L;
        connect();
        Answer answer = new Answer();
        // Packs of 100 split the 250 stored values 0 to 249 into 100, 100 and 50, hence three
        // ON_DATA_LOAD events.
        module.neuroSettingDataLoad(100, answer);
        assertEquals(100, answer.get("pack_size"));
        module.neuroDataLoadProbe(0, answer);
        assertEquals(250, answer.get("cnt"));

        module.neuroDataLoadStart(0, answer);
        assertEquals(0, answer.get("type"));
        assertEquals(0, answer.get("resultCode"));
        waitFor("ON_DATA_LOAD_END");
        List<Map<String, Object>> packets = all("ON_DATA_LOAD");
        assertEquals(3, packets.size());
        assertEquals(250, packets.get(0).get("size"));
        // The first packet carries the total size and the start time, the start time as a decimal
        // string.
        assertEquals("1700000000000", packets.get(0).get("date_start"));
        assertEquals(100, list(packets.get(0)).getJSONObject(0).getJSONArray("ecg").length());
        assertEquals(50, list(packets.get(2)).getJSONObject(0).getJSONArray("ecg").length());
        // The last packet ends with the last stored value, 249.
        assertEquals(249, list(packets.get(2)).getJSONObject(0).getJSONArray("ecg").getInt(49));

        // Completing the download deletes the stored data, so a second probe counts 0.
        module.neuroDataLoadComplete(0, answer);
        assertEquals(0, answer.get("resultCode"));
        module.neuroDataLoadProbe(0, answer);
        assertEquals(0, answer.get("cnt"));
    }

    @Test
    public void rrDataLoadCarriesTimesAndValues() throws Exception {
        // RR data (type 1) is stored as time and value pairs, which arrive split into parallel
        // times and rr arrays.
        band.storedData.put(1, new ArrayList<>(Arrays.asList(new MeasDataPoint(1000, 810), new MeasDataPoint(1810, 790))));
        connect();
        module.neuroDataLoadStart(1, null);
        JSONObject packet = list(waitFor("ON_DATA_LOAD")).getJSONObject(0);
        assertEquals(790, packet.getJSONArray("rr").getInt(1));
        assertEquals(1810, packet.getJSONArray("times").getLong(1));
    }

    @Test
    public void dataLoadStopEndsSending() throws Exception {
        band.storedData.put(0, new ArrayList<>(Arrays.asList(1, 2, 3)));
        connect();
        module.neuroDataLoadStart(0, null);
        Answer answer = new Answer();
        // Stopping right after starting, before the looper runs, removes the first packet already
        // posted, so neither a packet nor the end event ever comes.
        module.neuroDataLoadStop(answer);
        assertEquals(0, answer.get("resultCode"));
        idle();
        Thread.sleep(700);
        assertNull(last("ON_DATA_LOAD"));
        assertNull(last("ON_DATA_LOAD_END"));
    }
}
