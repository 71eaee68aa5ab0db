package com.zentedex.easynotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * What the tests share: a clean app state, the host's part (services started, SMS delivered,
 * broadcasts sent) and waiting for the services' worker threads.
 */
final class TestSupport {

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Static state lives as long as the test JVM; each test starts from a fresh app. */
    static void resetApp() {
        EventPopup.msgs.clear();
        EventPopup.RUNNING = false;
        EventPopup.isInForeground = false;
        QuickReply.RUNNING = false;
        EmailProviderFactory.clearAll();
        SMSUtils.REMINDER_COUNT = 0;
        EmailUtils.REMINDER_COUNT = 0;
        SMSObserverService.LAST_LOCAL_UNREADCOUNT = 0;
        SMSObserverService.RUNNING = false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a service's worker thread, running the main looper meanwhile. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
    }

    /** Starts a service as the system does for startService, and waits until it stops itself. */
    static <T extends Service> T runService(Class<T> type, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        T service = controller.get();
        waitFor(type.getSimpleName() + " to stop", () -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    /** Fires the next alarm as the system does; its receiver must start the given service and no other, which is run here. */
    static <T extends Service> T fireAlarm(String which, Class<T> type) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(which, alarm);
        alarm.operation.send();
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        assertNull("no other service", shadowOf(app()).peekNextStartedService());
        return runService(type, started);
    }

    /** Runs the next service start of the given type that the code under test asked for; other starts are passed over. */
    static <T extends Service> T runStartedService(Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedService();
            if (intent == null) fail(type.getSimpleName() + " was not started");
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return runService(type, intent);
    }

    /** The looper of a service's worker thread. */
    static Looper workerLooper(Service service) throws Exception {
        java.lang.reflect.Field looper = service.getClass().getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        return (Looper) looper.get(service);
    }

    /** A reminder receiver as a restarted process finds it: the PendingIntent it kept is gone. */
    static void processRestarted(Class<?> receiver) throws Exception {
        java.lang.reflect.Field kept = receiver.getDeclaredField("pendingIntent");
        kept.setAccessible(true);
        kept.set(null, null);
    }

    static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    static CharSequence title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    static CharSequence text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    // ------------------------------------------------------------------ SMS, as the radio and the system deliver it

    /** An SMS-DELIVER PDU in GSM 7-bit; with parts > 1 it carries a concatenation header. */
    static byte[] deliverPdu(String from, String text, int ref, int parts, int part) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x00); // no service centre address
        o.write(0x04 | (parts > 1 ? 0x40 : 0)); // SMS-DELIVER, no more messages, user data header
        String digits = from.replace("+", "");
        o.write(digits.length());
        o.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int lo = digits.charAt(i) - '0';
            int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            o.write(hi << 4 | lo);
        }
        o.write(0x00); // protocol identifier
        o.write(0x00); // GSM 7-bit default alphabet
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int[] stamp = { c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0 };
        for (int v : stamp) o.write((v % 10) << 4 | v / 10);
        byte[] header = parts > 1 ? new byte[] { 5, 0, 3, (byte) ref, (byte) parts, (byte) part } : new byte[0];
        int headerSeptets = (header.length * 8 + 6) / 7;
        int septets = headerSeptets + text.length();
        o.write(septets);
        byte[] ud = new byte[(septets * 7 + 7) / 8];
        System.arraycopy(header, 0, ud, 0, header.length);
        for (int i = 0; i < text.length(); i++) {
            int bit = (headerSeptets + i) * 7;
            for (int b = 0; b < 7; b++)
                if ((text.charAt(i) >> b & 1) != 0) ud[(bit + b) / 8] |= 1 << ((bit + b) % 8);
        }
        o.write(ud, 0, ud.length);
        return o.toByteArray();
    }

    /** A phone: telephony, and an SMS service for Robolectric's SmsManager, which plays the radio. */
    static void phone() {
        shadowOf(app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        android.os.Binder binder = new android.os.Binder();
        org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", com.android.internal.telephony.ISms.class,
                new com.android.internal.telephony.ISms.Default() {
                    @Override
                    public android.os.IBinder asBinder() {
                        return binder;
                    }
                });
    }

    static Intent smsReceived(byte[]... pdus) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", (Object[]) pdus);
        intent.putExtra("format", "3gpp");
        return intent;
    }

    /** Stores an incoming SMS as the system's messaging provider does; returns its row uri. */
    static Uri storeIncomingSms(String from, String body) {
        ContentValues v = new ContentValues();
        v.put("address", from);
        v.put("body", body);
        v.put("date", System.currentTimeMillis());
        v.put("read", 0);
        return app().getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
    }

    /** The SMS broadcast reaches SMSReceiver, which hands it to SMSReceiverService, run here. */
    static void receiveSms(Intent smsIntent) {
        new SMSReceiver().onReceive(app(), smsIntent);
        runStartedService(SMSReceiverService.class);
    }

    // ------------------------------------------------------------------ popup intents, as the receiver services send them

    static Intent smsPopupIntent(String sender, String body) {
        Intent intent = new Intent(app(), EventPopup.class);
        intent.putExtra("sender", sender);
        intent.putExtra("contactname", sender);
        intent.putExtra("body", body);
        intent.putExtra("msgtype", SMSReceiverService.SMS_MSG_TYPE);
        intent.putExtra("msgtimestamp", System.currentTimeMillis());
        intent.putExtra("source", PopupMessage.TYPE_SMS_MMS);
        return intent;
    }

    static Intent emailPopupIntent(String account, String id, String sender, String subject, String body) {
        Intent intent = new Intent(app(), EventPopup.class);
        intent.putExtra("account", account);
        intent.putExtra("id", id);
        intent.putExtra("sender", sender);
        intent.putExtra("contactname", sender);
        intent.putExtra("subject", subject);
        intent.putExtra("body", body);
        intent.putExtra("receivedate", System.currentTimeMillis());
        intent.putExtra("snippet", body);
        intent.putExtra("taglabel", "^^unseen-^i");
        intent.putExtra("source", PopupMessage.TYPE_GMAIL);
        return intent;
    }

    static String shownText(android.app.Activity activity, int id) {
        return shownText(activity.getWindow().getDecorView(), id);
    }

    static String shownText(android.view.View view, int id) {
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of the last custom toast (the preview layout). */
    static String latestToastText() {
        return shownText(org.robolectric.shadows.ShadowToast.getLatestToast().getView(), R.id.text);
    }

    /** Picks an entry of the popup's action list by its label. */
    static void chooseAction(android.app.Activity popup, String label) {
        popup.findViewById(R.id.actions_button).performClick();
        android.app.AlertDialog actions = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(actions).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(label)) {
                shadowOf(actions).clickOnItem(i);
                idle();
                return;
            }
        }
        fail("no action " + label + " in " + java.util.Arrays.toString(items));
    }

    /** Presses the positive button of the dialog on top. */
    static void confirm() {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
