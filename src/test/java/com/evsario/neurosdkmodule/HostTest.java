/*
 * Serves as the base for the module tests, playing the host app on Robolectric. Before each test
 * it resets the module's static singletons and flags by reflection, grants every manifest
 * permission and turns location and Bluetooth on. It then builds an activity, creates the module
 * over a NeurosdkContext and records every event in events. Subclasses drive the module, turn the
 * main looper with idle or idleFor, and read events back with states, all and last.
 */
package com.evsario.neurosdkmodule;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.neurotechnologyllc.neurosdk.NBLEClient;
import com.neurotechnologyllc.neurosdk.evsario.EvsarioLog;
import com.neurotechnologyllc.neurosdk.ota.FwareSettings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Band;

/**
 * Acts as the host app: a NeurosdkContext over a Robolectric activity, every event recorded.
 * Robolectric keeps statics across tests, so each test starts here with the singletons cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /**
     * Used both as the Band's address and as the address connect asks the module for, so the two
     * always match.
     */
    protected static final String MAC = "AA:BB:CC:00:00:01";

    protected Application app;
    protected Activity activity;
    protected NeurosdkModule module;
    protected Band band;
    /**
     * A copy-on-write list, so events added from another thread do not break a test that is
     * iterating it.
     */
    protected final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();

    /** Records a callback's map. */
    protected static class Answer implements NeuroCallbackValue {
        /**
         * Volatile so a callback arriving on another thread is seen by the test; each callback
         * replaces the previous map.
         */
        public volatile Map<String, Object> value;

        @Override
        public void callback(Map<String, Object> value) {
            this.value = value;
        }

        /**
         * Answers null both before any callback and when the key is absent.
         */
        public Object get(String key) {
            return value == null ? null : value.get(key);
        }
    }

    @Before
    public void startHost() throws Exception {
        // Statics must be reset before createInstance because Robolectric keeps them between
        // tests. A renamed field makes getDeclaredField throw, which fails every test.
        clearStatic(NeurosdkModule.class, "instance", null);
        clearStatic(NeurosdkModule.class, "isWaitingToStartSearch", false);
        clearStatic(NeurosdkBLESearch.class, "INSTANCE", null);
        clearStatic(NBLEClient.class, "instance", null);
        clearStatic(FwareSettings.class, "instance", null);
        EvsarioLog.setEnabled(false);
        Band.clearWorld();
        NeurosdkPermissions.resetGeneralPermissionsChecked();
        NeurosdkPermissions.resetBlePermissionsDenied();

        app = RuntimeEnvironment.getApplication();
        // Permissions, location and Bluetooth are set before the activity and module exist. Each
        // test therefore starts with everything allowed and switches off only what it checks.
        grantAll();
        setLocation(true);
        setBluetooth(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A final copy lets the anonymous context return this test's activity.
        final Activity current = activity;
        NeurosdkModule.createInstance(new NeurosdkContext() {
            @Override
            public Activity getCurrentActivity() {
                return current;
            }

            @Override
            public Context getApplicationContext() {
                return app;
            }
        });
        module = NeurosdkModule.getInstance();
        module.addEventListener(events::add);
        // Device id 7 is the id the firmware tests write into versions.txt.
        band = new Band("Band A", MAC, 7);
    }

    private static void clearStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible opens private fields, and the null receiver addresses the static field.
        // The boolean false is unboxed when the field is primitive.
        field.setAccessible(true);
        field.set(null, value);
    }

    protected void grantAll() throws Exception {
        // Grants exactly the permissions the manifest requests, so a test removes one only by
        // calling denyPermissions.
        String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(requested);
    }

    protected void setLocation(boolean on) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS and network providers are switched together, so location counts as fully on or
        // fully off.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    protected static void setBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    protected static void idle() {
        // Runs every task already due on the main looper, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        // Moves the looper clock by ms and runs the tasks that come due, which is how delayed work
        // such as the find-device timing is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected List<String> states() {
        List<String> list = new ArrayList<>();
        for (Map<String, Object> event : events) {
            // Adds one entry per event, in order; an event without a state key adds null.
            list.add((String) event.get("state"));
        }
        return list;
    }

    /** Every event of this state so far, oldest first. */
    protected List<Map<String, Object>> all(String state) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> event : events) {
            if (state.equals(event.get("state"))) {
                list.add(event);
            }
        }
        return list;
    }

    protected Map<String, Object> last(String state) {
        List<Map<String, Object>> list = all(state);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Waits for an event that a loader thread delivers, keeping the main looper turning. */
    protected Map<String, Object> waitFor(String state) throws InterruptedException {
        // Polls for up to 10 seconds of real time. It idles the main looper every 20 ms so events
        // posted from a loader thread get delivered.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            Map<String, Object> event = last(state);
            if (event != null) {
                return event;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + state + " in " + states());
    }

    /** Brings the band in range and connects it as the host does. */
    protected void connect() {
        band.bringInRange();
        module.neuroConnectDevice(MAC, null);
        idle();
        // ON_CONNECTED may appear anywhere among the events. On failure, the message lists every
        // state seen.
        assertTrue(states().toString(), states().contains("ON_CONNECTED"));
    }
}
