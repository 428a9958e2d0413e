/*
 * Checks that the module starts in the host: both version strings are filled in and the
 * platform-info query answers 0.
 */
package com.evsario.neurosdkmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends HostTest {

    @Test
    public void hostStartsModule() {
        assertTrue(module.getVersion().startsWith("1.0.57 (234cd81) "));
        assertTrue(module.getSDKVersionString().length() > 0);
        Answer answer = new Answer();
        module.neuroGetPlatformInfo(answer);
        assertEquals(0, answer.get("resultCode"));
    }
}
