/*
 * Callback contract that hands a string-keyed map of values to a listener.
 */
package com.evsario.neurosdkmodule;

import java.util.Map;

public interface NeuroCallbackValue {
    void callback(Map<String, Object> value);
}
