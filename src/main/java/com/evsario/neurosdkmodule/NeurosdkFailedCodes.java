/*
 * Integer status codes for setup results: 0 means no error, and each other value names a Bluetooth
 * support, enable, permission or location-settings request.
 */
package com.evsario.neurosdkmodule;

public class NeurosdkFailedCodes {

    /**
     * Equal to the code startDataLoad passes to its callback.
     */
    public static final int NO_ERRORS = 0;

    public static final int BLE_IS_NOT_SUPPORTED = 1;

    public static final int REQUEST_BLE_ENABLE = 2;

    public static final int REQUEST_ACCESS_COARSE_LOCATION = 3;

    public static final int REQUEST_ACCESS_FINE_LOCATION = 4;

    public static final int REQUEST_ACCESS_BACKGROUND_LOCATION = 5;

    public static final int REQUEST_LOCATION_SOURCE_SETTINGS = 6;

    public static final int REQUEST_NEARBY_DEVECIES = 7;

    public static final int REQUEST_BLUETOOTH_CONNECT = 8;
}
