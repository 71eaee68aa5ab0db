/*
 * Runs the SMS and MMS paths end to end under Robolectric: a message is stored in the
 * SmsMmsProvider registered for each test and then broadcast. The receiver chain then produces the
 * popup activity, the status-bar notification with its LED, sound and vibration, and the reminder
 * alarm, and the tests read all of these back through shadows. Other tests drive the popup's
 * actions, the quick reply screen, SMSSenderService's handling of send results, the reminder
 * service and the observer that clears the notification once messages are read. setUp calls
 * phone() and turns SMS notifications on before each test, and tearDown shuts the store down.
 */
package com.zentedex.easynotifier;

import static com.zentedex.easynotifier.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.Preference;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import standin.sms.SmsMmsProvider;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    private static final String ANN = "+15551230001";
    private static final String BEN = "+15551230002";

    private SmsMmsProvider store;

    @After
    public void tearDown() {
        store.shutdown();
    }

    @Before
    public void setUp() {
        resetApp();
        store = SmsMmsProvider.register();
        phone();
        prefs().edit().putBoolean("sms_notifications_enabled", true).commit();
    }

    /** An SMS arrives: the system stores it, then broadcasts it. */
    private static Uri receive(String from, String text) {
        // The stored row is returned so that tests can later read it, update it or delete it.
        Uri row = storeIncomingSms(from, text);
        receiveSms(smsReceived(deliverPdu(from, text, 0, 1, 1)));
        return row;
    }

    private static Intent contentIntent(Notification n) {
        // The PendingIntent shadow gives back the intent it was built from, so the notification's
        // target can be checked.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static int intColumn(Uri row, String column) {
        try (Cursor c = app().getContentResolver().query(row, new String[] { column }, null, null, null)) {
            // -1 marks a missing row, which no stored type or read value uses.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private static int rows(Uri row) {
        try (Cursor c = app().getContentResolver().query(row, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Sets quiet hours to a window around the present minute. */
    private static void quietHoursNow() {
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // The window runs from 30 minutes before now to 30 minutes after, wrapped to the day. At
        // 00:10, for example, now is 10, so from is (10 + 1410) % 1440 = 1420 (23:40) and till is
        // 40 (00:40).
        int from = (now + 1440 - 30) % 1440, till = (now + 30) % 1440;
        prefs().edit().putBoolean("sms_quiet_hours", true)
                .putString("sms_quiet_hour_from_hour", "" + from / 60).putString("sms_quiet_hour_from_minute", "" + from % 60)
                .putString("sms_quiet_hour_till_hour", "" + till / 60).putString("sms_quiet_hour_till_minute", "" + till % 60).commit();
    }

    private EventPopup popupFor(Intent popupIntent) {
        return Robolectric.buildActivity(EventPopup.class, popupIntent).setup().get();
    }

    @Test
    public void smsFromTwoSendersNotifyWithPopupStatusBarLedSoundVibrationAndReminder() {
        prefs().edit().putBoolean("sms_notification_led", true).putString("sms_led_color", "red").putBoolean("sms_reminder", true).commit();
        String part1 = "Hello Ben, this is the first part", part2 = " and this is the second part.";
        Uri annRow = storeIncomingSms(ANN, part1 + part2);
        // Both parts arrive in one broadcast and must be joined in part order, which matches the
        // row already stored under the full text.
        receiveSms(smsReceived(deliverPdu(ANN, part1, 7, 2, 1), deliverPdu(ANN, part2, 7, 2, 2)));

        Intent popup = shadowOf(app()).getNextStartedActivity();
        assertEquals(EventPopup.class.getName(), popup.getComponent().getClassName());
        assertEquals(ANN, popup.getStringExtra("sender"));
        assertEquals(part1 + part2, popup.getStringExtra("body"));
        EventPopup shown = popupFor(popup);
        // The popup shows the sender, a blank line, then the body.
        assertEquals(ANN + ":\n\n" + part1 + part2, shownText(shown, R.id.text));

        Notification n = notification(SMSReceiverService.NOTIFICATION_ID);
        assertEquals(ANN, title(n).toString());
        assertEquals(part1 + part2, text(n).toString());
        long thread = SMSUtils.getThreadIDFromAddress(app(), ANN);
        // The thread looked up by address must match the stored row's thread, so the notification
        // opens that conversation.
        assertEquals(intColumn(annRow, "thread_id"), thread);
        assertEquals("content://mms-sms/conversations/" + thread, contentIntent(n).getDataString());
        assertEquals(0xFF0000, n.ledARGB);
        // The colour name red maps to 0xFF0000, and the 1100 ms on time is the led_pattern
        // default.
        assertEquals(1100, n.ledOnMS);
        assertTrue((n.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, n.sound);
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        // The default "normal" pattern is a 1200 ms vibration after a 0 ms delay.
        assertArrayEquals(new long[] { 0, 1200 }, shadowOf(vibrator).getPattern());
        ShadowAlarmManager.ScheduledAlarm reminder = alarms().getNextScheduledAlarm();
        // The reminder alarm's PendingIntent targets SMSRemindReceiver.
        assertEquals(SMSRemindReceiver.class.getName(), shadowOf(reminder.operation).getSavedIntent().getComponent().getClassName());

        receive(BEN, "Are you there?");
        n = notification(SMSReceiverService.NOTIFICATION_ID);
        // A second sender turns the notification into a summary with a count, a generic text and
        // the messaging inbox as target (chosen by MIME type rather than by conversation).
        assertEquals("2 new messages", title(n).toString());
        assertEquals(app().getString(R.string.you_have_new_messages), text(n).toString());
        assertEquals(2, n.number);
        assertEquals("vnd.android-dir/mms-sms", contentIntent(n).getType());
    }

    @Test
    public void theToastSettingShowsAToastInsteadOfThePopup() {
        // With interactive toasts off, a toast replaces the popup.
        prefs().edit().putBoolean("sms_notification_toast_interactive", false).putString("sms_notification_toast_duration", "long").commit();
        receive(ANN, "Toast me");
        assertNull(shadowOf(app()).getNextStartedActivity());
        // With the duration set to long, the message is shown through three toasts.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(ANN + ":\n\nToast me", latestToastText());
    }

    @Test
    public void noPopupWhileTheMessagingAppIsInFront() {
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        // A top task belonging to SMSSender.MESSAGING_PACKAGE makes the service skip the popup
        // while still posting the notification.
        task.topActivity = new ComponentName(SMSSender.MESSAGING_PACKAGE, "com.android.mms.ui.ConversationList");
        shadowOf((android.app.ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
        receive(ANN, "Seen already");
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNotNull(notification(SMSReceiverService.NOTIFICATION_ID));
    }

    @Test
    public void privacyModesHideTheTextOrTheSender() {
        prefs().edit().putString("sms_privacy_mode", "show_only_name").commit();
        receive(ANN, "Secret");
        Notification n = notification(SMSReceiverService.NOTIFICATION_ID);
        // show_only_name keeps the sender in the ticker and the title but replaces the text with a
        // generic one.
        assertEquals("New message from " + ANN, n.tickerText.toString());
        assertEquals(ANN, title(n).toString());
        assertEquals(app().getString(R.string.you_have_new_messages), text(n).toString());

        prefs().edit().putString("sms_privacy_mode", "show_nothing").commit();
        // Earlier SMS rows are deleted, so the summary counts only the new message.
        app().getContentResolver().delete(Uri.parse("content://sms"), null, null);
        receive(BEN, "Secret too");
        n = notification(SMSReceiverService.NOTIFICATION_ID);
        assertEquals(app().getString(R.string.new_message), n.tickerText.toString());
        assertEquals("1 new messages", title(n).toString());
    }

    @Test
    public void quietHoursSilenceSoundVibrationAndLed() {
        prefs().edit().putBoolean("sms_notification_led", true).commit();
        quietHoursNow();
        receive(ANN, "Shh");
        Notification n = notification(SMSReceiverService.NOTIFICATION_ID);
        // Quiet hours set the sound to an empty Uri rather than null, and the LED on time to 0.
        assertEquals(Uri.parse(""), n.sound);
        assertEquals(0, n.ledOnMS);
        assertFalse(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void withSmsNotificationsOffTheReceiverDisablesItselfAndTheSwitchTurnsItBackOn() {
        prefs().edit().putBoolean("sms_notifications_enabled", false).commit();
        // The receiver is called directly; with the switch off it starts no service and disables
        // its own component.
        new SMSReceiver().onReceive(app(), smsReceived(deliverPdu(ANN, "Ignored", 0, 1, 1)));
        assertNull(shadowOf(app()).getNextStartedService());
        ComponentName receiver = new ComponentName(app(), SMSReceiver.class);
        PackageManager pm = app().getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));

        SMSPreferences screen = Robolectric.buildActivity(SMSPreferences.class).setup().get();
        screen.findPreference("sms_notifications_enabled").performClick(screen.getPreferenceScreen());
        assertTrue(prefs().getBoolean("sms_notifications_enabled", false));
        // Turning the switch back on returns the receiver to its default enabled state and opens a
        // dialog titled with the switch's title.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(receiver));
        assertEquals(app().getString(R.string.sms_notifications_enabled_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** An incoming MMS as the messaging app files it, in the sender's thread, dated in seconds; returns that thread. */
    private static long storeMms(String from, String subject, long date) {
        // The thread comes from the same Telephony lookup by address, so the MMS joins the
        // sender's conversation.
        long thread = Telephony.Threads.getOrCreateThreadId(app(), from);
        ContentValues pdu = new ContentValues();
        pdu.put("thread_id", thread);
        pdu.put("sub", subject);
        // The caller passes the date in seconds, not milliseconds as for SMS.
        pdu.put("date", date);
        pdu.put("read", 0);
        Uri row = app().getContentResolver().insert(Uri.parse("content://mms/inbox"), pdu);
        ContentValues addr = new ContentValues();
        addr.put("address", from);
        addr.put("type", 137);
        app().getContentResolver().insert(Uri.parse("content://mms/" + row.getLastPathSegment() + "/addr"), addr);
        return thread;
    }

    /** The push comes first; the messaging app downloads and files the MMS while the service polls for it. */
    private static long receiveMms(String from, String subject) throws InterruptedException {
        long thread = Telephony.Threads.getOrCreateThreadId(app(), from);
        // The MMS row is written on another thread after 300 ms while the push is being handled,
        // so the service must poll the store until the MMS appears instead of reading it once.
        Thread download = new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            storeMms(from, subject, System.currentTimeMillis() / 1000);
        });
        download.start();
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        push.setType("application/vnd.wap.mms-message");
        receiveSms(push);
        // Joining ensures the row exists before the caller makes its assertions.
        download.join();
        return thread;
    }

    @Test
    public void anMmsNotifiesWithItsSubjectOrNoSubject() throws Exception {
        String conversation = "content://mms-sms/conversations/" + receiveMms(ANN, "Holiday photos");
        Intent popup = shadowOf(app()).getNextStartedActivity();
        assertEquals(ANN, popup.getStringExtra("sender"));
        assertEquals("Holiday photos", popup.getStringExtra("body"));
        // The popup intent marks the message as MMS through its msgtype extra.
        assertEquals(SMSReceiverService.MMS_MSG_TYPE, popup.getIntExtra("msgtype", 0));
        Notification n = notification(SMSReceiverService.NOTIFICATION_ID);
        assertEquals("Holiday photos", text(n).toString());
        assertEquals(conversation, contentIntent(n).getDataString());
        EventPopup shown = popupFor(popup);
        assertTrue(shownText(shown, R.id.tv_top).startsWith("MMS"));
        chooseAction(shown, app().getString(R.string.open));
        assertEquals(conversation, shadowOf(app()).getNextStartedActivity().getDataString());

        // an MMS left unread an hour ago is not taken for the new one
        app().getContentResolver().delete(Uri.parse("content://mms"), null, null);
        // An MMS left unread and dated an hour back must be ignored, so the new one, which has a
        // null subject, shows the no_subject text.
        storeMms(ANN, "Old and unread", System.currentTimeMillis() / 1000 - 3600);
        receiveMms(BEN, null);
        assertEquals(app().getString(R.string.no_subject), shadowOf(app()).getNextStartedActivity().getStringExtra("body"));
    }

    @Test
    public void popupReadMarksTheStoredSmsReadAndDeleteAsksThenDeletes() {
        Uri first = receive(ANN, "Read me");
        EventPopup popup = popupFor(shadowOf(app()).getNextStartedActivity());
        // Mark as read sets read to 1 on the stored row and closes the popup.
        chooseAction(popup, app().getString(R.string.mark_as_read));
        assertEquals(1, intColumn(first, "read"));
        assertTrue(popup.isFinishing());

        Uri second = receive(BEN, "Delete me");
        popup = popupFor(shadowOf(app()).getNextStartedActivity());
        chooseAction(popup, app().getString(R.string.delete));
        // Delete asks for confirmation first, and the row stays until the confirmation.
        assertEquals(1, rows(second));
        confirm();
        assertEquals(0, rows(second));
        // The popup's shared message list is empty after the delete.
        assertTrue(EventPopup.msgs.isEmpty());
    }

    @Test
    public void popupCallInboxOpenAndReplyStartTheirScreens() {
        receive(ANN, "Call me");
        Intent popupIntent = shadowOf(app()).getNextStartedActivity();
        EventPopup popup = popupFor(popupIntent);
        chooseAction(popup, app().getString(R.string.call));
        // Call also asks first: no activity starts until the confirmation.
        assertNull(shadowOf(app()).getNextStartedActivity());
        confirm();
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + ANN, call.getDataString());

        // Each action finishes the popup, so it is rebuilt from the same intent before the next
        // one.
        popup = popupFor(popupIntent);
        chooseAction(popup, app().getString(R.string.inbox));
        assertEquals("vnd.android-dir/mms-sms", shadowOf(app()).getNextStartedActivity().getType());
        assertTrue(popup.isFinishing());

        popup = popupFor(popupIntent);
        chooseAction(popup, app().getString(R.string.open));
        assertEquals("content://mms-sms/conversations/" + SMSUtils.getThreadIDFromAddress(app(), ANN),
                shadowOf(app()).getNextStartedActivity().getDataString());

        popup = popupFor(popupIntent);
        chooseAction(popup, app().getString(R.string.quick_reply));
        // Quick reply is started for a result from the popup itself.
        Intent reply = shadowOf(popup).getNextStartedActivityForResult().intent;
        assertEquals(SMSQuickReply.class.getName(), reply.getComponent().getClassName());
        assertEquals(ANN, reply.getStringExtra("sender"));
    }

    private static ActivityController<SMSQuickReply> quickReply(UUID uuid) {
        return Robolectric.buildActivity(SMSQuickReply.class, new Intent("new_message").putExtra("sender", ANN)
                .putExtra("contact_name", "Ann").putExtra("uuid", uuid)).setup();
    }

    @Test
    public void quickReplyCountsSendsThroughTheOutboxAndReturnsTheUuid() {
        UUID uuid = UUID.randomUUID();
        SMSQuickReply reply = quickReply(uuid).get();
        assertEquals("Ann (" + ANN + ")", reply.getTitle().toString());
        EditText edit = reply.findViewById(R.id.quick_reply_edit_text);

        // An empty text sends nothing and keeps the screen open.
        reply.findViewById(R.id.quick_reply_send_button).performClick();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        assertFalse(reply.isFinishing());

        edit.setText("See you at ten");
        // The counter shows the characters left and the number of parts: "See you at ten" has 14
        // characters, and 160 - 14 = 146, in one part.
        assertEquals("146 / 1", shownText(reply, R.id.quick_reply_counter));
        reply.findViewById(R.id.quick_reply_send_button).performClick();

        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals(ANN, sent.getDestinationAddress());
        assertEquals(Arrays.asList("See you at ten"), sent.getParts());
        // The sent reply is also written to the outbox.
        try (Cursor outbox = app().getContentResolver().query(Uri.parse("content://sms/outbox"), new String[] { "body", "read" }, null, null, null)) {
            assertTrue(outbox.moveToFirst());
            assertEquals("See you at ten", outbox.getString(0));
        }
        assertTrue(reply.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
        // The result intent carries back the uuid the screen was started with.
        assertEquals(uuid, shadowOf(reply).getResultIntent().getSerializableExtra("uuid"));
    }

    @Test
    public void backWithTextAsksBeforeDiscarding() {
        UUID uuid = UUID.randomUUID();
        SMSQuickReply reply = quickReply(uuid).get();
        ((EditText) reply.findViewById(R.id.quick_reply_edit_text)).setText("Half written");
        // Back with unsent text is consumed and asks first; confirming discards the text and
        // finishes with RESULT_CANCELED.
        assertTrue(reply.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(reply.isFinishing());
        confirm();
        assertTrue(reply.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reply).getResultCode());
    }

    /** SmsManager reports a send result to SMSReceiver, which hands it to SMSSenderService. */
    private static int sendResult(int resultCode) {
        Uri row = SMSSender.addMsgToOubox(app().getContentResolver(), BEN, "Result " + resultCode, null, System.currentTimeMillis(), false, -1);
        // The row's Uri is the data of an ACTION_SMS_SENT intent sent explicitly to SMSReceiver.
        Intent sent = new Intent(SMSSenderService.ACTION_SMS_SENT, row).setClass(app(), SMSReceiver.class);
        // The send result travels as the ordered broadcast's initial result code.
        app().sendOrderedBroadcast(sent, null, null, null, resultCode, null, null);
        idle();
        // Runs the SMSSenderService start that SMSReceiver made, after idling so the broadcast has
        // been delivered.
        runStartedService(SMSSenderService.class);
        return intColumn(row, "type");
    }

    @Test
    public void theSendResultMovesTheOutboxRowToSentQueuedOrFailed() {
        // RESULT_OK files the row as sent, radio off as queued, and a generic failure as failed
        // with a toast.
        assertEquals(SMSSender.MSG_TYPE_SENT, sendResult(Activity.RESULT_OK));
        assertEquals(SMSSender.MSG_TYPE_QUEUED, sendResult(SmsManager.RESULT_ERROR_RADIO_OFF));
        assertEquals(SMSSender.MSG_TYPE_FAILED, sendResult(SmsManager.RESULT_ERROR_GENERIC_FAILURE));
        idle();
        assertEquals(app().getString(R.string.message_sent_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoSendResultsQueuedTogetherAreEachFiledByTheirOwnCode() throws Exception {
        Uri first = SMSSender.addMsgToOubox(app().getContentResolver(), BEN, "First", null, System.currentTimeMillis(), false, -1);
        Uri second = SMSSender.addMsgToOubox(app().getContentResolver(), BEN, "Second", null, System.currentTimeMillis(), false, -1);
        SMSSenderService service = Robolectric.buildService(SMSSenderService.class).create().get();
        // the worker is still busy when both results arrive
        CountDownLatch busy = new CountDownLatch(1);
        new Handler(workerLooper(service)).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        service.onStartCommand(new Intent(SMSSenderService.ACTION_SMS_SENT, first).putExtra("resultcode", Activity.RESULT_OK), 0, 1);
        service.onStartCommand(new Intent(SMSSenderService.ACTION_SMS_SENT, second)
                .putExtra("resultcode", SmsManager.RESULT_ERROR_GENERIC_FAILURE), 0, 2);
        busy.countDown();
        // The worker handles starts in order, so once the second row has left the outbox the first
        // has been handled too.
        waitFor("the second result", () -> intColumn(second, "type") != SMSSender.MSG_TYPE_OUTBOX);
        assertEquals(SMSSender.MSG_TYPE_SENT, intColumn(first, "type"));
        assertEquals(SMSSender.MSG_TYPE_FAILED, intColumn(second, "type"));
    }

    @Test
    public void theReminderRepeatsUpToItsCountAndReadingTheMessageCancelsIt() throws Exception {
        // A count of 2 allows two reminders.
        prefs().edit().putBoolean("sms_reminder", true).putString("sms_reminder_count", "2").commit();
        receive(ANN, "Remind me");
        Intent popupIntent = shadowOf(app()).getNextStartedActivity();
        shadowOf(app()).clearStartedServices();

        for (int i = 1; i <= 2; i++) {
            fireAlarm("reminder " + i, SMSRemindReceiverService.class);
            assertNotNull(notification(SMSRemindReceiverService.REMINDER_NOTIFICATION_ID));
        }
        // After two reminders the count is used up and no alarm remains.
        assertNull(alarms().peekNextScheduledAlarm());

        // a cleared screen duration only wakes the CPU: the next message and its reminder still come
        prefs().edit().putString("sms_reminder_count", "3").putString("sms_notification_screen_duration", "").commit();
        receive(BEN, "Still there?");
        shadowOf(app()).clearStartedServices();
        fireAlarm("the reminder", SMSRemindReceiverService.class);
        // REMINDER_COUNT is 1 after the first reminder of the new round, and a further alarm is
        // still set.
        assertEquals(1, SMSUtils.REMINDER_COUNT);
        assertNotNull(alarms().peekNextScheduledAlarm());

        // reading the message stops the reminder, even in a process started after it was set
        processRestarted(SMSRemindReceiver.class);
        chooseAction(popupFor(popupIntent), app().getString(R.string.mark_as_read));
        // Marking the message read cancels the pending alarm and removes the reminder
        // notification.
        assertNull(alarms().peekNextScheduledAlarm());
        assertNull(notification(SMSRemindReceiverService.REMINDER_NOTIFICATION_ID));
    }

    @Test
    public void theObserverCancelsTheNotificationOnceTheMessagesAreReadElsewhere() {
        Uri row = receive(ANN, "Read me elsewhere");
        // The observer is started asynchronously, so the test polls until its start appears.
        waitFor("the observer to be started", () -> {
            Intent started = shadowOf(app()).peekNextStartedService();
            return started != null && started.getComponent().getClassName().equals(SMSObserverService.class.getName());
        });
        // The service is built from the intent that was actually started, then created and
        // started.
        SMSObserverService observer = Robolectric.buildService(SMSObserverService.class, shadowOf(app()).getNextStartedService())
                .create().startCommand(0, 1).get();
        assertTrue(SMSObserverService.RUNNING);
        assertNotNull(notification(SMSReceiverService.NOTIFICATION_ID));

        ContentValues read = new ContentValues();
        read.put("read", 1);
        // The row is marked read through the resolver, outside the popup; after idling, the
        // observer clears the notification and stops itself.
        app().getContentResolver().update(row, read, null, null);
        idle();
        assertNull(notification(SMSReceiverService.NOTIFICATION_ID));
        assertTrue(shadowOf(observer).isStoppedBySelf());
    }

    @Test
    public void theTestNotificationEntryShowsTheTestNotificationAndPopupUntilOk() {
        SMSPreferences screen = Robolectric.buildActivity(SMSPreferences.class).setup().get();
        Preference entry = screen.findPreference("sms_test_notification");
        entry.performClick(screen.getPreferenceScreen());

        assertNotNull(notification(SMSUtils.TEST_NOTIFICATION_ID));
        // The test popup is tagged with TYPE_TEST_SMS_MMS as its source, and confirming it removes
        // the test notification.
        assertEquals(PopupMessage.TYPE_TEST_SMS_MMS, shadowOf(app()).getNextStartedActivity().getIntExtra("source", -1));
        confirm();
        assertNull(notification(SMSUtils.TEST_NOTIFICATION_ID));
    }
}
