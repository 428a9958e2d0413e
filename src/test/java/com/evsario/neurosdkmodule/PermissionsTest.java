/*
 * Checks the module's permission, Bluetooth and location flows against Robolectric shadows. A test
 * denies a permission or turns a service off, calls the module, then reads which request code or
 * settings screen the activity was asked for. It answers as the system would by feeding a result
 * to the module's activity event listener, then checks the events that follow. Codes 103 and 104
 * come back from the Bluetooth and location screens, and 105 from the scan permission request.
 */
package com.evsario.neurosdkmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Map;

/** Permission flows, search checks, settings screens. */
public class PermissionsTest extends HostTest {

    /**
     * The request code of the last permission request the activity made.
     */
    private int requested() {
        return shadowOf(activity).getLastRequestedPermission().requestCode;
    }

    /**
     * Takes the next activity started for result and removes it from the shadow's queue, so each
     * call sees a newer start.
     */
    private ShadowActivity.IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void permissionResult(int requestCode, String permission, boolean grant) {
        if (grant) {
            // The grant goes to the shadow first, so a module that checks permissions again sees
            // the new state.
            shadowOf(app).grantPermissions(permission);
        }
        // 0 and -1 are PackageManager's granted and denied results.
        module.getNeurosdkActivityEventListener().onRequestPermissionsResult(requestCode,
                new String[]{permission}, new int[]{grant ? 0 : -1});
        idle();
    }

    private void activityResult(int requestCode) {
        // The result is always RESULT_OK. The tests show the module judges by the current
        // Bluetooth or location state, since returning with Bluetooth still off yields error 2.
        module.getNeurosdkActivityEventListener().onActivityResult(requestCode, Activity.RESULT_OK, null);
        idle();
    }

    // permission flows and search checks

    @Test
    public void requestPermissionsAsksEachMissingOneThenEnds() {
        // Contacts read and write are the only missing permissions; the call answers 1 and asks
        // with code 112.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Answer answer = new Answer();
        module.neuroRequestPermissions(answer);
        idle();
        assertEquals(1, answer.get("resultCode"));
        assertEquals(112, requested());

        permissionResult(112, Manifest.permission.READ_CONTACTS, true);
        // Granting the first permission leads straight to code 117 for the next, with no event.
        // Denying that one ends with a single ON_REQUEST_END whose result is 1.
        assertEquals(117, requested());
        assertTrue(events.isEmpty());
        permissionResult(117, Manifest.permission.WRITE_CONTACTS, false);
        Map<String, Object> end = last("ON_REQUEST_END");
        assertEquals(1, end.get("result"));
        assertEquals(1, events.size());
    }

    @Test
    public void requestGroupEndsWithItsState() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Answer check = new Answer();
        // Before any request, the phone group checks as 1.
        module.neuroCheckPermissionsGroup(NeurosdkPermissions.TYPE_PHONE, check);
        assertEquals(1, check.get("resultCode"));

