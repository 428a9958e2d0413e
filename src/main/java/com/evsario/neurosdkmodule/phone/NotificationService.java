/*
 * Listens for status-bar notifications from other apps and maps the posting package to a numeric
 * type code. It rebroadcasts the title and text inside this app with the
 * PhoneReceiver.NOTIFICATION_RECEIVED action, where PhoneReceiver decides whether to send them to
 * the BLE device. Notifications from this app itself and from the dialer are dropped. Removals are
 * ignored. The system binds this service only after the user grants notification access.
 */
package com.evsario.neurosdkmodule.phone;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class NotificationService extends NotificationListenerService {
    /**
     * Package names compared with the posting package. Entries that start with a dot are matched
     * as substrings anywhere in the name; the rest must match exactly.
     */
    static private final class ApplicationPackageNames {
        public static final String FACEBOOK_PACK_NAME = "com.facebook.katana";
        public static final String FACEBOOK_MESSENGER_PACK_NAME = "com.facebook.orca";
        public static final String WHATSAPP_PACK_NAME = "com.whatsapp";
        public static final String INSTAGRAM_PACK_NAME = "com.instagram.android";
        public static final String SMS_PACK_NAME = "com.google.android.apps.messaging";
        public static final String MAIL_YANDEX_PACK_NAME = "ru.yandex.mail";
        public static final String MAIL_GOOGLE_PACK_NAME = "com.google.android.gm";
        public static final String MAIL_GENERAL_PACK_NAME = ".mail";
        public static final String SKYPE_PACK_NAME = "com.skype.android";
        public static final String TELEGRAM_PACK_NAME = ".telegram";
        public static final String MESSENGER_PACK_NAME = ".messenger";
        public static final String CALL_PACK_NAME = "com.google.android.dialer";
    }

    /**
     * Read once at class load; it is the running device's API level.
     */
    private static final int VERSION_SDK_INT = Build.VERSION.SDK_INT;

    /**
     * Notification-listener settings exist from API 19 (KitKat) upward.
     */
    public static boolean supportsNotificationListenerSettings() {
        return VERSION_SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    public NotificationService() {
        super();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // A result of -1 means the notification is not forwarded at all.
        int notificationCode = matchNotificationCode(sbn);

        if (notificationCode != -1) {
            // The literal extra names "type", "title" and "message" must stay equal to
            // PhoneReceiver's EXTRA_NOT_* constants, or the receiver reads nothing.
            Intent intent = new Intent(PhoneReceiver.NOTIFICATION_RECEIVED);
            intent.putExtra("type", notificationCode);

            try{
                Notification notification = sbn.getNotification();

                if(notification != null) {
                    // A missing title is sent as an empty string rather than omitted.
                    String title = "";
                    CharSequence seq = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
                    if (seq != null) title = seq.toString();
                    intent.putExtra("title", title);

                    String msg = "";
                    // The message falls back from big text to text to info text, and is empty if
                    // none is present.
                    seq = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
                    if (seq == null) {
                        seq = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
                    }
                    if (seq == null) {
                        seq = notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
                    }
                    if (seq != null) msg = seq.toString();
                    intent.putExtra("message", msg);

                    // Limits delivery to receivers in this app's own package.
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Removal of a notification is not relayed to the device.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    // Maps the posting app to the device's notification type code, -1 to skip it
    private int matchNotificationCode(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();

        // Skips this app's own notifications, so they are never echoed back.
        if (packageName.equals(getPackageName())) return -1;

        // Dialer notifications are skipped. Calls reach the device through PhoneReceiver's
        // phone-state path as type 0.
        if (packageName.equals(ApplicationPackageNames.CALL_PACK_NAME)) return -1;

        // Exact matches are tested before the substring groups, so a package hitting both gets the
        // exact code.
        if (packageName.equals(ApplicationPackageNames.FACEBOOK_PACK_NAME)
                || packageName.equals(ApplicationPackageNames.FACEBOOK_MESSENGER_PACK_NAME)) {
            return 8;
        } else if (packageName.equals(ApplicationPackageNames.INSTAGRAM_PACK_NAME)) {
            return 12;
        } else if (packageName.equals(ApplicationPackageNames.WHATSAPP_PACK_NAME)) {
            return 10;
        } else if (packageName.equals(ApplicationPackageNames.SMS_PACK_NAME)) {
            // Code 1 is the only one PhoneReceiver gates with the SMS switch; every other code
            // uses the notifications switch.
            return 1;
        } else if (packageName.equals(ApplicationPackageNames.SKYPE_PACK_NAME)) {
            return 13;
        } else if (packageName.contains(ApplicationPackageNames.TELEGRAM_PACK_NAME)
                || packageName.contains(ApplicationPackageNames.MESSENGER_PACK_NAME)) {
            return 3;
        } else if (packageName.equals(ApplicationPackageNames.MAIL_YANDEX_PACK_NAME)
                || packageName.equals(ApplicationPackageNames.MAIL_GOOGLE_PACK_NAME)
                || packageName.contains(ApplicationPackageNames.MAIL_GENERAL_PACK_NAME)) {
            // Example: "com.example.mail" matches ".mail" and gets 2.
            return 2;
        } else {
            // Unknown apps also get 3, so only this app and the dialer ever return -1.
            return 3;
        }
    }

}
