/*
 * Shared string keys and integer codes: JSON and map keys for device data, event-name strings,
 * result codes, firmware-update error and state codes, and data-load type codes.
 */
package com.evsario.neurosdkmodule;

public class NeurosdkConsts {

    /**
     * Key values are what consumers parse, so changing one changes the JSON output as well.
     */
    public static final String neuroSdkEvent = "neuroSdkEvent";
    public static final String neuroSdkState = "state";
    /**
     * getDeviceItemArrayListString uses device, devname, rssi, list and id to build each device
     * entry and the wrapping object.
     */
    public static final String neuroSdkDevice = "device";
    public static final String neuroSdkDeviceName = "devname";
    public static final String neuroSdkDeviceRssi = "rssi";
    public static final String neuroSdkDeviceList = "list";
    public static final String neuroSdkId = "id";
    public static final String neuroSdkValue = "value";

    /**
     * Event-name strings, kept separate from the lowercase key strings above.
     */
    public static final String neuroSdkMeas = "ON_MEAS";
    public static final String neuroSdkMeasEnd = "ON_MEAS_END";
    public static final String neuroSdkEcg = "ON_ECG";
    public static final String neuroSdkEcgStopped = "ON_ECG_STOPPED";

    public static final String neuroSdkDataLoad = "ON_DATA_LOAD";
    public static final String neuroSdkDataLoadEnd = "ON_DATA_LOAD_END";

    public static final String neuroSdkEventSOS = "ON_EVENT_SOS";
    public static final String neuroSdkEventFindMobile = "ON_EVENT_FIND_MOBILE";
    public static final String neuroSdkEventMusic = "ON_EVENT_MUSIC";
    public static final String neuroSdkEventDeviceReset = "ON_EVENT_DEVICE_RESET";
    public static final String neuroSdkEventDeviceErase = "ON_EVENT_DEVICE_ERASE";
    public static final String neuroSdkEventDeviceTurnOff = "ON_EVENT_DEVICE_TURN_OFF";

    public static final String neuroSdkResult = "result";
    public static final String neuroSdkError = "error";

    /**
     * Firmware-update event names; the error and state code groups below go with them.
     */
    public static final String neuroSdkFwareVersions = "FWARE_VERSIONS";
    public static final String neuroSdkFwareError = "FWARE_ERROR";
    public static final String neuroSdkFwareStep = "FWARE_STEP";

    // result codes
    public static final int Code_OK = 0;
    /**
     * Each code group restarts at 0, so a number only has meaning together with its group; for
     * example, 3 is Code_Cancel here but STATE_FWARE_UPDATE_UI among the states.
     */
    public static final int Code_Failed = 1;
    public static final int Code_TimeOut = 2;
    public static final int Code_Cancel = 3;

    // update fware error codes
    public static final int CODE_FWARE_ERROR_NO = 0;
    /**
     * Error codes run from 1 to 10, with 0 (CODE_FWARE_ERROR_NO) meaning no error.
     */
    public static final int CODE_FWARE_ERROR_FOLDER_IS_NOT_SET = 1;
    public static final int CODE_FWARE_ERROR_FOLDER_ACCESS = 2;
    public static final int CODE_FWARE_ERROR_NO_VERSION_FILE = 3;
    public static final int CODE_FWARE_ERROR_CONTENT = 4;
    public static final int CODE_FWARE_ERROR_INCORRECT_VERSION = 5;
    public static final int CODE_FWARE_ERROR_FILE_ACCESS = 6;
    public static final int CODE_FWARE_ERROR_SOURCE_ACCESS = 7;
    public static final int CODE_FWARE_ERROR_ALREADY_IN_FWARE = 8;
    public static final int CODE_FWARE_ERROR_DFU_ROUTINE = 9;
    public static final int CODE_FWARE_ERROR_LOWER_BATTERY = 10;

    // fware update state codes
    public static final int STATE_FWARE_INIT = 0;
    /**
     * State codes run from 0 to 4 and must stay distinct within this group.
     */
    public static final int STATE_FWARE_READY_FOR_START = 1;
    public static final int STATE_FWARE_UPDATE_APP = 2;
    public static final int STATE_FWARE_UPDATE_UI = 3;
    public static final int STATE_FWARE_RELOAD_DEVICE = 4;

    // data load type codes
    public static final int LOAD_DATA_TYPE_ECG = 0;
    /**
     * Data-load type codes run from 0 to 5 and must stay distinct within this group.
     */
    public static final int LOAD_DATA_TYPE_RR = 1;
    public static final int LOAD_DATA_TYPE_EDA = 2;
    public static final int LOAD_DATA_TYPE_PPG = 3;
    public static final int LOAD_DATA_TYPE_BAEVSKII = 4;
    public static final int LOAD_DATA_TYPE_SPECTRUM = 5;
}
