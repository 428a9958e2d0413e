/*
 * Callbacks for the host's resume, pause and destroy steps.
 */
package com.evsario.neurosdkmodule;

public interface NeurosdkLifecycleEventListener {

    void onHostResume();
    void onHostPause();
    void onHostDestroy();
}
