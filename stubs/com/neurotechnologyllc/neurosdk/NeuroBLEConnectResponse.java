/* Stand-in for the wristband SDK, which no registry serves: written from this project's callers, called members only. */
package com.neurotechnologyllc.neurosdk;

/** Connection answers: code 0 with the new state in NBLEClient.connectState(), code 1 when the connect failed. */
public interface NeuroBLEConnectResponse {
    void onConnectResponse(int code);
}
