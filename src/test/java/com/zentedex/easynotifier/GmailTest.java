/*
 * Drives the Gmail path end to end against GmailServer, which the tests control. Mail is placed in
 * an account's inbox as MIME messages. The update broadcast is handed to EmailReceiver, and the
 * service it starts is run in place. The tests then check popup intents, notifications, alarms,
 * quick replies and the mail's flags and labels on the server. setUp gives two device accounts the
 * same token for both OAuth scopes and registers them with the server. Tests break one scope's
 * token to force a failure or a fallback. Server-side effects of popup actions, sends and dialogs
 * finish asynchronously, so those checks poll with waitFor.
 */
package com.zentedex.easynotifier;

import static com.zentedex.easynotifier.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.gmail.GmailLabelsProvider;
import standin.gmail.GmailServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GmailTest {

    private static final String ANN = "ann@gmail.com";
    private static final String CID = "cid@gmail.com";
    /**
     * Tokens are stored per scope, so replacing only one of these tokens breaks only the path that
     * asks for that scope. The tests do this to the mail scope for the body fetch and SMTP send,
     * and to the feed scope for the broadcast check.
     */
    private static final String FEED_SCOPE = "oauth2:" + GoogleAuthenticator.AUTH_TOKEN_TYPE_FEED_ATOM;
    private static final String MAIL_SCOPE = "oauth2:" + GoogleAuthenticator.AUTH_TOKEN_TYPE_MAIL;
    /**
     * Longer than 100 characters, so the test without the mail token can compare the body with
     * substring(0, 100), which would throw on shorter text.
     */
    private static final String LONG_TEXT = "Shall we have lunch at the new place on the corner? They open at noon and the soup "
            + "of the day is said to be excellent, so let us meet there.";

    @Before
    public void setUp() throws Exception {
        // Email notifications are switched on here because with them off the receiver starts no
        // service (see the test for that case).
        resetApp();
        GmailServer.start();
        GmailServer.reset();
        GmailLabelsProvider.register();
        prefs().edit().putBoolean("email_notifications_enabled", true).commit();
        account(ANN, "token-ann");
        account(CID, "token-cid");
    }

    /** A Google account on the device, signed in, and known to Gmail with the same token. */
    private static void account(String name, String token) {
        // Both scopes get the same token the server knows for the account, so every request is
        // accepted until a test overwrites one scope's token.
        Account account = new Account(name, "com.google");
        AccountManager am = AccountManager.get(app());
        shadowOf(am).addAccount(account);
        am.setAuthToken(account, FEED_SCOPE, token);
        am.setAuthToken(account, MAIL_SCOPE, token);
        GmailServer.addAccount(name, token);
    }

    /** Mail from Bob arrives in the account's inbox: plain text, or text and HTML alternatives. */
    private static void mail(String account, long id, String subject, String text, String html) throws Exception {
        // With html null the message is a single text part. Otherwise it is multipart/alternative
        // with the plain part first, and the popup body tests expect exactly that plain text.
        // saveChanges writes the MIME headers before delivery. The id is how tests find the mail
        // again: the popup's id extra, the open URI and GmailServer.mail(id).
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new InternetAddress("bob@example.com", "Bob"));
        m.setRecipients(MimeMessage.RecipientType.TO, account);
        m.setSubject(subject);
        m.setSentDate(new Date());
        if (html == null) {
            m.setText(text, "utf-8");
        } else {
            MimeBodyPart plain = new MimeBodyPart();
            plain.setText(text, "utf-8");
            MimeBodyPart rich = new MimeBodyPart();
            rich.setContent(html, "text/html; charset=utf-8");
            m.setContent(new MimeMultipart("alternative", plain, rich));
        }
        m.saveChanges();
        GmailServer.deliver(account, id, m);
    }

    /** The Gmail app's update broadcast; EmailReceiver hands it to EmailReceiverService, run here. */
    private static void broadcast(String account, int count, boolean getAttention, String tagLabel) {
        Intent update = new Intent("com.android.mail.action.update_notification").putExtra("account", account)
                .putExtra("count", count).putExtra("getAttention", getAttention).putExtra("tagLabel", tagLabel);
        // onReceive is called directly rather than sending a broadcast. The service is run only if
        // the receiver started one; with notifications off it starts none, and runStartedService
        // would otherwise have nothing to run.
        new EmailReceiver().onReceive(app(), update);
        if (shadowOf(app()).peekNextStartedService() != null) runStartedService(EmailReceiverService.class);
    }

    private static void newMail(String account) {
        // Always reports a count of 1 with getAttention set. With two unread mails the
        // notification still shows (2), so the shown count does not come from this extra.
        broadcast(account, 1, true, "^^unseen-^i");
    }

    private static Intent startedPopup() {
        // Takes the next started activity and fails unless it is an EventPopup. Each call consumes
        // one intent, so a later call sees the next one.
        Intent popup = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no popup", popup);
        assertEquals(EventPopup.class.getName(), popup.getComponent().getClassName());
        return popup;
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static EventPopup popupFor(Intent intent) {
        return Robolectric.buildActivity(EventPopup.class, intent).setup().get();
    }

    @Test
    public void newMailNotifiesWithTheImapBodyAndANotificationUntilTheInboxIsRead() throws Exception {
        // The reminder is enabled so that the first broadcast also schedules an
        // EmailRemindReceiver alarm.
        prefs().edit().putBoolean("email_reminder", true).commit();
        mail(ANN, 1001, "Lunch", LONG_TEXT, "<p>Lunch?</p>");
        newMail(ANN);

        Intent popupIntent = startedPopup();
        assertEquals("bob@example.com", popupIntent.getStringExtra("sender"));
        assertEquals("Lunch", popupIntent.getStringExtra("subject"));
        // The body is the full plain part of the multipart mail, not the HTML alternative and not
        // shortened.
        assertEquals(LONG_TEXT, popupIntent.getStringExtra("body"));
        ActivityController<EventPopup> popup = Robolectric.buildActivity(EventPopup.class, popupIntent).setup();
        // The popup shows the sender, a line break, the subject, a blank line, then the body.
        assertEquals("From: bob@example.com\nSubject: Lunch\n\n" + LONG_TEXT, shownText(popup.get(), R.id.text));

        Notification n = notification(EmailReceiverService.NOTIFICATION_ID);
        assertEquals(app().getString(R.string.new_emails), title(n).toString());
        assertEquals(ANN + " (1)", text(n).toString());
        Intent inbox = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(GmailMessage.GMAIL_PACKAGE, inbox.getPackage());
        assertEquals(ANN, inbox.getStringExtra("account"));
        assertEquals(EmailRemindReceiver.class.getName(),
                shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        // Same count with getAttention false starts no popup and leaves the notification at (1).
        broadcast(ANN, 1, false, "^^unseen-^i");
        assertNull("nothing new, no new popup", shadowOf(app()).getNextStartedActivity());
        assertEquals(ANN + " (1)", text(notification(EmailReceiverService.NOTIFICATION_ID)).toString());

        // Count 0 cancels the notification and starts a shutdown_email intent. Delivering it to
        // the open popup removes its only message and finishes it.
        broadcast(ANN, 0, false, "^^unseen-^i");
        assertNull(notification(EmailReceiverService.NOTIFICATION_ID));
        Intent shutdown = shadowOf(app()).getNextStartedActivity();
        assertEquals("shutdown_email", shutdown.getStringExtra("doaction"));
        popup.newIntent(shutdown);
        assertTrue(EventPopup.msgs.isEmpty());
        assertTrue(popup.get().isFinishing());
    }

    @Test
    public void plainTextMailOfASecondAccountIsFetchedToo() throws Exception {
        mail(CID, 2001, "Golf", LONG_TEXT + " Plain only.", null);
        newMail(CID);
        assertEquals(LONG_TEXT + " Plain only.", startedPopup().getStringExtra("body"));
    }

    @Test
    public void severalNewMailsArePoppedNewestFirstAndOnlyNewerOnesLater() throws Exception {
        // Both mails are in the inbox before one broadcast, so one broadcast yields two popups.
        // The test expects 1002 from the second read and 1001 from the first. A later broadcast
        // after 1003 arrives pops only 1003, not the two already shown.
        mail(ANN, 1001, "First", "One", null);
        mail(ANN, 1002, "Second", "Two", null);
        newMail(ANN);
        String startedLast = startedPopup().getStringExtra("id");
        String startedFirst = startedPopup().getStringExtra("id");
        assertEquals("1002", startedFirst);
        assertEquals("1001", startedLast);
        assertEquals(ANN + " (2)", text(notification(EmailReceiverService.NOTIFICATION_ID)).toString());

        mail(ANN, 1003, "Third", "Three", null);
        newMail(ANN);
        assertEquals("1003", startedPopup().getStringExtra("id"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void withoutImapTheFeedSummaryIsShown() throws Exception {
        // The mail-scope token is replaced with one the server refuses, and the popup body becomes
        // the first 100 characters of the text.
        AccountManager.get(app()).setAuthToken(new Account(ANN, "com.google"), MAIL_SCOPE, "revoked");
        mail(ANN, 1001, "Lunch", LONG_TEXT, null);
        newMail(ANN);
        assertEquals(LONG_TEXT.substring(0, 100), startedPopup().getStringExtra("body"));
    }

    @Test
    public void mailReadElsewhereLeavesTheOpenPopup() throws Exception {
        mail(ANN, 1001, "First", "One", null);
        mail(ANN, 1002, "Second", "Two", null);
        newMail(ANN);
        // The second popup intent goes through newIntent, so one popup holds both mails and shows
        // 2/2.
        ActivityController<EventPopup> popup = Robolectric.buildActivity(EventPopup.class, startedPopup()).setup();
        popup.newIntent(startedPopup());
        assertEquals("2/2", shownText(popup.get(), R.id.counter));

        // Mail 1002 is marked seen on the server while the unread count stays 1. That makes the
        // service start a refresh intent, which removes that mail from the popup.
        GmailServer.mail(1002).flags.add("\\Seen");
        broadcast(ANN, 1, false, "^^unseen-^i");
        Intent refresh = shadowOf(app()).getNextStartedActivity();
        assertEquals("refresh", refresh.getStringExtra("doaction"));
        popup.newIntent(refresh);
        assertEquals(1, EventPopup.msgs.size());
        assertTrue(shownText(popup.get(), R.id.text).contains("First"));

        // read elsewhere while a quick reply is open: the emptied popup closes on return
        chooseAction(popup.get(), app().getString(R.string.quick_reply));
        ActivityController<EmailQuickReply> reply = Robolectric.buildActivity(EmailQuickReply.class,
                shadowOf(popup.get()).getNextStartedActivityForResult().intent).setup();
        // The popup is paused behind the quick reply. The count-0 broadcast empties the static
        // list without any intent reaching the popup, and the popup finishes only when it resumes.
        popup.pause();
        broadcast(ANN, 0, false, "^^unseen-^i");
        assertTrue(EventPopup.msgs.isEmpty());
        reply.pause().destroy();
        popup.resume();
        assertTrue(popup.get().isFinishing());
    }

    @Test
    public void otherLabelsAndUnselectedAccountsAreIgnored() throws Exception {
        mail(ANN, 1001, "Offer", "Buy now", null);
        // A different tag label with getAttention set is ignored. Next the account selection is
        // narrowed to CID, so new mail for ANN is ignored as well. Neither case starts a popup or
        // posts a notification.
        broadcast(ANN, 1, true, "^^unseen-^s");
        prefs().edit().putString("email_account_selection", CID).commit();
        newMail(ANN);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNull(notification(EmailReceiverService.NOTIFICATION_ID));
    }

    @Test
    public void anInvalidTokenIsInvalidatedOnceAndTheBroadcastEnds() throws Exception {
        AccountManager am = AccountManager.get(app());
        // The feed-scope token is one the server does not know. The broadcast leaves the token
        // invalidated in AccountManager and shows nothing.
        am.setAuthToken(new Account(ANN, "com.google"), FEED_SCOPE, "expired");
        mail(ANN, 1001, "Lunch", "Soup?", null);
        newMail(ANN);
        assertNull(am.peekAuthToken(new Account(ANN, "com.google"), FEED_SCOPE));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNull(notification(EmailReceiverService.NOTIFICATION_ID));
    }

    @Test
    public void withEmailNotificationsOffTheReceiverDisablesItself() {
        prefs().edit().putBoolean("email_notifications_enabled", false).commit();
        newMail(ANN);
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), EmailReceiver.class)));
    }

    @Test
    public void perAccountSettingsDecideAndTheNotificationIdIsTheAccounts() throws Exception {
        // Per-account preferences are switched on, and only ANN gets its own settings. ANN then
        // gets a toast instead of a popup, and its notification id is the hash of its lowercased
        // name, not NOTIFICATION_ID. Its LED is 0x00FF00 for green, its sound is an empty URI
        // because sounds are off, and its reminder alarm carries the account.
        prefs().edit().putBoolean("email_per_account_preferences", true).commit();
        EmailUtils.getPreferences(app(), ANN).edit().putBoolean("email_notification_toast_interactive", false)
                .putBoolean("email_sounds", false).putBoolean("email_notification_led", true).putString("email_led_color", "green")
                .putBoolean("email_reminder", true).commit();
        mail(ANN, 1001, "Lunch", "Soup?", null);
        newMail(ANN);

        assertNull("the account asks for a toast", shadowOf(app()).getNextStartedActivity());
        assertTrue(latestToastText().endsWith("Soup?"));
        assertNull(notification(EmailReceiverService.NOTIFICATION_ID));
        Notification n = notification(ANN.toLowerCase().hashCode());
        assertEquals(ANN + " (1)", text(n).toString());
        assertEquals(0x00FF00, n.ledARGB);
        assertEquals(Uri.parse(""), n.sound);
        Intent reminder = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ANN, reminder.getStringExtra("account"));

        mail(CID, 2001, "Golf", "Tee time", null);
        newMail(CID);
        // CID has no own settings. It still pops up and schedules no reminder, since the reminder
        // was only turned on for ANN.
        assertNotNull("the other account keeps the popup", shadowOf(app()).getNextStartedActivity());
        assertNull("and has no reminder", alarms().peekNextScheduledAlarm());
    }

    @Test
    public void popupReadMarksTheMailSeenOnTheServer() throws Exception {
        mail(ANN, 1001, "Lunch", "Soup?", null);
        newMail(ANN);
        EventPopup popup = popupFor(startedPopup());
        chooseAction(popup, app().getString(R.string.mark_as_read));
        // Marking read reaches the server asynchronously, so the seen flag is polled for.
        waitFor("the mail to be seen", () -> GmailServer.mail(1001).isSeen());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void popupDeleteAsksThenMovesTheMailToTheTrash() throws Exception {
        mail(ANN, 1001, "Lunch", "Soup?", null);
        newMail(ANN);
        EventPopup popup = popupFor(startedPopup());
        chooseAction(popup, app().getString(R.string.delete));
        // Before confirming, the mail still carries only the inbox label. After confirming it
        // gains the trash label, loses the inbox one, and the account's unread inbox count drops
        // to 0.
        assertEquals(Arrays.asList(GmailServer.INBOX), Arrays.asList(GmailServer.mail(1001).labels.toArray()));
        confirm();
        waitFor("the mail to reach the trash", () -> GmailServer.mail(1001).labels.contains(GmailServer.TRASH));
        assertFalse(GmailServer.mail(1001).labels.contains(GmailServer.INBOX));
        assertEquals(0, GmailServer.unreadInboxCount(ANN));
    }

    @Test
    public void popupInboxAndOpenStartTheGmailApp() throws Exception {
        mail(ANN, 1001, "Lunch", "Soup?", null);
        newMail(ANN);
        Intent popupIntent = startedPopup();
        EventPopup popup = popupFor(popupIntent);
        chooseAction(popup, app().getString(R.string.inbox));
        Intent inbox = shadowOf(app()).getNextStartedActivity();
        assertEquals(GmailMessage.GMAIL_PACKAGE, inbox.getPackage());
        assertEquals(Intent.ACTION_MAIN, inbox.getAction());
        assertTrue(popup.isFinishing());

        // The first action finished the popup, so a fresh one is built from the same intent. Open
        // then starts a URI that ends in the account and the mail id.
        popup = popupFor(popupIntent);
        chooseAction(popup, app().getString(R.string.open));
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals("content://gmail-ls/conversations/" + ANN + "/1001", open.getDataString());
    }

    /**
     * Types a reply and presses send, then returns at once. The send runs asynchronously, so
     * callers poll for its outcome.
     */
    private EmailQuickReply replyTo(long id) throws Exception {
        mail(ANN, id, "Lunch", "Soup?", null);
        newMail(ANN);
        EventPopup popup = popupFor(startedPopup());
        chooseAction(popup, app().getString(R.string.quick_reply));
        Intent reply = shadowOf(popup).getNextStartedActivityForResult().intent;
        assertEquals(EmailQuickReply.class.getName(), reply.getComponent().getClassName());
        EmailQuickReply screen = Robolectric.buildActivity(EmailQuickReply.class, reply).setup().get();
        ((EditText) screen.findViewById(R.id.quick_reply_edit_text)).setText("Yes, at noon.");
        screen.findViewById(R.id.quick_reply_send_button).performClick();
        return screen;
    }

    @Test
    public void quickReplySendsTheReplyToTheSenderBySmtp() throws Exception {
        // The number of open SMTP connections is recorded before the send. The test then waits for
        // it to return to that number, which shows the connection was closed.
        int open = GmailServer.openSmtpConnections();
        EmailQuickReply screen = replyTo(1001);
        waitFor("the reply to be sent", screen::isFinishing);
        waitFor("the SMTP connection to be closed", () -> GmailServer.openSmtpConnections() == open);

        MimeMessage sent = GmailServer.sent().get(0);
        assertEquals("bob@example.com", ((InternetAddress) sent.getRecipients(MimeMessage.RecipientType.TO)[0]).getAddress());
        assertEquals(ANN, ((InternetAddress) sent.getFrom()[0]).getAddress());
        assertEquals("Re: Lunch", sent.getSubject());
        // The subject is the original with Re: in front, and the body is compared trimmed. The
        // result carries the uuid of the popup's message, which EventPopup uses to remove it.
        assertEquals("Yes, at noon.", ((String) sent.getContent()).trim());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(EventPopup.msgs.get(0).getUuid(), shadowOf(screen).getResultIntent().getSerializableExtra("uuid"));
    }

    @Test
    public void aRefusedTokenShowsTheFailureAndOffersResend() throws Exception {
        // The mail-scope token is replaced with one the server refuses. On failure the send button
        // becomes resend, a failure toast shows, nothing is sent and the screen stays open.
        AccountManager.get(app()).setAuthToken(new Account(ANN, "com.google"), MAIL_SCOPE, "revoked");
        EmailQuickReply screen = replyTo(1001);
        Button send = screen.findViewById(R.id.quick_reply_send_button);
        waitFor("the resend offer", () -> send.getText().toString().equals(app().getString(R.string.resend)));
        assertEquals(app().getString(R.string.message_sent_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(GmailServer.sent().isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theReminderRepeatsUpToItsCount() throws Exception {
        // With a count of 2, each of two alarms shows the reminder notification, and after the
        // second no alarm is left.
        prefs().edit().putBoolean("email_reminder", true).putString("email_reminder_count", "2").commit();
        mail(ANN, 1001, "Lunch", "Soup?", null);
        newMail(ANN);
        for (int i = 1; i <= 2; i++) {
            fireAlarm("reminder " + i, EmailRemindReceiverService.class);
            Notification reminder = notification(EmailRemindReceiverService.REMINDER_NOTIFICATION_ID);
            assertEquals(app().getString(R.string.you_have_new_email), reminder.tickerText.toString());
        }
        assertNull(alarms().peekNextScheduledAlarm());

        // a cleared count shows no reminder and sets no next one
        prefs().edit().putString("email_reminder_count", "").commit();
        // The static counter is reset by hand, and an empty count preference means no reminder is
        // shown and none is rescheduled. The counter stays 0.
        EmailUtils.REMINDER_COUNT = 0;
        EmailRemindReceiver.scheduleMSGReminder(app(), null);
        fireAlarm("the reminder", EmailRemindReceiverService.class);
        assertEquals(0, EmailUtils.REMINDER_COUNT);
        assertNull(alarms().peekNextScheduledAlarm());

        // mail read elsewhere stops the reminder, even in a process started after it was set
        prefs().edit().putString("email_reminder_count", "2").commit();
        EmailRemindReceiver.scheduleMSGReminder(app(), null);
        // processRestarted is called after the reminder is scheduled, before the count-0
        // broadcast. The broadcast must still cancel the alarm and the reminder notification.
        processRestarted(EmailRemindReceiver.class);
        broadcast(ANN, 0, false, "^^unseen-^i");
        assertNull(alarms().peekNextScheduledAlarm());
        assertNull(notification(EmailRemindReceiverService.REMINDER_NOTIFICATION_ID));
    }

    @Test
    public void theAccountSelectorListsAccountsWithUnreadMailAndOpensTheirInbox() throws Exception {
        mail(ANN, 1001, "Lunch", "Soup?", null);
        mail(ANN, 1002, "Dinner", "Pasta?", null);
        EmailAccountSelector selector = Robolectric.buildActivity(EmailAccountSelector.class,
                EmailUtils.getAccountSelectorIntent(app())).setup().get();
        ListView list = selector.findViewById(R.id.list1);
        // Only ANN has unread mail, so the selector lists one row with its unread count of 2.
        // Clicking the row starts an intent for that account.
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals(ANN + " (2)", shownText(row, R.id.text1));
        row.performClick();
        Intent inbox = shadowOf(app()).getNextStartedActivity();
        assertEquals(ANN, inbox.getStringExtra("account"));
    }

    @Test
    public void turningEmailNotificationsOnChecksTheAccessOfEveryAccount() {
        prefs().edit().putBoolean("email_notifications_enabled", false).commit();
        EmailPreferences screen = Robolectric.buildActivity(EmailPreferences.class).setup().get();
        android.preference.CheckBoxPreference sw = (android.preference.CheckBoxPreference) screen.findPreference("email_notifications_enabled");
        // Turning the switch on checks account access asynchronously. Once it is granted, the
        // preference is stored as on and the receiver returns to its default enabled state.
        sw.performClick(screen.getPreferenceScreen());
        waitFor("the granted dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app().getString(R.string.email_notifications_enabled_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertTrue(prefs().getBoolean("email_notifications_enabled", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(), EmailReceiver.class)));

        sw.performClick(screen.getPreferenceScreen());
        assertFalse(prefs().getBoolean("email_notifications_enabled", true));
        // With CID's token invalidated, turning the switch on again brings up the permission
        // warning instead, and the switch and the preference both stay off.
        AccountManager.get(app()).invalidateAuthToken("com.google", "token-cid");
        sw.performClick(screen.getPreferenceScreen());
        waitFor("the refusal warning", () -> app().getString(R.string.dialog_permission_request_title)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertFalse(sw.isChecked());
        assertFalse(prefs().getBoolean("email_notifications_enabled", true));
    }

    @Test
    public void theTestNotificationEntriesShowTheTestNotificationAndPopup() {
        EmailPreferences global = Robolectric.buildActivity(EmailPreferences.class).setup().get();
        global.findPreference("email_test_notification").performClick(global.getPreferenceScreen());
        assertNotNull(notification(EmailUtils.TEST_NOTIFICATION_ID));
        // The global entry posts the test notification and starts a popup of the test Gmail type.
        // Confirming the dialog cancels the notification.
        assertEquals(PopupMessage.TYPE_TEST_GMAIL, shadowOf(app()).getNextStartedActivity().getIntExtra("source", -1));
        confirm();
        assertNull(notification(EmailUtils.TEST_NOTIFICATION_ID));

        EmailAccountPreferences own = Robolectric.buildActivity(EmailAccountPreferences.class,
                new Intent(app(), EmailAccountPreferences.class).putExtra("account", ANN).putExtra("accounttype", "gmail")).setup().get();
        own.findPreference("email_test_notification").performClick(own.getPreferenceScreen());
        assertNotNull(notification(EmailUtils.TEST_NOTIFICATION_ID));
        // Opened for one account, the entry passes that account to the popup it starts.
        assertEquals(ANN, shadowOf(app()).getNextStartedActivity().getStringExtra("account"));
    }
}
