/* Stand-in for the wristband SDK, which no registry serves: written from this project's callers, called members only. */
package com.neurotechnologyllc.neurosdk.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class SdkJsonData {
    /** The firmware list as a JSON array string: [{"version","deviceId","file"}...]. */
    public static String convertVersionListToJson(List<JSONObject> versions) {
        return new JSONArray(versions).toString();
    }
}
