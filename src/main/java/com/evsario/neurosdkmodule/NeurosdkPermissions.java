/*
 * Checks and requests the Android runtime permissions and system settings that the SDK module
 * needs: storage, contacts, phone state, call log, foreground service, vibrate, Bluetooth and
 * location, notification-listener access and all-files access. Public static flags hold the shared
 * state. checkGeneralPermissionsWithNoRequest refreshes the "granted" flags from the system. Most
 * request helpers set a "checked" flag when they start a dialog, so that permission is asked once
 * until reset. The "denied" flags turn a missing result into 2. Requests run asynchronously: a
 * helper starts a dialog or settings screen with one of the request codes and returns nonzero, and
 * the caller must check again once the answer arrives.
 */
package com.evsario.neurosdkmodule;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.evsario.neurosdkmodule.phone.NotificationService;

import java.io.File;

/**
 * Holds no instance state; every member is static, so all callers in the process share the same
 * flags.
 */
public class NeurosdkPermissions {
    private static final String TAG = "NeurosdkPermissions";
    /**
     * Request codes passed to requestPermissions or startActivityForResult; the answer comes back
     * to the activity tagged with the same number, so each value must stay distinct from the
     * others.
     */
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 100;
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 101;
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_BACKGROUND_LOCATION = 102;
    public static final int MY_PERMISSIONS_REQUEST_BLUETOOTH_ENABLE = 103;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION_SOURCE_SETTINGS = 104;
    public static final int MY_PERMISSIONS_REQUEST_BLUETOOTH_CONNECT = 105;
    /**
     * Used for the NEARBY_WIFI_DEVICES request, which checkBLEEnabled makes only when SDK_INT
     * equals 33.
     */
    public static final int MY_PERMISSIONS_REQUEST_NEARBY_DEVICES = 106;//Build.VERSION_CODES.TIRAMISU
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 110;
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 111;
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 112;
    /**
     * Both all-files codes are used by checkGeneralPermissions and checkPermissionsForFware: the
     * app-specific settings screen uses 113, and the fallback general list uses 114.
     */
    public static final int MY_PERMISSIONS_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION = 113;
    public static final int MY_PERMISSIONS_MANAGE_ALL_FILES_ACCESS_PERMISSION = 114;
    public static final int MY_PERMISSIONS_REQUEST_FOREGROUND_SERVICE = 115;
    public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 116;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_CONTACTS = 117;
    public static final int MY_PERMISSIONS_REQUEST_READ_CALL_LOG = 118;
    public static final int MY_PERMISSIONS_MANAGE_APP_SETTINGS = 119;
    public static final int MY_PERMISSIONS_NOTIFICATION_LISTENER_SETTINGS = 122;
    public static final int MY_PERMISSIONS_REQUEST_FOREGROUND_SERVICE_LOCATION = 123;
    /**
     * Used by showActivityMedaAccess for both its app-specific screen and its fallback screen, so
     * the result handler cannot tell which screen was shown.
     */
    public static final int MY_PERMISSIONS_MANAGE_ALL_FILES_ACCESS_PERMISSION_SETTINGS = 124;
    public static final int MY_PERMISSIONS_REQUEST_VIBRATE = 125;

    /**
     * Current grant state, written by checkGeneralPermissionsWithNoRequest and read by the group
     * checks; a flag is stale until that refresh runs again.
     */
    public static boolean bPermissionForegroundServiceGranted = false;
    public static boolean bPermissionForegroundServiceLocationGranted = false;
    public static boolean bPermissionWriteExternalGranted = false;
    public static boolean bPermissionReadExternalGranted = false;
    public static boolean bPermissionReadContactsGranted = false;
    public static boolean bPermissionWriteContactsGranted = false;
    public static boolean bPermissionPhoneStateGranted = false;
    public static boolean bPermissionCallLogGranted = false;
    public static boolean bPermissionVibrateGranted = false;

    /**
     * Set to true when a request for that permission has been started, so the
     * one-request-at-a-time helpers move on to the next permission instead of asking again;
     * cleared by the reset methods.
     */
    public static boolean bCheckedForegroundGranted = false;
    public static boolean bCheckedForegroundLocationGranted = false;
    public static boolean bCheckedWriteExternalGranted = false;
    public static boolean bCheckedReadExternalGranted = false;
    public static boolean bCheckedReadContactsGranted = false;
    public static boolean bCheckedPhoneStateGranted = false;
    public static boolean bCheckedCallLogGranted = false;
    public static boolean bCheckedWriteContactsGranted = false;
    public static boolean bCheckedVibrateGranted = false;
    public static boolean bCheckedAccessAllFilesGranted = false;
    public static boolean bCheckedNotificationsGranted = false;

    /**
     * Marks a permission as refused. This class only reads these flags and clears them; while one
     * is true, the group checks report 2 instead of 1 for a permission that is not granted.
     */
    public static boolean bPermissionForegroundServiceDenied = false;
    public static boolean bPermissionForegroundServiceLocationDenied = false;
    public static boolean bPermissionWriteExternalDenied = false;
    public static boolean bPermissionReadExternalDenied = false;
    public static boolean bPermissionReadContactsDenied = false;
    public static boolean bPermissionWriteContactsDenied = false;
    public static boolean bPermissionPhoneStateDenied = false;
    public static boolean bPermissionCallLogDenied = false;
    public static boolean bPermissionVibrateDenied = false;
    public static boolean bPermissionNotificationsDenied = false;

