/*
 * Static helpers for the notifier's e-mail side: they read per-account settings, look up senders
 * in the device contacts, fire a test notification, pull the text out of a fetched message, and
 * read, reply to or trash single messages on a Gmail account over IMAP and SMTP. Settings come
 * through getPreferences, which picks the default preference file for a null account and a
 * per-account file otherwise; quiet hours, the test notification and the icon lookup all read
 * through it. Contact lookups choose the legacy contacts provider or the newer one from
 * PRE_ECLAIR, which is set once when the class loads. Each IMAP action opens a fresh
 * OAuth2-authenticated store, searches INBOX by Gmail message ID, touches the message only when
 * exactly one matches, and closes the store in a finally block.
 */
package com.zentedex.easynotifier;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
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
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.zentedex.easynotifier.oauth2.OAuth2Authenticator;
import com.zentedex.easynotifier.preferences.EmailAccountSelectionPreference;
import com.sun.mail.gimap.GmailFolder;
import com.sun.mail.gimap.GmailMsgIdTerm;
import com.sun.mail.gimap.GmailSSLStore;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.smtp.SMTPTransport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;

/**
 * Holds no instance state; every member is static, and only the cached reflection fields are
 * written after class load.
 */
public class EmailUtils {
	
	private static final String TAG = "EmailUtils";
	
	public static int REMINDER_COUNT = 0;
	/**
	 * Computed once at class initialisation through getSDKVersion, so it reflects the running
	 * device and never changes afterwards; true selects the legacy Contacts/People provider in all
	 * three contact lookups.
	 */
	public static boolean PRE_ECLAIR = EmailUtils.getSDKVersion() < Build.VERSION_CODES.ECLAIR;
	
	public static final int TEST_NOTIFICATION_ID = 4832543;
	public static final int ECLAIR_VERSION = 5;
	public static final String EMAIL_MIME_TYPE = "vnd.android-dir/email";

	/**
	 * Matches a whole "display name <address>" string, where the name is either a double-quoted
	 * run or a run free of angle brackets and quotes; group 2 is the bracketed part, so "\"Sales\"
	 * <s@x>" yields "s@x".
	 */
	public static final Pattern EMAIL_NAME_PATTERN = Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");
	/**
	 * Matches a whole string that is a single double-quoted run with optional surrounding
	 * whitespace; group 1 is the text between the quotes.
	 */
	public static final Pattern QUOTED_PATTERN = Pattern.compile("\\s*\"([^\"]*)\"\\s*");
	
	public static final String EMAIL_NOTIFICATION_ICON_PREFERENCE_KEY = "email_notification_icon";
	
	/**
	 * Legacy provider filter URI; the encoded address is appended as the last path segment.
	 */
	private final static String CONTACTS_PEOPLE_CONTENT_URI = "content://contacts/people/with_email_or_im_filter";
	/**
	 * Newer contacts provider lookup URI; the encoded address is appended as the last path segment
	 * and the lookup matches rows by e-mail.
	 */
	private final static String CONTACTS_2_0_EMAIL_CONTENT_URI = "content://com.android.contacts/data/emails/lookup";
	
	/**
	 * Written on each post-Eclair photo lookup rather than reused, so the reflection cost is paid
	 * on every call.
	 */
	private static Method openContactPhotoInputStreamMethod;
	private static Class<?> ContactsContractClass;
	
	/**
	 * Returns true if the user has pre-defined quiet hours and the current time is within them
	 * 
	 * @return
	 */
	public static boolean isQuietHours(Context context, String account){
		Log.i(TAG, "isQuietHours()");
		//get preferences for this account
		SharedPreferences prefs = getPreferences(context, account);
		
		// When the feature is off no times are parsed, so malformed stored times cannot throw
		// here.
		boolean quietHoursOn = prefs.getBoolean("email_quiet_hours", false);
		if (!quietHoursOn){
			Log.i(TAG, "Quiet hours turned off.. returning false");
			return false;
		}
		
		// The times are stored as strings; a non-numeric value throws NumberFormatException out of
		// this method. Defaults give a 02:00 to 05:00 window.
		int mHourFrom = new Integer(prefs.getString("email_quiet_hour_from_hour", "2"));
		int mMinuteFrom = new Integer(prefs.getString("email_quiet_hour_from_minute", "0"));
		int mHourTill = new Integer(prefs.getString("email_quiet_hour_till_hour", "5"));
		int mMinuteTill = new Integer(prefs.getString("email_quiet_hour_till_minute", "0"));
		
		Calendar c = Calendar.getInstance();
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMinute = c.get(Calendar.MINUTE);
		
		// Converts each time to minutes since midnight so that the window check is plain integer
		// comparison, e.g. 22:30 becomes 22*60+30 = 1350.
		int fromMinute = (mHourFrom*60)+mMinuteFrom;
		int tillMinute = (mHourTill*60)+mMinuteTill;
		int actualMinute = (mHour*60)+mMinute;
	
		Log.i(TAG, "mHourFrom="+mHourFrom+" mMinuteFrom="+mMinuteFrom+" fromMinute="+fromMinute);
		Log.i(TAG, "mHourTill="+mHourTill+" mMinuteTill="+mMinuteTill+" tillMinute="+tillMinute);
		Log.i(TAG, "mHour="+mHour+" mMinute="+mMinute+" actualMinute="+actualMinute);
		
		// A window inside one day is half-open [from, till): with 02:00 to 05:00 (120 to 300),
		// 04:59 (299) is quiet and 05:00 (300) is not.
		if (fromMinute < tillMinute){
			if (actualMinute>=fromMinute && actualMinute<tillMinute){
				Log.i(TAG, "in Quiet Hours.. returning true");
				return true;
			}else{
				Log.i(TAG, "NOT in Quiet Hours");
				return false;
			}
		}else if (fromMinute > tillMinute){
			if (actualMinute>=tillMinute && actualMinute<fromMinute){
				Log.i(TAG, "NOT in Quiet Hours");
				return false;
			}else{
				Log.i(TAG, "in Quiet Hours.. returning true");
				return true;
			}
		}
		
		// Reached only when start equals end, which is read as an empty window rather than a full
		// day.
		Log.i(TAG, "NOT in Quiet Hours");
		return false;
	}
	
