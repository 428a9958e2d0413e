/*
 * Checks that calls, SMS and notifications reach the band as messages, and covers demo mode, log
 * sharing and service mode. Calls come in as phone-state broadcasts to a receiver the module
 * registers according to its settings. The call test installs a contacts provider for name lookup,
 * and notifications are posted straight to NotificationService. The Band keeps each message it
 * receives in band.messages as type, title and body strings.
 */
package com.evsario.neurosdkmodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.evsario.neurosdkmodule.phone.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

/** Redirect calls, SMS and notifications; demo mode, logs, service mode. */
public class RedirectTest extends HostTest {

    /** The contacts, with one contact. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers with the requested projection and one row only when the looked-up number is
            // the known one; every other number gets an empty cursor. PhoneUtil asks for the
            // display name column alone, which the one-value row fills.
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("+15550100".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{"Alice"});
            }
            return cursor;
        }

        /**
         * The lookup needs no writes or types, so these answer null or 0.
         */
        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private void ring(String number) {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The call state is set to ringing before the broadcast, so a receiver that reads it sees
        // an incoming call. idle then delivers the broadcast.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        idle();
    }

    private void post(NotificationService service, String pkg, String title, String text) {
        // The notification is handed to the service directly, then the looper runs so the module
        // forwards it.
        Notification notification = new Notification.Builder(app, "chat")
                .setContentTitle(title).setContentText(text).build();
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, 0));
        idle();
    }

    private boolean phoneReceiverRegistered() {
        // True when any receiver is registered for phone state changes.
        return !shadowOf(app).getReceiversForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)).isEmpty();
    }

    // redirecting calls, SMS and notifications

    @Test
    public void ringingCallReachesBandWithContactName() {
        // The provider must be installed under the contacts authority before a call rings, so that
        // PhoneUtil's lookup reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        connect();
        Answer answer = new Answer();
        module.neuroSettingRedirectPhoneCall(true, answer);
        assertEquals(0, answer.get("resultCode"));
        module.neuroGetSettingRedirectPhoneCall(answer);
        assertEquals(true, answer.get("enabled"));

        ring("+15550100");
        ring("+15550199");
        // A call is sent as type "0". The known number gets the contact's name as title, while the
        // unknown one falls back to the number itself.
        assertArrayEquals(new String[]{"0", "Alice", "+15550100"}, band.messages.get(0));
        assertArrayEquals(new String[]{"0", "+15550199", "+15550199"}, band.messages.get(1));
    }

    @Test
    public void phoneReceiverFollowsTheSettings() {
        assertFalse(phoneReceiverRegistered());
        // The phone receiver is registered while SMS or notification redirect is on, and removed
        // only when both are off.
        module.neuroSettingRedirectSms(true, null);
        module.neuroSettingRedirectNotifications(true, null);
        assertTrue(phoneReceiverRegistered());
        module.neuroSettingRedirectSms(false, null);
        assertTrue(phoneReceiverRegistered());
        module.neuroSettingRedirectNotifications(false, null);
        assertFalse(phoneReceiverRegistered());

        connect();
        // With call redirect never enabled, a ringing call sends nothing to the band.
        ring("+15550100");
        assertTrue(band.messages.isEmpty());
    }

    @Test
    public void notificationsReachBandGatedBySettings() throws Exception {
        // The manifest must protect NotificationService with the notification listener bind
        // permission, as Android requires of a notification listener.
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, app.getPackageManager()
                .getServiceInfo(new ComponentName(app, NotificationService.class), 0).permission);
        connect();
        module.neuroSettingRedirectNotifications(true, null);
        Answer answer = new Answer();
        module.neuroGetSettingRedirectNotifications(answer);
        assertEquals(true, answer.get("enabled"));
        NotificationService service = Robolectric.setupService(NotificationService.class);

        // A chat app's notification goes out as type "10". The SMS app's first notification is
        // dropped because SMS redirect is still off.
        post(service, "com.whatsapp", "Bob", "Hello");
        post(service, "com.google.android.apps.messaging", "Carol", "SMS text");
        module.neuroSettingRedirectSms(true, null);
        module.neuroGetSettingRedirectSms(answer);
        assertEquals(true, answer.get("enabled"));
        post(service, "com.google.android.apps.messaging", "Dan", "SMS two");
        // After SMS redirect is enabled, the SMS app's notification goes out as type "1". A
        // notification from the app's own package is skipped, which leaves 2 messages.
        post(service, app.getPackageName(), "Own", "skipped");

        assertEquals(2, band.messages.size());
        assertArrayEquals(new String[]{"10", "Bob", "Hello"}, band.messages.get(0));
        assertArrayEquals(new String[]{"1", "Dan", "SMS two"}, band.messages.get(1));
    }

    // demo mode, logs and service mode

    @Test
    public void demoModeSearchesWithoutChecks() {
        // Demo mode skips the Bluetooth and location checks, so with both off the search still
        // starts and finds the band in range.
        setBluetooth(false);
        setLocation(false);
        band.bringInRange();
        module.neuroSetDemoMode(true);
        Answer answer = new Answer();
        module.neuroStartSearch(answer);
        idle();
        assertEquals(0, answer.get("resultCode"));
        assertEquals(Arrays.asList("ON_START_SEARCH", "ON_FOUND"), states());
    }

    @Test
    public void logIsZippedAndShared() throws Exception {
        Answer answer = new Answer();
        // Logging is off after setup, so sending the log answers 1.
        module.neuroSendLog(answer);
        assertEquals(1, answer.get("resultCode"));

        module.neuroSetLogEnabled(true);
        connect();
        module.neuroSendLog(answer);
        assertEquals(0, answer.get("resultCode"));
        // The log is shared through a chooser wrapping an ACTION_SEND intent whose stream is a
        // zip. Its first entry holds the log text with the connect line.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = app.getContentResolver().openInputStream(zip);
             ZipInputStream entries = new ZipInputStream(in)) {
            entries.getNextEntry();
            String log = new String(entries.readAllBytes());
            assertTrue(log, log.contains("connected " + MAC));
        }
    }

    @Test
    public void serviceModeShowsNotificationWhileOn() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Answer answer = new Answer();
        // Turning service mode on shows notification 42 with the module's title, and turning it
        // off removes that notification.
        module.neuroSetServiceMode(true, true, 42, answer);
        idle();
        assertEquals(0, answer.get("resultCode"));
        Notification shown = shadowOf(manager).getNotification(42);
        assertEquals("Neurosdk Module", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        module.neuroSetServiceMode(false, false, 42, answer);
        idle();
        assertNull(shadowOf(manager).getNotification(42));
    }
}
