/*
 * Sends a text SMS and records it in the platform SMS provider. The constructor stores the
 * destination, text and thread, looks up a service center from that thread's newest stored
 * message, and takes a timestamp. send() then splits the text into parts, inserts one outbox row,
 * and passes every part to SmsManager together with sent PendingIntents (and delivery ones when
 * reports are on) whose data is that outbox uri. The static helpers addMsgToOubox, addMsg and
 * moveMessage write those provider rows and later change their type; SMSSenderService calls
 * moveMessage once a sent result arrives.
 */
package com.zentedex.easynotifier;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * SMS sending
 *
 */
public class SMSSender {

    private static final String TAG = "SMSSender";

    /**
     * Message box types (values of the "type" column in the message table).
     */
    public static final int MSG_TYPE_ALL    = 0;
    /**
     * moveMessage writes these box values, from inbox down, into the "type" column; it rejects
     * MSG_TYPE_ALL above and returns false.
     */
    public static final int MSG_TYPE_INBOX  = 1;
    public static final int MSG_TYPE_SENT   = 2;
    public static final int MSG_TYPE_DRAFT  = 3;
    public static final int MSG_TYPE_OUTBOX = 4;
    public static final int MSG_TYPE_FAILED = 5;    // for failed outgoing messages
    public static final int MSG_TYPE_QUEUED = 6;    // for messages to send later

    /**
     * These name the platform messaging app's components: send() aims delivery reports at the
     * status receiver, and SMSSenderService looks for the SmsReceiver to decide whether to forward
     * sent results to it.
     */
    public static final String MESSAGING_PACKAGE = "com.android.mms";

    public static final String MESSAGING_RECEIVER_CLASS_NAME = "com.android.mms.transaction.SmsReceiver";

    public static final String MESSAGING_STATUS_RECEIVER = "com.android.mms.transaction.MessageStatusReceiver";

    public static final String MESSAGE_STATUS_RECEIVED_ACTION = "com.android.mms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED";

    /**
     * These are indexes into getSCAddress's projection, which lists reply_path_present first and
     * service_center second, so reordering that array means changing these.
     */
    private static final int COLUMN_SERVICE_CENTER = 1;

    private static final int COLUMN_REPLY_PATH_PRESENT = 0;

    private Context mContext;

    private String mDestination;

    private String mMessageText;

    /**
     * A value of -1 makes addMsg leave thread_id unset on the outbox row.
     */
    private long mThreadID;

    /**
     * When getSCAddress finds none this is null, and SmsManager then uses the device's default
     * service center.
     */
    private String mServiceCenter;

    /**
     * This is taken once at construction and stored as the outbox row's date, so it records when
     * the sender was built, not when send() runs.
     */
    private long mTimestamp;

    public SMSSender(Context context, String destination, String messageText, long threadID) {
        super();
        mContext = context;
        mDestination = destination;
        mMessageText = messageText;
        mThreadID = threadID;
        // mContext must be assigned before this call because getSCAddress queries through it.
        mServiceCenter = getSCAddress(mThreadID);
        mTimestamp = System.currentTimeMillis();

        Log.i(TAG,"SMSSender() destination="+mDestination+" messageText="+mMessageText+" threadID="+mThreadID+" serviceCenter="+mServiceCenter);
    }