	/**
	 * Returns integer sdk version
	 * 
	 * @return
	 */
	public static int getSDKVersion(){
		int sdk_version;
		try {
			// Build.VERSION.SDK is the SDK level as a string; parsing it keeps this usable on
			// releases without Build.VERSION.SDK_INT.
			sdk_version = Integer.valueOf(Build.VERSION.SDK);
			Log.i(TAG, "getSDKVersion() result="+sdk_version);
		} catch (NumberFormatException e) {
			// An unparsable value falls back to level 3, which makes PRE_ECLAIR true.
			sdk_version = 3;
		}
		return sdk_version;
	}
	
	/**
	 * Returns a String containing just the raw address from From:, To:, or
	 * CC: fields.  If passed a badly formatted address that can't be parsed,
	 * we'll just return the address unparsed.
	 */
	private static String extractEmailAddress(String address) {
		Log.i(TAG, "extractEmailAddress() address="+address);
		
		// matches() requires the whole string to fit, so a bare address or any other form falls
		// through unchanged.
		Matcher match = EMAIL_NAME_PATTERN.matcher(address);
		if (match.matches()) {
			Log.i(TAG, "returning="+match.group(2));
			return match.group(2);
		}
		Log.i(TAG, "returning="+address);
		return address;
	}
	
	/**
     * Returns the name portion of an email address, or the whole address
     */
	private static String extractQuotedEmailName(String address) {
		Log.i(TAG, "extractQuotedEmailName() address="+address);
		
		// Because the whole string must be one quoted run, an input like "\"Sales\" <s@x>" does
		// not match and is returned as it is; only a bare quoted name is unwrapped.
		Matcher match = QUOTED_PATTERN.matcher(address);
		if (match.matches()) {
			Log.i(TAG, "returning="+match.group(1));
			return match.group(1);
		}
		Log.i(TAG, "returning="+address);
		return address;
	}
	
	/**
	 * Tries to find and return id of that contact by its email address
	 */
	public static String getContactID(Context context, String address){
		Log.i(TAG, "getContactID()");
		Log.i(TAG, "address="+address);
		String contact_id = null;
		// Null and empty addresses return null before any provider query, so callers must handle a
		// null ID.
		if (address == null){
			Log.i(TAG, "address=null returning..");
			return null;
		}else if (address.equals("")){
			Log.i(TAG, "address empty.. returning..");
			return null;
		}
		
		Cursor contactCursor = null;
		// Both branches pass only the raw address, extracted from any "name <address>" form and
		// URI-encoded, as the lookup path segment.
		if (PRE_ECLAIR) {
			contactCursor = context.getContentResolver().query(
					Uri.withAppendedPath(Uri.parse(CONTACTS_PEOPLE_CONTENT_URI), Uri.encode(EmailUtils.extractEmailAddress(address))),
					new String[] { Contacts.People._ID, Contacts.People.DISPLAY_NAME }, null, null, null);
		}else {
			// The projection order matters: column 0 is the contact ID, 1 the display name and 2
			// the lookup key, read by index below.
			contactCursor = context.getContentResolver().query(
					Uri.withAppendedPath(Uri.parse(CONTACTS_2_0_EMAIL_CONTENT_URI), Uri.encode(EmailUtils.extractEmailAddress(address))),
					new String[] { "contact_id", "display_name", "lookup" }, null, null, null);
		}
				
		if (contactCursor != null) {
			try {
				// Only the first matching row is used when several contacts share the address.
				if (contactCursor.getCount() > 0) {
					contactCursor.moveToFirst();
							
					contact_id = String.valueOf(contactCursor.getLong(0));
					String contact_name = contactCursor.getString(1);
						
					String contact_method_id = null;
					if (!PRE_ECLAIR){
						contact_method_id = contactCursor.getString(2);
					}
						
					Log.i(TAG, "found: contact id="+contact_id+" name="+contact_name+" lookup="+contact_method_id);
				}
			} finally {
				// The cursor is closed in finally so it is released even if reading a column
				// throws.
				contactCursor.close();
			}
		}else{
			Log.i(TAG, "getContactID() cursor=null");
		}
		
		return contact_id;
	}
	
	/**
	 * Tries to find and return contact name by its email address
	 */
	public static String getContactName(Context context, String address){
		Log.i(TAG, "getContactName()");
		Log.i(TAG, "address="+address);
		if (address == null){
			Log.i(TAG, "address=null returning..");
			// Unlike getContactID, empty input yields an empty string rather than null, so callers
			// can show the result directly.
			return "";
		}else if (address.equals("")){
			Log.i(TAG, "address empty.. returning..");
			return "";
		}
		
		Cursor contactCursor = null;
		// Query failures are caught and logged here, leaving the cursor null so the method falls
		// back to the name parsed from the address.
		try {
			if (PRE_ECLAIR) {
				contactCursor = context.getContentResolver().query(
						Uri.withAppendedPath(Uri.parse(CONTACTS_PEOPLE_CONTENT_URI), Uri.encode(EmailUtils.extractEmailAddress(address))),
						new String[] { Contacts.People._ID, Contacts.People.DISPLAY_NAME }, null, null, null);
			}else {
				contactCursor = context.getContentResolver().query(
						Uri.withAppendedPath(Uri.parse(CONTACTS_2_0_EMAIL_CONTENT_URI), Uri.encode(EmailUtils.extractEmailAddress(address))),
						new String[] { "contact_id", "display_name", "lookup" }, null, null, null);
			}
				
		}catch (Exception e) {
			Log.i(TAG, "error for address="+address+": "+e.toString());
		}
		
		if (contactCursor != null) {
			try {
				if (contactCursor.getCount() > 0) {
					contactCursor.moveToFirst();
							
					String contact_id = String.valueOf(contactCursor.getLong(0));
					String contact_name = contactCursor.getString(1);
						
					String contact_method_id = null;
					if (!PRE_ECLAIR){
						contact_method_id = contactCursor.getString(2);
					}
						
					Log.i(TAG, "found: contact id="+contact_id+" name="+contact_name+" lookup="+contact_method_id);
					// Returns the contact's display name from column 1; the ID and lookup key are
					// read only for the log.
					return contact_name;
				}
			} finally {
				contactCursor.close();
			}
		}else{
			Log.i(TAG, "getContactName() cursor=null");
		}
		
		//no contact found, use the name part of the address
		return EmailUtils.extractQuotedEmailName(address);
	}
	
