package com.evsario.neurosdkmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class SearchConnectTest extends HostTest {

    @Test
    public void searchThenConnectFoundBand() {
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
        assertEquals(Arrays.asList("ON_START_SEARCH", "ON_FOUND", "ON_STOP_SEARCH", "ON_START_GAT", "ON_CONNECTED"), states());
        assertTrue(module.neuroIsDeviceConnected());
    }
}
