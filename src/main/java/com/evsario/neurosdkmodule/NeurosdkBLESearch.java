/*
 * Drives Bluetooth LE scanning and connecting through the NBLEClient singleton, steered entirely
 * by broadcasts limited to the app's own package. The constructor builds every action name by
 * prefixing the package name, then registers one non-exported receiver for start, stop, reset,
 * connect, disconnect and the client's auto-search message. The receiver dispatches each command
 * to scanning, list reset or connect logic. Scan results are merged into a list keyed by MAC, and
 * each result, scan state and connect outcome goes back out as another broadcast. createInstance
 * must run before getInstance or any use of the static action names.
 */
package com.evsario.neurosdkmodule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.neurotechnologyllc.neurosdk.NBLEClient;
import com.neurotechnologyllc.neurosdk.NeuroBLEConnectResponse;
import com.neurotechnologyllc.neurosdk.NeuroBLEScanResponse;
import com.neurotechnologyllc.neurosdk.NeuroScanDeviceBean;
import com.neurotechnologyllc.neurosdk.ble.BLEDeviceItem;
import com.neurotechnologyllc.neurosdk.evsario.EvsarioLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class NeurosdkBLESearch {

    /**
     * Set on the first createInstance call; nothing here clears it.
     */
    private static NeurosdkBLESearch INSTANCE = null;
    private Context context;
    /**
     * Replaced in the constructor. Serves as the action-name prefix and as the target package of
     * every outgoing intent, so broadcasts stay inside the app.
     */
    private String packageName = "com.evsario.app";

    /** Private constructor; use {@link #createInstance(Context)} instead. */
    private NeurosdkBLESearch(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
        // A null package name falls back to a fixed name, so the prefixes below are never built
        // from null.
        if (this.packageName == null) {
            this.packageName = "com.evsario.com";
        }
        // These fields are static, so this rewrite is seen everywhere; e.g. package "com.example"
        // turns ".ble_search.start" into "com.example.ble_search.start". Code reading them before
        // the instance exists gets only the bare suffix.
        BLE_SEARCH_START = packageName + ".ble_search.start";
        BLE_SEARCH_STOP = packageName + ".ble_search.stop";
        BLE_SEARCH_RESET = packageName + ".ble_search.reset";
        BLE_SEARCH_CONNECT = packageName + ".ble_search.connect";
        BLE_SEARCH_DISCONNECT = packageName + ".ble_search.disconnect";
        BLE_SEARCH_ON_START_SEARCH = packageName + ".ble_search.onstartsearch";
        BLE_SEARCH_ON_STOP_SEARCH = packageName + ".ble_search.onstop";
        BLE_SEARCH_ON_ERROR_AUTO = packageName + ".ble_search.onerrorauto";
        BLE_SEARCH_ON_FOUND = packageName + ".ble_search.onfound";
        BLE_SEARCH_ON_START_GAT = packageName + ".ble_search.onstartgat";
        BLE_SEARCH_ON_CONNECTED = packageName + ".ble_search.connected";
        BLE_SEARCH_ON_DISCONNECTED = packageName + ".ble_search.disconnected";
        BLE_SEARCH_ON_ERROR_GAT = packageName + ".ble_search.onerrorgat";
        ACTION_USER_DATA_CHANGE = packageName + ".user_data.change";
        try {
            // On API 33+ the platform call takes the export flag directly; older versions go
            // through ContextCompat. The same receiver object is registered once per action, six
            // filters in all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this.receiver, new IntentFilter(BLE_SEARCH_START), Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(this.receiver, new IntentFilter(BLE_SEARCH_STOP), Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(this.receiver, new IntentFilter(BLE_SEARCH_RESET), Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(this.receiver, new IntentFilter(BLE_SEARCH_CONNECT), Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(this.receiver, new IntentFilter(BLE_SEARCH_DISCONNECT), Context.RECEIVER_NOT_EXPORTED);
                context.registerReceiver(this.receiver, new IntentFilter(NBLEClient.getInstance().MESSAGE_AUTO_SEARCH), Context.RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(context, this.receiver, new IntentFilter(BLE_SEARCH_START), ContextCompat.RECEIVER_NOT_EXPORTED);
                ContextCompat.registerReceiver(context, this.receiver, new IntentFilter(BLE_SEARCH_STOP), ContextCompat.RECEIVER_NOT_EXPORTED);
                ContextCompat.registerReceiver(context, this.receiver, new IntentFilter(BLE_SEARCH_RESET), ContextCompat.RECEIVER_NOT_EXPORTED);
                ContextCompat.registerReceiver(context, this.receiver, new IntentFilter(BLE_SEARCH_CONNECT), ContextCompat.RECEIVER_NOT_EXPORTED);
                ContextCompat.registerReceiver(context, this.receiver, new IntentFilter(BLE_SEARCH_DISCONNECT), ContextCompat.RECEIVER_NOT_EXPORTED);
                ContextCompat.registerReceiver(context, this.receiver, new IntentFilter(NBLEClient.getInstance().MESSAGE_AUTO_SEARCH), ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Creates Singleton of the bridge.
     *
     * @param mContext context of the app
     * @return created instance
     */
    public static NeurosdkBLESearch createInstance(Context mContext) {
        // Only the first call's context is kept; contexts passed on later calls are ignored.
        if (INSTANCE == null) {
            INSTANCE = new NeurosdkBLESearch(mContext);
        }
        return INSTANCE; // always returns single instance
    }

    /**
     * Returns Singleton bridge's instance.
     * If there isn't any at the moment, {@link RuntimeException} is thrown.
     *
     * @return Singleton bridge's instance
     */
    public static NeurosdkBLESearch getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException(String.format("Instance of %1$s isn't created yet! Use createInstance() method first!",
                    NeurosdkBLESearch.class.getSimpleName()));
        } else return INSTANCE;
    }

    /**
     * The item travels as an intent extra under EXTRA_DEVICE, so BLEDeviceItem has to be a type
     * Intent extras accept.
     */
    private void onFoundDevice(BLEDeviceItem item) {
        Intent intent = new Intent(BLE_SEARCH_ON_FOUND);
        intent.setPackage(this.packageName);
        intent.putExtra(EXTRA_DEVICE, item);
        context.sendBroadcast(intent);
    }

    private void foundDevice(BLEDeviceItem item) {
        if (item == null) {
            return;
        }
        EvsarioLog.log("NeurosdkBLESearch: found device " + item.getDeviceMAC());
        // Auto-connect fires only while auto-connection is on and no device is selected yet. A MAC
        // match sends BLE_SEARCH_CONNECT back to this class's own receiver, which stops the scan
        // and connects. The found broadcast below is sent either way.
        if (NBLEClient.getInstance().isAutoConnection() && !NBLEClient.getInstance().isDeviceSelected()) {
            String savedMAC = NBLEClient.getInstance().getAutoConnectionDeviceMAC();
            if (Objects.equals(item.getDeviceMAC(), savedMAC)) {
                Intent intent = new Intent(BLE_SEARCH_CONNECT);
                intent.setPackage(this.packageName);
                intent.putExtra(EXTRA_MAC, item.getDeviceMAC());
                context.sendBroadcast(intent);
            }
        }
        this.onFoundDevice(item);
    }

    private void resetSearch() {
        try {
            // The list is emptied only when no scan is running, so an in-progress scan's results
            // survive a reset.
            if (!this.isScanning()) {
                deviceItemArrayList.clear();
            }
            BLEDeviceItem selected = NBLEClient.getInstance().getSelectedDeviceItem();
            if (NBLEClient.getInstance().isDeviceSelected() && selected != null) {
                // While a scan runs the list is kept, so the selected band may be in it already.
                boolean listed = false;
                for (BLEDeviceItem item : deviceItemArrayList) {
                    listed |= item.getDeviceMAC().equals(selected.getDeviceMAC());
                }
                if (!listed) {
                    deviceItemArrayList.add(selected);
                }
                // The selected device is announced even when it was already listed, so listeners
                // show it again after a reset.
                this.onFoundDevice(selected);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Action-only broadcast limited to the app package; a failure to send is printed, not thrown.
     */
    private void mySendBroadcast(String action) {
        try {
            Intent intent = new Intent(action);
            intent.setPackage(this.packageName);
            context.sendBroadcast(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startSearch() {
        // An already running scan is not restarted; only the start event is re-sent so late
        // listeners catch up.
        if (!this.isScanning()) {
            this.scanLeDevice(true);
        } else {
            this.mySendBroadcast(BLE_SEARCH_ON_START_SEARCH);
        }
    }

    private void stopSearch() {
        this.scanLeDevice(false);
    }

    /**
     * Code 0 reads the client's connect state and reports only states 3 and 6; any other state
     * sends nothing. Code 1 reports a connect error, and other codes are ignored.
     */
    private NeuroBLEConnectResponse connectResponse = new NeuroBLEConnectResponse() {
        @Override
        public void onConnectResponse(int code) {
            if (code == 0) {
                int state = NBLEClient.getInstance().connectState();
                // SDK connect states: 3 - disconnected, 6 - connected
                switch (state) {
                    case 3:
                        mySendBroadcast(BLE_SEARCH_ON_DISCONNECTED);
                        break;
                    case 6:
                        mySendBroadcast(BLE_SEARCH_ON_CONNECTED);
                        break;
                }
            } else if (code == 1) {
                mySendBroadcast(BLE_SEARCH_ON_ERROR_GAT);
            }
        }
    };

    private void disconnectSelected() {
        NBLEClient.getInstance().disconnectBle();
    }

    private void connectSelected(String sMac) {
        // The start event goes out before connectBle, so listeners see progress before any
        // response arrives. A missing EXTRA_MAC arrives here as null and is passed on as is.
        this.mySendBroadcast(BLE_SEARCH_ON_START_GAT);
        NBLEClient.getInstance().connectBle(sMac, connectResponse);
    }

    /**
     * Hold only these suffixes until the constructor adds the package prefix.
     */
    public static String BLE_SEARCH_START = ".ble_search.start";
    public static String BLE_SEARCH_STOP = ".ble_search.stop";
    public static String BLE_SEARCH_RESET = ".ble_search.reset";
    public static String BLE_SEARCH_CONNECT = ".ble_search.connect";
    public static String BLE_SEARCH_DISCONNECT = ".ble_search.disconnect";
    public static String BLE_SEARCH_ON_START_SEARCH = ".ble_search.onstartsearch";
    public static String BLE_SEARCH_ON_STOP_SEARCH = ".ble_search.onstop";
    public static String BLE_SEARCH_ON_ERROR_AUTO = ".ble_search.onerrorauto";
    public static String BLE_SEARCH_ON_FOUND = ".ble_search.onfound";
    public static String BLE_SEARCH_ON_START_GAT = ".ble_search.onstartgat";
    public static String BLE_SEARCH_ON_CONNECTED = ".ble_search.connected";
    public static String BLE_SEARCH_ON_DISCONNECTED = ".ble_search.disconnected";
    public static String BLE_SEARCH_ON_ERROR_GAT = ".ble_search.onerrorgat";
    public static String ACTION_USER_DATA_CHANGE = ".user_data.change";

    public static final String EXTRA_MAC = "extra_mac";
    public static final String EXTRA_DEVICE = "extra_device";

    /**
     * An inner class, so it can call this instance's private methods directly.
     */
    class BLESearchReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // The client's auto-search message is handled exactly like a start command: reset the
            // list, then scan.
            if (action.equals(BLE_SEARCH_START) || action.equals(NBLEClient.getInstance().MESSAGE_AUTO_SEARCH)) {
                resetSearch();
                startSearch();
            } else if (action.equals(BLE_SEARCH_STOP)) {
                stopSearch();
            } else if (action.equals(BLE_SEARCH_RESET)) {
                resetSearch();
            } else if (action.equals(BLE_SEARCH_CONNECT)) {
                String sMac = intent.getStringExtra(EXTRA_MAC);
                // Scanning is stopped before connecting or disconnecting, and its stop event is
                // broadcast too.
                stopSearch();
                connectSelected(sMac);
            } else if (action.equals(BLE_SEARCH_DISCONNECT)) {
                stopSearch();
                disconnectSelected();
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so this receiver already exists when the
     * constructor registers it.
     */
    private BLESearchReceiver receiver = new BLESearchReceiver();

    /**
     * Entries are unique by MAC. Scan callbacks add to it, and resetSearch clears it only while
     * idle.
     */
    private ArrayList<BLEDeviceItem> deviceItemArrayList = new ArrayList<>();

    // Properties functions

    public ArrayList<BLEDeviceItem> getDeviceItemArrayList() {
        // Make a copy
        ArrayList<BLEDeviceItem> list = new ArrayList<>(deviceItemArrayList);
        // The copy is shallow: the list can be changed freely by callers, but the items are
        // shared. The selected device is appended when no entry has its MAC.
        BLEDeviceItem selected = NBLEClient.getInstance().getSelectedDeviceItem();
        if (NBLEClient.getInstance().isDeviceSelected() && selected != null) {
            boolean found = false;
            for (BLEDeviceItem item : list) {
                if (item.getDeviceMAC().equals(selected.getDeviceMAC())) {
                    found = true;
                }
            }
            if (!found) {
                list.add(selected);
            }
            return list;
        } else {
            return list;
        }
    }

    public String getDeviceItemArrayListString() {
        ArrayList<BLEDeviceItem> list = this.getDeviceItemArrayList();

        // List.sort needs API 24; on older versions the list keeps insertion order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            list.sort(new Comparator<BLEDeviceItem>() {
                @Override
                public int compare(BLEDeviceItem item1, BLEDeviceItem item2) {
                    // Arguments are swapped for a descending order. With item1 at -80 and item2 at
                    // -50, compare(-50, -80) is positive, so the -50 device comes first.
                    return Integer.compare(item2.getDeviceRssi(), item1.getDeviceRssi());
                }
            });
        }
        JSONObject obj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            // The id is the index after sorting, so a device's id can change between calls. Output
            // looks like {"list":[{"id":0,"device":mac,"devname":name,"rssi":-50}]}.
            for(int i = 0; i < list.size(); ++i) {
                JSONObject jobject = new JSONObject();
                BLEDeviceItem dev = list.get(i);
                jobject.put(NeurosdkConsts.neuroSdkId, i);
                jobject.put(NeurosdkConsts.neuroSdkDevice, dev.getDeviceMAC());
                jobject.put(NeurosdkConsts.neuroSdkDeviceName, dev.getDeviceName());
                jobject.put(NeurosdkConsts.neuroSdkDeviceRssi, dev.getDeviceRssi());
                jsonArray.put(jobject);
            }
            obj.put(NeurosdkConsts.neuroSdkDeviceList, jsonArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj.toString();
    }

    public boolean isScanning() {
        return NBLEClient.getInstance().isScanning();
    }

    public void scanLeDevice(final boolean enable) {
        if (enable) {
            // The start event is broadcast before the client starts scanning. The value 15 is
            // passed through to startScanBle unchanged.
            this.mySendBroadcast(BLE_SEARCH_ON_START_SEARCH);
            NBLEClient.getInstance().startScanBle(new NeuroBLEScanResponse() {
                @Override
                public void onScanResponse(int code, NeuroScanDeviceBean scanBean) {
                    switch (code) {
                        case 0:
                            BLEDeviceItem item = new BLEDeviceItem(
                                    scanBean.getDeviceName(),
                                    scanBean.getDeviceMac(),
                                    "",
                                    scanBean.getDeviceNum(),
                                    scanBean.getDeviceRssi(),
                                    scanBean.getDevice()
                            );
                            // Entries are merged by MAC: a known device only gets its RSSI
                            // refreshed, and a new one is appended.
                            boolean found = false;
                            for (BLEDeviceItem dev : deviceItemArrayList) {
                                if (dev.getDeviceMAC().equals(scanBean.getDeviceMac())) {
                                    dev.setDeviceRssi(scanBean.getDeviceRssi());
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                deviceItemArrayList.add(item);
                            }
                            // foundDevice gets the freshly built item, not the stored entry, even
                            // when the device was already listed.
                            foundDevice(item);
                            break;
                        case 1:
                            // Code 1 reports an error. Codes other than 0 and 1 are ignored.
                            mySendBroadcast(BLE_SEARCH_ON_ERROR_AUTO);
                            break;
                    }
                }
            }, 15);
        } else {
            // The stop event is broadcast even when no scan was running.
            NBLEClient.getInstance().stopScanBle();
            this.mySendBroadcast(BLE_SEARCH_ON_STOP_SEARCH);
        }
    }
}
