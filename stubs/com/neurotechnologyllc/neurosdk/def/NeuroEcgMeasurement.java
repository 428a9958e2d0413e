/* Stand-in for the wristband SDK, which no registry serves: written from this project's callers, called members only. */
package com.neurotechnologyllc.neurosdk.def;

import java.util.ArrayList;

/** One online ECG packet: type 1 RR interval, 2 ECG samples, 3 electrode state (1 off, 0 on). */
public class NeuroEcgMeasurement {
    private final int type;
    private final double value;
    private final long timeMs;
    private final ArrayList<Integer> ecgData;

    public NeuroEcgMeasurement(int type, double value, long timeMs, ArrayList<Integer> ecgData) {
        this.type = type;
        this.value = value;
        this.timeMs = timeMs;
        this.ecgData = ecgData;
    }

    public int getType() { return type; }
    public double getValue() { return value; }
    public long getTimeMs() { return timeMs; }
    public ArrayList<Integer> getEcgData() { return ecgData; }
}
