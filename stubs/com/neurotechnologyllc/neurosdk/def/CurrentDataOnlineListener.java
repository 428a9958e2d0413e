/* Stand-in for the wristband SDK, which no registry serves: written from this project's callers, called members only. */
package com.neurotechnologyllc.neurosdk.def;

import java.util.ArrayList;

/** Online readings and band events: 0 SOS, 1 find-mobile (Integer 1 start, 0 stop), 2 music, 3 reset, 4 erase, 5 turn off. */
public interface CurrentDataOnlineListener {
    void gotDataOnline(ArrayList<NeuroParameterValue> parameterValues);

    void onDataEnd();

    void onEvent(int eventType, Object data);
}
