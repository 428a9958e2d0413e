/* Stand-in for the wristband SDK, which no registry serves: written from this project's callers, called members only. */
package com.neurotechnologyllc.neurosdk.ota;

/** Broadcast actions of the firmware work, sent to the app's package with "code" (and "percent"). */
public class OTAFileManager {
    public static final String OTA_UPDATE_FOLDER = "com.neurotechnologyllc.neurosdk.ota.UPDATE_FOLDER";
    public static final String OTA_UPDATE_FWARE = "com.neurotechnologyllc.neurosdk.ota.UPDATE_FWARE";
}
