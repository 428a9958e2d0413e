/*
 * Sends notifications and incoming calls to the selected BLE device through NBLEClient, gated by
 * the redirect switches in NeurosdkUtils. A notification broadcast carries a type code. Type 1 is
 * sent only when SMS redirect is on, and any other code only when notification redirect is on.
 * Every action except an outgoing call then continues to the call check. That check sends type 0
 * with contact name and number only while the phone is ringing and a number is present.
 */
package com.evsario.neurosdkmodule.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.neurotechnologyllc.neurosdk.NBLEClient;
import com.neurotechnologyllc.neurosdk.NeuroBLEDataResponse;
import com.evsario.neurosdkmodule.NeurosdkUtils;

public class PhoneReceiver extends BroadcastReceiver {
    /**
     * NotificationService broadcasts with this action, and onReceive compares incoming actions
     * against it.
     */
    public static final String NOTIFICATION_RECEIVED = "com.neurosdkmodule.NotificationService.received";

    /**
     * Extra names that NotificationService writes as string literals.
     */
    public static final String EXTRA_NOT_TYPE = "type";
    public static final String EXTRA_NOT_TITLE = "title";
    public static final String EXTRA_NOT_MESSAGE = "message";


    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // The try covers only the notification block. Its early return for a missing type also
        // skips the call check below.
        if (action.equals(NOTIFICATION_RECEIVED)) try {
            int type = intent.getIntExtra(EXTRA_NOT_TYPE, -1);
            String title = intent.getStringExtra(EXTRA_NOT_TITLE);
            String message = intent.getStringExtra(EXTRA_NOT_MESSAGE);

            // -1 means the type extra was absent, and onReceive ends here.
            if (type == -1) return;

            if (type == 1) {
                // SMS message ID
                if (NeurosdkUtils.isRedirectSmsEnabled(context)) {
                    sendMessageToDevice(type, title, message);
                }
            } else {
                if (NeurosdkUtils.isRedirectNotificationsEnabled(context)) {
                    sendMessageToDevice(type, title, message);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }


        // Outgoing calls stop here. A notification broadcast continues, but it has no
        // incoming-number extra, so sendPhoneState sends nothing for it.
        if(action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) return;

        if (NeurosdkUtils.isRedirectPhoneCallEnabled(context)) {
            String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            sendPhoneState(context, incomingNumber);
        }
    }

    /**
     * Only CALL_STATE_RINGING sends anything; idle and off-hook states are ignored.
     */
    private void sendPhoneState(Context context, String incomingNumber) {
        TelephonyManager tManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (tManager.getCallState()) {
            case TelephonyManager.CALL_STATE_RINGING:
                try {
                    if (incomingNumber != null) {
                        String name = PhoneUtil.getContactNameFromPhoneNum(context, incomingNumber);
                        // Type 0 marks a call: the title is the contact name looked up via
                        // PhoneUtil, and the message is the raw number.
                        sendMessageToDevice(0, name, incomingNumber);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Drops the message silently when BLE is unsupported or no device is selected. The device's
     * response code and data are ignored.
     */
    private void sendMessageToDevice(int type, String title, String message){
        if(!NBLEClient.isBLESupported()) return;
        if(!NBLEClient.getInstance().isDeviceSelected()) return;
        NBLEClient.getInstance().sendMessageToDevice(type, title, message, new NeuroBLEDataResponse(){

            @Override
            public void onDataResponse(int code, Object data) {

            }
        });
    }

}
