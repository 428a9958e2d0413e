/* Stand-in for the wristband SDK, which no registry serves: written from this project's callers, called members only. */
package com.neurotechnologyllc.neurosdk;

/** A band command's answer: its status code and the data that goes with it, if any. */
public interface NeuroBLEDataResponse {
    void onDataResponse(int code, Object data);
}
