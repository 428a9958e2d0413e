/*
 * Persists the module's settings in one private SharedPreferences file: three boolean redirect
 * switches (calls, SMS, notifications) and two integers. Each getter/setter pair owns one key
 * constant. Getters return a fixed default when the context is null, the key was never written, or
 * reading throws. Setters silently do nothing in those cases. Writes use apply(), which updates
 * the in-memory copy at once and saves to disk in the background. PhoneReceiver reads the redirect
 * switches before forwarding anything to the device.
 */
package com.evsario.neurosdkmodule;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class NeurosdkUtils {
    static public final boolean isLogPermissionsEnabled = false;

    /**
     * Name of the preferences file shared by every accessor here. Renaming it leaves earlier
     * values unreachable, so all getters fall back to their defaults.
     */
    static public final String WORK_PREFERENCES = "com.neurosdkmodule.workpref";

    /**
     * Preference keys; each one is read and written by exactly one getter/setter pair below.
     */
    static public final String REDIRECT_PHONE_CALL = "REDIRECT_PHONE_CALL";
    static public final String REDIRECT_SMS = "REDIRECT_SMS";
    static public final String REDIRECT_NOT = "REDIRECT_NOT";

    static public final String ECG_TIME_LONG_S = "ECG_TIME_LONG_S";

    static public final String DATA_PACK_SIZE = "DATA_PACK_SIZE";

    /**
     * Returns false for a null context, an unset flag or a failed read. PhoneReceiver checks it
     * before sending a ringing call.
     */
    static public boolean isRedirectPhoneCallEnabled(Context context){
        if(context == null) return false;
        try {
            SharedPreferences currPreferences = context.getSharedPreferences(WORK_PREFERENCES, Context.MODE_PRIVATE);
            return currPreferences.getBoolean(REDIRECT_PHONE_CALL, false);
        }catch(Exception ex){

        }

        return false;
    }

    /**
     * A null context or any exception leaves the stored value unchanged and reports nothing.
     */
    static public void setRedirectPhoneCallEnabled(Context context, boolean enabled){
        if(context == null) return;
        try {
            SharedPreferences currPreferences = context.getSharedPreferences(WORK_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor currEditor = currPreferences.edit();
            currEditor.putBoolean(REDIRECT_PHONE_CALL, enabled);
            currEditor.apply();
        }catch(Exception ex){

        }
    }


    /**
     * Gates forwarding of notifications with type code 1 in PhoneReceiver; defaults to false.
     */
    static public boolean isRedirectSmsEnabled(Context context){
        if(context == null) return false;
        try {
            SharedPreferences currPreferences = context.getSharedPreferences(WORK_PREFERENCES, Context.MODE_PRIVATE);
            return currPreferences.getBoolean(REDIRECT_SMS, false);
        }catch(Exception ex){

        }

        return false;
    }

    static public void setRedirectSmsEnabled(Context context, boolean enabled){
        if(context == null) return;
        try {
            SharedPreferences currPreferences = context.getSharedPreferences(WORK_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor currEditor = currPreferences.edit();
            currEditor.putBoolean(REDIRECT_SMS, enabled);
            currEditor.apply();
        }catch(Exception ex){

        }
    }


    /**
     * Gates forwarding of every notification type other than 1; defaults to false.
     */
    static public boolean isRedirectNotificationsEnabled(Context context){
        if(context == null) return false;
        try {
            SharedPreferences currPreferences = context.getSharedPreferences(WORK_PREFERENCES, Context.MODE_PRIVATE);
            return currPreferences.getBoolean(REDIRECT_NOT, false);
        }catch(Exception ex){

        }

        return false;
    }

    static public void setRedirectNotificationsEnabled(Context context, boolean enabled){
        if(context == null) return;
        try {
            SharedPreferences currPreferences = context.getSharedPreferences(WORK_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor currEditor = currPreferences.edit();
            currEditor.putBoolean(REDIRECT_NOT, enabled);
            currEditor.apply();
        }catch(Exception ex){

        }
    }

    /**
     * Stored under ECG_TIME_LONG_S. The default of 5 covers a null context, a missing key or a
     * failure, and the stored value comes back without any range check.
     */
    static public int getEcgTimeLongMin(Context context){
        if(context == null) return 5;
        try {
            SharedPreferences currPreferences = context.getSharedPreferences(WORK_PREFERENCES, Context.MODE_PRIVATE);
            return currPreferences.getInt(ECG_TIME_LONG_S, 5);
        }catch(Exception ex){

        }

        return 5;
    }

    /**
     * Accepts any int, including zero or negative values.
     */
    static public void setEcgTimeLongMin(Context context, int timeLongMin){
        if(context == null) return;
        try {
            SharedPreferences currPreferences = context.getSharedPreferences(WORK_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor currEditor = currPreferences.edit();
            currEditor.putInt(ECG_TIME_LONG_S, timeLongMin);
            currEditor.apply();
        }catch(Exception ex){

        }
    }

    /**
     * Defaults to 100 in the same cases as the other getters.
     */
    static public int getDataLoadPackSize(Context context){
        if(context == null) return 100;
        try {
            SharedPreferences currPreferences = context.getSharedPreferences(WORK_PREFERENCES, Context.MODE_PRIVATE);
            return currPreferences.getInt(DATA_PACK_SIZE, 100);
        }catch(Exception ex){

        }

        return 100;
    }

    static public void setDataLoadPackSize(Context context, int packSize){
        if(context == null) return;
        try {
            SharedPreferences currPreferences = context.getSharedPreferences(WORK_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor currEditor = currPreferences.edit();
            currEditor.putInt(DATA_PACK_SIZE, packSize);
            currEditor.apply();
        }catch(Exception ex){

        }
    }


    /**
     * Epoch milliseconds scaled to seconds with a fractional part; for example, 1500 ms gives 1.5.
     */
    static public double getCurrentTimeSec(){
        return new Date().getTime() * 0.001;
    }
}
