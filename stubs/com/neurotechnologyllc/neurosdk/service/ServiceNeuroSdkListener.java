/* Stand-in for the wristband SDK, which no registry serves: written from this project's callers, called members only. */
package com.neurotechnologyllc.neurosdk.service;

import android.app.Notification;

/** What the host gives for the service mode's notification; a null notification gets a plain one. */
public interface ServiceNeuroSdkListener {
    Notification onNotificationCreate();

    int getNotificationId();

    String getNotificationTitle();
}
