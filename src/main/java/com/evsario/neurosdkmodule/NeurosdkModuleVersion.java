/*
 * Builds a readable version string from build constants, turning the git describe tag into a
 * dotted version. For the tag here, the result is "1.0.57 (234cd81)" followed by the build date.
 */
package com.evsario.neurosdkmodule;

public class NeurosdkModuleVersion {
    static public final String VERSION_GIT_STRING = "234cd81";
    static public final String VERSION_GIT_TAG = "1.0-57-g234cd81";
    static public final String VERSION_BUILD_DATE = "2025.10.23";
    static public final String VERSION_BUILD_TIME = "00:34:47";
    static public final String VERSION_SHORT_STRING = "234c" + VERSION_BUILD_DATE;

    static public String getVersionString(){
        // The tag splits into base version, commit count since that tag, and commit id. With
        // "1.0-57-…", a two-part base gets the count appended, giving 1.0.57.
        String[] s = VERSION_GIT_TAG.split("-");
        String vers = s[0];
        if(s.length > 2){
            String[] points = s[0].split("\\.");
            if(points.length <= 2) vers += "." + s[1];
            else {
                try {
                    int n1 = Integer.parseInt(points[points.length - 1]);
                    int n2 = Integer.parseInt(s[1]);
                    vers = points[0] + "." + points[1] + "." + (n1 + n2);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }

        return vers + " (" + VERSION_GIT_STRING + ") " + VERSION_BUILD_DATE;
    }

    static public String getVersionTag(){
        return VERSION_GIT_TAG;
    }
}
