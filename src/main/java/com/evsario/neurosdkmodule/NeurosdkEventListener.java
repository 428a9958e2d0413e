/*
 * Single-method callback receiving an event as a map of named values.
 */
package com.evsario.neurosdkmodule;

import java.util.Map;

public interface NeurosdkEventListener {

    void onEvent(Map<String, Object> params);
}
