/* Stand-in for the wristband SDK, which no registry serves: written from this project's callers, called members only. */
package com.neurotechnologyllc.neurosdk.measure;

/** A stored point: x its time in ms, y its value (an RR interval in ms). */
public class MeasDataPoint {
    private final long x;
    private final double y;

    public MeasDataPoint(long x, double y) {
        this.x = x;
        this.y = y;
    }

    public long getX() { return x; }
    public double getY() { return y; }
}
