/*
 * Runs EventPopup under Robolectric and checks how SMS and email popup messages are counted,
 * browsed, dismissed and removed. The checks read the popup's views and the static EventPopup.msgs
 * list. Messages arrive as intents: the first one starts the activity, and the rest come through
 * newIntent, the way a popup that is already showing receives them. Other tests cover shutdown
 * intents, quick-reply results, and a message queued while a quick reply is open. Each test first
 * calls resetApp.
 */
package com.zentedex.easynotifier;

import static com.zentedex.easynotifier.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EventPopupTest {

    /**
     * Controller from the latest open call, kept so a test can deliver more intents, pause and
     * resume the popup, or re-create it.
     */
    private ActivityController<EventPopup> popup;

    @Before
    public void setUp() {
        resetApp();
    }

    /**
     * Needs at least one intent, since an empty call fails on intents[0]. setup() brings the
     * activity to resumed before the later intents are delivered, so each of those goes through
     * the running popup's new-intent path.
     */
    private EventPopup open(Intent... intents) {
        popup = Robolectric.buildActivity(EventPopup.class, intents[0]).setup();
        for (int i = 1; i < intents.length; i++) popup.newIntent(intents[i]);
        return popup.get();
    }

    private static boolean enabled(Activity a, int id) {
        return a.findViewById(id).isEnabled();
    }

    @Test
    public void twoSmsAndOneEmailAreCountedAndBrowsed() {
        // After two SMS and one email the counter reads 3/3, so the newest message (the email
        // about Lunch) is shown. On the last message only first and previous are enabled.
        EventPopup p = open(smsPopupIntent("+15550001", "first"), smsPopupIntent("+15550002", "second"),
                emailPopupIntent("ann@gmail.com", "1001", "bob@example.com", "Lunch", "Soup?"));

        assertEquals("3/3", shownText(p, R.id.counter));
        assertTrue(shownText(p, R.id.text).contains("Lunch"));
        assertTrue(enabled(p, R.id.first_button) && enabled(p, R.id.previous_button));
        assertFalse(enabled(p, R.id.next_button) || enabled(p, R.id.last_button));

        // The first message has nothing before it, so the enabled buttons flip: next and last are
        // on.
        p.findViewById(R.id.first_button).performClick();
        assertEquals("1/3", shownText(p, R.id.counter));
        assertTrue(shownText(p, R.id.text).contains("first"));
        assertFalse(enabled(p, R.id.first_button) || enabled(p, R.id.previous_button));
        assertTrue(enabled(p, R.id.next_button) && enabled(p, R.id.last_button));

        p.findViewById(R.id.next_button).performClick();
        assertEquals("2/3", shownText(p, R.id.counter));
        p.findViewById(R.id.previous_button).performClick();
        assertEquals("1/3", shownText(p, R.id.counter));
        p.findViewById(R.id.last_button).performClick();
        assertEquals("3/3", shownText(p, R.id.counter));

        // a rotation re-creates the popup with the same start intent
        p = popup.recreate().get();
        // msgs is static, so all three messages survive re-creation. Only the total is checked,
        // not which message is shown.
        assertEquals(3, EventPopup.msgs.size());
        assertTrue(shownText(p, R.id.counter).endsWith("/3"));
    }

    @Test
    public void dismissRemovesTheShownMessageAndTheLastOneClosesThePopup() {
        EventPopup p = open(smsPopupIntent("+15550001", "first"), smsPopupIntent("+15550002", "second"));
        // Dismissing the first of two leaves the second shown. With one message left the top
        // button row is hidden and the popup stays open. Dismissing that last message empties the
        // list and finishes the popup.
        p.findViewById(R.id.first_button).performClick();
        p.findViewById(R.id.dismiss_button).performClick();

        assertEquals(1, EventPopup.msgs.size());
        assertTrue(shownText(p, R.id.text).contains("second"));
        assertEquals(View.GONE, p.findViewById(R.id.buttons_top).getVisibility());
        assertFalse(p.isFinishing());

        p.findViewById(R.id.dismiss_button).performClick();
        assertTrue(EventPopup.msgs.isEmpty());
        assertTrue(p.isFinishing());
    }

    @Test
    public void shutdownEmailRemovesOnlyThatAccountsEmails() {
        EventPopup p = open(smsPopupIntent("+15550001", "first"),
                emailPopupIntent("ann@gmail.com", "1001", "bob@example.com", "Lunch", "Soup?"),
                emailPopupIntent("cid@gmail.com", "2001", "dan@example.com", "Golf", "Tee time"));

        // Only the named account's emails go. The SMS and the other account's email stay, which
        // keeps the popup open.
        Intent shutdown = new Intent(app(), EventPopup.class).putExtra("doaction", "shutdown_email")
                .putExtra("account", "ann@gmail.com").putExtra("taglabel", "^^unseen-^i");
        popup.newIntent(shutdown);

        assertEquals(2, EventPopup.msgs.size());
        for (PopupMessage m : EventPopup.msgs)
            assertFalse(m instanceof EmailPopupMessage && "ann@gmail.com".equals(((EmailPopupMessage) m).getMsgAccount()));
        assertFalse(p.isFinishing());

        popup.newIntent(new Intent(app(), EventPopup.class).putExtra("doaction", "shutdown_all"));
        assertTrue(EventPopup.msgs.isEmpty());
        assertTrue(p.isFinishing());
    }

    @Test
    public void aQuickReplySentRemovesItsMessage() {
        EventPopup p = open(smsPopupIntent("+15550001", "first"), smsPopupIntent("+15550002", "second"));
        // Index 1 is the second SMS, the one shown after opening, so the quick reply is started
        // for it.
        UUID replied = EventPopup.msgs.get(1).getUuid();

        chooseAction(p, p.getString(R.string.quick_reply));
        Intent reply = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(SMSQuickReply.class.getName(), reply.getComponent().getClassName());
        assertEquals(replied, reply.getSerializableExtra("uuid"));

        // A cancelled result keeps both messages. Only RESULT_OK carrying the message's uuid
        // removes it, and the first SMS is then shown.
        shadowOf(p).receiveResult(reply, Activity.RESULT_CANCELED, new Intent().putExtra("uuid", replied));
        assertEquals(2, EventPopup.msgs.size());
        shadowOf(p).receiveResult(reply, Activity.RESULT_OK, new Intent().putExtra("uuid", replied));
        assertEquals(1, EventPopup.msgs.size());
        assertTrue(shownText(p, R.id.text).contains("first"));
    }

    @Test
    public void aMessageQueuedDuringAQuickReplyShowsWhenThePopupReturns() {
        EventPopup p = open(smsPopupIntent("+15550001", "first"));
        popup.pause();
        Robolectric.buildActivity(SMSQuickReply.class, new Intent("new_message").putExtra("sender", "+15550001")
                .putExtra("contact_name", "+15550001")).setup();
        assertTrue(QuickReply.RUNNING);

        // what the receiver services do while a quick reply is open
        EventPopup.addMsgFromIntent(smsPopupIntent("+15550002", "second"), app());
        // On resume the counter reads 1/2: the shown message stays first and the message added
        // meanwhile comes after it.
        popup.resume();
        assertEquals("1/2", shownText(p, R.id.counter));
    }

    @Test
    public void testNotificationPopupsShowAndCloseWithTheirButtons() {
        // The test opens the popup from the intent that runTestNotification started. A test SMS
        // message closes on dismiss; a test email message closes on the actions button.
        SMSUtils.runTestNotification(app());
        EventPopup sms = open(shadowOf(app()).getNextStartedActivity());
        assertTrue(EventPopup.msgs.get(0) instanceof TestSMSPopupMessage);
        assertTrue(shownText(sms, R.id.text).contains(app().getString(R.string.test_notification_message_text)));
        sms.findViewById(R.id.dismiss_button).performClick();
        assertTrue(sms.isFinishing());

        EmailUtils.runTestNotification(app(), null);
        EventPopup email = open(shadowOf(app()).getNextStartedActivity());
        assertTrue(EventPopup.msgs.get(0) instanceof TestEmailPopupMessage);
        assertTrue(shownText(email, R.id.text).contains(app().getString(R.string.test_notification_message_subject)));
        email.findViewById(R.id.actions_button).performClick();
        assertTrue(email.isFinishing());
    }
}
