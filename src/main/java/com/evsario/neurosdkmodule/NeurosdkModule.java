/*
 * Bridges a JavaScript caller to the BLE client singleton NBLEClient. Public neuro* methods
 * usually check BLE support and device selection, hand a command to the client, and answer through
 * a NeuroCallbackValue map that carries a resultCode. Results that arrive later come back either
 * as broadcasts to receiverUi or as calls from the measurement, ECG and data-load helpers; these
 * cover search and connection states, permission rounds, service mode and firmware folder or
 * update progress. Each is turned into a map tagged with a "state" key and passed to the one
 * registered NeurosdkEventListener. Several flows send a broadcast to the app's own package and
 * finish in onReceive, so they run there rather than on the calling thread. Those flows coordinate
 * through instance flags such as isOnPermissionsRequest, isOnSearchRequest and
 * isOnPermissionsRequestBle, and the host must feed activity and permission results into the
 * listeners returned by the getters for them to complete.
 */
package com.evsario.neurosdkmodule;

import android.Manifest;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.neurotechnologyllc.neurosdk.NBLEClient;
import com.neurotechnologyllc.neurosdk.NeuroBLECapabilities;
import com.neurotechnologyllc.neurosdk.NeuroBLEDataResponse;
import com.neurotechnologyllc.neurosdk.SDKVersionApp;
import com.neurotechnologyllc.neurosdk.ble.BLEDeviceItem;
import com.neurotechnologyllc.neurosdk.data.SdkJsonData;
import com.neurotechnologyllc.neurosdk.def.NeuroDeviceInfo;
import com.neurotechnologyllc.neurosdk.evsario.EvsarioLog;
import com.neurotechnologyllc.neurosdk.ota.FwareSettings;
import com.neurotechnologyllc.neurosdk.ota.OTAFileManager;
import com.neurotechnologyllc.neurosdk.service.ServiceNeuroSdkListener;
import com.evsario.neurosdkmodule.phone.PhoneReceiver;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *This class called from js.
 */
public class NeurosdkModule {

    public static final String NAME = "NeurosdkModule";//never change, called from js
    /**
     * Overwritten with the real package name in sdkInitialize and again in registerReceiverUi.
     * Because it is static and is the target package of every internal broadcast, these intents
     * are delivered only to receivers inside this app.
     */
    public static String packageName = "com.evsario.app";//never change

    //singleton implementation
    private static NeurosdkModule instance = null;//never change
    /**
     * Builds the singleton only once. A later call with a different context is ignored here,
     * whereas getInstance(appContext) also swaps the stored contexts.
     */
    public static void createInstance(@NotNull NeurosdkContext appContext) {//never change
        if (instance == null) {
            instance = new NeurosdkModule(appContext);
        }
    }

    //singleton signature
    public static NeurosdkModule getInstance() {//never change
        // Returns null until createInstance or getInstance(appContext) has run once, so callers of
        // this overload depend on one of those having run first.
        return instance;
    }

    //singleton implementation
    public static NeurosdkModule getInstance(@NotNull NeurosdkContext appContext) {//never change
        // Construction, and with it sdkInitialize, happens only on the first call. Later calls
        // only replace appContext and mainContext, so receivers and listeners stay registered from
        // the first construction.
        if (instance == null) {
            instance = new NeurosdkModule(appContext);
        }
        // Replacing the context lets the current Activity, used for permission dialogs, settings
        // screens and log sharing, follow whichever host context called last.
        instance.appContext = appContext;
        instance.mainContext = appContext.getApplicationContext();
        return instance;
    }

    /**
     * appContext supplies the current Activity for dialogs and settings screens. mainContext is
     * the application context used for system services, stored settings and receiver registration.
     */
    private NeurosdkContext appContext;
    private Context mainContext;
    private static final String TAG = "NeurosdkModule";

    /**
     * Field initializers such as the measurement helpers and receiverPhone run before this body,
     * so sdkInitialize can already attach listeners to them.
     */
    private NeurosdkModule(@NotNull NeurosdkContext appContext) {//never change
        this.appContext = appContext;
        mainContext = appContext.getApplicationContext();
        sdkInitialize();
    }

    /**
     * The order of steps matters. The package name is read first because the internal action names
     * are built from it. The client is initialised before the search helper and listeners that
     * call it. receiverUi is registered before any self-broadcast can be sent. The phone receiver
     * is registered only if a stored redirect flag is on.
     */
    private void sdkInitialize() { //never change

        Log.d("SMG", "NeurosdkModuleImpl sdkInitialize");

        //save package name for broadcasts
        packageName = mainContext.getPackageName();
        // Logged through the SDK logger so the package used for broadcasts shows up in the SDK log
        // that neuroSendLog can share.
        EvsarioLog.log("SDK: packageName = " + packageName);

        // Demo mode always starts off at construction. Only neuroSetDemoMode turns it on later,
        // while isDebugMode is read just this once by initClient.
        isDemoMode = false;
        NBLEClient.getInstance().initClient(mainContext, isDebugMode, isDemoMode);
        NeurosdkBLESearch.createInstance(mainContext);

        // unregisterReceiverUi returns at once when isRegisteredUi is false, and
        // registerReceiverUi returns at once when it is true. Together they keep receiverUi from
        // being registered twice.
        unregisterReceiverUi();//in case of double load
        registerReceiverUi();

        // Attaches the listeners that turn measurement, ECG and data-load output into
        // neuroSdkEvent maps. Without this call those helpers have no one to report to.
        initNeuroBLEClientListeners();//listeners

        // Uses the same any-of-three test as the three redirect setters. This keeps the phone
        // receiver registered whenever at least one of calls, SMS or notifications is set to be
        // redirected.
        if(NeurosdkUtils.isRedirectPhoneCallEnabled(mainContext)
            || NeurosdkUtils.isRedirectSmsEnabled(mainContext)
            || NeurosdkUtils.isRedirectNotificationsEnabled(mainContext)) {
            registerReceiverPhone();
        }

        // The host must pass its activity results and permission results into this listener.
        // Otherwise the Bluetooth, location and permission rounds below never finish, and their
        // events or stored callbacks never fire.
        neurosdkActivityEventListener = new NeurosdkActivityEventListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
                return myOnActivityResult(requestCode, resultCode, data);
            }