	/**
	 * Tries to find and return contact photo by email address
	 */
	public static Bitmap getContactPhoto(Context context, String senderAddress){
		Log.i(TAG, "getContactPhoto()");

		Bitmap bitmap = null;
		// A missing address short-circuits before the contact lookup and its provider query.
		if (senderAddress == null || senderAddress.equals("")){return bitmap;}
		
		// The photo lookup is keyed by contact ID, so a sender who is not in the contacts never
		// gets a photo.
		String contact_id = EmailUtils.getContactID(context, senderAddress);
		if (contact_id == null){
			Log.i(TAG, "getContactPhoto() contactID null.. returning");
			return bitmap;
		}
		
		// Legacy path: first the photo stored under the person's own photo subdirectory, then the
		// photos table keyed by the same ID; a non-null blob from either ends the search.
		if (EmailUtils.PRE_ECLAIR){
	        byte[] data = null;
    	    
    	    // get the photo stored with the person
    		Uri photoContactUri = Uri.withAppendedPath(Uri.withAppendedPath(Contacts.People.CONTENT_URI, contact_id), Contacts.Photos.CONTENT_DIRECTORY);
    		
    		Cursor photoUriCursor = context.getContentResolver().query(photoContactUri, 
    				new String[] {Contacts.Photos.DATA}, 
   	    		null, 
   	    		null, 
   	    		null);
    		
    		if (photoUriCursor!=null){
    			try{
    				// moveToFirst returns false on an empty cursor, leaving data null and
    				// triggering the second query.
    				if (photoUriCursor.moveToFirst()) {
    					data = photoUriCursor.getBlob(0);
    				}
    			}finally{
    				photoUriCursor.close();
    	    	}
    		}
    		
    	    // if nothing was found above, try the photos table by contact id
    	    if (data == null){
    	        photoContactUri = Uri.withAppendedPath(Contacts.Photos.CONTENT_URI, contact_id);
    	        photoUriCursor = context.getContentResolver().query(photoContactUri, 
    	    	    		new String[] {Contacts.Photos.DATA}, 
    	    	    		null, 
    	    	    		null, 
    	    	    		null);
    	        
    	    	if (photoUriCursor!=null){
    	    		try{
    	    			if (photoUriCursor.moveToFirst())
    	    				 data = photoUriCursor.getBlob(0);
    	    		}finally{
    	    			photoUriCursor.close();
    	    		}
    	    	}
    	    }
    	    if (data!=null){
    	    	ByteArrayInputStream bis = new ByteArrayInputStream(data);
    	    	// decodeStream returns null for bytes it cannot decode, so a stored but unreadable
    	    	// photo still yields null.
    	    	bitmap = BitmapFactory.decodeStream(bis, null, null);
    	    	Log.i(TAG, "getContactPhoto() photo has been found for adress="+senderAddress+" contactID="+contact_id);
    	    	return bitmap;
    	    }
		}else{
			try {
				// ContactsContract is accessed via reflection, it does not exist before Eclair
				ContactsContractClass = Class.forName("android.provider.ContactsContract$Contacts");
				openContactPhotoInputStreamMethod = ContactsContractClass.getMethod("openContactPhotoInputStream", ContentResolver.class, Uri.class);
				
				// openContactPhotoInputStream is static, so the receiver passed to invoke is
				// ignored; the URI is the contact's row in the newer provider, and a null stream
				// means the contact has no photo.
				InputStream stream = (InputStream)openContactPhotoInputStreamMethod.invoke(ContactsContractClass, context.getContentResolver(), Uri.withAppendedPath(Uri.parse("content://com.android.contacts/contacts"), contact_id));
				if (stream!=null){
					bitmap = BitmapFactory.decodeStream(stream, null, null);
					Log.i(TAG, "getContactPhoto() photo has been found for adress="+senderAddress+" contactID="+contact_id);
					return bitmap;
				}
			}catch (Exception e){
				Log.i(TAG,"reflection failed: "+e.toString());				
			}
		}
		Log.i(TAG, "getContactPhoto() NO photo has been found for adress="+senderAddress+" contactID="+contact_id);
		return bitmap;
	}
	
	/**
	 * Returns intent for launching the account selector.
	 */
	public static Intent getAccountSelectorIntent(Context context) {
		Log.i(TAG, "getAccountSelectorIntent()");
		Intent intent = new Intent(context, EmailAccountSelector.class);
		// The flags start the selector in a new task, keep it out of history and recents, and
		// clear it if the task is reset, so it can be launched from a non-Activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		return intent;
	}
	
