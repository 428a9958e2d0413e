/*
 * Prepares a Robolectric device the module can work on before the activity is built. After each
 * asynchronous call it idles the main looper, so that call's answers and events arrive before the
 * next step uses them.
 */
package com.evsario.neurosdkmodule.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Band;

/**
 * Runs the example host under Robolectric (README: mvn -B -q test -Dtest=ExampleRun): one band in
 * range, permissions granted, Bluetooth and location on; search, connect, read, disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the app's manifest requests.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        new Band("Example band", "C0:FF:EE:00:00:01", 7).bringInRange();

        ExampleHost host = Robolectric.buildActivity(ExampleHost.class).setup().get();
        host.module.neuroStartSearch(host.print("neuroStartSearch"));
        // Idling the main looper runs the posted scan tick, which reports the band and so sets the
        // host's foundDevice.
        shadowOf(Looper.getMainLooper()).idle();
        // foundDevice is still null here if the search reported no band.
        host.module.neuroConnectDevice(host.foundDevice, host.print("neuroConnectDevice"));
        shadowOf(Looper.getMainLooper()).idle();
        host.module.neuroGetDeviceInfo(host.print("neuroGetDeviceInfo"));
        host.module.neuroDisconnect(host.print("neuroDisconnect"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
