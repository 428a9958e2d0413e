/* Stand-in for the wristband SDK, which no registry serves: written from this project's callers, called members only. */
package com.neurotechnologyllc.neurosdk.def;

/** One reading: its parameter id, value (blood pressure 6 packed as sys << 16 | dia) and time. */
public class NeuroParameterValue {
    public int parameter;
    public double value;
    public long timeMs;

    public NeuroParameterValue(int parameter, double value, long timeMs) {
        this.parameter = parameter;
        this.value = value;
        this.timeMs = timeMs;
    }
}