    /**
     * Refusal marks for the Bluetooth and location permissions, read by
     * checkBLEPermissionsWithNoRequest and cleared at the start of every checkBLEEnabled pass.
     */
    public static boolean bPermissionBleScannedConnectDenied = false;
    public static boolean bPermissionBleAccessCourseLocationDenied = false;
    public static boolean bPermissionBleAccessFineLocationDenied = false;
    public static boolean bPermissionBleAccessBackgroundLocationDenied = false;
    public static boolean bPermissionBleNearbyDevicesDenied = false;

    /**
     * Clears the denied flags first, then every checked flag, so a later checkGeneralPermissions
     * run asks again for every permission that is still missing.
     */
    public static void resetGeneralPermissionsChecked(){
        resetGeneralPermissionsDenied();

        bCheckedForegroundGranted = false;
        bCheckedForegroundLocationGranted = false;
        bCheckedWriteExternalGranted = false;
        bCheckedReadExternalGranted = false;
        bCheckedReadContactsGranted = false;
        bCheckedPhoneStateGranted = false;
        bCheckedWriteContactsGranted = false;
        bCheckedVibrateGranted = false;
        bCheckedCallLogGranted = false;
        bCheckedAccessAllFilesGranted = false;
        bCheckedNotificationsGranted = false;
    }

    /**
     * Clears only the refusal marks; the checked flags stay set, so no permission is asked for
     * again.
     */
    public static void resetGeneralPermissionsDenied(){
        bPermissionForegroundServiceDenied = false;
        bPermissionForegroundServiceLocationDenied = false;
        bPermissionWriteExternalDenied = false;
        bPermissionReadExternalDenied = false;
        bPermissionReadContactsDenied = false;
        bPermissionWriteContactsDenied = false;
        bPermissionPhoneStateDenied = false;
        bPermissionCallLogDenied = false;
        bPermissionVibrateDenied = false;
        bPermissionNotificationsDenied = false;
    }

    /**
     * Called by checkBLEEnabled before each request pass, so a refusal recorded earlier does not
     * outlast a new request round.
     */
    public static void resetBlePermissionsDenied(){
        bPermissionBleScannedConnectDenied = false;
        bPermissionBleAccessCourseLocationDenied = false;
        bPermissionBleAccessFineLocationDenied = false;
        bPermissionBleAccessBackgroundLocationDenied = false;
        bPermissionBleNearbyDevicesDenied = false;
    }

    /**
     * Re-arms one group so that its next request call asks again. TYPE_SMS clears nothing, and
     * values without a case, such as TYPE_BLE, TYPE_GEO and TYPE_VIBRATE, are ignored.
     */
    public static void resetGroupPermissionsChecked(int nType){
        switch (nType){
            case TYPE_FOREGROUND_SERVICE:
                bCheckedForegroundGranted = false;
                bCheckedForegroundLocationGranted = false;
                break;
            case TYPE_PHONE:
                bCheckedPhoneStateGranted = false;
                break;
            case TYPE_CALL_LOGS:
                bCheckedCallLogGranted = false;
                break;
            case TYPE_SMS:
                break;
            case TYPE_NOTIFICATIONS:
                bCheckedNotificationsGranted = false;
                break;
            case TYPE_CONTACTS:
                bCheckedReadContactsGranted = false;
                bCheckedWriteContactsGranted = false;
                break;
            case TYPE_READ_WRITE_EXTERNAL:
                bCheckedWriteExternalGranted = false;
                bCheckedReadExternalGranted = false;
                break;
        }
    }

    /**
     * Combines the eight general grant flags; vibrate and notification access are not part of it.
     * From API 33 on, the two storage flags are forced true, so only the other six can make it
     * false.
     */
    public static boolean isAllGeneralPermissionsEnabled(){
        return (bPermissionForegroundServiceGranted && bPermissionForegroundServiceLocationGranted &&
                bPermissionWriteExternalGranted && bPermissionReadExternalGranted &&
                bPermissionReadContactsGranted && bPermissionWriteContactsGranted &&
                bPermissionPhoneStateGranted && bPermissionCallLogGranted);
    }

    /**
     * True when both storage flags are set. This is always the case on API 33 and above, because
     * the refresh forces both flags true there.
     */
    public static boolean isAllWriteExternalPermissionsGranted(){
        return (bPermissionWriteExternalGranted && bPermissionReadExternalGranted);
    }

    /**
     * Group identifiers accepted by isGroupPermissionsEnabled, requestGroupPermissionsEnabled and
     * resetGroupPermissionsChecked.
     */
    public static final int TYPE_FOREGROUND_SERVICE = 1;
    public static final int TYPE_PHONE = 2;
    public static final int TYPE_CALL_LOGS = 3;
    public static final int TYPE_SMS = 4;
    public static final int TYPE_NOTIFICATIONS = 5;
    public static final int TYPE_CONTACTS = 6;
    public static final int TYPE_READ_WRITE_EXTERNAL = 7;
    public static final int TYPE_BLE = 8;
    public static final int TYPE_GEO = 9;
    public static final int TYPE_VIBRATE = 10;

