package com.zentedex.easynotifier;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

/**
 * Static helpers for the SMS/MMS side: the message store, contacts, the messaging app and the SMS
 * settings. The twin of EmailUtils.
 */
public class SMSUtils {

	private static final String TAG = "SMSUtils";

	public static int REMINDER_COUNT = 0;
	/**
	 * When the last SMS or MMS was handled by SMSReceiverService, in epoch milliseconds.
	 */
	public static long LAST_RECEIVED_SMS = 0;

	public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
	public static final Uri SMS_INBOX_CONTENT_URI = Uri.parse("content://sms/inbox");
	public static final Uri MMS_CONTENT_URI = Uri.parse("content://mms");
	public static final Uri MMS_INBOX_CONTENT_URI = Uri.parse("content://mms/inbox");
	public static final Uri THREAD_ID_CONTENT_URI = Uri.parse("content://mms-sms/threadID");

	public static final int TEST_NOTIFICATION_ID = 8765364;
	/**
	 * PduHeaders.FROM: the row of an MMS "addr" table that holds the sender.
	 */
	private static final int MMS_ADDR_TYPE_FROM = 137;

	/**
	 * Enables or disables the SMS receiver and stores the new state of the switch
	 */
	public static void applicationSwitcher(Context context, boolean enabled) {
		Log.i(TAG, "applicationSwitcher() enabled=" + enabled);

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("sms_notifications_enabled", enabled);
		editor.commit();

		PackageManager pm = context.getPackageManager();
		ComponentName cn = new ComponentName(context, SMSReceiver.class);
		if (enabled) {
			// the dialog needs a context that can host a window: the settings screen
			new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.sms_notifications_enabled_title))
				.setMessage(context.getString(R.string.sms_notifications_enabled_msg))
				.setPositiveButton(android.R.string.ok, null)
				.show();
			pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
		} else {
			pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(SMSReceiverService.NOTIFICATION_ID);
	}

	/**
	 * Launches a test notification using the current SMS settings
	 */
	public static void runTestNotification(Context context) {
		Log.i(TAG, "runTestNotification()");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String sender = "Demosoft";
		String body = context.getString(R.string.test_notification_message_text);

		boolean pref_notification_toast = prefs.getBoolean("sms_notification_toast", true);
		String pref_notification_toast_font = prefs.getString("sms_notification_toast_font", "medium");
		String pref_notification_toast_duration = prefs.getString("sms_notification_toast_duration", "medium");
		if (pref_notification_toast && prefs.getBoolean("sms_notification_toast_interactive", true)) {
			Intent intentPopup = new Intent(context, EventPopup.class);
			intentPopup.putExtra("sender", sender);
			intentPopup.putExtra("contactname", sender);
			intentPopup.putExtra("body", body);
			intentPopup.putExtra("msgtype", SMSReceiverService.SMS_MSG_TYPE);
			intentPopup.putExtra("msgtimestamp", System.currentTimeMillis());
			intentPopup.putExtra("source", PopupMessage.TYPE_TEST_SMS_MMS);
			intentPopup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			context.startActivity(intentPopup);
		} else if (pref_notification_toast) {
			SpannableString toastText = new SpannableString(sender + ":\n\n" + body);
			toastText.setSpan(new StyleSpan(Typeface.BOLD), 0, sender.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// as in SMSReceiverService: short shows the toast once, medium twice, long three times
			int repeat = pref_notification_toast_duration.equals("long") ? 3 : pref_notification_toast_duration.equals("medium") ? 2 : 1;
			for (int i = 0; i < repeat; i++)
				SMSReceiverService.showPreview(context, toastText, pref_notification_toast_font, null);
		}

		int icon = Utils.getNotificationIcon(context, null, "sms_notification_icon", getDefaultNotificationIcon());
		Notification n = new Notification(icon, context.getString(R.string.test_notification), System.currentTimeMillis());
		if (prefs.getBoolean("sms_notification_led", false)) {
			int pref_led_pattern = new Integer(prefs.getString("sms_led_pattern", "1100"));
			boolean blinking = prefs.getBoolean("sms_led_blinking", true);
			n.ledOnMS = blinking ? pref_led_pattern : 1;
			n.ledOffMS = blinking ? pref_led_pattern : 0;
			n.ledARGB = Utils.getLEDColor(prefs.getString("sms_led_color", "white"));
			n.flags |= Notification.FLAG_SHOW_LIGHTS;
		}
		n.vibrate = new long[] { -1, -1 };
		n.sound = prefs.getBoolean("sms_sounds", true)
				? Uri.parse(prefs.getString("sms_notification_sound", Settings.System.DEFAULT_NOTIFICATION_URI.toString()))
				: Uri.parse("");
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		n.setLatestEventInfo(context, sender, body, contentIntent);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(TEST_NOTIFICATION_ID);
		nm.notify(TEST_NOTIFICATION_ID, n);

		if (prefs.getBoolean("sms_vibration", true)) {
			int amMode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
			boolean vibrationOnly = prefs.getBoolean("sms_vibration_only_mode", false);
			if ((amMode == AudioManager.RINGER_MODE_NORMAL && !vibrationOnly) || amMode == AudioManager.RINGER_MODE_VIBRATE) {
				Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(Utils.getVibrationPattern(prefs.getString("sms_vibration_pattern", "normal")), -1);
			}
		}
	}

	/**
	 * Looks up the contact of a phone number: its id and display name, or null when no contacts
	 * provider knows the number
	 */
	private static String[] lookupContact(Context context, String address) {
		if (address == null || address.equals(""))
			return null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)),
					new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		} catch (Exception e) {
			Log.i(TAG, "contact lookup failed for " + address + ": " + e);
		}
		if (cursor == null)
			return null;
		try {
			return cursor.moveToFirst() ? new String[] { cursor.getString(0), cursor.getString(1) } : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns the contact name of a phone number, or the number itself
	 */
	public static String getContactName(Context context, String address) {
		String[] contact = lookupContact(context, address);
		return contact != null && contact[1] != null ? contact[1] : address;
	}

	/**
	 * Returns the contact photo of a phone number, or null
	 */
	public static Bitmap getContactPhoto(Context context, String address) {
		String[] contact = lookupContact(context, address);
		if (contact == null)
			return null;
		InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
				Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contact[0]));
		return stream == null ? null : BitmapFactory.decodeStream(stream);
	}

	/**
	 * Returns the sender address of the MMS with the given id
	 */
	public static String getMMSAddress(Context context, long messageID) {
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms/" + messageID + "/addr"),
				new String[] { "address" }, "type=?", new String[] { String.valueOf(MMS_ADDR_TYPE_FROM) }, null);
		String address = null;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst())
					address = cursor.getString(0);
			} finally {
				cursor.close();
			}
		}
		Log.i(TAG, "getMMSAddress() messageID=" + messageID + " address=" + address);
		return address;
	}

	/**
	 * Returns the number of unread SMS and MMS in the inbox
	 */
	public static int getMSGUnreadCount(Context context) {
		return countUnread(context, SMS_INBOX_CONTENT_URI) + countUnread(context, MMS_INBOX_CONTENT_URI);
	}

	private static int countUnread(Context context, Uri uri) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { "_id" }, "read=?", new String[] { "0" }, null);
		if (cursor == null)
			return 0;
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns the thread id of the conversation with the given address, SMS or MMS, which the
	 * provider makes for a new address; -1 when it gives none
	 */
	public static long getThreadIDFromAddress(Context context, String address) {
		Uri uri = THREAD_ID_CONTENT_URI.buildUpon().appendQueryParameter("recipient", address).build();
		return queryFirstLong(context, uri, "_id", null, null, null);
	}

	/**
	 * Returns the id of the stored SMS of that thread with that body and type, the newest one not
	 * after the given time, or -1
	 */
	public static long getMessageID(Context context, long threadID, long date, String body, int type) {
		return queryFirstLong(context, SMS_CONTENT_URI, "_id", "thread_id=? AND body=? AND type=? AND date<=?",
				new String[] { String.valueOf(threadID), body, String.valueOf(type), String.valueOf(date) }, "date DESC");
	}

	private static long queryFirstLong(Context context, Uri uri, String column, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, selection, selectionArgs, sortOrder);
		long value = -1;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst())
					value = cursor.getLong(0);
			} finally {
				cursor.close();
			}
		}
		return value;
	}

	/**
	 * Returns the content uri of a message: type is SMSReceiverService.SMS_MSG_TYPE or MMS_MSG_TYPE
	 */
	private static Uri getMessageUri(long messageID, int type) {
		return Uri.withAppendedPath(type == SMSReceiverService.MMS_MSG_TYPE ? MMS_CONTENT_URI : SMS_CONTENT_URI, String.valueOf(messageID));
	}

	public static void setMessageRead(Context context, long messageID, int type) {
		Log.i(TAG, "setMessageRead() messageID=" + messageID);
		if (messageID < 0)
			return;
		ContentValues values = new ContentValues(1);
		values.put("read", 1);
		context.getContentResolver().update(getMessageUri(messageID, type), values, null, null);
	}

	public static void deleteMessage(Context context, long messageID, int type) {
		Log.i(TAG, "deleteMessage() messageID=" + messageID);
		if (messageID < 0)
			return;
		context.getContentResolver().delete(getMessageUri(messageID, type), null, null);
	}

	/**
	 * Returns the intent that opens the conversation of the given thread in the messaging app
	 */
	public static Intent getSMSToIntent(long threadID) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://mms-sms/conversations/" + threadID));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * Returns the intent that opens the messaging app's inbox
	 */
	public static Intent getSMSInboxIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setType("vnd.android-dir/mms-sms");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * Returns true when the messaging app is the activity in front
	 */
	public static boolean inMessagingApp(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		return !tasks.isEmpty() && tasks.get(0).topActivity != null
				&& SMSSender.MESSAGING_PACKAGE.equals(tasks.get(0).topActivity.getPackageName());
	}

	/**
	 * Returns true if the phone is not on an active call, or if the user allows notifying during a call
	 */
	public static boolean isPhoneIdle(Context context) {
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sms_notificate_during_call", false))
			return true;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getCallState() == TelephonyManager.CALL_STATE_IDLE;
	}

	/**
	 * Returns true if the user has set SMS quiet hours and the current time is within them
	 */
	public static boolean isQuietHours(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!prefs.getBoolean("sms_quiet_hours", false))
			return false;
		int fromMinute = new Integer(prefs.getString("sms_quiet_hour_from_hour", "2")) * 60 + new Integer(prefs.getString("sms_quiet_hour_from_minute", "0"));
		int tillMinute = new Integer(prefs.getString("sms_quiet_hour_till_hour", "5")) * 60 + new Integer(prefs.getString("sms_quiet_hour_till_minute", "0"));
		Calendar c = Calendar.getInstance();
		int actualMinute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		// the start is inclusive, the end exclusive, and a window may wrap past midnight
		if (fromMinute < tillMinute)
			return actualMinute >= fromMinute && actualMinute < tillMinute;
		if (fromMinute > tillMinute)
			return actualMinute >= fromMinute || actualMinute < tillMinute;
		return false;
	}

	public static String getDefaultNotificationIcon() {
		return EmailUtils.getDefaultNotificationIcon();
	}
}