            @Override
            public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                return myOnRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        };

        // Resume and pause only log. Destroy stops a repeating find-phone vibration that would
        // otherwise keep going, then tells the measurement helper to release its resources.
        neurosdkLifecycleEventListener = new NeurosdkLifecycleEventListener() {
            @Override
            public void onHostResume() {
                Log.d("SMG", "NeurosdkModuleImpl onHostResume");
            }

            @Override
            public void onHostPause() {
                Log.d("SMG", "NeurosdkModuleImpl onHostPause");

            }

            @Override
            public void onHostDestroy() {
                Log.d("SMG", "NeurosdkModuleImpl onHostDestroy");
                // cancelVibration tests the same flag itself, so this check only saves the call.
                if( isVibrationEnable ) {
                    cancelVibration();
                }
                neurosdkMeas.onDestroy();
            }
        };

        Log.d("SMG", "NeurosdkModuleImpl sdkInitialize end");
    }

    /**
     * Returns this module's own version string. getSDKVersionString reports the BLE library
     * version instead.
     */
    public String getVersion() {//never change - it calls from SDK to check version
        return NeurosdkModuleVersion.getVersionString();
    }

    private NeurosdkActivityEventListener neurosdkActivityEventListener;
    private NeurosdkLifecycleEventListener neurosdkLifecycleEventListener;

    /**
     * Both listeners are created in sdkInitialize, so after construction these getters return the
     * same objects on every call.
     */
    public NeurosdkActivityEventListener getNeurosdkActivityEventListener() { return neurosdkActivityEventListener; }
    public NeurosdkLifecycleEventListener getNeurosdkLifecycleEventListener() { return neurosdkLifecycleEventListener; }

    //send event to the registered event listener
    private void sendEvent(String eventName, @Nullable Map<String, Object> params) {

        // Only params reach the listener; eventName is not passed on. With no listener registered,
        // the event is dropped rather than queued, so events emitted before addEventListener are
        // lost. An exception thrown by the listener is caught and logged so it does not reach the
        // code that emitted the event.
        if(eventListener != null) {
            try {
                eventListener.onEvent(params);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }//sendEvent

    //neuro BLE measurement signals
    private NeurosdkMeas neurosdkMeas = new NeurosdkMeas();//never change
    /**
     * Both helpers are created with the module and get their listeners in
     * initNeuroBLEClientListeners. Replacing them after that would leave the new object without a
     * listener.
     */
    private NeurosdkEcg neurosdkEcg = new NeurosdkEcg();//never change
    private NeurosdkDataLoad neurosdkDataLoad = new NeurosdkDataLoad();//never change

    // ========== start NBLEClient ====================================================

    private void initNeuroBLEClientListeners() {

        // init runs before the listener is attached, so any event the helper raises during init
        // has no listener to receive it.
        neurosdkMeas.init();
        neurosdkMeas.setListener(new NeurosdkMeas.Listener() {
            @Override
            public void onDataReady(Map<String, Object> params) {
                // Tags the helper's own map in place and forwards that same object, so it must be
                // a mutable map.
                params.put("state", "ON_MEAS");
                sendEvent("neuroSdkEvent", params);
            }

            @Override
            public void onDataEnd() {
                // The end-of-measurement event carries nothing but its state.
                Map<String, Object> params = new HashMap<>();//never change
                params.put("state", "ON_MEAS_END");
                sendEvent("neuroSdkEvent", params);
            }

            @Override
            public void onEvent(String state, Object data ) {
                // Every event is forwarded with its state string. Only ON_EVENT_FIND_MOBILE with
                // non-null data also gets a "value" entry. For any other state only the state key
                // is sent, whether or not data is present.
                Map<String, Object> params = new HashMap<>();
                params.put("state", state);
                if( data != null ) {
                    if(state.equals("ON_EVENT_FIND_MOBILE")) {
                        // Casts data to Integer, so ON_EVENT_FIND_MOBILE must carry an Integer.
                        // The event goes to JavaScript before the vibration starts, so the caller
                        // sees it even if the vibrator fails. Value 1 starts the repeating pattern
                        // and any other value stops it.
                        params.put("value", (Integer)data);
                        sendEvent("neuroSdkEvent", params);
                        if( isFindMobileDefaultListenerEnabled ) {
                            onFindMobileEventDefault((Integer)data);
                        }
                    } else {
                        sendEvent("neuroSdkEvent", params);
                    }
                } else {
                    sendEvent("neuroSdkEvent", params);
                }
            }
        });

        // The ECG helper reports samples with state ON_ECG and its stop with ON_ECG_STOPPED.
        // neuroEcgMeasureStop calls stopEcgOnline only after the device answers.
        neurosdkEcg.setListener(new NeurosdkEcg.Listener() {
            @Override
            public void onDataReady(Map<String, Object> params) {
                params.put("state", "ON_ECG");
                sendEvent("neuroSdkEvent", params);
            }

            @Override
            public void onStopEcg() {
                Map<String, Object> params = new HashMap<>();
                params.put("state", "ON_ECG_STOPPED");
                sendEvent("neuroSdkEvent", params);
            }
        });

        // Data-load maps are forwarded unchanged, so any state key in them comes from the helper
        // itself. They are also logged in full.
        neurosdkDataLoad.setListener(new NeurosdkDataLoad.Listener() {
            @Override
            public void onDataLoad(Map<String, Object> params) {
                Log.d("SDK", "NeurosdkDataLoad: onDataLoad: " + params.toString());
                sendEvent("neuroSdkEvent", params);
            }

            @Override
            public void invokeCallback(NeuroCallbackValue callback, int code, int type) {
                try {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("type", type);
                    callBackInvoke( callback, code, map );
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        });

    }//initNeuroBLEClientListeners

    // ========== end NBLEClient ====================================================

    private void callBackInvoke(NeuroCallbackValue callBack, int code) {

        // A null callback is ignored, so callers may pass null freely. The reply is a fresh map
        // holding only resultCode; for example, code 1 gives {resultCode:1}.
        if( callBack == null ) { return; }

        //param code - never change - it is standard value to client
        //0 success
        //1 error

        try {
            HashMap<String, Object> map = new HashMap<>();//never change
            map.put("resultCode", code);//never change
            callBack.callback(map);//never change
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes resultCode into the caller's map, replacing any resultCode already there. The map
     * must therefore be mutable.
     */
    private void callBackInvoke(NeuroCallbackValue callBack, int code, Map<String, Object> map) {

        if( callBack == null ) { return; }

        try {
            map.put("resultCode", code);//never change
            callBack.callback(map);//never change
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void callBackInvoke(NeuroCallbackValue callBack, Map<String, Object> map) {

        // Passes the map through unchanged, so the caller sets resultCode itself. This is how
        // neuroCheckPermissionsGroup and checkAndEnableGeo deliver codes other than the usual 0 or
        // 1.
        if( callBack == null ) { return; }
  
        try {
            callBack.callback(map);//never change
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //event listener
    private NeurosdkEventListener eventListener = null;

    /**
     * Only one listener is held. A new call replaces the previous listener, and
     * removeEventListener makes sendEvent drop events.
     */
    public void addEventListener(NeurosdkEventListener eventListener) {//never change
        this.eventListener = eventListener;
    }

    public void removeEventListener() {//never change
        eventListener = null;
    }

    /**
     * Carries no platform data; the callback receives only {resultCode:0}.
     */
    public void neuroGetPlatformInfo(NeuroCallbackValue callBack) {//never change
        try {
            callBackInvoke( callBack, 0 );

        } catch (Exception ex) {//never change
            ex.printStackTrace();
        }
    }

    public String getSDKVersionString() {//never change
        return SDKVersionApp.getVersionString();
    }

    //start FindMobile
    private boolean isFindMobileDefaultListenerEnabled = true;//default true always

    /**
     * When disabled, JavaScript still receives ON_EVENT_FIND_MOBILE with its value, but the phone
     * does not vibrate.
     */
    public void setFindMobileDefaultListenerEnabled(boolean enabled) {//never change
        isFindMobileDefaultListenerEnabled = enabled;
    }

    public boolean isFindMobileDefaultListenerEnabled() {//never change
        return isFindMobileDefaultListenerEnabled;
    }

    /**
     * True while the repeating pattern started by onFindMobileEventDefault is running. A
     * disconnect or host destroy reads it to decide whether to cancel.
     */
    private boolean isVibrationEnable = false;

    private void onFindMobileEventDefault(int findState) {
        //values: 1 - run, 0 - stop;

        try {
            // getSystemService(Class) looks up the Vibrator. Any failure here or in the calls
            // below is caught and only logged, so the flag keeps its old value.
            Vibrator vibrator = mainContext.getSystemService(Vibrator.class);
            if( findState == 1 ) {
                long[] pattern = {0, 100, 1000, 300, 200, 100, 500, 200, 100};
                // With Vibrator.vibrate(long[], int), the array alternates off and on durations in
                // milliseconds, starting with an off delay. Repeat index 0 loops from the start
                // until cancel() is called.
                vibrator.vibrate(pattern, 0);
                isVibrationEnable = true;

            } else {
                vibrator.cancel();
                isVibrationEnable = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }//onFindMobileEventDefault

    private void cancelVibration() {//never change

        // Returns early so the Vibrator is only looked up when a pattern was started by this
        // module.
        if(!isVibrationEnable) {
            return;
        }

        try {
            Vibrator vibrator = mainContext.getSystemService(Vibrator.class);
            vibrator.cancel();
            // The flag is cleared only after cancel() succeeds. If cancel throws, the flag stays
            // true and a later call tries again.
            isVibrationEnable = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }//cancelVibration

    //end FindMobile

    //demo mode flag, set through neuroSetDemoMode
    private boolean isDemoMode = false;
    /**
     * Read only by initClient during construction, so changing it afterwards has no effect on the
     * client.
     */
    private boolean isDebugMode = true;
    /**
     * Sets both the local flag and the client. The local flag makes neuroStartSearch and
     * startSearchAgainOnEvent skip the Bluetooth and location checks. A null Boolean throws on
     * unboxing before anything is set.
     */
    public void neuroSetDemoMode(Boolean demoFlag) {//never change
        isDemoMode = demoFlag;
        NBLEClient.getInstance().setDemoMode(demoFlag);
    }//neuroSetDemoMode

    public void neuroSetLogEnabled(Boolean enabled) {//never change
        // Passes the flag straight to the client; this module keeps no copy of it.
        NBLEClient.getInstance().setLogEnabled(enabled);
    }

    public void neuroSendLog(NeuroCallbackValue callBack) {//never change
        // Starts at 1 so that an exception from the client is reported as failure. A true result
        // from sendLogAsZip maps to 0 and false maps to 1. The current Activity is handed over for
        // the share step.
        int code = 1;
        try {
            boolean res = NBLEClient.getInstance().sendLogAsZip(appContext.getCurrentActivity());
            code = (res) ? 0 : 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try { callBackInvoke(callBack, code); } catch(Exception ex) {}
    }

    /**
     * Stored by neuroSetServiceMode and read later in onSetServiceMode, because the actual switch
     * runs when the SET_SERVICE_MODE broadcast reaches receiverUi.
     */
    private boolean isServiceMode = false;
    private boolean isServiceForeground = false;
    /**
     * Default id used until neuroSetServiceMode supplies another one.
     */
    private int idServiceNotification = 707;//in case of foreground
    /**
     * Only the latest callback is kept. If two calls arrive before the broadcast is handled, the
     * first callback is overwritten and never invoked.
     */
    private NeuroCallbackValue callbackOnSetServiceMode = null;

    private void onSetServiceMode() {//never change

        Log.d("SDK", "neuroSetServiceMode: onSetServiceMode");

        // Passes the stored mode flags and a listener that returns a notification id and title but
        // no Notification object. The title is the app label from getApplicationName.
        NBLEClient.getInstance().setServiceMode(isServiceMode, isServiceForeground, new ServiceNeuroSdkListener() {

            @Override
            public Notification onNotificationCreate() {
                return null;
            }

            @Override
            public int getNotificationId() {
                return idServiceNotification;//must be greater then 0
            }

            @Override
            public String getNotificationTitle() {
                return getApplicationName(mainContext);
            }

        });
        
        try {
            // Always answers 0. Nothing returned by setServiceMode is inspected, and a null stored
            // callback is skipped by callBackInvoke.
            callBackInvoke( callbackOnSetServiceMode, 0 );
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }//onSetServiceMode

    public void neuroSetServiceMode(Boolean enabled, Boolean foreground, int id, NeuroCallbackValue callBack) {//never change
        // A null enabled or foreground argument throws on unboxing here, before any state is
        // stored or the broadcast is sent.
        isServiceMode = enabled;
        isServiceForeground = foreground;
        idServiceNotification = id;
        callbackOnSetServiceMode = callBack;

        Log.d("SDK", "neuroSetServiceMode: " + enabled + ", " + foreground + ", " + id);

        //call this from ui only
        mySendBroadcast(SET_SERVICE_MODE);

    }//neuroSetServiceMode

    //never change
    public static String getApplicationName(Context context) {//never change
        // labelRes is 0 when the label is not a string resource. In that case the literal
        // nonLocalizedLabel is used; otherwise the resource is resolved in the current locale.
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    private void mySendBroadcast(final String action) {//never change

        try {
            Intent intent = new Intent(action);
            // Restricting delivery to this app's package keeps every internal action, such as
            // search, connect, permission repeat and service mode, inside the app. Failures are
            // only logged, so the caller has already reported success.
            intent.setPackage(packageName);
            mainContext.sendBroadcast(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }//mySendBroadcast

    // ==== start NEURO COMMANDS ======================================================

    /**
     * Turn NEURO device into reset state.
     *
     * @param callBack  is the callback for this command.
     * Callback result code: 1 - error (not completed).
     * 0 - success.
     */
    public void neuroResetDevice(NeuroCallbackValue callBack) {

        // Same guard as the other device commands. Without BLE support, or with no selected
        // device, the callback gets 1 and no command is sent.
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);//dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);//dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        //we reset device and nobody gets callBack
        NBLEClient.getInstance().resetDevice(new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int sourceApi, Object data) {
                //ignored
            }
        });
        try {
            // Runs right after the command is queued, so for this command code 0 never reflects
            // the device outcome.
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }//neuroResetDevice

    /**
     * Turn NEURO device into erase state.
     *
     * @param callBack  is the callback for this command.
     * Callback result code: 1 - error (not completed).
     * 0 - success.
     */
    public void neuroEraseDevice(NeuroCallbackValue callBack) {

        // Same guard as neuroResetDevice: code 1 without BLE support or without a selected device.
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);//dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);//dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        //we erase device and nobody gets callBack
        NBLEClient.getInstance().eraseDevice(new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int sourceApi, Object data) {
                //ignored
            }
        });
        try {
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }//neuroEraseDevice

    /**
     * Call NEURO device.
     *
     * @param timeS     time in seconds.
     * @param callBack  is the callback for this command.
     * Callback result code: 1 - error (not completed).
     * 0 - success.
     */
    public void neuroFindDevice(int timeS, NeuroCallbackValue callBack) {//never change

        // timeS is passed to the client unchanged and is not checked against any range here.
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);//dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);//dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        //we call device and nobody gets callBack
        NBLEClient.getInstance().findDevice(timeS, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int sourceApi, Object data) {
                //ignored
            }
        });
        try {
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }//neuroFindDevice

    /**
     * Turn off NEURO device.
     *
     * @param callBack  is the callback for this command.
     * Callback result code: 1 - error (not completed).
     * 0 - success.
     */
    public void neuroTurnOffDevice(NeuroCallbackValue callBack) {//never change

        // Guard identical to the other device commands.
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);//dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);//dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        //we turn off device and nobody gets callBack
        NBLEClient.getInstance().turnOffDevice(new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int sourceApi, Object data) {
                //ignored
            }
        });
        try {
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }//neuroTurnOffDevice

    // ==== end NEURO COMMANDS ======================================================

    // ==== start SDK APP COMMANDS ======================================================

    private boolean isOnPermissionsRequest = false;
    /**
     * Held until the first REPEAT_PERMISSIONS_REQUEST is handled, then cleared after one use.
     * After that, results of the same round are reported through events instead.
     */
    private NeuroCallbackValue callbackOnPermissionsRequest = null;
    /**
     * true for a general request started by neuroRequestPermissions, false for a group request.
     * The group type sits in groupPermissions, and both fields choose the check and the event
     * shape later.
     */
    private boolean isOnPermissionsRequestAll = true;
    private int groupPermissions = 0;

    public void neuroRequestPermissions(NeuroCallbackValue callBack) {//never change - it changes state of application
        // Flags and the callback are stored before the broadcast because receiverUi reads them. If
        // this call comes while a group round is pending, it replaces that round's callback and
        // mode.
        isOnPermissionsRequestAll = true;
        isOnPermissionsRequest = true;
        callbackOnPermissionsRequest = callBack;

        //new theme - to avoid requsting one by one
        NeurosdkPermissions.resetGeneralPermissionsChecked();

        //call this from ui only
        mySendBroadcast(REPEAT_PERMISSIONS_REQUEST);

    }//neuroRequestPermissions

    /**
     * First pass of a permission round, run from receiverUi while a callback is pending. A general
     * round also needs Bluetooth on: checkBLEEnabled runs only after checkGeneralPermissions
     * returns 0. A group round asks requestGroupPermissionsEnabled for the stored group type.
     */
    private void onRequestPermissionsFirst() {//never change

        try {
            int res;
            if( isOnPermissionsRequestAll ) {
                res = NeurosdkPermissions.checkGeneralPermissions(mainContext, appContext.getCurrentActivity());
                if (res == 0) {
                    res = NeurosdkPermissions.checkBLEEnabled(mainContext, appContext.getCurrentActivity());
                }

            } else {//onRequestPermissionsGroupFirst
                res = NeurosdkPermissions.requestGroupPermissionsEnabled(groupPermissions, mainContext, appContext.getCurrentActivity());
            }
            // Everything is already granted, so the round ends at once. The callback is answered
            // and cleared, and isOnPermissionsRequest is reset so later results do not send an end
            // event.
            if( res == 0) {//all enabled

                try {
                    if( isOnPermissionsRequestAll ) {//general
                        callBackInvoke(callbackOnPermissionsRequest, 0);
                    } else {
                        //set callBack map parameters - res, type
                        HashMap<String, Object> map = new HashMap<>();//never change
                        map.put("type", groupPermissions);
                        callBackInvoke(callbackOnPermissionsRequest, 0, map);
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }

                callbackOnPermissionsRequest = null;
                isOnPermissionsRequest = false;
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached when something is still missing or a check threw. A general round answers 1,
        // while a group round answers 0 with its type. isOnPermissionsRequest stays true, so the
        // permission and activity results that follow continue the round until an end event is
        // sent.
        try {
            if( isOnPermissionsRequestAll ) {//general
                callBackInvoke(callbackOnPermissionsRequest, 1);
            } else {
                //set callBack map parameters - res, type
                HashMap<String, Object> map = new HashMap<>();//never change
                map.put("type", groupPermissions);
                callBackInvoke(callbackOnPermissionsRequest, 0, map);//0 is mandatory because permission will been requested
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        // The callback is spent after this first answer. Later passes of the same round fall into
        // the event branch of receiverUi.
        callbackOnPermissionsRequest = null;
    }//onRequestPermissionsFirst

    /**
     * The event ends a permission round. It is sent from receiverUi and from myOnActivityResult,
     * each of which clears isOnPermissionsRequest first.
     */
    private void sendSdkStatePermissionsChangeEvent() {

        Map<String, Object> params = new HashMap<>();
        String eventState = "";
        if( isOnPermissionsRequestAll ) {
            eventState = "ON_REQUEST_END";
            params.put("state", eventState);
            // A general round reports 0 when all general permissions are enabled and 1 otherwise.
            // A group round passes on whatever isGroupPermissionsEnabled returns, together with
            // the group type.
            params.put("result", NeurosdkPermissions.isAllGeneralPermissionsEnabled()
                    ? 0 : 1);
        } else {//group
            eventState = "ON_REQUEST_GROUP_END";
            params.put("state", eventState);
            params.put("type", groupPermissions);
            params.put("result", NeurosdkPermissions.isGroupPermissionsEnabled(
                    groupPermissions, mainContext));//groupPermissions
        }

        Log.d(TAG, "sendSdkStatePermissionsChangeEvent: Sending " + eventState + " with result: " + params.get("result") + ". Current isOnPermissionsRequest: " + isOnPermissionsRequest);

        //send event from PermissionsAndroid to js
        sendEvent("neuroSdkEvent", params);

    }//sendSdkStatePermissionsChangeEvent

    public void neuroCheckPermissionsGroup(int type, NeuroCallbackValue callBack) {//never change
        try {
            // Unlike most commands, resultCode here is the group status from
            // isGroupPermissionsEnabled, where 0 means enabled. That is why the map is passed
            // unchanged instead of being given a fixed code.
            HashMap<String, Object> map = new HashMap<>();
            map.put("type", type);//groupPermissions
            //result code is different from others
            map.put("resultCode", NeurosdkPermissions.isGroupPermissionsEnabled( type, mainContext ));// 0 - enabled
            callBackInvoke(callBack, map);//IMPORTANT - not 0!
        } catch(Exception ex) {
            ex.printStackTrace();
        }

    }//neuroCheckPermissionsGroup

    public void neuroShowAppSettings(NeuroCallbackValue callBack) {//never change
        try {
            // The code returned by showActivitySettings becomes resultCode directly. If it throws,
            // for example with no current Activity, the fallback sends 1.
            callBackInvoke(callBack, NeurosdkPermissions.showActivitySettings(appContext.getCurrentActivity()));
        } catch(Exception ex) {
            ex.printStackTrace();

            try {
                callBackInvoke( callBack, 1 );
            } catch(Exception ex1) {
            }
        }
    }//neuroShowAppSettings

    public void neuroShowAppNotificationsSettings(NeuroCallbackValue callBack) {//never change
        try {
            // Same pattern as neuroShowAppSettings, but for the app's notification settings
            // screen.
            callBackInvoke(callBack, NeurosdkPermissions.showActivityNotifications(appContext.getCurrentActivity()));
        } catch(Exception ex) {
            ex.printStackTrace();

            try {
                callBackInvoke( callBack, 1 );
            } catch(Exception ex1) {
            }
        }
    }//neuroShowAppNotificationsSettings

    public void neuroShowMediaAccessSettings(NeuroCallbackValue callBack) {//never change
        try {
            // The callback fires before the screen opens and carries the permission code itself.
            // The settings screen is shown only when that code is 0.
            int resCode = NeurosdkPermissions.allowShowActivityMediaAccess();
            //result code is different from others
            callBackInvoke( callBack, resCode );//IMPORTANT - not 0!

            if(  resCode == 0 ) {
                NeurosdkPermissions.showActivityMedaAccess(appContext.getCurrentActivity());
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            try {
                callBackInvoke( callBack, 1 );
            } catch(Exception ex1) {
            }
        }
    }//neuroShowMediaAccessSettings

    /**
     * Decides which event sendSdkStateSearchChangeEvent emits. When true, a BLE group request is
     * pending and the result is reported as ON_REQUEST_GROUP_END; when false, it is a search
     * error. checkAndEnableBLE sets it on every call.
     */
    private boolean isOnPermissionsRequestBle = true;

    public void neuroRequestPermissionsGroup(int type, NeuroCallbackValue callBack) {

        // BLE and location groups are answered directly by the check helpers instead of through
        // the broadcast round. Every other type goes through REPEAT_PERMISSIONS_REQUEST.
        if( type == NeurosdkPermissions.TYPE_BLE ) {
            checkAndEnableBLE(callBack, true);
            return;
        }

        if( type == NeurosdkPermissions.TYPE_GEO ) {
            checkAndEnableGeo(callBack, true);
            return;
        }

        // Stored before the broadcast, because onRequestPermissionsFirst and the later repeats
        // read the type and the callback from these fields.
        isOnPermissionsRequest = true;
        isOnPermissionsRequestAll = false;
        groupPermissions = type;
        callbackOnPermissionsRequest = callBack;

        //new theme - to avoid requsting one by one
        NeurosdkPermissions.resetGroupPermissionsChecked(type);

        //call this from ui only
        mySendBroadcast(REPEAT_PERMISSIONS_REQUEST);

    }//neuroRequestPermissionsGroup

    /**
     * Static, so every instance shares it. It is set when a search must first disconnect the
     * selected device and is consumed by the ON_DISCONNECTED branch of receiverUi, which then
     * starts the search.
     */
    private static boolean isWaitingToStartSearch = false;
    /**
     * Stays true after a failed Bluetooth or location check, so that a later activity or
     * permission result can restart the search through startSearchAgainOnEvent. neuroStopSearch
     * clears it.
     */
    private boolean isOnSearchRequest = false;

    private boolean checkAndEnableBLE(NeuroCallbackValue callBack, boolean bOnRequest) {//never change
        // bOnRequest separates the group-request path, which answers with resultCode set to the
        // TYPE_BLE value and a "result" entry, from the search path, which answers with resultCode
        // 1 and the failure code. For example, an enabled adapter on request gives {result:0,
        // resultCode:TYPE_BLE}.
        isOnPermissionsRequestBle = bOnRequest;

        try {
            int code = NeurosdkPermissions.checkBLEEnabled(mainContext, appContext.getCurrentActivity());
            // BLE is not supported. The search path gets {result:code, resultCode:1}. The request
            // path gets result 1 with resultCode set to the TYPE_BLE value.
            if (code == NeurosdkFailedCodes.BLE_IS_NOT_SUPPORTED) {//0 is success (enabled)

                try {
                    if( !bOnRequest ) {//start search
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("result", code);
                        callBackInvoke( callBack, 1, map );
                        return false;
                    }
                    //request
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("result", 1);
                    callBackInvoke(callBack, NeurosdkPermissions.TYPE_BLE, map);//1 - disabled
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;

            } else if( code != 0 ) {//0 - success enabled

                try {
                    if( !bOnRequest ) {//start search
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("result", code);
                        callBackInvoke( callBack, 1, map );
                        return false;

                    }
                    //request
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("result", NeurosdkPermissions.checkBLEPermissionsWithNoRequest(mainContext));
                    callBackInvoke(callBack, NeurosdkPermissions.TYPE_BLE, map);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }

            if( bOnRequest ) {//request
                HashMap<String, Object> map = new HashMap<>();
                map.put("result", 0);
                callBackInvoke(callBack, NeurosdkPermissions.TYPE_BLE, map);//0 - success
                // The request has been fully answered now, so the flag is cleared. Later search
                // failures are then reported as ON_ERROR_START_SEARCH.
                isOnPermissionsRequestBle = false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        // true only when checkBLEEnabled returned 0 and no exception occurred. neuroStartSearch
        // stops at the first false.
        return true;//success
    }//checkAndEnableBLE

    private boolean checkAndEnableGeo(NeuroCallbackValue callBack, boolean bOnRequest) {//never change

        try {
            // There is no pending-request flag for location as there is for BLE. A later location
            // settings result can only restart a search, or end a general round.
            int res = NeurosdkPermissions.checkGeoEnabled(mainContext, appContext.getCurrentActivity());
            if (res != 0) {//disbled already    //0 is enabled
                try {
                    // The search path answers {errorCode:res, resultCode:1}. The request path
                    // answers with type TYPE_GEO and resultCode 1.
                    if( !bOnRequest ) {//search
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("errorCode", res);
                        map.put("resultCode", 1);
                        callBackInvoke(callBack, map);
                        return false;
                    }
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("type", NeurosdkPermissions.TYPE_GEO);
                    map.put("resultCode", 1);//IMPORTANT - never change
                    callBackInvoke(callBack, map);//1 - disabled
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }

            // On success only the request path answers here. The search path stays silent so that
            // neuroStartSearch sends the single success reply.
            if( bOnRequest ) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("type", NeurosdkPermissions.TYPE_GEO);
                map.put("resultCode", 0);//IMPORTANT - never change
                callBackInvoke(callBack, map);//0 - success
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;//success
    }//checkAndEnableGeo

    public void neuroStartSearch(NeuroCallbackValue callBack) {//never change
        try {

            // Demo mode skips both checks and goes straight to searching. Otherwise each failing
            // check has already answered the callback, so returning keeps the callback from being
            // called twice.
            if (!isDemoMode) {
                isOnSearchRequest = true;
                if (!checkAndEnableBLE(callBack, false)) {
                    return;
                }

                if (!checkAndEnableGeo(callBack, false)) {
                    return;
                }
                // Cleared only when both checks pass, so a failed search stays armed for a restart
                // from an activity or permission result.
                isOnSearchRequest = false;
            }

            //we check devie connection here
            if (NBLEClient.getInstance().isDeviceSelected()) {

                //set search mode for device
                isWaitingToStartSearch = true;
                // A selected device is disconnected first. The ON_DISCONNECTED branch sees
                // isWaitingToStartSearch and sends BLE_SEARCH_START.
                mySendBroadcast(NeurosdkBLESearch.BLE_SEARCH_DISCONNECT);

            } else {
                mySendBroadcast(NeurosdkBLESearch.BLE_SEARCH_START);
            }

            // Code 0 here means only that the search was requested. ON_START_SEARCH and ON_FOUND
            // events follow from receiverUi.
            HashMap<String, Object> map = new HashMap<>();
            map.put("resultCode", 0);//IMPORTANT - never change
            map.put("errorCode", 0);
            callBackInvoke(callBack, map);//0 - no error here

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }//neuroStartSearch

    private void sendSdkStateSearchChangeEvent( int resultCode, int errorCode ) {

        Map<String, Object> params = new HashMap<>();
        // The event shape depends on isOnPermissionsRequestBle. A search error carries result and
        // error codes; a pending BLE group request instead gets its group status with type
        // TYPE_BLE.
        if( !isOnPermissionsRequestBle ) {
            params.put("state", "ON_ERROR_START_SEARCH");
            params.put("result", resultCode);
            params.put("error", errorCode);
        }
        else {//BLE
            // Clearing the flag means this BLE group end is reported only once. The next failure
            // becomes a search error.
            isOnPermissionsRequestBle = false;
            params.put("state", "ON_REQUEST_GROUP_END");
            params.put("type", NeurosdkPermissions.TYPE_BLE);
            params.put("result", NeurosdkPermissions.isGroupPermissionsEnabled( NeurosdkPermissions.TYPE_BLE, mainContext ));
        }

        //send event from PermissionsAndroid to js
        sendEvent("neuroSdkEvent", params);

    }//sendSdkStateSearchChangeEvent

    private void sendSdkStateReturnFromSettings() {

        Map<String, Object> params = new HashMap<>();
        // Sent when the user returns from a settings screen. It carries no result, so JavaScript
        // has to query the state itself.
        params.put("state", "ON_RETURN_FROM_SETTINGS");

        //send event from PermissionsAndroid to js
        sendEvent("neuroSdkEvent", params);

    }//sendSdkStateReturnFromSettings

    //never change
    public void startSearchAgainOnEvent() {
        // Same checks as neuroStartSearch but without a callback, so each failure becomes an
        // ON_ERROR_START_SEARCH event with result 1 and the failing code. It runs on
        // REPEAT_BLE_SEARCH_REQUEST and after Bluetooth or location settings return.
        try {

            if (!isDemoMode) {

                isOnSearchRequest = true;
                int code = NeurosdkPermissions.checkBLEEnabled(mainContext, appContext.getCurrentActivity());
                //0 is success (enabled)
                if (code == NeurosdkFailedCodes.BLE_IS_NOT_SUPPORTED) {
                    sendSdkStateSearchChangeEvent(1, code);
                    return;

                } else if (code != 0) {//0 is success (enabled)
                    sendSdkStateSearchChangeEvent(1, code);
                    return;
                }

                //check geo - Geo must be enabled on Android to get scan result
                //0 is success (enabled)
                code = NeurosdkPermissions.checkGeoEnabled(mainContext, appContext.getCurrentActivity());
                // A scan returns results only while location is enabled, so the search does not
                // start without it.
                if (code != 0) {//disbled already
                    sendSdkStateSearchChangeEvent(1, code);
                    return;
                }
                // Cleared only after both checks pass, just as in neuroStartSearch.
                isOnSearchRequest = false;
            }

            //we check devie connection here
            if (NBLEClient.getInstance().isDeviceSelected()) {

                //set search mode for device
                isWaitingToStartSearch = true;
                // Same disconnect-then-search handoff as neuroStartSearch, finished by the
                // ON_DISCONNECTED branch of receiverUi.
                mySendBroadcast(NeurosdkBLESearch.BLE_SEARCH_DISCONNECT);

            } else {
                mySendBroadcast(NeurosdkBLESearch.BLE_SEARCH_START);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }//startSearchAgainOnEvent

    public void neuroStopSearch(NeuroCallbackValue callBack) {

        // Clearing the flag stops a late Bluetooth or location result from restarting a search the
        // caller already stopped.
        isOnSearchRequest = false;

        mySendBroadcast(NeurosdkBLESearch.BLE_SEARCH_STOP);

        try {
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }//neuroStopSearch

    public void neuroConnectDevice(String deviceMAC, NeuroCallbackValue callBack) {
        try {

            // null and the empty string are both rejected with resultCode 1, and "dev" echoes the
            // value that was passed.
            if( deviceMAC == null ) {
                try {
                //set callBack map parameters - dev id, res code
                    HashMap<String, Object> map = new HashMap<>();//never change
                    map.put("dev", deviceMAC);
                    map.put("resultCode", 1);//IMPORTANT - never change
                    callBackInvoke(callBack, map);//1 - null id
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }

            if( deviceMAC.equals("") ) {
                try {
                    //set callBack map parameters - dev id, res code
                    HashMap<String, Object> map = new HashMap<>();//never change
                    map.put("dev", deviceMAC);
                    map.put("resultCode", 1);//IMPORTANT - never change
                    callBackInvoke(callBack, map);//1 - '' id
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }

            // The connect request travels to the search helper as a broadcast carrying the MAC in
            // EXTRA_MAC. The callback's 0 only confirms that the request was sent; the connection
            // outcome arrives later as state events such as ON_CONNECTED.
            Intent intent = new Intent(NeurosdkBLESearch.BLE_SEARCH_CONNECT);
            intent.putExtra(NeurosdkBLESearch.EXTRA_MAC, deviceMAC);
            intent.setPackage(packageName);
            mainContext.sendBroadcast(intent);

            try {
                //set callBack map parameters - dev id, res code
                HashMap<String, Object> map = new HashMap<>();//never change
                map.put("dev", deviceMAC);
                map.put("resultCode", 0);//IMPORTANT - never change
                callBackInvoke(callBack, map);//0 - device id
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }//neuroConnectDevice

    /**
     * The disconnect is broadcast only when a device is selected, yet the callback reports 0
     * either way.
     */
    public void neuroDisconnect(NeuroCallbackValue callBack) {
        try {
            //we check devie connection here
            if (NBLEClient.getInstance().isDeviceSelected()) {
                mySendBroadcast(NeurosdkBLESearch.BLE_SEARCH_DISCONNECT);
            }

            try {
                callBackInvoke(callBack, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }//neuroDisconnect

    public boolean isBLESupported() {
        return NBLEClient.isBLESupported();
    }

    /**
     * Synchronous form returning the client's selection state directly. The callback overload
     * below wraps the same value.
     */
    public boolean neuroIsDeviceConnected() {
        return NBLEClient.getInstance().isDeviceSelected();
    }

    //never change
    public void neuroIsDeviceConnected(NeuroCallbackValue callBack) {
        try {
            HashMap<String, Object> map = new HashMap<>();
            // "connected" is a Boolean and resultCode is always 0 here.
            map.put("connected", NBLEClient.getInstance().isDeviceSelected());//boolean
            map.put("resultCode", 0);
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }//neuroIsDeviceConnected

    public void neuroGetDeviceInfo(NeuroCallbackValue callBack) {
        // Without BLE support, or with no selected device, the callback gets info null and
        // resultCode 1.
        if (!NBLEClient.isBLESupported()) {
            try {
                //set callBack map parameters - dev info, res code
                HashMap<String, Object> map = new HashMap<>();
                map.put("info", null);
                map.put("resultCode", 1);//IMPORTANT - never change
                callBackInvoke(callBack, map);//1 - null dev info!!!
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            if (!NBLEClient.getInstance().isDeviceSelected()) {
                try {
                    //set callBack map parameters - dev info, res code
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("info", null);
                    map.put("resultCode", 1);//IMPORTANT - never change
                    callBackInvoke(callBack, map);//1 - null dev info!!!
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // Device details come from the client's cached device info and the selected device
                // item.
                NeuroDeviceInfo devInfo = NBLEClient.getInstance().getDeviceInfo();
                BLEDeviceItem item = NBLEClient.getInstance().getSelectedDeviceItem();

                Map<String, Object> params = new HashMap<>();

                // If the selected item is missing, only the last connected address is reported,
                // and devName is left out of the map.
                if( item != null ) {
                    params.put("devName", item.getDeviceName());
                    params.put("devMAC", item.getDeviceMAC());
                } else {
                    params.put("devMAC", NBLEClient.getInstance().getLastConnectedDeviceAddress());
                }

                // Firmware version, battery value, state and voltage, skin state and the wet flag
                // are copied as the client reports them, without conversion.
                params.put("version", devInfo.getFwareVersion());
                params.put("batValue", devInfo.getDeviceBatteryValue());
                params.put("batState", devInfo.getDeviceBatteryState());
                params.put("batVoltage", devInfo.getDeviceBatteryVoltage());
                params.put("skinState", devInfo.getSkinState());
                params.put("skinIsWet", devInfo.isSkinWet());

                try {
                    //set callBack map parameters - dev info, res code
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("info", params);
                    // On success resultCode is 0 and info holds the device map built above.
                    map.put("resultCode", 0);//IMPORTANT - never change
                    callBackInvoke(callBack, map);//0 - dev info
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }// neuroGetDeviceInfo()

    public void neuroGetDeviceCapabilities(NeuroCallbackValue callBack) {//never change
        if (!NBLEClient.isBLESupported()) {
            try {
                //set callBack map parameters - dev info, res code
                HashMap<String, Object> map = new HashMap<>();
                map.put("info", null);
                map.put("resultCode", 1);//IMPORTANT - never change
                callBackInvoke(callBack, map);//1 - null dev info!!!
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            if (!NBLEClient.getInstance().isDeviceSelected()) {
                try {
                    //set callBack map parameters - dev info, res code
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("info", null);
                    map.put("resultCode", 1);//IMPORTANT - never change
                    callBackInvoke(callBack, map);//1 - null dev info!!!
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // The capability flags come from the client's capability object for the selected
                // device.
                NeuroBLECapabilities cap = NBLEClient.getInstance().getCapabilities();

                Map<String, Object> params = new HashMap<>();

                //measurement type ids of the device
                params.put("measZ", cap.isHasMeasurement( 20 ));
                // Each key is filled by isHasMeasurement with a fixed numeric id. The pairing of
                // id and key is what JavaScript relies on, so changing one id changes what that
                // key reports.
                params.put("measTemp", cap.isHasMeasurement( 1 ));
                params.put("measHb", cap.isHasMeasurement( 2 ));
                params.put("measSpo", cap.isHasMeasurement( 4 ));
                params.put("measEcg", cap.isHasMeasurement( 3 ));
                params.put("measMoves", cap.isHasMeasurement( 5 ));
                params.put("measBPM", cap.isHasMeasurement( 6 ));
                params.put("measSteps", cap.isHasMeasurement( 7 ));
                params.put("measGlu", cap.isHasMeasurement( 8 ));
                params.put("measBreath", cap.isHasMeasurement( 9 ));
                params.put("measHRV", cap.isHasMeasurement( 17 ));

                // Feature flags copied from the capability object, one key per supported device
                // command.
                params.put("hasScreen", cap.isHasScreen());
                params.put("hasBPMCalibration", cap.isHasCalibrationBPM());
                params.put("hasGluCalibration", cap.isHasCalibrationGlu());
                params.put("hasSelfInspection", cap.isHasSupportSelfTest());
                params.put("hasDeviceReset", cap.isHasSupportDeviceReset());
                params.put("hasDeviceErase", cap.isHasSupportDeviceErase());
                params.put("hasDeviceTurnOff", cap.isHasSupportDeviceTurnOff());
                params.put("hasFindDevice", cap.isHasSupportFindDevice());

                try {
                    //set callBack map parameters - dev info, res code
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("info", params);
                    // The success path sends resultCode 1, the same code as the failure paths
                    // above. Only a non-null info tells the two apart.
                    map.put("resultCode", 1);//IMPORTANT - never change
                    callBackInvoke(callBack, map);//dev info
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }//neuroGetDeviceCapabilities

    public void neuroGetSelfInspection(NeuroCallbackValue callBack) {//never change
        if (!NBLEClient.isBLESupported()) {
            try {
                //set callBack map parameters - dev info, res code
                HashMap<String, Object> map = new HashMap<>();
                map.put("info", null);
                map.put("resultCode", 1);//IMPORTANT - never change
                callBackInvoke(callBack, map);//1 - null dev info!!!
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            if (!NBLEClient.getInstance().isDeviceSelected()) {
                try {
                    //set callBack map parameters - dev info, res code
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("info", null);
                    map.put("resultCode", 1);//IMPORTANT - never change
                    callBackInvoke(callBack, map);//1 - null dev info!!!
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // The guards above are the same as in neuroGetDeviceInfo. The outcome arrives
                // asynchronously in onDataResponse, where sourceApi 0 means success.
                NBLEClient.getInstance().getSelfInspection(new NeuroBLEDataResponse() {
                    @Override
                    public void onDataResponse(int sourceApi, Object data) {

                        // When sourceApi is nonzero, the reply is info null with resultCode 1.
                        if (sourceApi != 0) {//fail
                            try {
                                //set callBack map parameters - dev info, res code
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("info", null);
                                map.put("resultCode", 1);//IMPORTANT - never change
                                callBackInvoke(callBack, map);//1 - null dev info!!!
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        } else {
                            try {
                                Map<String, Object> mapResult = new HashMap<>();

                                String str = "Self inspection:";
                                // data must be a HashMap of Integer values. A key that is missing
                                // is skipped. Bat, TEMP and GS are renamed to Battery, TSensor and
                                // GSensor. For example, {TP:1, Bat:0} yields info {TP:1,
                                // Battery:0}.
                                HashMap<String, Object> map = (HashMap<String, Object>) data;
                                Object obj = null;
                                int val = 0;
                                obj = map.get("TP");
                                if (obj != null) {
                                    // Casting Object to int needs an Integer. Any other type
                                    // throws ClassCastException, which the outer catch turns into
                                    // the null-info reply.
                                    val = (int) map.get("TP");
                                    str += " TP: " + val;
                                    mapResult.put("TP", val);
                                }
                                obj = map.get("LCD");
                                if (obj != null) {
                                    val = (int) map.get("LCD");
                                    str += " LCD: " + val;
                                    mapResult.put("LCD", val);
                                }
                                obj = map.get("Bat");
                                if (obj != null) {
                                    val = (int) map.get("Bat");
                                    str += " Bat: " + val;
                                    mapResult.put("Battery", val);
                                }
                                obj = map.get("Flash");
                                if (obj != null) {
                                    val = (int) map.get("Flash");
                                    str += " Flash: " + val;
                                    mapResult.put("Flash", val);
                                }
                                obj = map.get("TEMP");
                                if (obj != null) {
                                    val = (int) map.get("TEMP");
                                    str += " TEMP: " + val;
                                    mapResult.put("TSensor", val);
                                }
                                obj = map.get("GS");
                                if (obj != null) {
                                    val = (int) map.get("GS");
                                    str += " GS: " + val;
                                    mapResult.put("GSensor", val);
                                }
                                obj = map.get("PPG");
                                if (obj != null) {
                                    val = (int) map.get("PPG");
                                    str += " PPG: " + val;
                                    mapResult.put("PPG", val);
                                }
                                obj = map.get("ECG");
                                if (obj != null) {
                                    val = (int) map.get("ECG");
                                    str += " ECG: " + val;
                                    mapResult.put("ECG", val);
                                }
                                obj = map.get("EDA");
                                if (obj != null) {
                                    val = (int) map.get("EDA");
                                    str += " EDA: " + val;
                                    mapResult.put("EDA", val);
                                }
                                // The same values that go to JavaScript are also logged as one
                                // line, such as "Self inspection: TP: 1 Battery..." with the
                                // original key names.
                                Log.d("SDK", str);

                                try {
                                    //set callBack map parameters - dev info, res code
                                    HashMap<String, Object> map2 = new HashMap<>();
                                    map2.put("info", mapResult);
                                    // As with capabilities, a successful report still carries
                                    // resultCode 1 and is told apart only by a non-null info.
                                    map2.put("resultCode", 1);//IMPORTANT - never change
                                    callBackInvoke(callBack, map2);//dev info
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();

                                try {
                                    //set callBack map parameters - dev info, res code
                                    HashMap<String, Object> map = new HashMap<>();
                                    map.put("info", null);
                                    map.put("resultCode", 1);//IMPORTANT - never change
                                    callBackInvoke(callBack, map);//1 - null dev info!!!
                                } catch (Exception ex2) {
                                    ex2.printStackTrace();
                                }
                            }
                        }//0 success
                    }//self test onDataResponse
                });//self test
            }
        }

    }//neuroGetSelfInspection

    /**
     * Language codes passed unchanged to settingLanguage. The value is not checked against these
     * constants.
     */
    public static final int LANG_TYPE_EN = 0;
    public static final int LANG_TYPE_CHI = 1;

    public void neuroSettingLanguage(int langType, NeuroCallbackValue callBack) {//never change
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);//1 - dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);//1 -dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // The device's reply code becomes resultCode as it is, so 0 means the device accepted the
        // setting.
        NBLEClient.getInstance().settingLanguage(langType, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int sourceApi, Object data) {
                try {
                    callBackInvoke(callBack, sourceApi);//0 - dev success
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }//neuroSettingLanguage

    /**
     * Set measure interval.
     *
     * @param parameter   for example, "3"
     * @param intervalMin interval in minutes.
     * @param callBack    is the callback for this command.
     * Callback result code: 1 - error (not completed).
     * 0 - success.
     */
    public void neuroSettingMeasureInterval(int parameter, int intervalMin, NeuroCallbackValue callBack) {//never change for now
        // Same guard as the other device settings. parameter and intervalMin go to the device
        // unchecked.
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);//1 - dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);//1 -dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        NBLEClient.getInstance().setMeasureInterval(parameter, intervalMin, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int sourceApi, Object data) {
                try {
                    callBackInvoke(callBack, sourceApi);//0 - dev success
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }//neuroSettingMeasureInterval

    /**
     * Get measure interval.
     *
     * @param parameter for example, "3"
     * @param callBack  is the callback for this command.
     * Callback result code: 1.
     */
    public void neuroGetSettingMeasureInterval(int parameter, NeuroCallbackValue callBack) {//never change for now
        // Failures report interval 0 with resultCode 1.
        if (!NBLEClient.isBLESupported()) {

            try {
                //set callBack map parameters - interval, res code
                HashMap<String, Object> map = new HashMap<>();
                map.put("interval", 0);
                map.put("resultCode", 1);//IMPORTANT - never change
                callBackInvoke(callBack, map);//1 - null dev info!!!
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                //set callBack map parameters - interval, res code
                HashMap<String, Object> map = new HashMap<>();
                map.put("interval", 0);
                map.put("resultCode", 1);//IMPORTANT - never change
                callBackInvoke(callBack, map);//1 - null dev info!!!
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        NBLEClient.getInstance().getMeasureInterval(parameter, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int sourceApi, Object data) {
                try {
                    //set callBack map parameters - interval, res code
                    HashMap<String, Object> map = new HashMap<>();
                    // The device reply must be a Double and is truncated toward zero; for example,
                    // 30.0 gives 30 and 2.9 gives 2. The reply always carries resultCode 1, even
                    // on success, and sourceApi is not checked.
                    map.put("interval", ((Double) data).intValue());
                    map.put("resultCode", 1);//IMPORTANT - never change
                    callBackInvoke(callBack, map);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }//neuroGetSettingMeasureInterval

    /**
     * Just start param measure
     *
     * @param parameter for example, "3"
     * @param callBack  is the callback for this command.
     * Callback result code: 1.
     */
    public void neuroParamMeasureStart(int parameter, NeuroCallbackValue callBack) {
        // Failures report parameter 0 with resultCode 1.
        if (!NBLEClient.isBLESupported()) {
            try {
                //set callBack map parameters - parameter, res code
                HashMap<String, Object> map = new HashMap<>();
                map.put("parameter", 0);
                map.put("resultCode", 1);//IMPORTANT - never change
                callBackInvoke(callBack, map);//1 - null dev info!!!
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                //set callBack map parameters - parameter, res code
                HashMap<String, Object> map = new HashMap<>();
                map.put("parameter", 0);
                map.put("resultCode", 1);//IMPORTANT - never change
                callBackInvoke(callBack, map);//1 - null dev info!!!
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        NBLEClient.getInstance().paramMeasureStart(parameter, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int sourceApi, Object data) {
                try {
                    HashMap<String, Object> map = new HashMap<>();
                    // The response echoes the requested parameter with resultCode 1, whatever
                    // sourceApi the device returned.
                    map.put("parameter", parameter);
                    map.put("resultCode", 1);//IMPORTANT - never change
                    callBackInvoke(callBack, map);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }//neuroParamMeasureStart

    /// Set user info for more exactly measurements.
    ///
    /// [heightCm] - user height, cm.
    /// [weightKg] - user weight, kg.
    /// [sex] - user sex.
    /// [age] - user age, years.
    ///
    /// Result code is passed to callBack.
    public void neuroSettingUserInfo(int heightCm, int weightKg, int sex, int age, NeuroCallbackValue callBack) {//never change for now
        // The four values go to the device unchecked. The reply code is forwarded after the device
        // answers.
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);//1 - dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);//1 -dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        NBLEClient.getInstance().settingUserInfo(heightCm, weightKg, sex, age, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int sourceApi, Object data) {
                try {
                    callBackInvoke(callBack, sourceApi);//0 - dev success
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }//neuroSettingUserInfo

    /**
     * Set if incoming phone calls must be redirected to connected NEURO devices.
     *
     * @param isEnable if phone calls must be redirected to NEURO devices.
     * @param callBack is the callback for this command.
     * Callback result code: 0 - success.
     */
    public void neuroSettingRedirectPhoneCall(boolean isEnable, NeuroCallbackValue callBack) {//never change
        // The flag is saved first so that the any-of-three test below sees the new value. For
        // example, turning calls off while SMS redirect is on keeps the phone receiver registered.
        NeurosdkUtils.setRedirectPhoneCallEnabled(mainContext, isEnable);
        if (NeurosdkUtils.isRedirectPhoneCallEnabled(mainContext)
                || NeurosdkUtils.isRedirectSmsEnabled(mainContext)
                || NeurosdkUtils.isRedirectNotificationsEnabled(mainContext)) {
            registerReceiverPhone();

        } else {
            unregisterReceiverPhone();
        }
        try {
            // Always answers 0, since storing the flag and registering the receiver are not
            // checked for failure.
            callBackInvoke(callBack, 0);//0 - dev success
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }//neuroSettingRedirectPhoneCall

    /**
     * Get if incoming phone calls are redirected to connected NEURO devices.
     *
     * @param callBack is the callback for this command.
     * Callback result code: 0 - success.
     */
    public void neuroGetSettingRedirectPhoneCall(NeuroCallbackValue callBack) {//never change

        try {
            //set callBack map parameters - enabled, res code
            HashMap<String, Object> map = new HashMap<>();
            // Reads the stored flag, so it reflects neuroSettingRedirectPhoneCall even after a
            // restart.
            map.put("enabled", NeurosdkUtils.isRedirectPhoneCallEnabled(mainContext));
            map.put("resultCode", 0);//IMPORTANT - never change
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }//neuroGetSettingRedirectPhoneCall

    /**
     * Set if incoming SMS must be redirected to connected NEURO devices.
     *
     * @param isEnable if sms must be redirected to NEURO devices.
     * @param callBack is the callback for this command.
     * Callback result code: 0 - success.
     */
    public void neuroSettingRedirectSms(boolean isEnable, NeuroCallbackValue callBack) {//never change
        // Same save-then-reevaluate order as the phone-call setter, so the receiver remains while
        // any redirect is on.
        NeurosdkUtils.setRedirectSmsEnabled(mainContext, isEnable);
        if (NeurosdkUtils.isRedirectPhoneCallEnabled(mainContext)
                || NeurosdkUtils.isRedirectSmsEnabled(mainContext)
                || NeurosdkUtils.isRedirectNotificationsEnabled(mainContext)) {
            registerReceiverPhone();

        } else {
            unregisterReceiverPhone();
        }
        try {
            callBackInvoke(callBack, 0);//0 - dev success
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }//neuroSettingRedirectSms

    /**
     * Get if incoming sms are redirected to connected NEURO devices.
     *
     * @param callBack is the callback for this command.
     * Callback result code: 0 - success.
     */
    public void neuroGetSettingRedirectSms(NeuroCallbackValue callBack) {//never change
        try {
            //always success
            HashMap<String, Object> map = new HashMap<>();
            // Reports the stored SMS flag with resultCode 0.
            map.put("enabled", NeurosdkUtils.isRedirectSmsEnabled(mainContext));
            map.put("resultCode", 0);//IMPORTANT - never change
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }//neuroGetSettingRedirectSms

    /**
     * Set if notifications must be redirected to connected NEURO devices.
     *
     * @param isEnable if notifications must be redirected to NEURO devices.
     * @param callBack is the callback for this command.
     * Callback result code: 0 - success.
     */
    public void neuroSettingRedirectNotifications(boolean isEnable, NeuroCallbackValue callBack) {//never change
        // Same pattern for notifications. registerReceiverPhone also toggles the notification
        // listener service.
        NeurosdkUtils.setRedirectNotificationsEnabled(mainContext, isEnable);
        if (NeurosdkUtils.isRedirectPhoneCallEnabled(mainContext)
                || NeurosdkUtils.isRedirectSmsEnabled(mainContext)
                || NeurosdkUtils.isRedirectNotificationsEnabled(mainContext)) {
            registerReceiverPhone();

        } else {
            unregisterReceiverPhone();
        }
        try {
            callBackInvoke(callBack, 0);//0 - dev success
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }//neuroSettingRedirectNotifications

    /**
     * Get if notifications are redirected to connected NEURO devices.
     *
     * @param callBack is the callback for this command.
     * Callback result code: 0 - success.
     */
    public void neuroGetSettingRedirectNotifications(NeuroCallbackValue callBack) {//never change

        try {
            //set callBack map parameters - enabled, res code
            HashMap<String, Object> map = new HashMap<>();
            // Reports the stored notification flag with resultCode 0.
            map.put("enabled", NeurosdkUtils.isRedirectNotificationsEnabled(mainContext));
            map.put("resultCode", 0);//IMPORTANT - never change
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }//neuroGetSettingRedirectNotifications

    public void neuroSettingAutoConnect(boolean isEnable, String deviceMAC, NeuroCallbackValue callBack) {//never change for now
        // Only enabling needs a MAC; enabling with a null MAC answers 1. Disabling accepts null
        // and stores an empty string instead.
        if (isEnable) {
            if( deviceMAC == null ) {
                try {
                    callBackInvoke(callBack, 1);//1 - null id
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }
        }

        // Both values are handed to the client, and neuroGetSettingAutoConnect reads them back
        // from it.
        NBLEClient.getInstance().setAutoConnection(isEnable);
        NBLEClient.getInstance().setAutoConnectionDeviceMAC(deviceMAC == null ? "" : deviceMAC);

        try {
            callBackInvoke(callBack, 0);//dev is autoconnect - not id
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }//neuroSettingAutoConnect

    public void neuroGetSettingAutoConnect(NeuroCallbackValue callBack) {//never change for now
        try {
            //set callBack map parameters - enabled, mac, res code
            HashMap<String, Object> map = new HashMap<>();
            // "mac" is whatever the client holds, which can be the empty string stored when
            // auto-connect was disabled with a null MAC.
            map.put("enabled", NBLEClient.getInstance().isAutoConnection());
            map.put("mac", NBLEClient.getInstance().getAutoConnectionDeviceMAC());
            map.put("resultCode", 0);//IMPORTANT - never change
            callBackInvoke(callBack, map);//dev is autoconnect - not id
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }//neuroGetSettingAutoConnect

    /**
     * Same guard as the other device commands.
     */
    public void neuroGetHistory(NeuroCallbackValue callBack) {//never change - for now no need to get data
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);//1 - dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);//1 -dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The history request is fired without waiting. The callback's 0 only confirms the
            // request was sent.
            return;
        }

        //for now no need to get data
        NBLEClient.getInstance().getSavedHistory();
        try {
            callBackInvoke(callBack, 0);//0 - dev success
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }//neuroGetHistory

    public void neuroDeleteHistory(NeuroCallbackValue callBack) {//never change
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);//1 - dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);//1 -dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // Deletion runs synchronously from this method's view and is not confirmed by the device
        // before the callback answers 0.
        NBLEClient.getInstance().deleteHistory();
        try {
            callBackInvoke(callBack, 0);//0 - dev success
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }//neuroDeleteHistory

    public void neuroSettingHandWear(boolean isLeftWear, NeuroCallbackValue callBack) {//never change for now
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);//1 - dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);//1 -dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // isLeftWear goes straight to the client, and the reply is 0 without a device
        // confirmation.
        NBLEClient.getInstance().settingHandWear(isLeftWear);
        try {
            callBackInvoke(callBack, 0);//0 - dev success
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }//neuroSettingHandWear

    public void neuroEcgMeasureStart(NeuroCallbackValue callBack) {//never change
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);//1 - dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);//1 -dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // The stored ECG duration is pushed to the client before each start, so a value saved by
        // neuroSettingEcgTimeLongMin applies even in a new session.
        NBLEClient.getInstance().setEcgDataTimeLongMin(NeurosdkUtils.getEcgTimeLongMin(mainContext));
        // Streaming starts in the helper, and samples arrive through its listener as ON_ECG
        // events.
        neurosdkEcg.startEcgOnline();

        try {
            callBackInvoke(callBack, 0);//0 - dev success
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }//neuroEcgMeasureStart

    public void neuroEcgMeasureStop(NeuroCallbackValue callBack) {//never change
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);//1 - dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);//1 -dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        //!!! no callBack
        NBLEClient.getInstance().ecgMeasureStop(new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int sourceApi, Object data) {
                // The helper stops only after the device answers. This triggers the ON_ECG_STOPPED
                // event, whereas the callback below answers 0 at once.
                neurosdkEcg.stopEcgOnline();
            }
        });

        try {
            callBackInvoke(callBack, 0);//0 - dev success
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }//neuroEcgMeasureStop

    public void neuroSettingEcgMeasureOnline(int freqOnline, int periodMs, NeuroCallbackValue callBack) {//never change
        // The reply echoes getFreqOnline and getPeriodMs, so the caller sees the values the helper
        // holds after setSettings rather than the raw arguments.
        neurosdkEcg.setSettings(freqOnline, periodMs);

        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("setFreq", neurosdkEcg.getFreqOnline());
            map.put("setPeriodMs", neurosdkEcg.getPeriodMs());
            map.put("resultCode", 0);//IMPORTANT - never change
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }//neuroSettingEcgMeasureOnline

    public void neuroSettingEcgTimeLongMin(int timeLongMin, NeuroCallbackValue callBack) {

        // Raised to at least 2 minutes; for example, 1 becomes 2. There is no upper limit. The
        // clamped value is stored, sent to the client and echoed as timeMin.
        if( timeLongMin < 2 ) {
            timeLongMin = 2;
        }

        NeurosdkUtils.setEcgTimeLongMin(mainContext, timeLongMin);

        //set this for device
        NBLEClient.getInstance().setEcgDataTimeLongMin(timeLongMin);

        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("timeMin", timeLongMin);
            map.put("resultCode", 0);//IMPORTANT - never change
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }//neuroSettingEcgTimeLongMin

    public void neuroGetSettingEcgTimeLongMin(NeuroCallbackValue callBack) {//never change

        try { //success

            HashMap<String, Object> map = new HashMap<>();
            // Reads the stored value, which is the same one neuroEcgMeasureStart pushes to the
            // client.
            map.put("timeMin", NeurosdkUtils.getEcgTimeLongMin(mainContext));
            map.put("resultCode", 0);//IMPORTANT - never change
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }//neuroGetSettingEcgTimeLongMin

    public void neuroSettingDataLoad(int packSize, NeuroCallbackValue callBack) {//never change
        // Clamped to the range 1 to 5000; for example, 0 becomes 1 and 9000 becomes 5000. The
        // result is stored, pushed to the client and echoed as pack_size.
        if (packSize < 1) {
            packSize = 1;
        }
        if (packSize > 5000) {
            packSize = 5000;
        }

        NeurosdkUtils.setDataLoadPackSize(mainContext, packSize);

        //set this for device
        NBLEClient.getInstance().setDataLoadSettings(packSize);

        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("pack_size", packSize);
            map.put("resultCode", 0);//IMPORTANT - never change
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }//neuroSettingDataLoad

    public void neuroDataLoadStop(NeuroCallbackValue callBack) {//never change
        // The helper stops before the device command, so no further onDataLoad events are
        // forwarded while the stop is pending. The device's reply code becomes resultCode.
        neurosdkDataLoad.stopDataLoad();

        NBLEClient.getInstance().dataLoadStop(new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int sourceApi, Object data) {
                try {
                    callBackInvoke(callBack, sourceApi);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }//neuroDataLoadStop

    /**
     * Pushes the stored pack size before every start, then lets the helper drive the load. The
     * helper answers the callback through invokeCallback.
     */
    public void neuroDataLoadStart(int type, NeuroCallbackValue callBack) {
        //set this for device
        NBLEClient.getInstance().setDataLoadSettings(NeurosdkUtils.getDataLoadPackSize(mainContext));
        neurosdkDataLoad.startDataLoad(type, callBack);
    }

    public void neuroDataLoadProbe(int type, NeuroCallbackValue callBack) {//never change
        // The device reply must be an Integer count. resultCode is 0 whatever sourceApi says.
        NBLEClient.getInstance().dataLoadProbe(type, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int sourceApi, Object data) {

                try {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("type", type);
                    map.put("cnt", (Integer) data);
                    map.put("resultCode", 0);//IMPORTANT - never change
                    callBackInvoke(callBack, map);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }//neuroDataLoadProbe

    public void neuroDataLoadComplete(int type, NeuroCallbackValue callBack) {//never change
        // Unlike probe, this forwards the device's sourceApi as resultCode, along with the type.
        NBLEClient.getInstance().dataLoadComplete(type, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int sourceApi, Object data) {

                try {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("type", type);
                    map.put("resultCode", sourceApi);//IMPORTANT - never change
                    callBackInvoke(callBack, map);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }//neuroDataLoadComplete

    /**
     * Same guard as the other device commands.
     */
    public void neuroMeasureSync(NeuroCallbackValue callBack) {//never change for now
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);//1 - dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);//1 -dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        //for now no need for data
        //!!! no callBack
        NBLEClient.getInstance().getDataHistory(new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int sourceApi, Object data) {

            }
        });

        //0 success - IGNORED
        try {
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }//neuroMeasureSync

    /// Sending command to device to show text message on screen.
    ///
    /// @param messageType - message type.
    /// @param title - message title.
    /// @param message - message body.
    ///
    /// Result code is passed to callBack.
    public void neuroSendMessageToDevice(int messageType, String title, String message, NeuroCallbackValue callBack) {//never change for now
        // Title and message are sent unchanged to the client, and the device's reply code is
        // forwarded.
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);//1 - dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);//1 -dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        NBLEClient.getInstance().sendMessageToDevice(messageType, title, message, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int sourceApi, Object data) {
                try {
                    callBackInvoke(callBack, sourceApi);//0 - dev success
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }//neuroSendMessageToDevice

    /// Send to NEURO device today weather.
    ///
    /// @param lowTemp - issued today weather low temperature.
    /// @param highTemp - issued today weather high temperature.
    /// @param curTemp - issued today weather average temperature.
    /// @param weatherType - weather type.
    ///
    /// Result code is passed to callBack.
    public void neuroSendTodayWeather(String lowTemp, String highTemp, String curTemp, int weatherType, NeuroCallbackValue callBack) {//never change for now
        // Temperatures travel as strings and are not parsed or checked here.
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);//1 - dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);//1 -dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        NBLEClient.getInstance().sendTodayWeather(lowTemp, highTemp, curTemp, weatherType, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int sourceApi, Object data) {
                try {
                    callBackInvoke(callBack, sourceApi);//0 - dev success
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }//neuroSendTodayWeather

    /// Send to NEURO device tomorrow weather.
    ///
    /// @param lowTemp - issued tomorrow weather low temperature.
    /// @param highTemp - issued tomorrow weather high temperature.
    /// @param curTemp - issued tomorrow weather average temperature.
    /// @param weatherType - weather type.
    ///
    /// Result code is passed to callBack.
    public void neuroSendTomorrowWeather(String lowTemp, String highTemp, String curTemp, int weatherType, NeuroCallbackValue callBack) {//never change for now
        // Same flow as today's weather, using the tomorrow command.
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);//1 - dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);//1 -dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        NBLEClient.getInstance().sendTomorrowWeather(lowTemp, highTemp, curTemp, weatherType, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int sourceApi, Object data) {
                try {
                    callBackInvoke(callBack, sourceApi);//0 - dev success
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }//neuroSendTomorrowWeather

    /**
     * Systolic and diastolic values go to the device unchecked, and its reply code is forwarded.
     */
    public void neuroSendBPMCalibration(int valueSys, int valueDia, NeuroCallbackValue callBack) {//never change for now
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);//1 - dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);//1 -dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        NBLEClient.getInstance().sendBPMCalibration(valueSys, valueDia, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int sourceApi, Object data) {
                try {
                    callBackInvoke(callBack, sourceApi);//0 - dev success
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }//neuroSendBPMCalibration

    /**
     * Sending command to device to update blood sugar and HbA1C indexes.
     *
     * @param value    - blood sugar value.
     * @param callBack is the callback for this command.
     * Result code is passed to callBack.
     */
    public void neuroSendBloodSugarCalibration(float value, int typeSugarCalibration, NeuroCallbackValue callBack) {//never change for now
        // value and typeSugarCalibration go to the client unchanged.
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);//1 - dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);//1 -dev null
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        NBLEClient.getInstance().sendBloodSugarCalibration(value, typeSugarCalibration, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int sourceApi, Object data) {
                try {
                    callBackInvoke(callBack, sourceApi);//0 - dev success
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }//neuroSendBloodSugarCalibration

    /**
     * Chooses which version list onFwareVersionList reports. It is set by neuroSetFwareSource
     * before the folder scan.
     */
    private boolean fwareDeviceIdAll = false;

    public void neuroSetFwareSource(String sourcePath, boolean deviceIdAll, NeuroCallbackValue callBack) {//never change
        // This method alone checks mainContext for null and answers 1 before touching permissions.
        if (mainContext == null) {
            Log.d("SDK", "neuroSetFwareSource failed, mainContext is null");

            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return;
        }

        //check permissions here
        try {
            // Firmware files need storage access. A nonzero code triggers the read/write group
            // request and answers 1, so the caller must call again after the user grants access.
            int code = NeurosdkPermissions.checkPermissionsForFware(mainContext, appContext.getCurrentActivity());
            Log.d("SDK", "NeurosdkPermissions.checkPermissionsForFware: code = " + code);

            if (code != 0) {
                NeurosdkPermissions.requestGroupPermissionsEnabled(NeurosdkPermissions.TYPE_READ_WRITE_EXTERNAL, mainContext, appContext.getCurrentActivity());

                try {
                    callBackInvoke(callBack, 1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }

            // When hasErrorAppFile reports a problem, the callback first receives 1. JavaScript
            // then also receives a FWARE_ERROR event with the folder access code.
            if (NeurosdkPermissions.hasErrorAppFile()) {
                try {
                    callBackInvoke(callBack, 1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The callback gets 1 first, then JS also gets FWARE_ERROR with the folder access code.
                onFwareError(NeurosdkConsts.CODE_FWARE_ERROR_FOLDER_ACCESS);
                return;
            }

            // Stored before the folder scan so that onFwareVersionList picks the matching list
            // when the OTA_UPDATE_FOLDER broadcast reaches receiverUi.
            fwareDeviceIdAll = deviceIdAll;

            NBLEClient.getInstance().setFwareSource(sourcePath);

            // Folder results are handled later in onUpdateFolder. Code 0 leads to a FWARE_VERSIONS
            // event, and the error codes listed there lead to FWARE_ERROR.
            NBLEClient.getInstance().updateFwareFolder();

            try {
                callBackInvoke(callBack, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }//neuroSetFwareSource

    /**
     * Start OTA update.
     *
     * @param version  is the version string.
     * @param deviceId is the device id.
     * @param callBack is the callback for this command.
     */
    public void neuroStartFwareUpdate(String version, int deviceId, NeuroCallbackValue callBack) {
        // A null version is rejected together with missing BLE support, answering 1.
        if (!NBLEClient.isBLESupported() || version == null) {
            try {
                callBackInvoke(callBack, 1);//1
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);//1
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // Answers 0 before the update starts. Progress and failure arrive through OTA_UPDATE_FWARE
        // broadcasts as FWARE_STEP and FWARE_ERROR events.
        try {
            callBackInvoke(callBack, 0);//0
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        NBLEClient.getInstance().startFwareVersion(version, deviceId);
    }//neuroStartFwareUpdate

    public void onUpdateFolder(int code) {//never change
        // 0 publishes the version list. Codes 1, 2, 3, 4, 7 and 10 become FWARE_ERROR carrying
        // that code; for example, 3 sends error 3. Any other code is ignored.
        switch (code) {
            case 0://success
                onFwareVersionList();
                break;

            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 10:
                onFwareError(code);
                break;

            default:
                break;
        }
    }//onUpdateFolder

    public void onUpdateFware(int code, int percent) {//never change
        // Codes 4 to 10 are errors. Codes 11 to 15 become steps counted from 0; for example, code
        // 13 with percent 40 sends FWARE_STEP with step 2 and percent 40. Anything else is
        // ignored.
        switch (code) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                onFwareError(code);
                break;

            //update steps, reported from 0
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                onFwareStep(code - 11, percent);
                break;

            default:
                break;
        }
    }//onUpdateFware

    private void onFwareVersionList() {

        Map<String, Object> params = new HashMap<>();
        params.put("state", "FWARE_VERSIONS");
        // Picks either the client's full version list or its filtered list, depending on the
        // deviceIdAll flag given to neuroSetFwareSource, and sends it as JSON.
        if (fwareDeviceIdAll) {
            params.put("list", SdkJsonData.convertVersionListToJson(NBLEClient.getInstance().getFwareVersionListAll()));
        } else {
            params.put("list", SdkJsonData.convertVersionListToJson(NBLEClient.getInstance().getFwareVersionList()));
        }
        sendEvent("neuroSdkEvent", params);

    }//onFwareVersionList

    private void onFwareError(int error) {

        Map<String, Object> params = new HashMap<>();
        // The error number is forwarded unchanged, whether it came from the folder scan, the
        // update, or the folder-access check in neuroSetFwareSource.
        params.put("state", "FWARE_ERROR");
        params.put("error", error);
        sendEvent("neuroSdkEvent", params);

    }//onFwareError

    private void onFwareStep(int step, int percent) {

        // step is already zero-based, having been converted from the update code in onUpdateFware.
        Map<String, Object> params = new HashMap<>();//never change
        params.put("state", "FWARE_STEP");
        params.put("step", step);
        params.put("percent", percent);
        sendEvent("neuroSdkEvent", params);
    }//onFwareStep

    /**
     * Enabling fware battery check
     *
     * @param flag              if fware battery check is enabled.
     * @param lowBatteryTldPrcn Battery low threshold percentage, limited to 0..90
     * @param callBack          is the callback for this command.
     */
    public void neuroSettingFwareBatteryCheckEnabled(boolean flag, int lowBatteryTldPrcn, NeuroCallbackValue callBack) {//never change

        // The enabled flag is stored even though the threshold is clamped separately afterwards.
        FwareSettings.getInstance().setBatteryCheckEnabled(flag);

        // Clamped to 0 to 90 percent; for example, -5 becomes 0 and 95 becomes 90. The reply reads
        // the value back from FwareSettings.
        if (lowBatteryTldPrcn < 0) {
            lowBatteryTldPrcn = 0;
        } else if (lowBatteryTldPrcn > 90) {
            lowBatteryTldPrcn = 90;
        }
        FwareSettings.getInstance().setLowBatteryThreshold(lowBatteryTldPrcn);

        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("lowBatteryThreshold", FwareSettings.getInstance().getLowBatteryThreshold());
            map.put("resultCode", 0);//IMPORTANT - never change
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }//neuroSettingFwareBatteryCheckEnabled

    public void neuroGetSettingFwareBatteryCheckEnabled(NeuroCallbackValue callBack) {//never change

        try {
            HashMap<String, Object> map = new HashMap<>();
            // Both values are read from FwareSettings, as stored by the setter above.
            map.put("enabled", FwareSettings.getInstance().isBatteryCheckEnabled());
            map.put("lowBatteryThreshold", FwareSettings.getInstance().getLowBatteryThreshold());
            map.put("resultCode", 0);//IMPORTANT - never change
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }//neuroGetSettingFwareBatteryCheckEnabled

    /**
     * Enabling fware version check
     *
     * @param flag     if fware version check is enabled.
     */
    public void neuroSettingFwareVersionCheckEnabled(boolean flag, NeuroCallbackValue callBack) {//never change

        // Always answers 0, since the setting is just stored.
        FwareSettings.getInstance().setVersionCheckEnabled(flag);

        try {
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }//neuroSettingFwareVersionCheckEnabled

    public void neuroGetSettingFwareVersionCheckEnabled(NeuroCallbackValue callBack) {//never change

        try {
            HashMap<String, Object> map = new HashMap<>();
            // Reports the stored flag with resultCode 0.
            map.put("enabled", FwareSettings.getInstance().isVersionCheckEnabled());
            map.put("resultCode", 0);//IMPORTANT - never change
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }//neuroGetSettingFwareVersionCheckEnabled

    // ==== end SDK APP COMMANDS ======================================================

    // ========== start app listeners ================================================

    //never change from now
    private void sendSdkStateChangeEvent(String state) {

        // Every plain state change is logged before it is forwarded, so the SDK log records the
        // sequence of search and connection states.
        EvsarioLog.log("NeurosdkModule: sendSdkStateChangeEvent " + state);

        Map<String, Object> params = new HashMap<>();
        params.put("state", state);
        sendEvent("neuroSdkEvent", params);
    }//sendSdkStateChangeEvent

    private void onFoundDevice(String state, BLEDeviceItem dev) {

        Map<String, Object> params = new HashMap<>();
        params.put("state", state);
        // Each found device event carries the full list of devices found so far from the search
        // helper, not just the new one.
        params.put("device", dev.getDeviceMAC());
        params.put("devname", dev.getDeviceName());
        params.put("rssi", dev.getDeviceRssi());
        params.put("list", NeurosdkBLESearch.getInstance().getDeviceItemArrayListString());

        sendEvent("neuroSdkEvent", params);
    }//onFoundDevice

    /**
     * A single receiver handles every action registered in registerReceiverUi. Each branch returns
     * once it has handled its action, and an unknown action falls through with no effect.
     */
    private BroadcastReceiver receiverUi = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Intents or actions that are null are ignored instead of throwing.
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(NeurosdkBLESearch.BLE_SEARCH_ON_START_SEARCH)) {
                sendSdkStateChangeEvent("ON_START_SEARCH");
                return;
            }
            if (action.equals(NeurosdkBLESearch.BLE_SEARCH_ON_STOP_SEARCH)) {
                sendSdkStateChangeEvent("ON_STOP_SEARCH");
                return;
            }

            //gat
            if (action.equals(NeurosdkBLESearch.BLE_SEARCH_ON_ERROR_GAT)) {
                sendSdkStateChangeEvent("ON_ERROR_GAT");
                return;
            }
            if (action.equals(NeurosdkBLESearch.BLE_SEARCH_ON_START_GAT)) {
                sendSdkStateChangeEvent("ON_START_GAT");
                return;
            }
            //auto
            if (action.equals(NeurosdkBLESearch.BLE_SEARCH_ON_ERROR_AUTO)) {
                sendSdkStateChangeEvent("ON_ERROR_AUTO");
                return;
            }

            if (action.equals(NeurosdkBLESearch.BLE_SEARCH_ON_FOUND)) {
                BLEDeviceItem devItem = null;
                try {
                    // A missing or unreadable device extra leaves devItem null, so the broadcast
                    // is ignored.
                    devItem = intent.getParcelableExtra(NeurosdkBLESearch.EXTRA_DEVICE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (devItem == null) {
                    return;
                }

                onFoundDevice("ON_FOUND", devItem);
                return;
            }
            if (action.equals(NeurosdkBLESearch.BLE_SEARCH_ON_CONNECTED)) {
                sendSdkStateChangeEvent("ON_CONNECTED");
                return;
            }
            if (action.equals(NeurosdkBLESearch.BLE_SEARCH_ON_DISCONNECTED)) {
                // The disconnect is reported first. Then any find-phone vibration is stopped,
                // because the device that started it is gone.
                sendSdkStateChangeEvent("ON_DISCONNECTED");

                if( isVibrationEnable ) {
                    cancelVibration();
                }

                // A search that was waiting for this disconnect starts now. The flag is reset so
                // the next disconnect does not start another search.
                if (isWaitingToStartSearch) {

                    isWaitingToStartSearch = false;//reset for connect
                    mySendBroadcast(NeurosdkBLESearch.BLE_SEARCH_START);
                }

                return;
            }
            if (action.equals(REPEAT_PERMISSIONS_REQUEST)) {

                // The first pass of a round answers the stored callback. Later passes, sent after
                // each permission or settings result, use the event branch below.
                if (callbackOnPermissionsRequest != null) {
                    onRequestPermissionsFirst();
                    return;
                }

                //else
                int res = 1;
                // res starts at 1, so a failing check counts as still pending and no end event is
                // sent.
                try {
                    if( isOnPermissionsRequestAll ) {
                        res = NeurosdkPermissions.checkGeneralPermissions(mainContext, appContext.getCurrentActivity());
                    } else {//onRequestPermissionsGroupRepeat
                        res = NeurosdkPermissions.requestGroupPermissionsEnabled( groupPermissions,  mainContext, appContext.getCurrentActivity());
                    }
                }catch (Exception ex) {
                    ex.printStackTrace();
                }

                // 1 means another permission dialog is still expected. Its result sends this
                // broadcast again, so nothing is reported yet.
                if( res == 1 ) {//one more request should be done.
                    //sending nothing for now.
                    return;
                }

                //all permissions checked

                //event to js
                if( isOnPermissionsRequestAll ) {
                    // For a general round Bluetooth is checked before the end event. Both the
                    // supported and the not-supported outcomes clear isOnPermissionsRequest and
                    // send the same end event.
                    int code = NeurosdkPermissions.checkBLEEnabled(mainContext, appContext.getCurrentActivity());
                    //0 is success (enabled)
                    if (code == 0) {//enabled

                    } else if ( code == NeurosdkFailedCodes.BLE_IS_NOT_SUPPORTED) {
                        //no matter which permissions was requested - we send onRequestEnd event
                        isOnPermissionsRequest = false;
                        sendSdkStatePermissionsChangeEvent();
                        return;
                    }
                }

                //no matter which permissions was requested - we send onRequestEnd event
                isOnPermissionsRequest = false;
                sendSdkStatePermissionsChangeEvent();
                return;
            }
            if (action.equals(REPEAT_BLE_SEARCH_REQUEST)) {
                // Sent from the location and Bluetooth permission results once access is granted,
                // so the search continues without a new call from JavaScript.
                startSearchAgainOnEvent();
                return;
            }
            if( action.equals(SET_SERVICE_MODE) ) {
                // Runs the service-mode switch requested by neuroSetServiceMode and answers its
                // stored callback.
                onSetServiceMode();
                return;
            }
            if( action.equals(OTAFileManager.OTA_UPDATE_FOLDER) ) {//never change
                // A missing code extra defaults to 2, which onUpdateFolder reports as an error.
                onUpdateFolder( intent.getIntExtra("code", 2) );
                return;
            }
            if( action.equals(OTAFileManager.OTA_UPDATE_FWARE) ) {
                // A missing code defaults to 4, which is an error, and a missing percent defaults
                // to 100.
                onUpdateFware(intent.getIntExtra("code", 4),
                        intent.getIntExtra("percent", 100));

                return;
            }

        }//onReceive
    };
    /**
     * Guards registerReceiverUi and unregisterReceiverUi against double registration and against
     * unregistering a receiver that is not registered.
     */
    private boolean isRegisteredUi = false;
    /**
     * Until registerReceiverUi runs, these hold bare suffixes. They are rebuilt with the package
     * name as prefix, and mySendBroadcast uses the current values, so registration has to come
     * before any self-broadcast.
     */
    private static String REPEAT_PERMISSIONS_REQUEST = ".repeat.permissions.request";
    private static String REPEAT_BLE_SEARCH_REQUEST = ".repeat.ble.request";
    private static String SET_SERVICE_MODE = ".set.service.mode";

    private void registerReceiverUi() {

        if (isRegisteredUi) {
            return;
        }
        isRegisteredUi = true;

        // Reads the package name again, with the default as fallback, so the action names below
        // always have a prefix.
        packageName = mainContext.getPackageName();
        if( packageName == null ) {
            packageName = "com.evsario.app";

        }

        // Prefixing with the package gives each app its own action names for these internal
        // requests.
        REPEAT_PERMISSIONS_REQUEST = packageName + ".repeat.permissions.request";
        REPEAT_BLE_SEARCH_REQUEST = packageName + ".repeat.ble.request";
        SET_SERVICE_MODE = packageName + ".set.service.mode";

        //set ble search receiver again
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE//34
                && mainContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {//34
            // When an app targets Android 14 and runs on it, a context-registered receiver must
            // declare whether it is exported. These actions come only from this app, so the
            // receiver is registered as not exported.
            mainContext.registerReceiver(receiverUi, new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_ERROR_GAT), Context.RECEIVER_NOT_EXPORTED);//ON_ERROR_GAT
            mainContext.registerReceiver(receiverUi, new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_START_GAT), Context.RECEIVER_NOT_EXPORTED);
            mainContext.registerReceiver(receiverUi, new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_ERROR_AUTO), Context.RECEIVER_NOT_EXPORTED);

            //set ble search common receiver
            mainContext.registerReceiver(receiverUi, new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_START_SEARCH), Context.RECEIVER_NOT_EXPORTED);//ON_START_SEARCH
            mainContext.registerReceiver(receiverUi, new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_STOP_SEARCH), Context.RECEIVER_NOT_EXPORTED);
            mainContext.registerReceiver(receiverUi, new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_FOUND), Context.RECEIVER_NOT_EXPORTED);
            mainContext.registerReceiver(receiverUi, new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_CONNECTED), Context.RECEIVER_NOT_EXPORTED);
            mainContext.registerReceiver(receiverUi, new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_DISCONNECTED), Context.RECEIVER_NOT_EXPORTED);

            mainContext.registerReceiver(receiverUi, new IntentFilter(REPEAT_PERMISSIONS_REQUEST), Context.RECEIVER_NOT_EXPORTED);
            mainContext.registerReceiver(receiverUi, new IntentFilter(REPEAT_BLE_SEARCH_REQUEST), Context.RECEIVER_NOT_EXPORTED);
            mainContext.registerReceiver(receiverUi, new IntentFilter(SET_SERVICE_MODE), Context.RECEIVER_NOT_EXPORTED);

            mainContext.registerReceiver(receiverUi, new IntentFilter(OTAFileManager.OTA_UPDATE_FOLDER), Context.RECEIVER_NOT_EXPORTED);
            mainContext.registerReceiver(receiverUi, new IntentFilter(OTAFileManager.OTA_UPDATE_FWARE), Context.RECEIVER_NOT_EXPORTED);

        } else {

            //set ble search receiver again
            ContextCompat.registerReceiver(mainContext, receiverUi, new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_ERROR_GAT), ContextCompat.RECEIVER_NOT_EXPORTED);//ON_ERROR_GAT
            // Below that level ContextCompat applies the not-exported flag wherever the platform
            // supports it, so the same set of actions is registered in both branches.
            ContextCompat.registerReceiver(mainContext, receiverUi, new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_START_GAT), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(mainContext, receiverUi, new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_ERROR_AUTO), ContextCompat.RECEIVER_NOT_EXPORTED);

            //set ble search common receiver
            ContextCompat.registerReceiver(mainContext, receiverUi, new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_START_SEARCH), ContextCompat.RECEIVER_NOT_EXPORTED);//ON_START_SEARCH
            ContextCompat.registerReceiver(mainContext, receiverUi, new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_STOP_SEARCH), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(mainContext, receiverUi, new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_FOUND), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(mainContext, receiverUi, new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_CONNECTED), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(mainContext, receiverUi, new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_DISCONNECTED), ContextCompat.RECEIVER_NOT_EXPORTED);

            ContextCompat.registerReceiver(mainContext, receiverUi, new IntentFilter(REPEAT_PERMISSIONS_REQUEST), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(mainContext, receiverUi, new IntentFilter(REPEAT_BLE_SEARCH_REQUEST), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(mainContext, receiverUi, new IntentFilter(SET_SERVICE_MODE), ContextCompat.RECEIVER_NOT_EXPORTED);

            ContextCompat.registerReceiver(mainContext, receiverUi, new IntentFilter(OTAFileManager.OTA_UPDATE_FOLDER), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(mainContext, receiverUi, new IntentFilter(OTAFileManager.OTA_UPDATE_FWARE), ContextCompat.RECEIVER_NOT_EXPORTED);

        }

    }//registerReceiverUi

    private void unregisterReceiverUi() {
        if (!isRegisteredUi) {
            return;
        }
        isRegisteredUi = false;

        // One unregisterReceiver call removes every filter registered for receiverUi. If the
        // receiver is no longer registered, this call throws.
        mainContext.unregisterReceiver(receiverUi);
    }//unregisterReceiverUi

    // phone
    private boolean isRegisteredPhone = false;
    /**
     * Created with the module and registered only while a redirect flag is on. isRegisteredPhone
     * tracks that state.
     */
    private PhoneReceiver receiverPhone = new PhoneReceiver();

    private void registerReceiverPhone() {

        // Returns early if already registered, so calling it from each redirect setter is
        // harmless.
        if (isRegisteredPhone) {
            return;
        }
        isRegisteredPhone = true;

        //calls
        IntentFilter intentFilter1 = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // Priority 800 orders this receiver relative to other receivers of the same ordered
        // broadcast.
        intentFilter1.setPriority(800);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE//34
                && mainContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {//34
            // Phone state changes are sent by the system, so on the Android 14 target path the
            // receiver has to be exported to receive them.
            mainContext.registerReceiver(receiverPhone, intentFilter1, Context.RECEIVER_EXPORTED);
        } else {
            mainContext.registerReceiver(receiverPhone, intentFilter1);
        }

        // Outgoing call broadcasts also come from the system, so they get the same exported
        // handling and the same priority.
        IntentFilter intentFilter2 = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
        intentFilter2.setPriority(800);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE//34
                && mainContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {//34
            mainContext.registerReceiver(receiverPhone, intentFilter2, Context.RECEIVER_EXPORTED);
        } else {
            mainContext.registerReceiver(receiverPhone, intentFilter2);
        }

        //notifications
        ContextCompat.registerReceiver(mainContext, receiverPhone,
                new IntentFilter(PhoneReceiver.NOTIFICATION_RECEIVED),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        //notifications toggle
        NeurosdkPermissions.toggleNotificationListenerService(mainContext);

    }//registerReceiverPhone

    /**
     * Unregisters only when registered. This lets the redirect setters call it whenever all three
     * flags are off.
     */
    private void unregisterReceiverPhone() {

        if (isRegisteredPhone) {
            isRegisteredPhone = false;
            mainContext.unregisterReceiver(receiverPhone);
        }

    }//unregisterReceiverPhone

    // ========== end app listeners ==================================================

    // ---- start activity result listener ---------------------------------------------------------------------------------------
    // responding to BLE, geo and settings requests

    private boolean myOnActivityResult(int requestCode, int resultCode, Intent data) {

        // Returns true for request codes handled here. The default branch returns false so the
        // host can handle codes this module does not own.
        switch (requestCode) {

            //bluetooth enable request
            case NeurosdkPermissions.MY_PERMISSIONS_REQUEST_BLUETOOTH_ENABLE: {

                // While a permission request is open, the result ends it with an event and search
                // is not resumed.
                if (isOnPermissionsRequest) {
                    // While a permission round is open, the Bluetooth result ends it with an event
                    // and does not restart a search.
                    isOnPermissionsRequest = false;
                    sendSdkStatePermissionsChangeEvent();
                    return true;
                }

                // If no search is pending, nothing more is done.
                if (!isOnSearchRequest) {
                    return true;//wait
                }

                //on search
                //one more check for BLE
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // On a device without an adapter the result is dropped, and no event is sent.
                if (bluetoothAdapter == null) {
                    return true;//wait
                }

                // If Bluetooth is still off, a search error with result 2 and the Bluetooth
                // request code is sent. Otherwise the search is rerun through the same checks.
                if (!bluetoothAdapter.isEnabled()) {
                    sendSdkStateSearchChangeEvent(2, NeurosdkFailedCodes.REQUEST_BLE_ENABLE);//result code 2 (error)
                } else {
                    startSearchAgainOnEvent();
                }

                return true;
            }

            //geo enable request
            case NeurosdkPermissions.MY_PERMISSIONS_REQUEST_LOCATION_SOURCE_SETTINGS: {

                // Same ordering as the Bluetooth result: an open permission round is ended first,
                // and otherwise a pending search is resumed.
                if (isOnPermissionsRequest) {
                    isOnPermissionsRequest = false;
                    sendSdkStatePermissionsChangeEvent();
                    return true;
                }

                if (!isOnSearchRequest) {
                    return true;//wait
                }

                //check for search
                if (NeurosdkPermissions.isGeoEnabled(mainContext)) {
                    // Location is back on, so the search is checked and started again. Otherwise
                    // result 2 is reported with the location settings code.
                    startSearchAgainOnEvent();
                } else {
                    sendSdkStateSearchChangeEvent(2, NeurosdkFailedCodes.REQUEST_LOCATION_SOURCE_SETTINGS);//result code 2 (error)
                }
                return true;
            }

            case NeurosdkPermissions.MY_PERMISSIONS_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION:
            case NeurosdkPermissions.MY_PERMISSIONS_MANAGE_ALL_FILES_ACCESS_PERMISSION: {
                // After a file-access screen, the permission round continues with another repeat
                // broadcast, but only while a round is open.
                if (isOnPermissionsRequest) {
                    mySendBroadcast(REPEAT_PERMISSIONS_REQUEST);
                }
                return true;
            }

            //return from settings screens
            case NeurosdkPermissions.MY_PERMISSIONS_MANAGE_APP_SETTINGS:
            case NeurosdkPermissions.MY_PERMISSIONS_NOTIFICATION_LISTENER_SETTINGS:
            case NeurosdkPermissions.MY_PERMISSIONS_MANAGE_ALL_FILES_ACCESS_PERMISSION_SETTINGS: {
                // These screens only trigger ON_RETURN_FROM_SETTINGS. JavaScript decides what to
                // check next.
                sendSdkStateReturnFromSettings();
                return true;
            }

            default: {
                return false;
            }
        }

    }//myOnActivityResult

    private boolean isDenied(int[] grantResults) {
        // A null or empty result array counts as not denied. Any single PERMISSION_DENIED makes
        // the whole request denied; for example, [GRANTED, DENIED] returns true.
        if (grantResults == null) {
            return false;
        }
        if (grantResults.length == 0) {
            return false;
        }

        //at least one resultCode == PackageManager.PERMISSION_DENIED
        //we means permission has been denied
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }
        return false;
    }

    // responding to permissions request
    private boolean myOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Location, Bluetooth and nearby-device results either restart the search or report a
        // search error. Storage, contacts, phone and service results record the denial and
        // continue an open permission round.
        switch (requestCode) {

            case NeurosdkPermissions.MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION: {
                try {
                    // The current permission state is checked directly, rather than relying on
                    // grantResults, to decide between restarting the search and reporting an
                    // error.
                    boolean isNotAllowed = ContextCompat.checkSelfPermission(mainContext,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;

                    if (isNotAllowed) {

                        // Records whether the dialog itself returned a denial. This is stored
                        // separately from the granted check above, and both end in result 2 with
                        // the request code.
                        NeurosdkPermissions.bPermissionBleAccessCourseLocationDenied = isDenied(grantResults);
                        sendSdkStateSearchChangeEvent(2, NeurosdkFailedCodes.REQUEST_ACCESS_COARSE_LOCATION);//result code 2 (error)

                    } else {
                        mySendBroadcast(REPEAT_BLE_SEARCH_REQUEST);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return true;
            }

            case NeurosdkPermissions.MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                try {
                    boolean isNotAllowed = ContextCompat.checkSelfPermission(mainContext,
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;

                    if (isNotAllowed) {

                        NeurosdkPermissions.bPermissionBleAccessFineLocationDenied = isDenied(grantResults);
                        sendSdkStateSearchChangeEvent(2, NeurosdkFailedCodes.REQUEST_ACCESS_FINE_LOCATION);//result code 2 (error)

                    } else {
                        mySendBroadcast(REPEAT_BLE_SEARCH_REQUEST);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }

            case NeurosdkPermissions.MY_PERMISSIONS_REQUEST_ACCESS_BACKGROUND_LOCATION: {
                try {
                    boolean isNotAllowed = ContextCompat.checkSelfPermission(mainContext,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED;

                    if (isNotAllowed) {

                        NeurosdkPermissions.bPermissionBleAccessBackgroundLocationDenied = isDenied(grantResults);
                        sendSdkStateSearchChangeEvent(2, NeurosdkFailedCodes.REQUEST_ACCESS_BACKGROUND_LOCATION);//result code 2 (error)

                    } else {
                        mySendBroadcast(REPEAT_BLE_SEARCH_REQUEST);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return true;
            }

            case NeurosdkPermissions.MY_PERMISSIONS_REQUEST_BLUETOOTH_CONNECT: {
                try {
                    // Both scan and connect have to be granted. Missing either one reports the
                    // Bluetooth connect error code.
                    boolean isNotAllowed = ContextCompat.checkSelfPermission(mainContext,
                            Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(mainContext,
                            Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED;

                    if (isNotAllowed) {

                        NeurosdkPermissions.bPermissionBleScannedConnectDenied = isDenied(grantResults);
                        sendSdkStateSearchChangeEvent(2, NeurosdkFailedCodes.REQUEST_BLUETOOTH_CONNECT);//result code 2 (error)

                    } else {
                        mySendBroadcast(REPEAT_BLE_SEARCH_REQUEST);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return true;
            }

            case NeurosdkPermissions.MY_PERMISSIONS_REQUEST_NEARBY_DEVICES: {
                try {
                    // The nearby-devices request is judged only by NEARBY_WIFI_DEVICES.
                    boolean isNotAllowed = ContextCompat.checkSelfPermission(mainContext,
                            Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED;

                    if (isNotAllowed) {

                        NeurosdkPermissions.bPermissionBleNearbyDevicesDenied = isDenied(grantResults);
                        sendSdkStateSearchChangeEvent(2, NeurosdkFailedCodes.REQUEST_NEARBY_DEVECIES);//result code 2 (error)

                    } else {
                        mySendBroadcast(REPEAT_BLE_SEARCH_REQUEST);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return true;
            }

            case NeurosdkPermissions.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // The denial is recorded even when no round is open. The repeat broadcast then
                // lets receiverUi decide whether to ask again or end the round.
                NeurosdkPermissions.bPermissionWriteExternalDenied = isDenied(grantResults);

                if (isOnPermissionsRequest) {
                    mySendBroadcast(REPEAT_PERMISSIONS_REQUEST);
                }
                return true;
            }

            case NeurosdkPermissions.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                NeurosdkPermissions.bPermissionReadExternalDenied = isDenied(grantResults);

                if (isOnPermissionsRequest) {
                    mySendBroadcast(REPEAT_PERMISSIONS_REQUEST);
                }
                return true;
            }

            case NeurosdkPermissions.MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                NeurosdkPermissions.bPermissionReadContactsDenied = isDenied(grantResults);

                if (isOnPermissionsRequest) {
                    mySendBroadcast(REPEAT_PERMISSIONS_REQUEST);
                }
                return true;
            }

            case NeurosdkPermissions.MY_PERMISSIONS_REQUEST_FOREGROUND_SERVICE: {
                NeurosdkPermissions.bPermissionForegroundServiceDenied = isDenied(grantResults);

                if (isOnPermissionsRequest) {
                    mySendBroadcast(REPEAT_PERMISSIONS_REQUEST);
                }
                return true;
            }

            case NeurosdkPermissions.MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                NeurosdkPermissions.bPermissionPhoneStateDenied = isDenied(grantResults);

                if (isOnPermissionsRequest) {
                    mySendBroadcast(REPEAT_PERMISSIONS_REQUEST);
                }
                return true;
            }

            case NeurosdkPermissions.MY_PERMISSIONS_REQUEST_WRITE_CONTACTS: {
                NeurosdkPermissions.bPermissionWriteContactsDenied = isDenied(grantResults);

                if (isOnPermissionsRequest) {
                    mySendBroadcast(REPEAT_PERMISSIONS_REQUEST);
                }
                return true;
            }

            case NeurosdkPermissions.MY_PERMISSIONS_REQUEST_READ_CALL_LOG: {
                NeurosdkPermissions.bPermissionCallLogDenied = isDenied(grantResults);

                if (isOnPermissionsRequest) {
                    mySendBroadcast(REPEAT_PERMISSIONS_REQUEST);
                }
                return true;
            }

            // Unknown request codes are logged and still return true.
            default: {
                Log.d(TAG, "Internal error - wrong request code ");
                return true;
            }
        }

    }//myOnRequestPermissionsResult

}//NeurosdkModule