        Answer answer = new Answer();
        module.neuroRequestPermissionsGroup(NeurosdkPermissions.TYPE_PHONE, answer);
        idle();
        // Requesting the group answers 0 at once with its type; the outcome comes later as an
        // event.
        assertEquals(0, answer.get("resultCode"));
        assertEquals(NeurosdkPermissions.TYPE_PHONE, answer.get("type"));
        assertEquals(116, requested());
        permissionResult(116, Manifest.permission.READ_PHONE_STATE, false);
        Map<String, Object> end = last("ON_REQUEST_GROUP_END");
        assertEquals(NeurosdkPermissions.TYPE_PHONE, end.get("type"));
        // After a denial, both the end event and a fresh check give 2, not 1. Once the permission
        // is granted, the check gives 0.
        assertEquals(2, end.get("result"));
        module.neuroCheckPermissionsGroup(NeurosdkPermissions.TYPE_PHONE, check);
        assertEquals(2, check.get("resultCode"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        module.neuroCheckPermissionsGroup(NeurosdkPermissions.TYPE_PHONE, check);
        assertEquals(0, check.get("resultCode"));
    }

    @Test
    public void bluetoothAndGeoGroupsAnswerAtOnce() {
        Answer answer = new Answer();
        // The Bluetooth group answers at once with resultCode 8 and result 0, with no request or
        // screen opened.
        module.neuroRequestPermissionsGroup(NeurosdkPermissions.TYPE_BLE, answer);
        assertEquals(8, answer.get("resultCode"));
        assertEquals(0, answer.get("result"));

        setLocation(false);
        module.neuroRequestPermissionsGroup(NeurosdkPermissions.TYPE_GEO, answer);
        // With location off, the geo group answers 1 with type 9 and opens the location source
        // settings screen.
        assertEquals(1, answer.get("resultCode"));
        assertEquals(9, answer.get("type"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().intent.getAction());
    }

    @Test
    public void searchChecksOpenTheMissingRequest() {
        Answer answer = new Answer();
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // Search checks run in order. First the scan permission (answer 1, result 8, request 105),
        // then Bluetooth (the enable request screen), then location (errorCode 6, screen 104).
        module.neuroStartSearch(answer);
        assertEquals(1, answer.get("resultCode"));
        assertEquals(8, answer.get("result"));
        assertEquals(105, requested());

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        setBluetooth(false);
        module.neuroStartSearch(answer);
        assertEquals(1, answer.get("resultCode"));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started().intent.getAction());

        setBluetooth(true);
        setLocation(false);
        module.neuroStartSearch(answer);
        assertEquals(1, answer.get("resultCode"));
        assertEquals(6, answer.get("errorCode"));
        assertEquals(104, started().requestCode);
        idle();
        // None of these checks emits an event while its request or screen is still open.
        assertTrue(events.isEmpty());
    }

    @Test
    public void enablingBluetoothOrLocationResumesSearch() {
        setBluetooth(false);
        // A null callback is accepted. The search waits for the screen result and starts once
        // Bluetooth is on.
        module.neuroStartSearch(null);
        setBluetooth(true);
        activityResult(103);
        assertEquals(Arrays.asList("ON_START_SEARCH"), states());

        // Stopping the search and clearing events isolates the location half of the test.
        module.neuroStopSearch(null);
        idle();
        events.clear();
        setLocation(false);
        module.neuroStartSearch(null);
        setLocation(true);
        activityResult(104);
        assertEquals(Arrays.asList("ON_START_SEARCH"), states());
        // Resuming a search does not end a permission request, so no ON_REQUEST_END appears.
        assertNull(last("ON_REQUEST_END"));
    }

    @Test
    public void bluetoothPermissionResultResumesOrFailsSearch() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        module.neuroStartSearch(null);
        // A denied scan permission ends the waiting search with error 8, and a later grant starts
        // the search.
        permissionResult(105, Manifest.permission.BLUETOOTH_SCAN, false);
        assertEquals(8, last("ON_ERROR_START_SEARCH").get("error"));

        module.neuroStartSearch(null);
        permissionResult(105, Manifest.permission.BLUETOOTH_SCAN, true);
        assertEquals(Arrays.asList("ON_ERROR_START_SEARCH", "ON_START_SEARCH"), states());
    }

    @Test
    public void refusingBluetoothOrLocationReportsSearchError() {
        setBluetooth(false);
        module.neuroStartSearch(null);
        activityResult(103);
        // Returning with Bluetooth still off gives error 2; returning with location still off
        // gives 6.
        assertEquals(2, last("ON_ERROR_START_SEARCH").get("error"));

        setBluetooth(true);
        setLocation(false);
        module.neuroStartSearch(null);
        activityResult(104);
        assertEquals(6, last("ON_ERROR_START_SEARCH").get("error"));
        assertEquals(Arrays.asList("ON_ERROR_START_SEARCH", "ON_ERROR_START_SEARCH"), states());
    }

    @Test
    public void bluetoothScreenEndsOpenPermissionRequest() {
        setBluetooth(false);
        Answer answer = new Answer();
        module.neuroRequestPermissions(answer);
        idle();
        assertEquals(1, answer.get("resultCode"));
        // requestPermissions also checks Bluetooth and opens its screen with code 103.
        assertEquals(103, started().requestCode);
        setBluetooth(true);
        activityResult(103);
        // Returning with Bluetooth on ends that permission request rather than starting a search.
        assertEquals(Arrays.asList("ON_REQUEST_END"), states());
    }

    // settings screens

    @Test
    public void settingsScreensOpenAndReturn() {
        Answer answer = new Answer();
        module.neuroShowAppSettings(answer);
        assertEquals(0, answer.get("resultCode"));
        // This local app hides HostTest's Application field for the rest of the method.
        ShadowActivity.IntentForResult app = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.intent.getAction());
        activityResult(app.requestCode);

        module.neuroShowAppNotificationsSettings(answer);
        assertEquals(0, answer.get("resultCode"));
        activityResult(started().requestCode);

        module.neuroShowMediaAccessSettings(answer);
        assertEquals(0, answer.get("resultCode"));
        ShadowActivity.IntentForResult media = started();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, media.intent.getAction());
        activityResult(media.requestCode);

        // Each return from a settings screen emits one ON_RETURN_FROM_SETTINGS, whatever its
        // request code.
        assertEquals(Arrays.asList("ON_RETURN_FROM_SETTINGS", "ON_RETURN_FROM_SETTINGS", "ON_RETURN_FROM_SETTINGS"), states());
    }
}