    /**
     * Reports a group's state without prompting: 0 when everything is granted, 1 when something is
     * missing, 2 when something is missing and marked denied. It refreshes the grant flags first,
     * so the answer reflects the system as it is now. An nType without a case returns 0.
     */
    public static int isGroupPermissionsEnabled(int nType, Context mainContext){
        int result = 0;//OK

        //check Geo and BLE is different way

        checkGeneralPermissionsWithNoRequest(mainContext);

        switch (nType){
            case TYPE_FOREGROUND_SERVICE:
                // Either foreground permission being refused is enough for 2. For example, a
                // missing FOREGROUND_SERVICE_LOCATION with
                // bPermissionForegroundServiceLocationDenied set gives 2 even if
                // FOREGROUND_SERVICE itself was never refused.
                if (!(bPermissionForegroundServiceGranted && bPermissionForegroundServiceLocationGranted)){
                    result = 1;
                    if (bPermissionForegroundServiceDenied || bPermissionForegroundServiceLocationDenied){
                        result = 2;
                    }
                }
                break;
            case TYPE_PHONE:
                if (!bPermissionPhoneStateGranted){
                    result = 1;
                    if (bPermissionPhoneStateDenied){
                        result = 2;
                    }
                }

                break;
            case TYPE_CALL_LOGS:
                if (!bPermissionCallLogGranted){
                    result = 1;
                    if (bPermissionCallLogDenied){
                        result = 2;
                    }
                }
                break;
            case TYPE_SMS:
                // SMS and notifications both depend on this app's notification listener being
                // enabled in secure settings, not on a runtime permission.
                if (!isNotificationServiceEnabled(mainContext)){
                    result = 1;
                    if (bPermissionNotificationsDenied){
                        result = 2;
                    }
                }

                break;
            case TYPE_NOTIFICATIONS:
                if (!isNotificationServiceEnabled(mainContext)){
                    result = 1;
                    if (bPermissionNotificationsDenied){
                        result = 2;
                    }
                }
                break;
            case TYPE_CONTACTS:
                // Unlike the foreground group, 2 needs both contact permissions marked denied. For
                // example, read denied but write only missing gives 1.
                if (!(bPermissionReadContactsGranted && bPermissionWriteContactsGranted)){
                    result = 1;
                    if (bPermissionReadContactsDenied && bPermissionWriteContactsDenied){
                        result = 2;
                    }
                }
                break;
            case TYPE_READ_WRITE_EXTERNAL:
                if (!(bPermissionWriteExternalGranted && bPermissionReadExternalGranted)){
                    result = 1;
                    // Same both-denied rule as contacts. On API 33 and above both flags are forced
                    // granted, so this case returns 0.
                    if (bPermissionWriteExternalDenied && bPermissionReadExternalDenied){
                        result = 2;
                    }
                }
                break;
            case TYPE_BLE:
                // Returns the 0/1/2 code from checkBLEPermissionsWithNoRequest directly; that
                // method also looks at the BLE denied flags.
                result = checkBLEPermissionsWithNoRequest(mainContext);
                break;
            case TYPE_GEO:
                // Only the GPS provider is checked here; a disabled GPS gives 1, and this group
                // never returns 2.
                if (!checkGeoEnabledWithNoRequest(mainContext)) {
                    result = 1;
                }
                break;
            case TYPE_VIBRATE:
                if (!bPermissionVibrateGranted){
                    result = 1;
                    if (bPermissionVibrateDenied){
                        result = 2;
                    }
                }
                break;
        }

        return result;
    }

    /**
     * Starts the next needed request for one group and returns without waiting for the answer. A
     * null context returns 1. BLE and GEO are handled before the flag refresh and return whatever
     * checkBLEEnabled or checkGeoEnabled return. An nType without a case returns 0.
     */
    public static int requestGroupPermissionsEnabled(int nType, Context mainContext, Activity curActivity){
        int result = 0;//OK

        if (mainContext == null){
            return 1;
        }
        if (nType == TYPE_BLE) {
            return checkBLEEnabled(mainContext, curActivity);
        }
        if (nType == TYPE_GEO) {
            return checkGeoEnabled(mainContext, curActivity);
        }

        // The group helpers decide from the cached flags alone, so the refresh must run before
        // they are called.
        checkGeneralPermissionsWithNoRequest(mainContext);

        switch (nType){
            case TYPE_FOREGROUND_SERVICE:
                result = checkGroupForeground(mainContext, curActivity);
                break;
            case TYPE_PHONE:
                result = checkGroupPhone(mainContext, curActivity);
                break;
            case TYPE_CALL_LOGS:
                result = checkGroupCall(mainContext, curActivity);
                break;
            case TYPE_SMS:
                result = checkGroupSMS(mainContext, curActivity);
                break;
            case TYPE_NOTIFICATIONS:
                result = checkGroupNotifications(mainContext, curActivity);
                break;
            case TYPE_CONTACTS:
                result = checkGroupContact(mainContext, curActivity);
                break;
            case TYPE_READ_WRITE_EXTERNAL:
                result = checkGroupExternal(mainContext, curActivity);
                break;
            case TYPE_VIBRATE:
                result = checkGroupVibrate(mainContext, curActivity);
                break;
        }

        return result;
    }

