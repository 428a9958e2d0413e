/*
 * Turns the device's stored-data download into a stream of event maps for a listener.
 * startDataLoad records the data type and callback and asks NBLEClient to begin. Each response
 * then runs through handlerDataLoad, where a size reply sets counters that later packet events
 * carry, and packet and end replies become maps put on a semaphore-guarded FIFO queue.
 * initAsyncTask starts one AsyncLoadTask that drains the queue in order, hands each map to
 * onDataLoad, and ends after IDLE_TIME_S seconds with no data; stopDataLoad only empties the queue
 * and onDestroy stops the task.
 */
package com.evsario.neurosdkmodule;

import com.neurotechnologyllc.neurosdk.NBLEClient;
import com.neurotechnologyllc.neurosdk.NeuroBLEDataResponse;
import com.neurotechnologyllc.neurosdk.measure.MeasDataPoint;
import com.neurotechnologyllc.neurosdk.utils.AsyncLoadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

public class NeurosdkDataLoad {

    /**
     * Receives both the queued event maps and the start callback; while it is null, queued packet
     * maps are drained without being delivered.
     */
    private Listener listener = null;

    public NeurosdkDataLoad() {
        queue.clear();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {

        void onDataLoad(Map<String, Object> params);

        void invokeCallback(NeuroCallbackValue callback, int errorCode, int param);
    }

    /**
     * Set by startDataLoad and cleared after its one use in invokeCallback, so each callback is
     * reported at most once.
     */
    private NeuroCallbackValue callbackStartDataLoad = null;
    /**
     * Stays set after the callback is cleared; it tags every event map and chooses between ECG and
     * RR decoding of packets.
     */
    private int callbackStartDataLoadType = 0;

    /**
     * Passes the pending callback and type to the listener with the given code, then clears the
     * callback even when the listener is null, so a second call reports nothing.
     */
    private void invokeCallback(int errorCode) {
        try {
            if (callbackStartDataLoad != null) {
                if (listener != null) {
                    listener.invokeCallback(callbackStartDataLoad, errorCode, callbackStartDataLoadType);
                }
            }
            callbackStartDataLoad = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports code 0 through the callback right after the start request is issued, without waiting
     * for any device response; responses with status 1 are ignored and all others go to
     * handlerDataLoad.
     */
    public void startDataLoad(int dataType, NeuroCallbackValue callback) {
        callbackStartDataLoad = callback;
        callbackStartDataLoadType = dataType;

        NBLEClient.getInstance().dataLoadStart(dataType, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int commandStatus, Object result) {
                if (commandStatus == 1) { // Skip
                    return;
                }
                handlerDataLoad(commandStatus, result);
            }
        });
        invokeCallback(0);
    }

    /**
     * Drops events not yet delivered; it sends no command to NBLEClient, and the worker ends on
     * its idle timeout.
     */
    public void stopDataLoad() {
        cleanQueue();
    }

    /**
     * Set by the status 24 reply and copied into each later packet event; packets do not update
     * them, so all packets of one load carry the same size, index and start values.
     */
    private long dateTimeStart = 0;
    private int dataLoadIndex = 0;
    private int dataLoadSize = 0;

    /**
     * Ignores null or non-HashMap results and unknown statuses. Status 24 only records counters,
     * while status 23 queues an ON_DATA_LOAD map and status 20 queues ON_DATA_LOAD_END, and both
     * of those then make sure the worker is running.
     */
    private void handlerDataLoad(int commandStatus, Object result) {

        if (result == null) {
            return;
        }
        try {
            if (!(result instanceof HashMap)) {
                return;
            }
            HashMap<String, Object> map = (HashMap) result;
            switch (commandStatus) {
                // Data load finished
                case 20:
                    // The end event is queued only when a listener is set, unlike packet events.
                    if (listener != null) {
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("state", "ON_DATA_LOAD_END");
                        params.put("data_type", callbackStartDataLoadType);
                        addToQueue(params);
                        initAsyncTask();
                    }
                    break;
                // Data packet loaded
                case 23: {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("state", "ON_DATA_LOAD");
                    params.put("data_type", callbackStartDataLoadType);
                    params.put("size", dataLoadSize);
                    params.put("index", dataLoadIndex);
                    // The start time goes out as a decimal string rather than a number.
                    params.put("date_start", "" + dateTimeStart);

                    // Type 0 decodes integer ECG samples and type 1 decodes RR points; any other
                    // type queues the map without a list entry.
                    if (callbackStartDataLoadType == 0) {

                        handleEcgData(params, map);

                    } else if (callbackStartDataLoadType == 1) {

                        handleRRData(params, map);

                    }

                    addToQueue(params);
                    initAsyncTask();
                }
                break;
                // Data size info
                case 24:
                    try {
                        // A missing or differently typed value throws here; the exception is
                        // logged, and fields assigned before the failing one keep their new
                        // values.
                        dataLoadSize = (int)map.get("size");
                        dataLoadIndex = (int)map.get("address");
                        dateTimeStart = (long)map.get("date_start");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds to params a JSON string shaped {"list":[{"freq":f,"ecg":[...]}]}, where f is the loader
     * frequency from NBLEClient; with no samples it leaves params without a list.
     */
    private void handleEcgData(Map<String, Object> params, HashMap<String, Object> map) {
        ArrayList<Integer> values = new ArrayList<Integer>();
        try {
            values = (ArrayList<Integer>) map.get("data");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (values.size() == 0) {
            return;
        }
        JSONObject obj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONArray ecgData = new JSONArray();

        int freq = NBLEClient.getInstance().getEcgDataLoadFreq();
        try {
            for (int k = 0; k < values.size(); k++) {
                ecgData.put(values.get(k));
            }
            JSONObject jobject = new JSONObject();
            jobject.put("freq", freq);
            jobject.put("ecg", ecgData);

            jsonArray.put(jobject);
            obj.put("list", jsonArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        params.put("list", obj.toString());
    }

    /**
     * Builds the same shape as the ECG case but with parallel arrays: rr holds each point's Y and
     * times its X, so rr[i] and times[i] belong to one point; freq is again the ECG loader
     * frequency.
     */
    private void handleRRData(Map<String, Object> params, HashMap<String, Object> map) {
        ArrayList<MeasDataPoint> values = new ArrayList<MeasDataPoint>();
        try {
            values = (ArrayList<MeasDataPoint>) map.get("data");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (values.size() == 0) {
            return;
        }
        JSONObject obj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONArray rrValue = new JSONArray();
        JSONArray rrTimes = new JSONArray();
        int freq = NBLEClient.getInstance().getEcgDataLoadFreq();
        try {
            for (int k = 0; k < values.size(); k++) {
                rrValue.put(values.get(k).getY());
                rrTimes.put(values.get(k).getX());
            }
            JSONObject jobject = new JSONObject();
            jobject.put("freq", freq);
            jobject.put("rr", rrValue);
            jobject.put("times", rrTimes);

            jsonArray.put(jobject);
            obj.put("list", jsonArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        params.put("list", obj.toString());
    }

    /* Async queue */

    public static final int TIMEOUT_MS = 300;
    /**
     * Most maps one drain takes from the queue; the worker still hands them to the listener one at
     * a time.
     */
    public static final int PACKET_SIZE = 1000;
    /**
     * Seconds the worker waits with an empty queue before ending; the next queued event starts a
     * new task.
     */
    public static final double IDLE_TIME_S = 2.0;
    /**
     * The limit is checked before each add, so the queue can hold MAX_QUEUE_SIZE + 1 maps before
     * new ones are dropped.
     */
    public static final int MAX_QUEUE_SIZE = 5000;

    /**
     * A single fair permit guards queue; every access acquires it and releases it in finally,
     * including on the early returns.
     */
    private final Semaphore semaphore = new Semaphore(1, true);
    private ArrayList<Map<String, Object>> queue = new ArrayList<>();

    private void cleanQueue() {
        try {
            semaphore.acquire();
            queue.clear();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            semaphore.release();
        }
    }

    private void addToQueue(Map<String, Object> params) {
        try {
            semaphore.acquire();
            if (queue.size() > MAX_QUEUE_SIZE) {
                return;
            }
            queue.add(params);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            semaphore.release();
        }
    }

    private ArrayList<Map<String, Object>> getFromQueue() {
        try {
            semaphore.acquire();
            // Null stands for an empty queue; the worker counts it as zero entries.
            if (queue.size() == 0) {
                return null;
            }
            ArrayList<Map<String, Object>> list = new ArrayList<>();

            // Takes from the front, so events leave in the order they were added, e.g. 2500
            // waiting maps come out as 1000, 1000 and 500 over three passes.
            int len = Math.min(queue.size(), PACKET_SIZE);

            for (int i = 0; i < len; i++) {
                list.add(queue.get(0));
                queue.remove(0);
            }
            return list;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        } finally {
            semaphore.release();
        }
    }

    private AsyncLoadTask loadTask = new AsyncLoadTask();
    /**
     * Time of the last non-empty drain in seconds; reset when a task starts so idle time counts
     * from then.
     */
    private double lastTimeHasDataS = 0;

    private void initAsyncTask() {
        if (!loadTask.isRunning()) {
            lastTimeHasDataS = NeurosdkUtils.getCurrentTimeSec();
            loadTask.setListener(new AsyncLoadTask.Listener() {
                @Override
                public void doTask() {
                    try {
                        while (loadTask.isRunning()) {

                            ArrayList<Map<String, Object>> list = getFromQueue();

                            int len = list == null ? 0 : list.size();

                            // Ends only with an empty queue and more than IDLE_TIME_S since data,
                            // e.g. last data at 10.0 s means an empty pass at 12.1 s returns.
                            if (len == 0 && (NeurosdkUtils.getCurrentTimeSec() - lastTimeHasDataS > IDLE_TIME_S)) {
                                // Finish task
                                return;
                            }

                            if (len > 0) {

                                lastTimeHasDataS = NeurosdkUtils.getCurrentTimeSec();

                                for (int i = 0; i < len; i++) {

                                    if (listener != null) {

                                        listener.onDataLoad(list.get(i));
                                    }
                                }
                            }

                            try {
                                // Pauses TIMEOUT_MS between drains; data arriving meanwhile waits
                                // for the next pass.
                                Thread.sleep(TIMEOUT_MS);
                            } catch (Exception ex) {
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            loadTask.start();
        }
    }

    /**
     * Stops the worker loop; queued events are kept.
     */
    public void onDestroy() {
        loadTask.stop();
    }
}
