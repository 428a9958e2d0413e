/*
 * Forwards live parameter values and device events from NBLEClient to a listener. init registers
 * one online listener whose value batches go onto a semaphore-guarded queue, drained by a single
 * AsyncLoadTask every TIMEOUT_MS with up to PACKET_SIZE values per onDataReady call as one JSON
 * string. Device events are logged and, except for music, passed on as named listener events. An
 * end-of-data signal arriving while the worker runs is held in hasOnDataEnd and delivered once the
 * worker's loop exits, so onDataEnd follows the last queued batch.
 */
package com.evsario.neurosdkmodule;

import android.util.Log;

import com.neurotechnologyllc.neurosdk.NBLEClient;
import com.neurotechnologyllc.neurosdk.def.CurrentDataOnlineListener;
import com.neurotechnologyllc.neurosdk.def.NeuroParameterValue;
import com.neurotechnologyllc.neurosdk.utils.AsyncLoadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

public class NeurosdkMeas {

    private Listener listener = null;
    /**
     * Set by onDataEnd while the worker runs; the worker's finally block clears it and reports the
     * end.
     */
    private boolean hasOnDataEnd = false;

    public NeurosdkMeas() {
        queue.clear();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {

        void onDataReady(Map<String, Object> params);
        void onDataEnd();
        void onEvent(String eventName, Object param);
    }

    /**
     * Nothing is queued until this has registered the online listener with NBLEClient.
     */
    public void init() {
        NBLEClient.getInstance().setCurrentDataOnlineListener(new CurrentDataOnlineListener() {
            @Override
            public void gotDataOnline(ArrayList<NeuroParameterValue> parameterValues) {
                // Empty batches neither queue values nor start the worker.
                if (parameterValues.size() == 0) {
                    return;
                }
                addToQueue(parameterValues);
                initAsyncTask();
            }

            @Override
            public void onDataEnd() {
                // With the worker idle the end is reported at once; otherwise it waits so the
                // remaining queued values go out first.
                if (loadTask.isRunning()) { // Finish last packet
                    hasOnDataEnd = true;
                } else {
                    if (listener != null) {
                        listener.onDataEnd();
                    }
                }
            }

            @Override
            public void onEvent(final int eventType, final  Object data) {
                try {
                    switch (eventType) {
                        case 0:
                            Log.d("SDK", "Event: SOS");
                            if (listener != null) {
                                listener.onEvent("ON_EVENT_SOS", null);
                            }
                            break;
                        case 1:
                            // The data is cast to Integer for the log; a value of another type
                            // throws, the catch logs it, and the listener event is skipped.
                            Log.d("SDK", "Event: FIND_MOBILE:" + (Integer) data);
                            if (listener != null) {
                                listener.onEvent("ON_EVENT_FIND_MOBILE", data);
                            }
                            break;
                        case 2:
                            // Music events are only logged.
                            Log.d("SDK", "Event: MUSIC" + (Integer) data);
                            break;
                        case 3:
                            Log.d("SDK", "Event: Device reset");
                            if (listener != null) {
                                listener.onEvent("ON_EVENT_DEVICE_RESET", null);
                            }
                            break;
                        case 4:
                            Log.d("SDK", "Event: Device erase");
                            if (listener != null) {
                                listener.onEvent("ON_EVENT_DEVICE_ERASE", null);
                            }
                            break;
                        case 5:
                            Log.d("SDK", "Event: Device turn off");
                            if (listener != null) {
                                listener.onEvent("ON_EVENT_DEVICE_TURN_OFF", null);
                            }
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds {"list":[...]} with one item per value in queue order: param, time, and either value
     * or, for parameter 6, value_sys and value_dia.
     */
    private Map<String, Object> getWritableMap(ArrayList<NeuroParameterValue> parameterValues) {
        Map<String, Object> params = new HashMap<>();
        JSONObject obj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < parameterValues.size(); i++) {
                JSONObject jobject = new JSONObject();
                NeuroParameterValue neuroParameterValue = parameterValues.get(i);
                jobject.put("param", neuroParameterValue.parameter);
                if (neuroParameterValue.parameter != 6) {
                    jobject.put("value", neuroParameterValue.value);
                } else { // Packed value: high 16 bits systolic, low 16 bits diastolic
                    // E.g. 7864400 (120 << 16 | 80) gives 120 systolic and 80 diastolic; the value
                    // is truncated to int first.
                    jobject.put("value_sys", ((int) neuroParameterValue.value) >> 16);
                    jobject.put("value_dia", ((int) neuroParameterValue.value) & 0xFFFF);
                }
                jobject.put("time", neuroParameterValue.timeMs);
                jsonArray.put(jobject);
            }
            obj.put("list", jsonArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        params.put("list", obj.toString());
        return params;
    }


    /* Async queue */

    public static final int TIMEOUT_MS = 300;
    /**
     * Counted in values, so each onDataReady carries at most 100.
     */
    public static final int PACKET_SIZE = 100;
    public static final double IDLE_TIME_S = 2.0;
    /**
     * Checked before addAll, so one large batch can push the queue past the limit; the next batch
     * is then dropped whole.
     */
    public static final int MAX_QUEUE_SIZE = 3000;

    /**
     * Single fair permit guarding queue; released in finally on every path.
     */
    private final Semaphore semaphore = new Semaphore(1, true);
    private ArrayList<NeuroParameterValue> queue = new ArrayList<>();

    private void addToQueue(ArrayList<NeuroParameterValue> parameterValues) {
        try {
            semaphore.acquire();
            if (queue.size() > MAX_QUEUE_SIZE) {
                return;
            }
            queue.addAll(parameterValues);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            semaphore.release();
        }
    }

    private ArrayList<NeuroParameterValue> getFromQueue() {
        try {
            semaphore.acquire();
            if (queue.size() == 0) {
                return null;
            }
            ArrayList<NeuroParameterValue> list = new ArrayList<>();

            int len = Math.min(queue.size(), PACKET_SIZE);

            // Removes from the front, so values leave in arrival order.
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
    private double lastTimeHasDataS = 0;

    private void initAsyncTask() {
        if (!loadTask.isRunning()) {
            // One worker at a time; the idle clock starts when it does.
            lastTimeHasDataS = NeurosdkUtils.getCurrentTimeSec();
            loadTask.setListener(new AsyncLoadTask.Listener() {
                @Override
                public void doTask() {
                    try {
                        while (loadTask.isRunning()) {

                            ArrayList<NeuroParameterValue> list = getFromQueue();

                            int len = list == null ? 0 : list.size();

                            // Ends only with an empty queue and more than IDLE_TIME_S since the
                            // last data.
                            if (len == 0 && (NeurosdkUtils.getCurrentTimeSec() - lastTimeHasDataS > IDLE_TIME_S)) {
                                // Finish task
                                return;
                            }

                            if (len > 0) {

                                lastTimeHasDataS = NeurosdkUtils.getCurrentTimeSec();
                                if (listener != null) {
                                    listener.onDataReady(getWritableMap(list));
                                }
                            }

                            try {
                                Thread.sleep(TIMEOUT_MS);
                            } catch (Exception ex) {
                            }
                        }
                    } finally {
                        // There is no catch here, so if the listener throws, the loop ends and the
                        // exception leaves doTask, but a pending end is still reported first.
                        if (hasOnDataEnd) {
                            hasOnDataEnd = false;
                            if (listener != null) {
                                listener.onDataEnd();
                            }
                        }
                    }
                }
            });
            loadTask.start();
        }
    }

    /**
     * If stopping ends the loop, the finally block still reports a pending end.
     */
    public void onDestroy() {
        loadTask.stop();
    }

}
