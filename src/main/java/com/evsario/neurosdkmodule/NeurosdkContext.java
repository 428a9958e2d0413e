/*
 * Supplies the current activity and the application context to code needing either.
 */
package com.evsario.neurosdkmodule;

import android.app.Activity;
import android.content.Context;

public interface NeurosdkContext {
    Activity getCurrentActivity();
    Context getApplicationContext();
}