    /**
     * Refreshes the granted flags from the system without prompting. A permission the running API
     * level does not have is treated as granted: FOREGROUND_SERVICE below 28,
     * FOREGROUND_SERVICE_LOCATION below 34, and both storage permissions from 33 on. The request
     * helpers therefore never ask for them there.
     */
    public static void checkGeneralPermissionsWithNoRequest(Context mainContext){
        // FOREGROUND_SERVICE is a normal permission introduced at API 28, so below that it is
        // counted as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            bPermissionForegroundServiceGranted = (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED);
        }else{
            bPermissionForegroundServiceGranted = true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            bPermissionForegroundServiceLocationGranted = (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.FOREGROUND_SERVICE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }else{
            //not exist
            bPermissionForegroundServiceLocationGranted = true;
        }

        // Storage is checked only below API 33; from there on both flags are set true, so
        // checkGroupExternal never prompts on newer systems.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
            bPermissionWriteExternalGranted = (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            bPermissionReadExternalGranted = (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        }else{
            bPermissionWriteExternalGranted = true;
            bPermissionReadExternalGranted = true;
        }

        // Contacts, phone state, call log and vibrate are checked at every API level.
        bPermissionReadContactsGranted = (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
        bPermissionPhoneStateGranted = (ContextCompat.checkSelfPermission(mainContext, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
        bPermissionCallLogGranted = (ContextCompat.checkSelfPermission(mainContext, android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED);
        bPermissionWriteContactsGranted = (ContextCompat.checkSelfPermission(mainContext, android.Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED);
        bPermissionVibrateGranted = (ContextCompat.checkSelfPermission(mainContext, android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Opens this app's system details page, where the user can grant permissions by hand. It
     * returns 0 once the screen is started and 1 when starting throws; a null curActivity also
     * lands in the catch and gives 1.
     */
    public static int showActivitySettings(Activity curActivity){
        int result = 0;
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The data URI has the form "package:<applicationId>", which tells the details screen
            // which app to show.
            intent.setData(Uri.parse(String.format("package:%s", curActivity.getPackageName())));
            curActivity.startActivityForResult(intent, MY_PERMISSIONS_MANAGE_APP_SETTINGS);
        } catch (Exception ex) {
            ex.printStackTrace();
            result = 1;
        }
        return result;
    }

    /**
     * Asks for at most one storage permission per call, write before read. It returns 1 when a
     * dialog was started and 0 when nothing was asked. A 0 can still mean a permission is missing
     * but has already been asked for, for example write denied with bCheckedWriteExternalGranted
     * true and read granted.
     */
    public static int checkGroupExternal(Context mainContext, Activity curActivity){
        int result = 0;//OK
        // The checked flag is set before the request, so a repeat call made while the dialog is
        // open does not ask a second time.
        if (!bPermissionWriteExternalGranted && !bCheckedWriteExternalGranted) {
            //first time check
            bCheckedWriteExternalGranted = true;
            curActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            result = 1;
        }else if (!bPermissionReadExternalGranted && !bCheckedReadExternalGranted) {
            bCheckedReadExternalGranted = true;
            curActivity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            result = 1;
        }
        return result;
    }

    /**
     * Has no checked guard, so it asks again on every call while VIBRATE is not granted.
     */
    public static int checkGroupVibrate(Context mainContext, Activity curActivity){
        int result = 0;//OK
        // VIBRATE is a normal permission granted at install, so this branch runs only if the grant
        // check reports otherwise.
        if (!bPermissionVibrateGranted) {
            bCheckedVibrateGranted = true;
            curActivity.requestPermissions(new String[]{android.Manifest.permission.VIBRATE},
                    MY_PERMISSIONS_REQUEST_VIBRATE);
            result = 1;
        }
        return result;
    }

    /**
     * Asks for read contacts first, and for write contacts only on a later call, once read is
     * granted or has been asked for. It returns 1 while a dialog was started.
     */
    public static int checkGroupContact(Context mainContext, Activity curActivity){
        int result = 0;//OK
        if (!bPermissionReadContactsGranted && !bCheckedReadContactsGranted) {
            //first time check
            bCheckedReadContactsGranted = true;
            curActivity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                    MY_PERMISSIONS_REQUEST_READ_CONTACTS);
            result = 1;
        }else if (!bPermissionWriteContactsGranted && !bCheckedWriteContactsGranted) {
            bCheckedWriteContactsGranted = true;
            curActivity.requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS},
                    MY_PERMISSIONS_REQUEST_WRITE_CONTACTS);
            result = 1;
        }
        return result;
    }

    /**
     * SMS access is handled through the notification listener, so this delegates to
     * checkGroupNotifications.
     */
    public static int checkGroupSMS(Context mainContext, Activity curActivity){
        return checkGroupNotifications(mainContext, curActivity);
    }

    /**
     * Asks for FOREGROUND_SERVICE and FOREGROUND_SERVICE_LOCATION one at a time. On API 26 and 27
     * the refreshed flag is already true, so no request is made there even though this branch
     * runs.
     */
    public static int checkGroupForeground(Context mainContext, Activity curActivity){
        int result = 0;//OK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!bPermissionForegroundServiceGranted && !bCheckedForegroundGranted) {
                //first time check
                bCheckedForegroundGranted = true;
                curActivity.requestPermissions(new String[]{Manifest.permission.FOREGROUND_SERVICE},
                        MY_PERMISSIONS_REQUEST_FOREGROUND_SERVICE);
                result = 1;
            }
        }
        // The location-type request is skipped whenever a FOREGROUND_SERVICE dialog was started in
        // this same call; it is made on the next call.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) &&
                (result != 1)){
            if (!bPermissionForegroundServiceLocationGranted && !bCheckedForegroundLocationGranted) {
                //first time check
                bCheckedForegroundLocationGranted = true;
                curActivity.requestPermissions(new String[]{Manifest.permission.FOREGROUND_SERVICE_LOCATION},
                        MY_PERMISSIONS_REQUEST_FOREGROUND_SERVICE_LOCATION);
                result = 1;
            }
        }
        return result;
    }

    /**
     * Asks for READ_PHONE_STATE once until its checked flag is reset, and returns 1 only when the
     * dialog was started in this call.
     */
    public static int checkGroupPhone(Context mainContext, Activity curActivity){
        int result = 0;//OK
        if (!bPermissionPhoneStateGranted && !bCheckedPhoneStateGranted) {
            //first time check
            bCheckedPhoneStateGranted = true;
            curActivity.requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE},
                    MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
            result = 1;
        }
        return result;
    }

    /**
     * Same single-request pattern for READ_CALL_LOG.
     */
    public static int checkGroupCall(Context mainContext, Activity curActivity){
        int result = 0;//OK
        if (!bPermissionCallLogGranted && !bCheckedCallLogGranted) {
            //first time check
            bCheckedCallLogGranted = true;
            curActivity.requestPermissions(new String[]{android.Manifest.permission.READ_CALL_LOG},
                    MY_PERMISSIONS_REQUEST_READ_CALL_LOG);
            result = 1;
        }
        return result;
    }

    /**
     * Walks the general permissions in a fixed order: storage, contacts, foreground service,
     * phone, call log. It stops with 1 at the first dialog it starts. After that it may open the
     * all-files screen once. It finishes with 0 only when the eight general flags are granted and
     * no all-files screen was opened; otherwise it returns 2, which the caller treats as a wait.
     */
    public static int checkGeneralPermissions(Context mainContext, Activity curActivity){
        Log.d(TAG, "checkGeneralPermissions ENTERED. Applying FULL permission check logic.");
        int result = 0; // CODE_OK
        boolean bStartRequest = false;

        // The group helpers below read the cached flags, so the flags are refreshed here first.
        checkGeneralPermissionsWithNoRequest(mainContext);

        Log.d(TAG, "After checkGeneralPermissionsWithNoRequest: " +
              "FG_SVC: " + bPermissionForegroundServiceGranted + " (checked: " + bCheckedForegroundGranted + "), " +
              "FG_LOC: " + bPermissionForegroundServiceLocationGranted + " (checked: " + bCheckedForegroundLocationGranted + "), " +
              "WRITE_EXT: " + bPermissionWriteExternalGranted + " (checked: " + bCheckedWriteExternalGranted + "), " +
              "READ_EXT: " + bPermissionReadExternalGranted + " (checked: " + bCheckedReadExternalGranted + "), " +
              "READ_CONTACTS: " + bPermissionReadContactsGranted + " (checked: " + bCheckedReadContactsGranted + "), " +
              "WRITE_CONTACTS: " + bPermissionWriteContactsGranted + " (checked: " + bCheckedWriteContactsGranted + "), " +
              "PHONE_STATE: " + bPermissionPhoneStateGranted + " (checked: " + bCheckedPhoneStateGranted + "), " +
              "CALL_LOG: " + bPermissionCallLogGranted + " (checked: " + bCheckedCallLogGranted + ")" +
              "VIBRATE: " + bPermissionVibrateGranted + " (checked: " + bCheckedVibrateGranted + ")" +
              "ACCESS_ALL_FILES_CHECKED: " + bCheckedAccessAllFilesGranted
        );

        // Only a return of 1 stops the walk; a 0 from a helper can still leave a permission
        // missing, and that is caught by the final isAllGeneralPermissionsEnabled test.
        result = checkGroupExternal(mainContext, curActivity);
        Log.d(TAG, "checkGeneralPermissions after checkGroupExternal, code: " + result);
        if (result == 1) {return result;}

        result = checkGroupContact(mainContext, curActivity);
        Log.d(TAG, "checkGeneralPermissions after checkGroupContact, code: " + result);
        if (result == 1) {return result;}

        result = checkGroupForeground(mainContext, curActivity);
        Log.d(TAG, "checkGeneralPermissions after checkGroupForeground, code: " + result);
        if (result == 1) {return result;}

        result = checkGroupPhone(mainContext, curActivity);
        Log.d(TAG, "checkGeneralPermissions after checkGroupPhone, code: " + result);
        if (result == 1) {return result;}

        result = checkGroupCall(mainContext, curActivity);
        Log.d(TAG, "checkGeneralPermissions after checkGroupCall, code: " + result);
        if (result == 1) {return result;}

        // The all-files path runs once until resetGeneralPermissionsChecked clears
        // bCheckedAccessAllFilesGranted. For example, on API 30 with all flags granted and a
        // failing write probe, the first call opens the screen and returns 2; the next call skips
        // this block and returns 0.
        if (!bCheckedAccessAllFilesGranted) {
            bCheckedAccessAllFilesGranted = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The settings screen is opened only when the write probe in hasErrorAppFile
                // fails.
                if (hasErrorAppFile()) {
                    Log.d(TAG, "checkGeneralPermissions: hasErrorAppFile is true. Will attempt to request ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.");
                    bStartRequest = true; // Mark that we are initiating this request
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse(String.format("package:%s", curActivity.getPackageName())));
                        curActivity.startActivityForResult(intent, MY_PERMISSIONS_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        // Note: This is an asynchronous request.
                    } catch (Exception e) {
                        // If the app-specific screen cannot be started, the general all-files list
                        // is tried. If both fail, bStartRequest goes back to false, so only the
                        // grant flags decide the result.
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            curActivity.startActivityForResult(intent, MY_PERMISSIONS_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            // Note: This is an asynchronous request.
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // If starting intents fail, we can't request it. Keep bStartRequest false.
                            bStartRequest = false;
                        }
                    }
                }
            }
        }

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU){
        }

        // Vibrate and notification access do not affect this result.
        if (isAllGeneralPermissionsEnabled() && !bStartRequest){
            Log.d(TAG, "checkGeneralPermissions: All general permissions enabled and no special request pending. Returning Code_OK.");
            result = 0;
        }else{
            Log.d(TAG, "checkGeneralPermissions: Not all permissions enabled or special request pending (" + bStartRequest + "). Returning Code_TimeOut.");
            //some permissions need activity to settings
            result = 2;//timeOut control
        }
        return result;
    }

    /**
     * Returns true when a write probe fails: it creates a "test" folder under the public Documents
     * directory, or under the data directory when external storage is not mounted, then deletes
     * it. Any exception also gives true.
     */
    public static boolean hasErrorAppFile(){
        boolean result = false;
        try {
            boolean bExternal = true;
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            String sState = Environment.getExternalStorageState(); //Environment.MEDIA_MOUNTED
            // External storage counts as unusable only when its path is non-empty and its state is
            // not MEDIA_MOUNTED. For example, the path "/storage/emulated/0" with state
            // "unmounted" switches to the data directory.
            if (!(path.trim().isEmpty()) && !(sState.equals(Environment.MEDIA_MOUNTED))) {
                bExternal = false;
            }
            if (!bExternal) {
                path = Environment.getDataDirectory().getAbsolutePath();
            }else{
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
            }

            File dir;

            dir = new File(path);
            // If the chosen directory does not exist, no probe is made and the result stays false.
            if (dir.exists()) {
                // probe write access by creating and removing a test directory
                File dirTest = new File(path + "/test");
                // An existing "test" entry is not probed at all, so the result stays false in that
                // case.
                if (!dirTest.exists()) {
                    dirTest.mkdir();
                    // The result is true when mkdir left nothing behind; otherwise the folder is
                    // deleted, and the result becomes true only if it is still present.
                    result = !dirTest.exists();
                    if (!result){
                        dirTest.delete();
                        result = dirTest.exists();
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            result = true;
        }
        return result;
    }

    //returns 0 when all BLE and location permissions are granted, 1 when some are missing, 2 when some were denied
    public static int checkBLEPermissionsWithNoRequest(Context mainContext){
        // Never prompts. A denied flag only counts for a permission that is also not granted. For
        // example, fine location missing with bPermissionBleAccessFineLocationDenied true gives 2,
        // while the same flag with fine location granted changes nothing.
        int result = 0;//CODE_OK
        boolean bHasError = false;
        boolean bHasDenied = false;
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist from API 31, so they are checked only there
        // and above, and share one denied flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if ((ContextCompat.checkSelfPermission(mainContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                bHasError = true;
                if (bPermissionBleScannedConnectDenied){
                    bHasDenied = true;
                }
            }
        }

        if (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            bHasError = true;
            if (bPermissionBleAccessCourseLocationDenied){
                bHasDenied = true;
            }
        }
        if (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            bHasError = true;
            if (bPermissionBleAccessFineLocationDenied){
                bHasDenied = true;
            }
        }
        // ACCESS_BACKGROUND_LOCATION is checked from API 29 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED){
                bHasError = true;
                if (bPermissionBleAccessBackgroundLocationDenied){
                    bHasDenied = true;
                }
            }
        }
        // NEARBY_WIFI_DEVICES is checked only when SDK_INT equals 33, not on later levels.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU){
            if (ContextCompat.checkSelfPermission(mainContext,Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED){
                bHasError = true;
                if (bPermissionBleNearbyDevicesDenied){
                    bHasDenied = true;
                }
            }
        }

        // Any missing permission gives at least 1, and one denied mark among the missing ones
        // lifts the result to 2.
        if (!bHasError){
            result = 0;//CODE_OK
        }else if (!bHasDenied){
            result = 1;//CODE_INIT
        }else{
            result = 2;//CODE_TIMEOUT
        }
        return result;
    }

    /**
     * Starts at most one Bluetooth-related request per call, in this order: scan and connect,
     * coarse location, fine location, background location, nearby Wi-Fi devices, then turning the
     * adapter on. It returns the matching NeurosdkFailedCodes value for the step it started, or 0
     * when every step is already satisfied.
     */
    public static int checkBLEEnabled(Context mainContext, Activity curActivity){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        int result = 0;
        // Without a default adapter nothing is requested and the unsupported code is returned.
        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            result = NeurosdkFailedCodes.BLE_IS_NOT_SUPPORTED;
        }else{
            // Refusal marks are cleared at the start of each request pass, so
            // checkBLEPermissionsWithNoRequest reports 1 rather than 2 until something marks a
            // refusal again.
            resetBlePermissionsDenied();
            // Device support Bluetooth
            boolean bIsNotAllowed = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Scan and connect are requested together in one dialog and share one request
                // code.
                bIsNotAllowed = (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED);
                if (bIsNotAllowed){
                    curActivity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT},
                            MY_PERMISSIONS_REQUEST_BLUETOOTH_CONNECT);
                    result = NeurosdkFailedCodes.REQUEST_BLUETOOTH_CONNECT;
                }
            }
            // Each later step runs only while result is still 0, which keeps it to one dialog per
            // call.
            if (result == 0){
                bIsNotAllowed = (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);
                if (bIsNotAllowed){
                    curActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
                    result = NeurosdkFailedCodes.REQUEST_ACCESS_COARSE_LOCATION;
                }
            }
            if (result == 0){
                bIsNotAllowed = (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED);
                if (bIsNotAllowed){
                    curActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                    result = NeurosdkFailedCodes.REQUEST_ACCESS_FINE_LOCATION;
                }
            }
            if (result == 0){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    bIsNotAllowed = (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED);
                    if (bIsNotAllowed) {
                        curActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                MY_PERMISSIONS_REQUEST_ACCESS_BACKGROUND_LOCATION);
                        result = NeurosdkFailedCodes.REQUEST_ACCESS_BACKGROUND_LOCATION;
                    }
                }
            }
            if (result == 0){
                // As in the non-prompting check, this request is made only when SDK_INT equals 33.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU){
                    bIsNotAllowed = ContextCompat.checkSelfPermission(mainContext,Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED;
                    if (bIsNotAllowed){
                        curActivity.requestPermissions(new String[]{Manifest.permission.NEARBY_WIFI_DEVICES},
                                MY_PERMISSIONS_REQUEST_NEARBY_DEVICES);
                        result = NeurosdkFailedCodes.REQUEST_NEARBY_DEVECIES;
                    }
                }
            }

            // The enable-Bluetooth prompt is shown only after every permission step passed, so it
            // is the last thing asked for.
            if (result == 0) {
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    curActivity.startActivityForResult(enableBtIntent, MY_PERMISSIONS_REQUEST_BLUETOOTH_ENABLE);
                    result = NeurosdkFailedCodes.REQUEST_BLE_ENABLE;
                }
            }
        }
        return result;
    }

    /**
     * Reads only the GPS provider. A failure inside the try, including a null LocationManager, is
     * logged and gives false.
     */
    private static boolean checkGeoEnabledWithNoRequest(Context mainContext){
        boolean gps_enabled = false;
        LocationManager lm = (LocationManager) mainContext.getSystemService(Context.LOCATION_SERVICE);

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return gps_enabled;
    }

    /**
     * Opens the location source settings when GPS is off. It returns
     * REQUEST_LOCATION_SOURCE_SETTINGS only once that screen has been started; when GPS is on it
     * returns 0.
     */
    public static int checkGeoEnabled(Context mainContext, Activity curActivity){
        int result = 0;//CODE_OK

        boolean enabled = checkGeoEnabledWithNoRequest(mainContext);
        if (!enabled){
            try {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                curActivity.startActivityForResult(intent, MY_PERMISSIONS_REQUEST_LOCATION_SOURCE_SETTINGS);
                result = NeurosdkFailedCodes.REQUEST_LOCATION_SOURCE_SETTINGS;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Stricter than checkGeoEnabledWithNoRequest: both the GPS and the network providers must be
     * enabled. A provider whose check throws counts as disabled.
     */
    public static boolean isGeoEnabled(Context mainContext) {
        boolean gps_enabled = false;
        boolean network_enabled = false;
        LocationManager lm = (LocationManager) mainContext.getSystemService(Context.LOCATION_SERVICE);

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return (gps_enabled && network_enabled);
    }

    /**
     * Key of the secure setting that lists the enabled notification listeners, and the settings
     * action that opens their list; the action string has the same value as
     * Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

//settings put secure enabled_notification_listeners <package-name>/<classname> (to enable)
//settings delete secure enabled_notification_listeners <package-name>/<classname> (to disable)

    /**
     * Is Notification Service Enabled.
     * Verifies if the notification listener service is enabled.
     * @return True if enabled, false otherwise.
     */
    public static boolean isNotificationServiceEnabled(Context appContext){
        // The match is by package only, so any listener component from this app counts as enabled.
        String pkgName = appContext.getPackageName();
        final String flat = Settings.Secure.getString(appContext.getContentResolver(),
                ENABLED_NOTIFICATION_LISTENERS);
        // A null or empty setting means no listener is enabled, and false is returned.
        if (!TextUtils.isEmpty(flat)) {
            // The setting holds flattened component names joined by ":", for example
            // "pkg/.Service:other/.Listener"; entries that do not parse into a ComponentName are
            // skipped.
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns 0 when the listener is already enabled; otherwise it returns the code from
     * showActivityNotifications, which is 0 when the settings screen opened and 1 when it could
     * not.
     */
    public static int checkGroupNotifications(Context mainContext, Activity curActivity){
        int result = 0;//CODE_OK

        if (!isNotificationServiceEnabled(mainContext)) {
            result = showActivityNotifications(curActivity);
        }

        return result;
    }

    /**
     * Opens the system list of notification listeners, where the user turns access on by hand; the
     * answer comes back with code 122.
     */
    public static int showActivityNotifications(Activity curActivity){
        int result = 0;
        try {
            Intent intent = new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS);
            curActivity.startActivityForResult(intent, MY_PERMISSIONS_NOTIFICATION_LISTENER_SETTINGS);
        } catch (Exception ex) {
            ex.printStackTrace();
            result = 1;
        }
        return result;
    }

    /**
     * Tells whether showActivityMedaAccess can open an all-files screen: 0 from API 30 on, 1
     * below.
     */
    public static int allowShowActivityMediaAccess(){
        int result = 0;// ok
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        }else{
            result = 1;
        }
        return result;
    }

    /**
     * Opens the all-files access screen, trying the app-specific page first and then the general
     * list; both use request code 124. It returns 1 for a null activity, for API levels below 30,
     * or when neither screen starts.
     */
    public static int showActivityMedaAccess(Activity curActivity){
        int result = 0;// ok

        if (curActivity == null){
            return 1;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse(String.format("package:%s", curActivity.getPackageName())));
                    curActivity.startActivityForResult(intent, MY_PERMISSIONS_MANAGE_ALL_FILES_ACCESS_PERMISSION_SETTINGS);
                } catch (Exception e) {
                    try{
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        curActivity.startActivityForResult(intent, MY_PERMISSIONS_MANAGE_ALL_FILES_ACCESS_PERMISSION_SETTINGS);
                    }catch (Exception ex) {
                        ex.printStackTrace();
                        result = 1;
                    }
                }
            }else{
                result = 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = 1;
        }
        return result;
    }

    /**
     * Disables and then re-enables the NotificationService component, leaving it enabled.
     * DONT_KILL_APP keeps the app process alive across both state changes.
     */
    public static void toggleNotificationListenerService(Context mainContext) {
        PackageManager pm = mainContext.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(mainContext, NotificationService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(mainContext, NotificationService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Storage-only variant of checkGeneralPermissions, with the same return codes: 1 when a
     * storage dialog was started, 2 while storage is not granted or the all-files screen was just
     * opened, and 0 otherwise.
     */
    public static int checkPermissionsForFware(Context mainContext, Activity curActivity){
        boolean bStartRequest = false;

        // Clearing these two checked flags lets checkGroupExternal ask again for a missing storage
        // permission on every call to this method.
        bCheckedWriteExternalGranted = false;
        bCheckedReadExternalGranted = false;

        checkGeneralPermissionsWithNoRequest(mainContext);

        int nResult = checkGroupExternal(mainContext, curActivity);
        if (nResult == 1) {return nResult;}

        // Shares bCheckedAccessAllFilesGranted with checkGeneralPermissions, so whichever method
        // runs first uses up the single all-files attempt.
        if (!bCheckedAccessAllFilesGranted) {
            bCheckedAccessAllFilesGranted = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (hasErrorAppFile()) {
                    bStartRequest = true;
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse(String.format("package:%s", curActivity.getPackageName())));
                        curActivity.startActivityForResult(intent, MY_PERMISSIONS_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    } catch (Exception e) {
                        try{
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            curActivity.startActivityForResult(intent, MY_PERMISSIONS_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        }catch (Exception ex) {
                            ex.printStackTrace();
                            bStartRequest = false;
                        }
                    }
                }
            }
        }

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU){
        }

        // From API 33 on both storage flags are forced true, so there the result depends only on
        // whether the all-files screen was opened during this call.
        if (bPermissionWriteExternalGranted && bPermissionReadExternalGranted && !bStartRequest){
            nResult = 0;//CODE_OK
        }else{
            //some permissions need activity to settings
            nResult = 2;//timeOut control
        }
        return nResult;
    }
}
