/* Stand-in for the wristband SDK, which no registry serves: written from this project's callers, called members only. */
package com.neurotechnologyllc.neurosdk;

public class SDKVersionApp {
    public static final String VERSION = "1.0";

    public static String getVersionString() {
        return "SDK stand-in " + VERSION;
    }
}
