/*
 * Calls helpers of the notification code directly, with no receiver in between: the SMS and e-mail
 * quiet-hour checks, lookups of vibration patterns, LED colours and icons by stored name,
 * SMSSender's box moves on a provider row, three services restarted with no intent, the Gmail feed
 * parser and SMSUtils.getMessageID. setUp registers a fresh SmsMmsProvider before each test and
 * tearDown shuts it down, so no rows carry over from one test to the next.
 */
package com.zentedex.easynotifier;

import static com.zentedex.easynotifier.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Service;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.sms.SmsMmsProvider;

/**
 * The rules the notification jobs rest on: quiet hours, the names stored by the list settings, the
 * boxes a sent message moves between, the services' restart and the inbox feed's entries.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private SmsMmsProvider store;

    @Before
    public void setUp() {
        resetApp();
        store = SmsMmsProvider.register();
    }

    @After
    public void tearDown() {
        store.shutdown();
    }

    /** Quiet hours from and till the given minutes from now (wrapped to the day), for SMS and for e-mail. */
    private static boolean[] quiet(int fromOffset, int tillOffset) {
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // Offsets are added to the current minute of the day and wrapped into 0..1439. At 00:30,
        // for example, now is 30, and an offset of -60 gives (30 - 60 + 1440) % 1440 = 1410, which
        // is 23:30, so the window crosses midnight.
        int from = (now + fromOffset + 1440) % 1440, till = (now + tillOffset + 1440) % 1440;
        SharedPreferences.Editor e = prefs().edit();
        for (String x : new String[] { "sms_", "email_" }) {
            // Hours and minutes are stored as separate strings, under the same key suffixes for
            // both prefixes.
            e.putBoolean(x + "quiet_hours", true).putString(x + "quiet_hour_from_hour", "" + from / 60)
                    .putString(x + "quiet_hour_from_minute", "" + from % 60).putString(x + "quiet_hour_till_hour", "" + till / 60)
                    .putString(x + "quiet_hour_till_minute", "" + till % 60);
        }
        e.commit();
        // The SMS result comes first and the e-mail result second; the e-mail check is given null
        // as its second argument.
        return new boolean[] { SMSUtils.isQuietHours(app()), EmailUtils.isQuietHours(app(), null) };
    }

    @Test
    public void quietHoursCoverTheirWindowEvenAcrossMidnight() {
        assertArrayEquals("around now", new boolean[] { true, true }, quiet(-60, 60));
        assertArrayEquals("later", new boolean[] { false, false }, quiet(60, 120));
        assertArrayEquals("earlier", new boolean[] { false, false }, quiet(-120, -60));
        // From later than till means the window wraps past midnight and covers all but the hour
        // ahead, so the present minute falls inside it.
        assertArrayEquals("all day but the next hour", new boolean[] { true, true }, quiet(120, 60));
        // Equal from and till make an empty window rather than a whole day.
        assertArrayEquals("from equals till", new boolean[] { false, false }, quiet(60, 60));
        prefs().edit().putBoolean("sms_quiet_hours", false).putBoolean("email_quiet_hours", false).commit();
        assertFalse(SMSUtils.isQuietHours(app()) || EmailUtils.isQuietHours(app(), null));
    }

    @Test
    public void storedNamesMapToVibrationPatternsLedColoursAndIcons() {
        // Each pattern starts with a 0 ms delay, then alternates on and off durations in
        // milliseconds.
        assertArrayEquals(new long[] { 0, 1200 }, Utils.getVibrationPattern("normal"));
        assertArrayEquals(new long[] { 0, 300, 100, 300, 100, 300, 100, 300, 100, 300 }, Utils.getVibrationPattern("multiple_short"));
        assertArrayEquals(new long[] { 0, 1200, 200, 1200, 200, 1200 }, Utils.getVibrationPattern("three_long"));
        // LED colours are plain RGB values with no alpha byte.
        assertEquals(0x00FFFF, Utils.getLEDColor("cyan"));
        assertEquals(0xFFFFFF, Utils.getLEDColor("white"));
        // With no stored name (null), the default passed in is used.
        assertEquals(R.drawable.notification_icon_android11_2, Utils.getNotificationIcon(app(), null, "sms_notification_icon",
                SMSUtils.getDefaultNotificationIcon()));
        assertEquals(R.drawable.notification_icon_orange, Utils.getNotificationIcon(app(), "orange", "sms_notification_icon", null));
        // A name that is not known falls back to notification_icon2_default, even though the
        // supplied default here is null.
        assertEquals(R.drawable.notification_icon2_default, Utils.getNotificationIcon(app(), "unknown", "sms_notification_icon", null));
    }

    private static int[] typeAndRead(Uri row) {
        // The row is assumed to exist: the result of moveToFirst is not checked before the columns
        // are read.
        try (Cursor c = app().getContentResolver().query(row, new String[] { "type", "read" }, null, null, null)) {
            c.moveToFirst();
            return new int[] { c.getInt(0), c.getInt(1) };
        }
    }

    @Test
    public void movedMessagesAreReadInSentAndUnreadWhenFailedAndUnknownBoxesAreRefused() {
        // The row starts in the outbox with read set to 1.
        Uri row = SMSSender.addMsgToOubox(app().getContentResolver(), "+15550001", "Hi", null, System.currentTimeMillis(), true, -1);
        assertArrayEquals(new int[] { SMSSender.MSG_TYPE_OUTBOX, 1 }, typeAndRead(row));
        // Moving a row into the failed box clears read, so a failed send shows as unread; moving
        // it on to sent sets read again.
        assertTrue(SMSSender.moveMessage(app(), row, SMSSender.MSG_TYPE_FAILED));
        assertArrayEquals(new int[] { SMSSender.MSG_TYPE_FAILED, 0 }, typeAndRead(row));
        assertTrue(SMSSender.moveMessage(app(), row, SMSSender.MSG_TYPE_SENT));
        assertArrayEquals(new int[] { SMSSender.MSG_TYPE_SENT, 1 }, typeAndRead(row));
        // MSG_TYPE_ALL is refused as a target, and so is a null row; both return false and leave
        // the row unchanged.
        assertFalse(SMSSender.moveMessage(app(), row, SMSSender.MSG_TYPE_ALL));
        assertFalse(SMSSender.moveMessage(app(), null, SMSSender.MSG_TYPE_SENT));
        assertArrayEquals(new int[] { SMSSender.MSG_TYPE_SENT, 1 }, typeAndRead(row));
    }

    @Test
    public void aServiceRestartedWithNoIntentKeepsItsWorker() throws Exception {
        for (Class<? extends Service> type : Arrays.asList(SMSSenderService.class, SMSRemindReceiverService.class,
                EmailRemindReceiverService.class)) {
            Service service = Robolectric.buildService(type).create().get();
            // A null intent is what the system passes when it restarts a sticky service.
            service.onStartCommand(null, 0, 1);
            CountDownLatch next = new CountDownLatch(1);
            // The posted runnable only runs if the worker looper is still alive, so the latch
            // proves the worker survived the null start.
            new Handler(workerLooper(service)).post(next::countDown);
            // Ten seconds bounds the wait, so a dead looper fails the test instead of hanging it.
            assertTrue(type.getSimpleName() + " still handles starts", next.await(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void feedEntriesWithoutAuthorOrWithOtherLinksAreRead() throws Exception {
        // The entry has no author element and three links, only one of them with rel alternate;
        // the parser must still read it, giving the alternate href as the link and a null sender.
        String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed version=\"0.3\" xmlns=\"http://purl.org/atom/ns#\">"
                + "<tagline>New messages</tagline><fullcount>1</fullcount><modified>2026-12-16T10:00:00Z</modified>"
                + "<entry><title>Lunch</title><summary>Soup?</summary><link href=\"https://example.com/none\" />"
                + "<link rel=\"related\" href=\"https://example.com/related\" />"
                + "<link rel=\"alternate\" href=\"https://mail.google.com/mail?message_id=1001\" type=\"text/html\" />"
                + "<modified>2026-12-16T10:00:00Z</modified><issued>2026-12-16T10:00:00Z</issued>"
                + "<id>tag:gmail.google.com,2004:1001</id></entry></feed>";
        Map<String, Object> parsed = new GmailXMLFeedParser("ann@gmail.com").parse(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));
        // The parse result is a map, with the entries list stored under "entries" as GmailMessage
        // objects; the cast is unchecked.
        GmailMessage entry = ((List<GmailMessage>) parsed.get("entries")).get(0);
        assertEquals("1001", entry.getMessageID());
        assertEquals("https://mail.google.com/mail?message_id=1001", entry.getLink());
        assertNull(entry.getFromAddress());
        assertEquals("Lunch", entry.getSubject());
    }

    @Test
    public void theStoredMessageIsFoundByThreadBodyAndTypeNotAfterTheGivenTime() {
        ContentValues v = new ContentValues();
        // One ContentValues object is reused for both rows, so the two rows differ only in their
        // date of 1000 or 2000.
        v.put("address", "+15550001");
        v.put("body", "Same");
        v.put("date", 1000L);
        Uri older = app().getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
        v.put("date", 2000L);
        Uri newer = app().getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
        long thread = SMSUtils.getThreadIDFromAddress(app(), "+15550001");
        // The newest match not later than the given time wins: at 2500 both rows qualify and the
        // one dated 2000 is returned, while at 1500 only the older row does.
        assertEquals(Long.parseLong(newer.getLastPathSegment()), SMSUtils.getMessageID(app(), thread, 2500, "Same", 1));
        assertEquals(Long.parseLong(older.getLastPathSegment()), SMSUtils.getMessageID(app(), thread, 1500, "Same", 1));
        // A body with no match gives -1.
        assertEquals(-1, SMSUtils.getMessageID(app(), thread, 2500, "Other", 1));
    }
}
