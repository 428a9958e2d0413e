/*
 * Stand-in for the wristband SDK's client, which no registry serves: written from this project's
 * callers, with the members they call. It keeps the client's state, does the client's own work
 * (scan timing, connection states, pack splitting, firmware folder reading, log file, service
 * notification) and talks to the band stand-in (standin.Band) where the real client talks to a
 * band over Bluetooth LE. Answers and streams run on the main looper.
 */
package com.neurotechnologyllc.neurosdk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.FileProvider;

import com.neurotechnologyllc.neurosdk.ble.BLEDeviceItem;
import com.neurotechnologyllc.neurosdk.def.CurrentDataOnlineListener;
import com.neurotechnologyllc.neurosdk.def.NeuroDeviceInfo;
import com.neurotechnologyllc.neurosdk.def.NeuroEcgMeasurement;
import com.neurotechnologyllc.neurosdk.def.NeuroParameterValue;
import com.neurotechnologyllc.neurosdk.evsario.EvsarioLog;
import com.neurotechnologyllc.neurosdk.ota.FwareSettings;
import com.neurotechnologyllc.neurosdk.ota.OTAFileManager;
import com.neurotechnologyllc.neurosdk.service.ServiceNeuroSdkListener;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Band;

public class NBLEClient {

    public static final int STATE_DISCONNECTED = 3;
    public static final int STATE_CONNECTED = 6;
    /** The firmware folder's version file: one firmware a line, "version deviceId fileName". */
    public static final String FWARE_VERSION_FILE = "versions.txt";
    static final long SCAN_TICK_MS = 1000;
    static final long ECG_TICK_MS = 1000;
    static final long FWARE_STEP_MS = 200;
    /** The firmware file goes to the band in packets of this many bytes. */
    static final int FWARE_PACKET_BYTES = 256;

    private static NBLEClient instance = null;

    public static synchronized NBLEClient getInstance() {
        if (instance == null) {
            instance = new NBLEClient();
        }
        return instance;
    }

    public final String MESSAGE_AUTO_SEARCH = "com.neurotechnologyllc.neurosdk.AUTO_SEARCH";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private boolean demoMode = false;

    public void initClient(Context context, boolean debugMode, boolean demoMode) {
        this.context = context.getApplicationContext();
        this.demoMode = demoMode;
        EvsarioLog.setFile(new File(this.context.getFilesDir(), "neurosdk.log"));
        EvsarioLog.log("NBLEClient: init, debug " + debugMode + ", demo " + demoMode);
    }

