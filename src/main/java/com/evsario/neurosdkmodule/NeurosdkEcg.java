/*
 * Streams live ECG measurements from the device to a listener at a reduced sample rate.
 * startEcgOnline asks NBLEClient to start measuring, and each measurement response is queued under
 * a semaphore. A single AsyncLoadTask wakes every periodMs, takes up to PACKET_SIZE measurements
 * and passes them through getWritableMap, which downsamples ECG samples to freqOnline and packs
 * them with RR and status items into one JSON string. A device stop or stopEcgOnline calls
 * onStopEcg, and the worker ends after IDLE_TIME_S seconds without data.
 */
package com.evsario.neurosdkmodule;

import com.neurotechnologyllc.neurosdk.NBLEClient;
import com.neurotechnologyllc.neurosdk.NeuroBLEDataResponse;
import com.neurotechnologyllc.neurosdk.def.NeuroEcgMeasurement;
import com.neurotechnologyllc.neurosdk.utils.AsyncLoadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

public class NeurosdkEcg {

    private Listener listener = null;

    public NeurosdkEcg() {
        queue.clear();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void startEcgOnline() {
        // Restarts the downsampling count so a new session's first kept sample is not shifted by
        // the previous session.
        lastEcgIndex = 0;

        NBLEClient.getInstance().ecgMeasureStart(new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int commandStatus, Object result) {
                if (commandStatus == 1) { // Skip
                    return;
                }
                // Status 0 carries a measurement and status 3 reports that the device stopped;
                // other statuses are ignored.
                if (commandStatus == 0) {
                    handlerEcgMeasure(result);
                    return;
                }
                try {
                    if (commandStatus == 3) {
                        if (listener != null) {
                            listener.onStopEcg();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears queued measurements and notifies the listener, but sends nothing to NBLEClient; the
     * worker ends on its idle timeout.
     */
    public void stopEcgOnline() {
        cleanQueue();
        try {
            if (listener != null) {
                listener.onStopEcg();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clamps both inputs, e.g. setSettings(5, 10000) stores 10 Hz and 5000 ms. freqOnline affects
     * only batches converted after the change, and periodMs is read at the worker's next sleep.
     */
    public void setSettings(int freqOnline, int periodMs) {
        if (freqOnline < 10) {
            freqOnline = 10;
        } else if (freqOnline > 250) {
            freqOnline = 250;
        }

        if (periodMs < 200) {
            periodMs = 200;
        } else if (periodMs > 5000) {
            periodMs = 5000;
        }
        this.periodMs = periodMs;
        this.freqOnline = freqOnline;
    }

    private int periodMs = 500;
    private int freqOnline = 250;

    public static final int PACKET_SIZE = 1000;
    public static final double IDLE_TIME_S = 2.0;
    /**
     * Counted in measurements, not samples, and checked before each add, so at most MAX_QUEUE_SIZE
     * + 1 are held.
     */
    public static final int MAX_QUEUE_SIZE = 3000;

    public interface Listener {

        void onDataReady(Map<String, Object> params);

        void onStopEcg();
    }

    public int getPeriodMs() {
        return periodMs;
    }

    public int getFreqOnline() {
        return freqOnline;
    }

    /**
     * Device samples seen since the last kept one; kept across calls so the spacing continues from
     * one batch into the next.
     */
    private int lastEcgIndex = 0;

    /**
     * Returns a map whose one key, list, holds {"list":[...]}: one item per RR (type 1) or status
     * (type 3) measurement in queue order, then, if any sample was kept, a single type 2 item with
     * all kept ECG samples of the batch.
     */
    private Map<String, Object> getWritableMap(ArrayList<NeuroEcgMeasurement> list) {
        Map<String, Object> params = new HashMap<>();
        JSONObject obj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONArray ecgData = new JSONArray();
        boolean hasEcgData = false;
        int freq = NBLEClient.getInstance().getEcgDataOnlineFreq();
        double dataStep = 1.0 / freq;
        // The tiny subtraction lets a step equal to the target within rounding still count, e.g.
        // device 250 Hz and online 125 Hz give dataStep 0.004 and needStep just under 0.008, so
        // every second sample is kept.
        double needStep = 1.0 / freqOnline - 0.000000000001;

        try {
            for (int i = 0; i < list.size(); i++) {
                boolean hasObject = false;
                JSONObject jobject = new JSONObject();
                NeuroEcgMeasurement meas = list.get(i);
                jobject.put("data_type", meas.getType());
                switch (meas.getType()) {
                    case 1: {
                        hasObject = true;
                        // The RR value is truncated to int and its time sent as a string.
                        jobject.put("rr_value", (int) meas.getValue());
                        jobject.put("rr_time", "" + meas.getTimeMs());
                    }
                    break;
                    case 3: {
                        hasObject = true;
                        // Values above 0.5 read as true.
                        jobject.put("status_off", meas.getValue() > 0.5);
                    }
                    break;
                    case 2: {
                        // Downsample ECG samples to the online frequency
                        ArrayList<Integer> values = meas.getEcgData();
                        for (int k = 0; k < values.size(); k++) {
                            lastEcgIndex++;
                            // Keeps a sample once enough device time has passed, e.g. device 250
                            // Hz and online 100 Hz need three samples (0.012 s ≥ 0.01 s), so every
                            // third one is kept.
                            if (lastEcgIndex * dataStep >= needStep) {
                                ecgData.put(values.get(k));
                                hasEcgData = true;
                                lastEcgIndex = 0;
                            }
                        }
                    }
                    break;
                    default:
                        break;
                }
                if (hasObject) {
                    jsonArray.put(jobject);
                }
            }

            if (hasEcgData) {
                JSONObject jobject = new JSONObject();
                jobject.put("data_type", 2);
                // Reports the rate actually produced: the device rate over the samples taken for
                // each one kept, which is never above the device rate.
                jobject.put("freq", freq / Math.ceil(needStep / dataStep));
                jobject.put("ecg", ecgData);

                jsonArray.put(jobject);
            }
            obj.put("list", jsonArray);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        params.put("list", obj.toString());
        return params;
    }

    /**
     * Only NeuroEcgMeasurement results are queued; anything else is dropped.
     */
    private void handlerEcgMeasure(Object result) {
        if (result == null) {
            return;
        }
        if (!(result instanceof NeuroEcgMeasurement)) {
            return;
        }

        addToQueue((NeuroEcgMeasurement) result);
        initAsyncTask();
    }

    /* Async queue */

    private final Semaphore semaphore = new Semaphore(1, true);
    /**
     * Guarded by semaphore; each read and write takes its single fair permit and releases it in
     * finally.
     */
    private ArrayList<NeuroEcgMeasurement> queue = new ArrayList<>();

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

    private void addToQueue(NeuroEcgMeasurement data) {
        try {
            semaphore.acquire();
            if (queue.size() > MAX_QUEUE_SIZE) {
                return;
            }
            queue.add(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            semaphore.release();
        }
    }

    private ArrayList<NeuroEcgMeasurement> getFromQueue() {
        try {
            semaphore.acquire();
            if (queue.size() == 0) {
                return null;
            }
            ArrayList<NeuroEcgMeasurement> list = new ArrayList<>();

            // Up to PACKET_SIZE measurements leave in arrival order, and all of them go into one
            // onDataReady call.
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
    private double lastTimeHasDataS = 0;

    private void initAsyncTask() {
        // One task at a time; lastTimeHasDataS is reset so the idle clock starts now.
        if (!loadTask.isRunning()) {
            lastTimeHasDataS = NeurosdkUtils.getCurrentTimeSec();
            loadTask.setListener(new AsyncLoadTask.Listener() {
                @Override
                public void doTask() {
                    try {
                        while (loadTask.isRunning()) {

                            ArrayList<NeuroEcgMeasurement> list = getFromQueue();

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
                                // Sleeps the configured period rather than a fixed timeout, so
                                // periodMs sets how often batches are delivered.
                                Thread.sleep(periodMs);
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
     * Stops the worker; queued measurements and lastEcgIndex are kept.
     */
    public void onDestroy() {
        loadTask.stop();
    }
}
