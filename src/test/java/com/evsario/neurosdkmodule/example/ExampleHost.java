/*
 * An Activity that serves as the module's NeurosdkContext and returns itself as the current
 * activity. onCreate builds and fetches the module, so the forwarding methods and print callbacks
 * work only after it has run. The event listener records the device of each ON_FOUND, so a caller
 * can connect to the latest band found.
 */
package com.evsario.neurosdkmodule.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evsario.neurosdkmodule.NeuroCallbackValue;
import com.evsario.neurosdkmodule.NeurosdkContext;
import com.evsario.neurosdkmodule.NeurosdkModule;

/**
 * Example host: does the host app's part for the module (creates it, listens, forwards results
 * and lifecycle) and prints every event and callback map.
 */
public class ExampleHost extends Activity implements NeurosdkContext {
    NeurosdkModule module;
    /**
     * Device of the most recent ON_FOUND event; null until one arrives.
     */
    String foundDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NeurosdkModule.createInstance(this);
        module = NeurosdkModule.getInstance(this);
        module.addEventListener(event -> {
            System.out.println("event    " + event);
            if ("ON_FOUND".equals(event.get("state"))) {
                foundDevice = (String) event.get("device");
            }
        });
    }

    /**
     * Callback that prints the map, labelled with the name of the call it answers.
     */
    NeuroCallbackValue print(String call) {
        return map -> System.out.println("callback " + call + " " + map);
    }

    @Override
    public Activity getCurrentActivity() {
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        module.getNeurosdkActivityEventListener().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        module.getNeurosdkActivityEventListener().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        module.getNeurosdkLifecycleEventListener().onHostResume();
    }

    @Override
    protected void onPause() {
        // The module hears of a pause before the activity's own onPause, and of destroy before
        // super.onDestroy, but of a resume only after super.onResume.
        module.getNeurosdkLifecycleEventListener().onHostPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        module.getNeurosdkLifecycleEventListener().onHostDestroy();
        super.onDestroy();
    }
}