	/**
	 * 
	 * Launches test notification using current settings
	 * 
	 */
	public static void runTestNotification(Context context, String account){
		Log.i(TAG, "runTestNotification() account="+account);
		
		SharedPreferences prefs = getPreferences(context, account);

		long when = System.currentTimeMillis(); //notification time
		// A null colour is passed so the icon comes only from the stored icon preference or the
		// version-dependent default.
		int icon = EmailUtils.getNotificationIcon(context, null, account, EmailUtils.EMAIL_NOTIFICATION_ICON_PREFERENCE_KEY, EmailUtils.getDefaultNotificationIcon());
		Notification n = new Notification(icon, context.getString(R.string.test_notification), when);


		/**
		 * popup
		 */
		boolean pref_notification_toast = prefs.getBoolean("email_notification_toast", true);
		String pref_notification_toast_font = prefs.getString("email_notification_toast_font", "medium");
		String pref_notification_toast_duration = prefs.getString("email_notification_toast_duration", "medium");
		boolean pref_notification_toast_interactive = prefs.getBoolean("email_notification_toast_interactive", true);


		// Interactive popups go to the EventPopup activity with a fixed demo message;
		// non-interactive ones are shown as repeated previews below.
		if (pref_notification_toast && pref_notification_toast_interactive){
			Intent intentPopup = new Intent(context, EventPopup.class);
			// A null account is sent as an empty string so the popup always receives a String
			// extra.
			intentPopup.putExtra("account", account==null?"":account);
			intentPopup.putExtra("id", "1234567890");
			intentPopup.putExtra("sender", "Demosoft");
			intentPopup.putExtra("contactname", "Demosoft");
			intentPopup.putExtra("subject", context.getString(R.string.test_notification_message_subject));
			intentPopup.putExtra("body",  context.getString(R.string.test_notification_message_text));
			intentPopup.putExtra("receivedate", new Long(System.currentTimeMillis()));
			intentPopup.putExtra("snippet", "");
			intentPopup.putExtra("taglabel", "");
			intentPopup.putExtra("source", PopupMessage.TYPE_TEST_GMAIL);

			intentPopup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			context.startActivity(intentPopup);
		}else if (pref_notification_toast && !pref_notification_toast_interactive){
			// The sender label is bolded by spanning its length from offset 0, so the span must be
			// kept in step with the literal that starts the text.
			SpannableString toastText = new SpannableString("Demosoft:\n\n"+context.getString(R.string.test_notification_message_text));

			toastText.setSpan(new StyleSpan(Typeface.BOLD), 0, "Demosoft".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Duration is expressed as the number of identical previews: short shows one, medium
			// two, long three and extralong four.
			EmailReceiverService.showPreview(context, toastText, pref_notification_toast_font, null , account);
			if (pref_notification_toast_duration.equals("medium") || pref_notification_toast_duration.equals("long") || pref_notification_toast_duration.equals("extralong"))
				EmailReceiverService.showPreview(context, toastText, pref_notification_toast_font, null , account);
			if (pref_notification_toast_duration.equals("long") || pref_notification_toast_duration.equals("extralong"))
				EmailReceiverService.showPreview(context, toastText, pref_notification_toast_font, null , account);
			if (pref_notification_toast_duration.equals("extralong"))
				EmailReceiverService.showPreview(context, toastText, pref_notification_toast_font, null , account);
		}

		/**
		 * LED
		 */
		boolean pref_notification_led = prefs.getBoolean("email_notification_led", false);
		String pref_led_color = prefs.getString("email_led_color", "white");
		Boolean pref_led_blinking = prefs.getBoolean("email_led_blinking", true);
		// Stored as a string; a non-numeric value throws NumberFormatException. The same value is
		// used for both on and off time, so 1100 gives 1100 ms on and 1100 ms off.
		int pref_led_pattern = new Integer(prefs.getString("email_led_pattern", "1100"));

		if (pref_notification_led){
			if (pref_led_blinking){
				n.ledOnMS = pref_led_pattern;
				n.ledOffMS = pref_led_pattern;
			}else{
				// On 1 ms and off 0 ms requests a steady light rather than blinking.
				n.ledOnMS = 1;
				n.ledOffMS = 0;
			}
			n.ledARGB = Utils.getLEDColor(pref_led_color);
			n.flags |= Notification.FLAG_SHOW_LIGHTS;
		}else{
			// Zeroed values with FLAG_SHOW_LIGHTS unset leave the LED off.
			n.ledOnMS = 0;
			n.ledOffMS = 0;
			n.ledARGB = 0;
		}
		Log.i(TAG, "LED parameters: ON="+n.ledOnMS+" / OFF="+n.ledOffMS+" / color="+n.ledARGB);

		/**
		 * vibration
		 */

		// vibration is done separately below, the notification itself gets a dummy pattern
		long[] viibrate = new long[2];
		// The notification carries only this placeholder pattern; the real vibration is started on
		// the Vibrator after notify, so it can honour the ringer mode and vibration-only setting.
		viibrate[0] = -1;
		viibrate[1] = -1;
		n.vibrate = viibrate;

		/**
		 * sound
		 */
		boolean pref_sounds = prefs.getBoolean("email_sounds", true);
		// Defaults to the system notification sound when no sound has been picked.
		Uri pref_notification_sound = Uri.parse(prefs.getString("email_notification_sound", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));

		//sounds
		if (pref_sounds){
			Log.i(TAG, "playing notification sound: "+pref_notification_sound.toString());
			n.sound = pref_notification_sound;
		}else{
			// With sounds off the notification gets an empty URI rather than the default sound.
			n.sound = Uri.parse("");
		}

		/**
		 * notificationbar message
		 */
		CharSequence contentTitle = "Demosoft";
		CharSequence contentText = context.getString(R.string.test_notification_message_text);

		//flags
		n.flags |= Notification.FLAG_AUTO_CANCEL;

		//intent
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		n.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling first and reusing one fixed ID means repeated tests replace each other
		// instead of stacking.
		nm.cancel(TEST_NOTIFICATION_ID);
		nm.notify(TEST_NOTIFICATION_ID, n);

		boolean pref_vibration = prefs.getBoolean("email_vibration", true);
		String pref_vibration_pattern = prefs.getString("email_vibration_pattern", "normal");
		boolean pref_vibration_only_mode = prefs.getBoolean("email_vibration_only_mode", false);

		if (pref_vibration){
			AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			int amMode = am.getRingerMode();
			// Silent ringer mode skips vibration entirely.
			if ( (amMode==AudioManager.RINGER_MODE_NORMAL || amMode==AudioManager.RINGER_MODE_VIBRATE) ) {
				//if only vibration option is turned on, check if vibration mode is chosen, otherwise skip it
				if (!pref_vibration_only_mode || (pref_vibration_only_mode && amMode==AudioManager.RINGER_MODE_VIBRATE)){
					long vibrate[] = Utils.getVibrationPattern(pref_vibration_pattern);
					
					Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					// A repeat index of -1 plays the pattern once.
					vibrator.vibrate(vibrate, -1);
					Log.i(TAG, "vibration pattern: ");
					for (int j=0; j<vibrate.length; j++)
					    Log.i(TAG, Long.toString(vibrate[j]));
				}
			}
		}
	}

	/**
	 * 
	 * Enables or disables application using PackageManager
	 * 
	 */
	public static void applicationSwitcher(Context context, boolean enabled){
		Log.i(TAG, "application Switcher()");
		
		PackageManager pm = context.getPackageManager();
		ComponentName cn = new ComponentName(context, EmailReceiver.class);
		
		//save the value of new preference
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference is written and committed before the component state changes, so the
		// stored toggle and the receiver state agree.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("email_notifications_enabled", enabled);
		editor.commit();
		
		if (enabled){ //toggle is ON
			// The dialog needs a context able to show a window, which in practice means an
			// Activity.
			new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.email_notifications_enabled_title))
				.setMessage(context.getString(R.string.email_notifications_enabled_msg))
				.setPositiveButton(android.R.string.ok, null)
				.show();
			
			// DEFAULT restores whatever the manifest declares for the receiver rather than forcing
			// it on; DONT_KILL_APP keeps the running process alive.
			pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
			
			//clear notification bar
			EmailUtils.clearNotificationBar(context);
			
			Log.i(TAG, "applicationSwitcher() E-mail Notifier is ENABLED now..");
		}else{ //toggle is OFF
			// Disabling the receiver stops it from receiving broadcasts until it is enabled again.
			pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			
			//clear notification bar
			EmailUtils.clearNotificationBar(context);
			
			Log.i(TAG, "applicationSwitcher() E-mail Notifier is DISABLED now..");
		}
	}
	
	/**
	 * Returns true if the phone is not on an active call, or if the user allows showing messages during a call
	 * 
	 * @return
	 */
	public static boolean isPhoneIdle(Context context){
		Log.i(TAG, "isPhoneIdle()");
		
		boolean call_state_idle = true;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// With the during-call option on, the telephony state is never queried.
		if (prefs.getBoolean("email_notificate_during_call", false)==true){
			Log.i(TAG, "Notificate during call turned on.. phone state irrelevant -> returning true");
		}else{
			TelephonyManager tm = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE );
			// Only CALL_STATE_IDLE counts as idle; ringing and off-hook both return false.
			call_state_idle = tm.getCallState()==TelephonyManager.CALL_STATE_IDLE;
			Log.i(TAG, "isPhoneIdle() call_state_idle="+call_state_idle);
		}
		
		return call_state_idle;
	}
	
	/**
	 * 
	 * Returns default SharedPreferences or preferences associated with particular account, if account id given
	 * 
	 */
	public static SharedPreferences getPreferences(Context context, String account){
		Log.i(TAG, "getPreferences() account="+account);
		
		SharedPreferences prefs = null;
		
		if (account==null){
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}else{
			// Each account gets its own private file named by this prefix plus the account name;
			// an empty account name selects a file distinct from the default preferences.
			prefs = context.getSharedPreferences("com.zentedex.easynotifier_email_preferences_" + account, Context.MODE_PRIVATE);
		}
		
		return prefs;
	}
	
	/**
	 * 
	 * Clears notification bar, for all accounts
	 * 
	 */
	public static void clearNotificationBar(Context context){
		GmailProvider gp = EmailProviderFactory.getGmailProvider(context);
		final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		int i;
		// Per-account notifications are cancelled by the hash of the lowercased account name, so
		// they are cleared here only if they were posted under that same ID.
		String[] accountsAll = gp.getAllAccounts();
		
		for (i=0; i<accountsAll.length; i++){
			nm.cancel(accountsAll[i].toLowerCase().hashCode());
		}

		// Also removes the shared notification posted by the receiver service.
		nm.cancel(EmailReceiverService.NOTIFICATION_ID);
	}

	public static int getNotificationIcon(Context context, String color, String account, String prefKey, String defaultIcon){
			// Reads the icon setting from the account's own preferences, or from the defaults when
			// account is null.
			return Utils.getNotificationIcon(context, color, EmailUtils.getPreferences(context, account), prefKey, defaultIcon);
	}

	public static final String getDefaultNotificationIcon() {
		//Honeycomb+ gets its own default notification icon
		return (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ? Utils.DEFAULT_3_ANDROID_V11 : Utils.DEFAULT_3);
	}
	
	/**
	 * 
	 * Returns true if given account is among notification accounts selected by user
	 * 
	 */
	public static boolean isAccountSelected(String accountName, Context context){
		Log.i(TAG, "isAccountSelected() accountName = "+accountName);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// When nothing has been saved, the ALL marker selects every account.
		String selectedAccounts = prefs.getString("email_account_selection", EmailAccountSelectionPreference.ALL);
		Log.i(TAG, "selected accounts string = "+selectedAccounts);
		
		//if == ALL ==
		if (selectedAccounts.equals(EmailAccountSelectionPreference.ALL)){
			Log.i(TAG, "TRUE ( ==ALL==)");
			return true;
		}
		
		// The stored value is split on SEPARATOR, which String.split treats as a regular
		// expression; each part is compared exactly and case-sensitively with the account name.
		String[] splittedAccounts = selectedAccounts.split(EmailAccountSelectionPreference.SEPARATOR);
		for (int i=0; i<splittedAccounts.length; i++){
			Log.i(TAG, "splittedAccounts["+i+"]="+splittedAccounts[i]);
			if (splittedAccounts[i].equals(accountName)){
				Log.i(TAG, "TRUE");
				return true;
			}
		}
		
		Log.i(TAG, "FALSE");
		return false;
	}
	
	/**
	 * Returns Google account object for given e-mail account, or null
	 */
	public static Account getGoogleAccountForAccount(String account, Context context){
		Account gAccount = null;
		// Only accounts of the Gmail provider's account type are considered, and the first whose
		// name equals the given string is returned.
		Account[] gAccounts = AccountManager.get(context).getAccountsByType(GmailProvider.ACCOUNT_TYPE);
		for (Account acc : gAccounts){
			if (acc.name.equals(account)){
				gAccount = acc;
				Log.i(TAG, "Gmail account found: "+acc.name);
				break;
			}
		}
		return gAccount;
	}

    /**
     * Get message body as String.
     *
     * @param message message to process
     * @return body as String or null if an error occurred during processing or if the message content/type was unsupported.
     */
	public static String getMessageBody(IMAPMessage message) {
		Log.i(TAG, "getMessageBody() message="+message.toString());

		try {
			Log.i(TAG, "getMessageBody() message size="+message.getSize());
			// Messages over 200000 bytes are skipped and return null; if the size cannot be read,
			// the error is printed and the body is still fetched.
			if (message.getSize()>200000) return null;
		} catch (MessagingException e) {
			e.printStackTrace();
		}

		String s = null;

		try {
			Log.i(TAG, "content type="+message.getContentType());
			Log.i(TAG, "content encoding="+message.getEncoding());
			Log.i(TAG, "content id="+message.getContentID());

			// Single-part text goes through getText and multipart content through
			// getTextMultipart; any other type leaves s null.
			if (message.isMimeType("text/*")) {
				s = getText(message);
			}
			if (message.isMimeType("multipart/*")) {
				s = getTextMultipart(message);
			}
		}catch(Exception e) {
            Log.e(TAG, e.toString());
		}

		return s;
	}

    /**
     * Returns the text of a single-part message decoded with its charset, or null on error
     *
     * @return the text of this part
     */
	private static String getText(IMAPMessage message) {
		Log.i(TAG, "getText()");
        String s = null;
        try {
            Log.i(TAG, "body type: " + message.getContent().toString());
            // The charset comes from the Content-Type parameter; a missing charset passes null,
            // which commons-io treats as the platform default.
            ContentType ct = new ContentType(message.getContentType());

            Log.i(TAG, "body encoding: " + ct.getParameter("charset"));
            // The body is read once for this log line and read again for the result below.
            Log.i(TAG, "body: " + IOUtils.toString(message.getInputStream()));
            s = IOUtils.toString(message.getInputStream(), ct.getParameter("charset"));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return s;
    }

    private static void test(IMAPMessage message) throws IOException, MessagingException {
    // Check if content is multipart
    if ((""+message.getContent()).indexOf("MimeMultipart") != -1) {
        // Iterate over the parts
        Multipart multipart = (Multipart)message.getContent();
        for (int x = 0; x < multipart.getCount(); x++) {
            BodyPart bodyPart = multipart.getBodyPart(x);

                String disposition = bodyPart.getDisposition();
                if (disposition != null && disposition.equals("attachment")) {
                    Log.i(TAG, "XXX Mail have some attachment : ");

                    DataHandler handler = bodyPart.getDataHandler();
                    Log.i(TAG, "XXX file name : " + handler.getName());
            } else {
                    Log.i(TAG, "XXX bodypart: "+bodyPart.getContent());
                }
        }
        } else {
        // this part MAY be plain text, but not marked as such
        Log.i(TAG, "XXX Content " + message.getContent());
    }
}

    /**
     * Returns the first text part of a multipart mail (text/plain preferred),
     * looking one nested multipart level deep
     *
     * @return The mail as String
     */
    private static String getTextMultipart(IMAPMessage message) {
    	Log.i(TAG, "getTextMultipart()");
        try {
            // The whole MIME stream is copied into memory and parsed with the message's own
            // Content-Type, whose boundary parameter lets MimeMultipart split the parts.
            ByteArrayDataSource ds = new ByteArrayDataSource(IOUtils.toByteArray(message.getMimeStream()), message.getContentType());
            Log.i(TAG, "ByteArrayDataSource contentType: "+ds.getContentType()); 

            MimeMultipart multipart = new MimeMultipart(ds);
            Log.i(TAG, "Multipart contentType: "+multipart.getContentType());
            Log.i(TAG, "Multipart count: "+multipart.getCount());

            int i = 0;
            // First pass at the top level returns the first text/plain part decoded with its own
            // charset.
            for(; i<multipart.getCount();i++) {
                Log.i(TAG, "part "+i+" type: "+multipart.getBodyPart(i).getContentType());
            	if (multipart.getBodyPart(i).isMimeType("text/plain")) {
                    Log.i(TAG, "body: " + IOUtils.toString(multipart.getBodyPart(i).getInputStream()));

                    ContentType ct = new ContentType(multipart.getBodyPart(i).getContentType());
                    Log.i(TAG, "message encoding: " + ct.getParameter("charset"));

                    return IOUtils.toString(multipart.getBodyPart(i).getInputStream(), ct.getParameter("charset"));
            	}
            }
            i = 0;
            for(; i<multipart.getCount();i++) {
                Log.i(TAG, "part "+i+" type: "+multipart.getBodyPart(i).getContentType());
                if (multipart.getBodyPart(i).isMimeType("text/*")) {
                    Log.i(TAG, "body: " + IOUtils.toString(multipart.getBodyPart(i).getInputStream()));

                    ContentType ct = new ContentType(multipart.getBodyPart(i).getContentType());
                    Log.i(TAG, "message encoding: " + ct.getParameter("charset"));

                    return IOUtils.toString(multipart.getBodyPart(i).getInputStream(), ct.getParameter("charset"));
                }
            }
            i = 0;
            for(; i<multipart.getCount();i++) {
                Log.i(TAG, "part "+i+" type: "+multipart.getBodyPart(i).getContentType());
                if (multipart.getBodyPart(i).isMimeType("multipart/*")) {
                    Log.i(TAG, "Multipart contentType: "+multipart.getBodyPart(i).getContentType());

                    try {
                        // The nested part's decoded bytes are reparsed with its own Content-Type
                        // so that its boundary is used.
                        ByteArrayDataSource ds2 = new ByteArrayDataSource(IOUtils.toByteArray(multipart.getBodyPart(i).getInputStream()), multipart.getBodyPart(i).getContentType());
                        Log.i(TAG, "ByteArrayDataSource2 contentType: " + ds2.getContentType());

                        MimeMultipart multipart2 = new MimeMultipart(ds2);
                        Log.i(TAG, "Multipart2 contentType: " + multipart2.getContentType());
                        Log.i(TAG, "Multipart2 count: "+multipart2.getCount());

                        int k = 0;
                        for (; k < multipart2.getCount(); k++) {
                            Log.i(TAG, "part " + k + " type: " + multipart2.getBodyPart(k).getContentType());
                            if (multipart2.getBodyPart(k).isMimeType("text/plain")) {
                                Log.i(TAG, "body: " + IOUtils.toString(multipart2.getBodyPart(k).getInputStream()));

                                ContentType ct = new ContentType(multipart2.getBodyPart(k).getContentType());
                                Log.i(TAG, "message encoding: " + ct.getParameter("charset"));

                                return IOUtils.toString(multipart2.getBodyPart(k).getInputStream(), ct.getParameter("charset"));
                            }
                        }
                        k = 0;
                        for (; k < multipart2.getCount(); k++) {
                            Log.i(TAG, "part " + k + " type: " + multipart2.getBodyPart(k).getContentType());
                            if (multipart2.getBodyPart(k).isMimeType("text/*")) {
                                Log.i(TAG, "body: " + IOUtils.toString(multipart2.getBodyPart(k).getInputStream()));

                                ContentType ct = new ContentType(multipart2.getBodyPart(k).getContentType());
                                Log.i(TAG, "message encoding: " + ct.getParameter("charset"));

                                return IOUtils.toString(multipart2.getBodyPart(k).getInputStream(), ct.getParameter("charset"));
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
        // Reached when no text part exists at either level.
        return null;
    }
	
	/**
	 * 
	 * Returns connected IMAP store for given Google account and OAuth token
	 * 
	 */
	public static GmailSSLStore getImapStore(String account, String authToken) throws Exception {
		Log.i(TAG, "getImapStore() account="+account);
	    // Connects over SSL to port 993 with OAuth2 using the caller's token; connection and
	    // authentication failures propagate to the caller.
	    GmailSSLStore store = OAuth2Authenticator.connectToImap("imap.gmail.com", 993, account, authToken, false);
	 
	    Log.i(TAG, "succesfully authenticated to IMAP ("+account+")");
	    
	    return store;
	}

	/**
	 * 
	 * Returns authenticated SMTP transport for given Google account and OAuth token
	 * 
	 */
	public static SMTPTransport getSmtpTransport(String account, String authToken) throws Exception {
		Log.i(TAG, "getSmtpTransport() account="+account);
	    
	    // Connects to the SMTP submission port 587 with the same account and token; failures
	    // propagate.
	    SMTPTransport transport = OAuth2Authenticator.connectToSmtp("smtp.gmail.com", 587, account, authToken, false);
	    
	    Log.i(TAG, "successfully authenticated to SMTP ("+account+")");
	    
	    return transport;
	}
	
	/**
	 * 
	 * Sends a message reply for given Google account, OAuth token, message (IMAP) ID and text
	 * 
	 */
	public static void sendMessageReply(String account, String authToken, String msgId, String msgText) throws Exception {
		Log.i(TAG, "sendMessageReply() account="+account+" msgId="+msgId+" msgText="+msgText);
	    
	    // Connect to imap.gmail.com which supports IMAP
	    GmailSSLStore store = EmailUtils.getImapStore(account, authToken);
	    // Connect to smtp.gmail.com for sending
	    SMTPTransport transport = EmailUtils.getSmtpTransport(account, authToken);

	    // Both connections are closed however the reply ends.
	    try {
		    if (store!=null && store.isConnected()){
		    	GmailFolder gmailFolder = ((GmailFolder)store.getFolder("INBOX"));
		        // READ_WRITE is needed because reply() can set the answered flag on the original
		        // message.
		        gmailFolder.open(Folder.READ_WRITE);
	        
		        // The ID must be a decimal Gmail message ID; a non-numeric value throws
		        // NumberFormatException.
		        IMAPMessage[] imapMessage = (IMAPMessage[])gmailFolder.search(new GmailMsgIdTerm(Long.valueOf(msgId).longValue()));
				Log.i(TAG, "search size="+imapMessage.length);
		    
			    if (imapMessage.length > 0) Log.i(TAG, "searched gmail subject: "+imapMessage[0].getSubject());
		    
			    //message reply
			    if (imapMessage != null && imapMessage.length == 1) {
			    	// reply(false) addresses the sender only, not all recipients, and fills in the
			    	// reply subject and threading headers.
			    	MimeMessage replyMessage  = (MimeMessage)imapMessage[0].reply(false);
		    	
			    	// The body is sent as UTF-8 plain text regardless of the original message's
			    	// format.
			    	replyMessage.setContent(msgText, "text/plain; charset=utf-8");
		    	
			    	replyMessage.setFrom(new InternetAddress(account));
		        
			    	Log.i(TAG, "reply for recipient: "+replyMessage.getRecipients(Message.RecipientType.TO)[0].toString());
		    	
			    	// Sends only to the TO recipients set by reply(), using the authenticated SMTP
			    	// transport.
			    	transport.sendMessage(replyMessage, replyMessage.getRecipients(Message.RecipientType.TO));
			    }
		    }else{
		    	Log.i(TAG, "IMAP store is NULL or not connected");
		    }
	    } finally {
	    	// The transport is closed before the store, in the reverse of the order they were
	    	// opened.
	    	transport.close();
	    	store.close();
	    }
	}

	/**
	 * 
	 * Set message from given Google account, OAuth token and message (IMAP) ID
     * to read state on IMAP server.
	 * 
	 */
	public static void setMessageRead(String account, String authToken, String msgId) throws Exception {
		Log.i(TAG, "setMessageRead() account="+account+" msgId="+msgId);
	    
	    // Connect to imap.gmail.com which supports IMAP
	    GmailSSLStore store = EmailUtils.getImapStore(account, authToken);

	    // The store is closed however the update ends.
	    try {
		    if (store!=null && store.isConnected()){
		    	GmailFolder gmailFolder = ((GmailFolder)store.getFolder("INBOX"));
		        gmailFolder.open(Folder.READ_WRITE);
	        
		        // Same lookup as the reply path: a numeric Gmail message ID searched in INBOX.
		        IMAPMessage[] imapMessage = (IMAPMessage[])gmailFolder.search(new GmailMsgIdTerm(Long.valueOf(msgId).longValue()));
				Log.i(TAG, "search size="+imapMessage.length);
		    
			    if (imapMessage.length > 0) Log.i(TAG, "searched gmail subject: "+imapMessage[0].getSubject());
		    
			    //mark message as read
			    if (imapMessage != null && imapMessage.length == 1) {
			    	// Sets the SEEN flag on the server only when exactly one message matched;
			    	// otherwise nothing changes.
			    	gmailFolder.setFlags(imapMessage, new Flags(Flags.Flag.SEEN), true);
			    }
		    }else{
		    	Log.i(TAG, "IMAP store is NULL or not connected");
		    }
	    } finally {
	    	store.close();
	    }
	}

	/**
	 * 
	 * Moves the message into the Trash folder
	 * 
	 */
	public static void setMessageDeleted(String account, String authToken, String msgId) throws Exception {
		Log.i(TAG, "setMessageDeleted() account="+account+" msgId="+msgId);
	    
	    // Connect to imap.gmail.com which supports IMAP
	    GmailSSLStore store = EmailUtils.getImapStore(account, authToken);
	    GmailFolder gmailFolder = null;
	    GmailFolder trashFolder = null;

	    // The store is closed however the move ends.
	    try {
		    if (store!=null && store.isConnected()){
		    	gmailFolder = ((GmailFolder)store.getFolder("INBOX"));
		        gmailFolder.open(Folder.READ_WRITE);
	        
		        // The inbox message is searched before the trash lookup, and both results are
		        // needed only when exactly one message matched.
		        IMAPMessage[] imapMessage = (IMAPMessage[])gmailFolder.search(new GmailMsgIdTerm(Long.valueOf(msgId).longValue()));
				Log.i(TAG, "search size="+imapMessage.length);
		    
			    if (imapMessage.length > 0) Log.i(TAG, "searched gmail subject: "+imapMessage[0].getSubject());
		    
			    //find the folder marked with the \Trash attribute
			    IMAPFolder[] folders = (IMAPFolder[]) store.getDefaultFolder().list("*");
		        for (IMAPFolder folder : folders) {
		            // Folders that cannot hold messages are skipped, since only those are copy
		            // targets.
		            if ((folder.getType() & IMAPFolder.HOLDS_MESSAGES) != 0) {
		            	try {
			            	Log.i(TAG, folder.getFullName() + ": " + folder.getMessageCount());
		            	
			            	String[] attrs = ((GmailFolder)folder).getAttributes();
			    		    if (attrs != null){
			    		    	for (String a : attrs){
			    		    		Log.i(TAG, "attr: "+a);
			    		    		 if (a.equals("\\Trash")){
				    		    		  trashFolder = ((GmailFolder)folder);
				    		    		  Log.i(TAG, "trash folder found: "+trashFolder);
				    		    		  break;
				    		    	  }
				    		    }
			    		    }
		            	}catch (Exception e){
		            		Log.e(TAG, e.toString());
		            	}
	            	
		            	// Stops at the first folder carrying the \Trash attribute.
		            	if (trashFolder!=null) break;
		            }
		        }
	        
			    if (imapMessage != null && imapMessage.length == 1) {
			    	//move into trash
			    	if (trashFolder!=null){
				    	// The trash folder is opened read-write before the copy.
				    	trashFolder.open(Folder.READ_WRITE);
				    	// The message is copied into the trash folder; if no trash folder was
				    	// found, nothing is copied.
				    	gmailFolder.copyMessages(imapMessage, trashFolder);
			    	}
		    	
				    // Closes the inbox with expunge true, and only when exactly one message
				    // matched.
				    gmailFolder.close(true);
			    }
		    }else{
		    	Log.i(TAG, "IMAP store is NULL or not connected");
		    }
	    } finally {
	    	store.close();
	    }
	}
}
