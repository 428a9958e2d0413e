package com.evsario.neurosdkmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;
import java.util.Map;

import standin.Band;

/** Search, connect / disconnect, auto-connect. */
public class SearchConnectTest extends HostTest {

    @Test
    public void searchThenConnectFoundBand() {
        // The scan only reports bands in range, so without this no ON_FOUND would come.
        band.bringInRange();
        Answer search = new Answer();
        module.neuroStartSearch(search);
        idle();
        assertEquals(0, search.get("resultCode"));
        Map<String, Object> found = last("ON_FOUND");
        assertEquals(MAC, found.get("device"));
        assertEquals("Band A", found.get("devname"));

        Answer connect = new Answer();
        module.neuroConnectDevice((String) found.get("device"), connect);
        idle();
        assertEquals(0, connect.get("resultCode"));
        assertEquals(MAC, connect.get("dev"));
        // ON_STOP_SEARCH comes before ON_START_GAT because connecting ends the search that is
        // still running before the link attempt starts.
        assertEquals(Arrays.asList("ON_START_SEARCH", "ON_FOUND", "ON_STOP_SEARCH", "ON_START_GAT", "ON_CONNECTED"), states());
        assertTrue(module.neuroIsDeviceConnected());
    }

    // search

    @Test
    public void searchListsBandsStrongestFirstAndStops() throws Exception {
        band.bringInRange();
        // A second band with signal -40, which the sorted list must put ahead of the default band.
        Band near = new Band("Band B", "AA:BB:CC:00:00:02", 7);
        near.rssi = -40;
        near.bringInRange();
        Answer search = new Answer();
        module.neuroStartSearch(search);
        idle();
        assertEquals(0, search.get("errorCode"));
        // There is one ON_FOUND per band and no stop yet, because the scan keeps running until it
        // is stopped or times out.
        assertEquals(Arrays.asList("ON_START_SEARCH", "ON_FOUND", "ON_FOUND"), states());
        // The last ON_FOUND carries a JSON string whose list holds every band found so far,
        // strongest signal first.
        JSONArray list = new JSONObject((String) last("ON_FOUND").get("list")).getJSONArray("list");
        assertEquals(2, list.length());
        assertEquals("AA:BB:CC:00:00:02", list.getJSONObject(0).get("device"));
        assertEquals(MAC, list.getJSONObject(1).get("device"));

        module.neuroStopSearch(null);
        idle();
        assertEquals("ON_STOP_SEARCH", states().get(3));
        // Three seconds of looper time covers several scan ticks, so no new event shows that
        // stopping removed both the tick and the timeout.
        idleFor(3000);
        assertEquals(4, events.size());
    }

    @Test
    public void searchWhileConnectedDisconnectsFirst() {
        connect();
        events.clear();
        module.neuroStartSearch(null);
        idle();
        // A search started while connected first stops, then drops the link, and only then scans
        // again.
        assertEquals(Arrays.asList("ON_STOP_SEARCH", "ON_DISCONNECTED", "ON_START_SEARCH", "ON_FOUND"), states());
    }

    @Test
    public void failedAutoSearchReachesHostAsErrorAuto() {
        connect();
        module.neuroSettingAutoConnect(true, MAC, null);
        // Bluetooth goes off before the band is lost, so the search that the lost link triggers
        // finds the adapter disabled and the scan answers 1.
        setBluetooth(false);
        events.clear();
        band.takeAway();
        idle();
        // The host hears that failed automatic search as ON_ERROR_AUTO right after
        // ON_START_SEARCH.
        assertEquals(Arrays.asList("ON_DISCONNECTED", "ON_START_SEARCH", "ON_ERROR_AUTO"), states());
    }

    // connect and disconnect

    @Test
    public void disconnectAndConnectionState() {
        connect();
        Answer connected = new Answer();
        module.neuroIsDeviceConnected(connected);
        assertEquals(true, connected.get("connected"));
        assertEquals(0, connected.get("resultCode"));

        module.neuroDisconnect(null);
        idle();
        assertEquals("ON_DISCONNECTED", states().get(states().size() - 1));
        assertFalse(module.neuroIsDeviceConnected());
        module.neuroIsDeviceConnected(connected);
        assertEquals(false, connected.get("connected"));
    }

    @Test
    public void bandNotInRangeGivesErrorGat() {
        Answer connect = new Answer();
        module.neuroConnectDevice(MAC, connect);
        idle();
        // The connect call itself answers 0; the absent band only shows later as ON_ERROR_GAT,
        // once the posted connect attempt runs.
        assertEquals(0, connect.get("resultCode"));
        assertEquals(Arrays.asList("ON_STOP_SEARCH", "ON_START_GAT", "ON_ERROR_GAT"), states());
        assertFalse(module.neuroIsDeviceConnected());
    }

    @Test
    public void missingMacAnswersOneAndNothingElse() {
        band.bringInRange();
        // A null MAC and an empty MAC are both refused with code 1 and echoed back in dev, and no
        // state event is raised.
        for (String mac : new String[]{null, ""}) {
            Answer connect = new Answer();
            module.neuroConnectDevice(mac, connect);
            idle();
            assertEquals(1, connect.get("resultCode"));
            assertEquals(mac, connect.get("dev"));
        }
        assertTrue(events.isEmpty());
    }

    @Test
    public void bluetoothSupportFollowsTheAdapter() {
        assertTrue(module.isBLESupported());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(module.isBLESupported());
    }

    // auto-connect

    @Test
    public void autoConnectSettingReadsBack() {
        Answer set = new Answer();
        module.neuroSettingAutoConnect(true, MAC, set);
        assertEquals(0, set.get("resultCode"));
        Answer get = new Answer();
        module.neuroGetSettingAutoConnect(get);
        assertEquals(true, get.get("enabled"));
        assertEquals(MAC, get.get("mac"));

        // Enabling auto-connect without a MAC is refused with 1, while disabling with null is
        // accepted and reads back an empty mac.
        module.neuroSettingAutoConnect(true, null, set);
        assertEquals(1, set.get("resultCode"));
        module.neuroSettingAutoConnect(false, null, set);
        module.neuroGetSettingAutoConnect(get);
        assertEquals(false, get.get("enabled"));
        assertEquals("", get.get("mac"));
    }

    @Test
    public void searchConnectsBandWithSavedMac() {
        module.neuroSettingAutoConnect(true, MAC, null);
        band.bringInRange();
        module.neuroStartSearch(null);
        idle();
        // There is no connect call here; the saved MAC alone makes the search connect the band
        // once it is found.
        assertTrue(states().toString(), states().contains("ON_CONNECTED"));
        assertTrue(module.neuroIsDeviceConnected());
    }

    @Test
    public void lostBandIsSearchedForAndReconnected() {
        module.neuroSettingAutoConnect(true, MAC, null);
        connect();
        events.clear();
        band.takeAway();
        idle();
        assertEquals(Arrays.asList("ON_DISCONNECTED", "ON_START_SEARCH"), states());

        band.bringInRange();
        // One second equals the scan tick: the first tick after the loss saw no band, and the next
        // one finds it again so auto-connect links it.
        idleFor(1000);
        assertTrue(states().toString(), states().contains("ON_CONNECTED"));
        assertTrue(module.neuroIsDeviceConnected());
        // Reconnecting must not pass through a failed connect attempt.
        assertNull(last("ON_ERROR_GAT"));
    }
}
