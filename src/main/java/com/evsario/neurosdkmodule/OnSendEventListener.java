/*
 * Callback that receives a named event together with a map of parameters.
 */
package com.evsario.neurosdkmodule;

import java.util.Map;

public interface OnSendEventListener {
    void onSendEvent(String eventName, Map<String,Object> params);
}