    /**
     * Writes the message to outbox and sends it.
     *
     * @return false if there is no message text, true otherwise
     */
    public boolean send() {
        Log.i(TAG,"send()");
        boolean ret = false;
        // Only null text is rejected here; then nothing is inserted or sent and false is returned.
        if(mMessageText!=null){
            SmsManager sm = SmsManager.getDefault();
            ArrayList<String> messages = sm.divideMessage(mMessageText);
            int messagesCount = messages.size();
            ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messagesCount);
            ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(messagesCount);

            // Read global preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // When reports are off, deliveryIntents stays empty and addMsg writes no status.
            boolean deliveryReport = prefs.getBoolean("sms_deliveryreport", false);

            Log.i(TAG,"request delivery report = "+deliveryReport);

            Uri uri = null;
            // A SQLiteException from the insert is only logged: uri stays null, the intents below
            // carry no data, and the message is still sent.
            try{
                uri = addMsgToOubox(mContext.getContentResolver(), mDestination, mMessageText, null, mTimestamp, deliveryReport, mThreadID);
            } catch (SQLiteException e) {
                Log.i(TAG,e.toString());
            }

            // Each part gets one sent intent, plus one delivery intent when reports are on, so
            // both lists match the part count. Every part uses request code 0 and an equal Intent,
            // so getBroadcast returns the same PendingIntent each time.
            for (int j = 0; j < messagesCount; j++) {
                if (deliveryReport) {
                    deliveryIntents.add(PendingIntent.getBroadcast(mContext, 0, new Intent(MESSAGE_STATUS_RECEIVED_ACTION, uri).setClassName(MESSAGING_PACKAGE,MESSAGING_STATUS_RECEIVER),0));
                }
                // The sent broadcast goes to SMSReceiver with the action SMSSenderService handles
                // and the outbox uri as data, which handleSentSMS reads with getData to move the
                // row.
                sentIntents.add(PendingIntent.getBroadcast(mContext, 0, new Intent(SMSSenderService.ACTION_SMS_SENT, uri).setClass(mContext, SMSReceiver.class), 0));
            }

            Log.i(TAG,"sending message... uri="+uri+" number of parts="+messagesCount);
            sm.sendMultipartTextMessage(mDestination, mServiceCenter, messages, sentIntents, deliveryIntents);

            // True only means the parts were handed to SmsManager, not that sending or the outbox
            // insert succeeded.
            ret = true;
        }
        return ret;
    }


    /**
     * Query messages database for given threadID to find service center for
     * current thread
     *
     * @param threadID
     *            Thread ID
     * @return Service center of last message or <code>null</code>
     */
    private String getSCAddress(long threadID) {
        Cursor cursor = null;
        String sc = null;
        try {
            // Rows of this thread come newest first, so moveToFirst picks the latest message.
            cursor = mContext.getContentResolver().query(
                    SMSUtils.SMS_CONTENT_URI,
                    new String[] { "reply_path_present", "service_center" },
                    "thread_id = " + threadID, null, "date DESC");
            if (cursor == null) {
                return sc;
            }
            if (cursor.moveToFirst()) {
                // The stored service center is reused only when reply_path_present is exactly 1;
                // otherwise, or when there are no rows, the result is null.
                boolean valid = 1 == cursor.getInt(COLUMN_REPLY_PATH_PRESENT);
                sc = valid ? cursor.getString(COLUMN_SERVICE_CENTER) : null;
            }
        } finally {
            // The finally block closes the cursor even when getInt or getString throws.
            if (cursor != null)
                cursor.close();
        }
        return sc;
    }


    /**
     * Inserts a message into the outbox (as read).
     *
     * @return uri of the inserted message
     */
    public static Uri addMsgToOubox(ContentResolver resolver, String dest, String txt,
            String subject, Long date, boolean deliveryReport, long threadId) {

        final Uri CONTENT_OUTBOX_URI = Uri.parse("content://sms/outbox");

        // Outbox rows are stored as already read.
        return addMsg(resolver, CONTENT_OUTBOX_URI, dest, txt, subject, date,
                true, deliveryReport, threadId);
    }

    /**
     * Inserts a message into the given folder.
     *
     * @return uri of the inserted message
     */
    public static Uri addMsg(ContentResolver resolver, Uri folder, String dest, String txt,
            String subject, Long date, boolean read, boolean deliveryReport, long threadId) {

        // A column is put only when it has a value: date is skipped when null, status is added
        // only for a delivery report, and thread_id is left out when threadId is -1.
        ContentValues values = new ContentValues(7);

        values.put("address", dest);
        if (date != null) {
            values.put("date", date);
        }
        values.put("read", read ? 1 : 0);
        values.put("subject", subject);
        values.put("body", txt);
        if (deliveryReport) {
            values.put("status", 64);
        }
        if (threadId != -1L) {
            values.put("thread_id", Long.valueOf(threadId));
        }
        // This returns the provider's uri for the new row, which send() attaches to the sent
        // intents.
        return resolver.insert(folder, values);
    }

    /**
     * Move a message to a different state/box.
     *
     * State definition:
     *   MSG_TYPE_INBOX
     *   MSG_TYPE_SENT
     *   MSG_TYPE_DRAFT
     *   MSG_TYPE_OUTBOX
     *   MSG_TYPE_FAILED
     *   MSG_TYPE_QUEUED
     *
     * @param context
     * @param uri the message to move
     * @param box the target box
     * @return true if the move succeeded, otherwise false
     */
    public static boolean moveMessage(Context context, Uri uri, int box) {
        // A null uri or an unlisted box returns false without touching the provider.
        boolean success = false;
        boolean markAsRead = false;     // default
        boolean markAsUnread = false;   // default
        if (uri != null) {
            // The box decides the read flag: inbox and draft leave it as is, sent and outbox mark
            // the row read, failed and queued mark it unread. For example, MSG_TYPE_QUEUED writes
            // type 6 and read 0.
            switch (box) {
            case MSG_TYPE_INBOX:
            case MSG_TYPE_DRAFT:
                break;
            case MSG_TYPE_SENT:
            case MSG_TYPE_OUTBOX:
                markAsRead = true;
                break;
            case MSG_TYPE_FAILED:
            case MSG_TYPE_QUEUED:
                markAsUnread = true;
                break;
            default:
                return success;
            }
            ContentValues values = new ContentValues(2);
            values.put("type", box);
            if (markAsUnread) {
                values.put("read", 0);
            } else if (markAsRead) {
                values.put("read", 1);
            }
            int result = 0;
            // Any exception from update is logged and counts as zero rows.
            try {
                result = context.getContentResolver().update(uri, values, null, // where clause
                null // selection args
                );
            } catch (Exception e) {
                Log.i(TAG,e.toString());
            }
            // Success needs exactly one updated row; zero or several rows give false.
            if (result == 1) {
                success = true;
            }
        }
        return success;
    }

}