    public static boolean isBLESupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }

    public void setLogEnabled(boolean enabled) {
        EvsarioLog.setEnabled(enabled);
    }

    private void broadcast(Intent intent) {
        if (context != null) {
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    private static void reply(NeuroBLEDataResponse response, int code, Object data) {
        if (response != null) {
            response.onDataResponse(code, data);
        }
    }

    /** The connected band when it can do this; otherwise the response hears 1 and this is null. */
    private Band able(NeuroBLEDataResponse response, Predicate<Band> can) {
        Band current = band;
        if (current == null || !can.test(current)) {
            reply(response, 1, null);
            return null;
        }
        return current;
    }

    // ---- scan ----

    private boolean scanning = false;
    private NeuroBLEScanResponse scanResponse = null;
    private final Set<String> reported = new HashSet<>();

    private final Runnable scanTick = new Runnable() {
        @Override
        public void run() {
            for (Band band : Band.inRange()) {
                if (reported.add(band.mac)) {
                    scanResponse.onScanResponse(0, new NeuroScanDeviceBean(band.name, band.mac, band.deviceNum, band.rssi, remoteDevice(band.mac)));
                }
            }
            handler.postDelayed(this, SCAN_TICK_MS);
        }
    };
    private final Runnable scanTimeout = this::stopScanBle;

    /** Reports each band in range once per scan, until the timeout or stopScanBle(). */
    public void startScanBle(NeuroBLEScanResponse response, int timeoutS) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!demoMode && (adapter == null || !adapter.isEnabled())) {
            response.onScanResponse(1, null);
            return;
        }
        stopScanBle();
        scanning = true;
        scanResponse = response;
        reported.clear();
        handler.post(scanTick);
        handler.postDelayed(scanTimeout, timeoutS * 1000L);
    }

    public void stopScanBle() {
        scanning = false;
        handler.removeCallbacks(scanTick);
        handler.removeCallbacks(scanTimeout);
    }

    public boolean isScanning() {
        return scanning;
    }

    private static BluetoothDevice remoteDevice(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getRemoteDevice(mac);
    }

    // ---- connection ----

    private volatile Band band = null;
    private int state = STATE_DISCONNECTED;
    private String lastConnectedAddress = null;
    private NeuroBLEConnectResponse connectResponse = null;
    private boolean autoConnection = false;
    private String autoConnectionDeviceMAC = "";

    private final Band.Link link = new Band.Link() {
        @Override
        public void onLost() {
            drop();
            if (autoConnection) {
                broadcast(new Intent(MESSAGE_AUTO_SEARCH));
            }
        }

        @Override
        public void onEvent(int eventType, Object data) {
            if (onlineListener != null) {
                onlineListener.onEvent(eventType, data);
            }
        }
    };

    public void connectBle(String mac, NeuroBLEConnectResponse response) {
        connectResponse = response;
        handler.post(() -> {
            Band found = Band.findInRange(mac);
            if (found == null) {
                response.onConnectResponse(1);
                return;
            }
            if (band != null && band != found) {
                band.link = null;
            }
            band = found;
            found.link = link;
            state = STATE_CONNECTED;
            lastConnectedAddress = mac;
            EvsarioLog.log("NBLEClient: connected " + mac);
            response.onConnectResponse(0);
        });
    }

    public void disconnectBle() {
        drop();
    }

    /** The connection is gone: streams stop and the connect response hears state 3. */
    private void drop() {
        if (band == null) {
            return;
        }
        EvsarioLog.log("NBLEClient: disconnected " + band.mac);
        band.link = null;
        band = null;
        state = STATE_DISCONNECTED;
        handler.removeCallbacks(ecgTick);
        handler.removeCallbacks(dataLoadTick);
        if (connectResponse != null) {
            connectResponse.onConnectResponse(0);
        }
    }

    public int connectState() {
        return state;
    }

    public boolean isDeviceSelected() {
        return band != null;
    }

    public BLEDeviceItem getSelectedDeviceItem() {
        Band current = band;
        return current == null ? null
                : new BLEDeviceItem(current.name, current.mac, "", current.deviceNum, current.rssi, remoteDevice(current.mac));
    }

    public String getLastConnectedDeviceAddress() {
        return lastConnectedAddress;
    }

    public void setAutoConnection(boolean enabled) {
        autoConnection = enabled;
    }

    public boolean isAutoConnection() {
        return autoConnection;
    }

    public void setAutoConnectionDeviceMAC(String mac) {
        autoConnectionDeviceMAC = mac;
    }

    public String getAutoConnectionDeviceMAC() {
        return autoConnectionDeviceMAC;
    }

    // ---- reading the band ----

    public NeuroDeviceInfo getDeviceInfo() {
        Band current = band;
        return current == null ? null : new NeuroDeviceInfo(current.fwareVersion, current.batteryValue,
                current.batteryState, current.batteryVoltage, current.skinState, current.skinWet);
    }

    public NeuroBLECapabilities getCapabilities() {
        Band current = band;
        return current == null ? null : new NeuroBLECapabilities(current);
    }

    public void getSelfInspection(NeuroBLEDataResponse response) {
        Band current = able(response, b -> b.hasSelfTest);
        if (current == null) {
            return;
        }
        reply(response, 0, new HashMap<String, Object>(current.selfTest));
    }

    // ---- band commands ----

    public void resetDevice(NeuroBLEDataResponse response) {
        Band current = able(response, b -> b.hasReset);
        if (current == null) {
            return;
        }
        reply(response, 0, null);
        current.reset();
    }

    public void eraseDevice(NeuroBLEDataResponse response) {
        Band current = able(response, b -> b.hasErase);
        if (current == null) {
            return;
        }
        reply(response, 0, null);
        current.erase();
    }

    public void findDevice(int timeS, NeuroBLEDataResponse response) {
        Band current = able(response, b -> b.hasFind);
        if (current == null) {
            return;
        }
        current.signal(timeS);
        reply(response, 0, null);
    }

    public void turnOffDevice(NeuroBLEDataResponse response) {
        Band current = able(response, b -> b.hasTurnOff);
        if (current == null) {
            return;
        }
        reply(response, 0, null);
        current.turnOff();
    }

    // ---- band settings ----

    public void settingLanguage(int langType, NeuroBLEDataResponse response) {
        Band current = able(response, b -> true);
        if (current == null) {
            return;
        }
        current.language = langType;
        reply(response, 0, null);
    }

    /** A band refuses an interval for a measurement it does not have. */
    public void setMeasureInterval(int parameter, int intervalMin, NeuroBLEDataResponse response) {
        Band current = able(response, b -> b.measurements.contains(parameter));
        if (current == null) {
            return;
        }
        current.measureIntervals.put(parameter, (double) intervalMin);
        reply(response, 0, null);
    }

    public void getMeasureInterval(int parameter, NeuroBLEDataResponse response) {
        Band current = able(response, b -> b.measurements.contains(parameter));
        if (current == null) {
            return;
        }
        Double interval = current.measureIntervals.get(parameter);
        reply(response, 0, interval == null ? Band.DEFAULT_INTERVAL_MIN : interval);
    }

    public void settingUserInfo(int heightCm, int weightKg, int sex, int age, NeuroBLEDataResponse response) {
        Band current = able(response, b -> true);
        if (current == null) {
            return;
        }
        current.userInfo = new int[]{heightCm, weightKg, sex, age};
        reply(response, 0, null);
    }

    public void settingHandWear(boolean isLeftWear) {
        Band current = band;
        if (current != null) {
            current.leftHandWear = isLeftWear;
        }
    }

    // ---- sending to the band ----

    public void sendMessageToDevice(int messageType, String title, String message, NeuroBLEDataResponse response) {
        Band current = able(response, b -> b.hasScreen);
        if (current == null) {
            return;
        }
        current.messages.add(new String[]{String.valueOf(messageType), title, message});
        reply(response, 0, null);
    }

    public void sendTodayWeather(String lowTemp, String highTemp, String curTemp, int weatherType, NeuroBLEDataResponse response) {
        Band current = able(response, b -> b.hasScreen);
        if (current == null) {
            return;
        }
        current.todayWeather = new String[]{lowTemp, highTemp, curTemp, String.valueOf(weatherType)};
        reply(response, 0, null);
    }

    public void sendTomorrowWeather(String lowTemp, String highTemp, String curTemp, int weatherType, NeuroBLEDataResponse response) {
        Band current = able(response, b -> b.hasScreen);
        if (current == null) {
            return;
        }
        current.tomorrowWeather = new String[]{lowTemp, highTemp, curTemp, String.valueOf(weatherType)};
        reply(response, 0, null);
    }

    public void sendBPMCalibration(int valueSys, int valueDia, NeuroBLEDataResponse response) {
        Band current = able(response, b -> b.hasCalibrationBPM);
        if (current == null) {
            return;
        }
        current.bpmCalibration = new int[]{valueSys, valueDia};
        reply(response, 0, null);
    }

    public void sendBloodSugarCalibration(float value, int type, NeuroBLEDataResponse response) {
        Band current = able(response, b -> b.hasCalibrationGlu);
        if (current == null) {
            return;
        }
        current.bloodSugarCalibration = value;
        current.bloodSugarCalibrationType = type;
        reply(response, 0, null);
    }

    // ---- history ----

    public ArrayList<NeuroParameterValue> getSavedHistory() {
        Band current = band;
        return current == null ? new ArrayList<>() : new ArrayList<>(current.history);
    }

    public void deleteHistory() {
        Band current = band;
        if (current != null) {
            current.history.clear();
        }
    }

    public void getDataHistory(NeuroBLEDataResponse response) {
        Band current = able(response, b -> true);
        if (current == null) {
            return;
        }
        reply(response, 0, new ArrayList<>(current.history));
    }

    // ---- measurement ----

    private CurrentDataOnlineListener onlineListener = null;

    public void setCurrentDataOnlineListener(CurrentDataOnlineListener listener) {
        onlineListener = listener;
    }

    /** Answers, then the band measures: its readings of that parameter go online and into its history. */
    public void paramMeasureStart(int parameter, NeuroBLEDataResponse response) {
        Band current = able(response, b -> b.measurements.contains(parameter));
        if (current == null) {
            return;
        }
        reply(response, 0, null);
        handler.post(() -> {
            ArrayList<NeuroParameterValue> values = new ArrayList<>();
            for (NeuroParameterValue value : current.readings) {
                if (value.parameter == parameter) {
                    values.add(value);
                }
            }
            current.history.addAll(values);
            if (onlineListener != null) {
                onlineListener.gotDataOnline(values);
                onlineListener.onDataEnd();
            }
        });
    }

    // ---- online ECG ----

    private int ecgTimeLongMin = 5;
    private int ecgOnlineFreq = 500;
    private NeuroBLEDataResponse ecgResponse = null;
    private long ecgStartMs = 0;
    private int ecgSampleIndex = 0;
    private int ecgRrIndex = 0;
    private Boolean ecgElectrodeOff = null;

    private final Runnable ecgTick = new Runnable() {
        @Override
        public void run() {
            Band current = band;
            long now = SystemClock.uptimeMillis();
            if (current == null) {
                return;
            }
            if (now - ecgStartMs >= ecgTimeLongMin * 60000L) {
                reply(ecgResponse, 3, null);
                return;
            }
            if (ecgElectrodeOff == null || ecgElectrodeOff != current.electrodeOff) {
                ecgElectrodeOff = current.electrodeOff;
                reply(ecgResponse, 0, new NeuroEcgMeasurement(3, current.electrodeOff ? 1 : 0, now, null));
            }
            if (!current.ecgSamples.isEmpty()) {
                ArrayList<Integer> samples = new ArrayList<>();
                int count = (int) (current.ecgFreq * ECG_TICK_MS / 1000);
                for (int i = 0; i < count; i++) {
                    samples.add(current.ecgSamples.get(ecgSampleIndex++ % current.ecgSamples.size()));
                }
                reply(ecgResponse, 0, new NeuroEcgMeasurement(2, 0, now, samples));
            }
            if (!current.rrIntervalsMs.isEmpty()) {
                int rr = current.rrIntervalsMs.get(ecgRrIndex++ % current.rrIntervalsMs.size());
                reply(ecgResponse, 0, new NeuroEcgMeasurement(1, rr, now, null));
            }
            handler.postDelayed(this, ECG_TICK_MS);
        }
    };

    /** The connected band's ECG rate; the last one known once it is gone. */
    public int getEcgDataOnlineFreq() {
        Band current = band;
        return current == null ? ecgOnlineFreq : current.ecgFreq;
    }

    public void setEcgDataTimeLongMin(int timeLongMin) {
        ecgTimeLongMin = timeLongMin;
    }

    /** Streams the band's ECG each second; after the set duration the band stops and answers 3. */
    public void ecgMeasureStart(NeuroBLEDataResponse response) {
        Band current = able(response, b -> b.measurements.contains(3));
        if (current == null) {
            return;
        }
        handler.removeCallbacks(ecgTick);
        ecgResponse = response;
        ecgOnlineFreq = current.ecgFreq;
        ecgStartMs = SystemClock.uptimeMillis();
        ecgSampleIndex = 0;
        ecgRrIndex = 0;
        ecgElectrodeOff = null;
        handler.post(ecgTick);
    }

    public void ecgMeasureStop(NeuroBLEDataResponse response) {
        handler.removeCallbacks(ecgTick);
        reply(response, 0, null);
    }

    // ---- data download ----

    private int dataLoadPackSize = 100;
    private int dataLoadFreq = 250;
    private Runnable dataLoadTick = () -> { };

    public void setDataLoadSettings(int packSize) {
        dataLoadPackSize = packSize;
    }

    /** The rate the connected band's stored ECG was recorded at; the last one known once it is gone. */
    public int getEcgDataLoadFreq() {
        Band current = band;
        return current == null ? dataLoadFreq : current.storedEcgFreq;
    }

    public void dataLoadProbe(int type, NeuroBLEDataResponse response) {
        Band current = able(response, b -> true);
        if (current == null) {
            return;
        }
        List<Object> data = current.storedData.get(type);
        reply(response, 0, data == null ? 0 : data.size());
    }

    /** Answers 24 with the size, then 23 for each packet of the set size, then 20; one packet a looper turn. */
    public void dataLoadStart(int type, NeuroBLEDataResponse response) {
        Band current = able(response, b -> true);
        if (current == null) {
            return;
        }
        handler.removeCallbacks(dataLoadTick);
        List<Object> stored = current.storedData.get(type);
        final List<Object> data = stored == null ? new ArrayList<>() : new ArrayList<>(stored);
        final int packSize = dataLoadPackSize;
        dataLoadFreq = current.storedEcgFreq;

        HashMap<String, Object> sizeInfo = new HashMap<>();
        sizeInfo.put("size", data.size());
        sizeInfo.put("address", 0);
        sizeInfo.put("date_start", current.storedDateStartMs);
        reply(response, 24, sizeInfo);

        dataLoadTick = new Runnable() {
            private int sent = 0;

            @Override
            public void run() {
                if (sent >= data.size()) {
                    reply(response, 20, new HashMap<String, Object>());
                    return;
                }
                int end = Math.min(sent + packSize, data.size());
                HashMap<String, Object> packet = new HashMap<>();
                packet.put("data", new ArrayList<>(data.subList(sent, end)));
                sent = end;
                reply(response, 23, packet);
                handler.post(this);
            }
        };
        handler.post(dataLoadTick);
    }

    public void dataLoadStop(NeuroBLEDataResponse response) {
        handler.removeCallbacks(dataLoadTick);
        reply(response, 0, null);
    }

    public void dataLoadComplete(int type, NeuroBLEDataResponse response) {
        Band current = able(response, b -> true);
        if (current == null) {
            return;
        }
        current.storedData.remove(type);
        reply(response, 0, null);
    }

    // ---- firmware ----

    private String fwareSource = null;
    private final ArrayList<JSONObject> fwareVersions = new ArrayList<>();

    public void setFwareSource(String path) {
        fwareSource = path;
    }

    /** Reads the folder's version file and broadcasts OTA_UPDATE_FOLDER with its code. */
    public void updateFwareFolder() {
        int code = readFwareFolder();
        EvsarioLog.log("NBLEClient: firmware folder " + fwareSource + ", code " + code);
        broadcast(new Intent(OTAFileManager.OTA_UPDATE_FOLDER).putExtra("code", code));
    }

    private int readFwareFolder() {
        fwareVersions.clear();
        if (fwareSource == null || fwareSource.isEmpty()) {
            return 1;
        }
        File folder = new File(fwareSource);
        if (!folder.isDirectory() || !folder.canRead()) {
            return 2;
        }
        File versionFile = new File(folder, FWARE_VERSION_FILE);
        if (!versionFile.isFile()) {
            return 3;
        }
        ArrayList<JSONObject> versions = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(versionFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] fields = line.trim().split("\\s+");
                if (fields.length != 3) {
                    return 4;
                }
                JSONObject version = new JSONObject();
                version.put("version", fields[0]);
                version.put("deviceId", Integer.parseInt(fields[1]));
                version.put("file", fields[2]);
                versions.add(version);
            }
        } catch (Exception ex) {
            return 4;
        }
        if (versions.isEmpty()) {
            return 4;
        }
        fwareVersions.addAll(versions);
        return 0;
    }

    public ArrayList<JSONObject> getFwareVersionListAll() {
        return new ArrayList<>(fwareVersions);
    }

    /** Only the firmware for the connected band's model (its device number). */
    public ArrayList<JSONObject> getFwareVersionList() {
        ArrayList<JSONObject> list = new ArrayList<>();
        Band current = band;
        for (JSONObject version : fwareVersions) {
            if (current != null && version.optInt("deviceId") == current.deviceNum) {
                list.add(version);
            }
        }
        return list;
    }

    private void fwareUpdate(int code, int percent) {
        broadcast(new Intent(OTAFileManager.OTA_UPDATE_FWARE).putExtra("code", code).putExtra("percent", percent));
    }

    /**
     * Checks the version, its file and the settings, then sends the file to the band: steps 11 init,
     * 12 ready, 13 app (with its progress), 14 UI, 15 reload, after which the band runs the version.
     */
    public void startFwareVersion(String version, int deviceId) {
        Band current = band;
        JSONObject entry = null;
        for (JSONObject candidate : fwareVersions) {
            if (version.equals(candidate.optString("version")) && candidate.optInt("deviceId") == deviceId) {
                entry = candidate;
            }
        }
        if (current == null) {
            fwareUpdate(9, 0);
            return;
        }
        if (entry == null) {
            fwareUpdate(5, 0);
            return;
        }
        final byte[] image;
        try {
            image = Files.readAllBytes(new File(fwareSource, entry.optString("file")).toPath());
        } catch (IOException ex) {
            fwareUpdate(6, 0);
            return;
        }
        FwareSettings settings = FwareSettings.getInstance();
        if (settings.isVersionCheckEnabled() && version.equals(current.fwareVersion)) {
            fwareUpdate(8, 0);
            return;
        }
        if (settings.isBatteryCheckEnabled() && current.batteryValue < settings.getLowBatteryThreshold()) {
            fwareUpdate(10, 0);
            return;
        }
        long at = 0;
        handler.postDelayed(() -> fwareUpdate(11, 0), at += FWARE_STEP_MS);
        handler.postDelayed(() -> {
            current.fwareImage.reset();
            fwareUpdate(12, 0);
        }, at += FWARE_STEP_MS);
        for (int sent = 0; sent < image.length; ) {
            final int from = sent;
            sent = Math.min(image.length, sent + FWARE_PACKET_BYTES);
            final int to = sent;
            handler.postDelayed(() -> {
                current.fwareImage.write(image, from, to - from);
                fwareUpdate(13, (int) (100L * to / image.length));
            }, at += FWARE_STEP_MS);
        }
        handler.postDelayed(() -> fwareUpdate(14, 100), at += FWARE_STEP_MS);
        handler.postDelayed(() -> {
            current.fwareVersion = version;
            fwareUpdate(15, 100);
        }, at + FWARE_STEP_MS);
    }

    // ---- log ----

    /** Zips the log file and starts a share of the zip from the activity; false when there is nothing to send. */
    public boolean sendLogAsZip(Activity activity) {
        File log = EvsarioLog.getFile();
        if (activity == null || log == null || !log.isFile() || log.length() == 0) {
            return false;
        }
        File zip = new File(activity.getCacheDir(), "neurosdk-log.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(log.getName()));
            Files.copy(log.toPath(), out);
            out.closeEntry();
        } catch (IOException ex) {
            EvsarioLog.log("NBLEClient: log zip failed " + ex);
            return false;
        }
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".neurosdk.logprovider", zip);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, "Send log"));
        return true;
    }

    // ---- service mode ----

    private static final String SERVICE_CHANNEL = "neurosdk.service";
    private int serviceNotificationId = 0;

    /** In foreground service mode the listener's notification shows; otherwise it is removed. */
    public void setServiceMode(boolean enabled, boolean foreground, ServiceNeuroSdkListener listener) {
        if (context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (serviceNotificationId != 0) {
            manager.cancel(serviceNotificationId);
            serviceNotificationId = 0;
        }
        if (!enabled || !foreground) {
            return;
        }
        Notification notification = listener.onNotificationCreate();
        if (notification == null) {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(new NotificationChannel(SERVICE_CHANNEL, listener.getNotificationTitle(),
                        NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(context, SERVICE_CHANNEL);
            } else {
                builder = new Notification.Builder(context);
            }
            notification = builder.setContentTitle(listener.getNotificationTitle())
                    .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                    .setOngoing(true)
                    .build();
        }
        serviceNotificationId = listener.getNotificationId();
        manager.notify(serviceNotificationId, notification);
    }
}
