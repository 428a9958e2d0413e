/* Stand-in for the wristband SDK, which no registry serves: written from this project's callers, called members only. */
package com.neurotechnologyllc.neurosdk;

/** Scan answers: code 0 with a band found, code 1 when the scan cannot run (adapter off). */
public interface NeuroBLEScanResponse {
    void onScanResponse(int code, NeuroScanDeviceBean scanBean);
}
