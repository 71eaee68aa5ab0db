/*
 * Turns incoming SMS and MMS broadcasts into user alerts. A caller runs startingService, which
 * takes a shared partial wakelock and starts the service. onStart queues each intent, with its
 * start id, onto a background HandlerThread, where ServiceHandler picks the SMS or MMS path; the
 * MMS path polls the MMS inbox until the new row appears and stores its id, subject and time in
 * fields that handleReceivedMSG then reads. handleReceivedMSG rereads preferences and, depending
 * on quiet hours, call state and privacy mode, wakes the screen, opens a popup or posts toasts
 * through a main-thread handler, posts the status bar notification with LED, sound and vibration,
 * and schedules reminders. Afterwards stoppingService releases the wakelock once the latest start
 * is done, and static values shared with SMSObserverService and SMSUtils are updated.
 */
package com.zentedex.easynotifier;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsMessage;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class SMSReceiverService extends Service {

	/**
	 * Broadcast action names compared with the incoming intent's action in ServiceHandler; an MMS
	 * must also carry MMS_DATA_TYPE as its MIME type.
	 */
	public static final String ACTION_INCOMING_SMS = "android.provider.Telephony.SMS_RECEIVED";
    public static final String ACTION_INCOMING_MMS = "android.provider.Telephony.WAP_PUSH_RECEIVED";
    public static final String MMS_DATA_TYPE = "application/vnd.wap.mms-message";
    /**
     * Passed as msg_type to handleReceivedMSG and on to the popup intent as "msgtype"; it selects
     * where sender, body and timestamp come from.
     */
    public static final int SMS_MSG_TYPE = 1;
    public static final int MMS_MSG_TYPE = 2;
    private static final String LARGE = "large";
    private static final String MEDIUM = "medium";
    private static final String SMALL = "small";
    private static final String TAG = "SMSReceiverService";    
    public static final int NOTIFICATION_D_ID = 4309059;
    /**
     * The single status bar notification id; each new message cancels and reposts under it, and it
     * is cancelled when the unread count is zero.
     */
    public static final int NOTIFICATION_ID = 6563621;
    
    /**
     * Upper bounds in pixels for the contact image in showPreview; with adjustViewBounds the image
     * is scaled down to fit while keeping its aspect ratio.
     */
    public static final int MAX_WIDTH = 100;        // toast image width
    public static final int MAX_HEIGHT = 100;       // toast image height
    /**
     * Used by handleReceivedMMS as the poll limit and as the sleep in milliseconds between polls.
     */
    private static final int MMS_RETRY = 10;
    private static final int MMS_INTERVAL = 1000;
    
    /**
     * Set true in onCreate and false in onDestroy; static so other components can check it without
     * an instance.
     */
    public static boolean RUNNING = false;
           
    // mms received values
    private long RECEIVED_MMS_MESSAGE_ID;
    /**
     * The RECEIVED_MMS_ fields are written by isMMSReceived when it finds the new row and read by
     * the MMS branch of handleReceivedMSG, which runs right after it on the same worker thread;
     * the timestamp is in milliseconds.
     */
    private String RECEIVED_MMS_SUBJECT;
    private long RECEIVED_MMS_TIMESTAMP;
    
    // preferences
    private Boolean pref_sms_notifications_enabled;
    /**
     * Expected values are "show_all" and "show_only_name"; they decide how much of the sender and
     * body appears in the ticker, toast and notification, and any other value shows only a generic
     * text.
     */
    private String pref_privacy_mode;
    private Boolean pref_sounds;
    private Uri pref_notification_sound;
    private Boolean pref_vibration;
    private String pref_vibration_pattern;
    private Boolean pref_vibration_only_mode;
    private Boolean pref_notification_led;
    private String pref_led_color;
    /**
     * LED on time and off time in milliseconds when blinking; the same value is used for both
     * halves of the cycle.
     */
    private int pref_led_pattern;
    private Boolean pref_led_blinking;
    /**
     * Seconds to keep the screen on; multiplied by 1000 for the wakelock timeout, and 0 disables
     * the wake-up.
     */
    private int pref_notification_screen_duration;
    private Boolean pref_notification_screen;
    private Boolean pref_notification_toast;
    private Boolean pref_notification_toast_interactive;
    private String pref_notification_toast_font;
    /**
     * "medium" queues two toasts and "long" three; any other value queues one.
     */
    private String pref_notification_toast_duration;
    
    // wakelock
    private static final Object mStartingServiceSync = new Object();
    /**
     * One partial wakelock shared by every start, created lazily under mStartingServiceSync; it
     * keeps the CPU running from startingService until stoppingService.
     */
    private static PowerManager.WakeLock mStartingService;
        
    private HandlerThread thread;
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    /**
     * Application context taken in onCreate; both the worker and the toast handler use it, so
     * neither may run before onCreate.
     */
    private Context context;
    
    // shows toast previews on the main thread
    private Handler mToastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null){
				// The handler is created in a field initializer, so it binds to the looper of the
				// thread that builds the service and lets the worker hand toasts over. The obj is
				// a two-element array built in handleReceivedMSG: the sender address, null when
				// the privacy mode hides it, and the styled toast text.
				Object[] args = (Object[]) msg.obj;
				String senderAddress = (String) args[0];
				SpannableString toastText = (SpannableString) args[1];
				Log.i(TAG, "senderAddress=" + senderAddress + " toastText=" + toastText);
				// The font size is read from the field, which the worker filled just before
				// posting this message.
				showPreview(context, toastText, pref_notification_toast_font,senderAddress);
			}
		}
	};
    
	/**
	 * Runs once before any onStart; builds the worker thread and its handler so onStart can queue
	 * work to them.
	 */
	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate()");

		// Start up the thread running the service. Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block.
		thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		// The thread must be started before getLooper, which waits until the thread's looper
		// exists.
		thread.start();
		
		context = getApplicationContext();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		
		// set status flag
		RUNNING = true;
	}
	
    /**
     * Called for every start request, possibly while earlier ones are still being handled; each
     * intent is queued with its start id, so messages are handled one at a time in arrival order.
     */
    @Override
    public void onStart(Intent intent, int startID) {
    	
        Log.i(TAG, "onStart() service ID=" + startID);
        
        Message msg = mServiceHandler.obtainMessage();
        // The start id travels with the message so stoppingService can tell whether this was the
        // latest start.
        msg.arg1 = startID;
        msg.obj = intent;
        Log.i(TAG, "sending msg to handler...");
        mServiceHandler.sendMessage(msg);
        Log.i(TAG, "msg sended");	        	       	        	        
    }
    
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy()");
		RUNNING = false;
		// Quitting the looper ends the worker thread; messages still queued are dropped.
		mServiceLooper.quit();
	}
      
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs on the background looper, so MMS polling and the sleeps in handleReceivedMSG stay off
	 * the main thread, though they delay later queued intents.
	 */
	private final class ServiceHandler extends Handler {
		
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			
			Log.i(TAG, "handleMessage()");
			        	
        	// Read up front so the matching start id is released even when the intent is null or
        	// its action is unknown.
        	int serviceID = msg.arg1;      	      
            Intent intent = (Intent) msg.obj;

            if (intent != null) {
    			
    			String action = intent.getAction();
    			String dataType = intent.getType();
    			
    			// An SMS is matched by action alone, while an MMS needs both the WAP push action
    			// and the MMS MIME type; anything else is ignored but still reaches the cleanup
    			// below.
    			if(action.equals(ACTION_INCOMING_SMS)){   				
    				Log.i(TAG, "New SMS has been received");  
    				// sms received
    				handleReceivedSMS(intent);
    			} else if (action.equals(ACTION_INCOMING_MMS) && dataType.equals(MMS_DATA_TYPE)) {
    				Log.i(TAG, "New MMS has been received");  
    				// mms received
    				handleReceivedMMS(intent);
    			}

    		} else {
    			Log.i(TAG, "intent = null");
    		}
            
            // free wakelock
            stoppingService(SMSReceiverService.this, serviceID);
            
            // save last sms received date
            SMSUtils.LAST_RECEIVED_SMS = System.currentTimeMillis();
            
            // starting sms observer service if needed
            if(!SMSObserverService.RUNNING && SMSObserverService.LAST_LOCAL_UNREADCOUNT>0){
            	// The observer is started only when it is not running and the unread count it last
            	// recorded, which handleReceivedMSG sets, is above zero.
            	SMSObserverService.startingService(context);
            }
            
            // forcing SMSObserverService update
            Log.i(TAG, "calling SMSObserverService force refresh..");
	        // Refreshed on every handled intent so the observer picks up the new message state.
	        SMSObserverService.refresh(context);
		}

	}
	
	/**
	 * Takes the newest unread row in the MMS inbox that was filed at or after receivingstamp as the
	 * received message. The row's date is in seconds, so the stamp is compared in seconds too, and
	 * an older unread MMS is not taken for the new one.
	 */
	private boolean isMMSReceived(long receivingstamp){
		
		Log.i(TAG, "isMMSReceived() receivingstamp=" + receivingstamp);
		
		String[] projection = new String[] {
				"_id", 
				"thread_id", 
				"date", 
				"sub", 
				"sub_cs", 
				};

		String selection = "read=0 AND date>=?" ;
		
		// Dividing by 1000 drops the remainder, so 12345678 ms becomes "12345" and a row dated in
		// that same second still matches the date>= test.
		String[] selectionArgs = new String[] { Long.toString(receivingstamp / 1000) };

		Cursor cursor = context.getContentResolver().query(SMSUtils.MMS_INBOX_CONTENT_URI, 
				projection, 
				selection, 
				selectionArgs, 
				"date DESC"); 

		if (cursor != null) {
			try {
				// With "date DESC", the first row is the newest unread MMS at or after the stamp.
				if (cursor.getCount() > 0) { 
					cursor.moveToFirst(); 

					long messageID = cursor.getLong(0);
					cursor.getLong(1);
					// For example, a stored date of 12345 s becomes 12345000 ms.
					long timestamp = cursor.getLong(2) * 1000; // database entry is in seconds, we use an extra zero to use the same format as the full precision timestamp
					String subject = cursor.getString(3);
							
					Log.i(TAG, "isMMSReceived() most recent unread MMS=" + subject + " / timestamp=" + timestamp + " / msgID=" + messageID);
					
					Log.i(TAG, "isMMSReceived() MMS has been written to db -> returning true");	       			
					// Kept for handleReceivedMSG, which the caller invokes as soon as this returns
					// true.
					RECEIVED_MMS_MESSAGE_ID = messageID;
					RECEIVED_MMS_SUBJECT = subject;
					RECEIVED_MMS_TIMESTAMP = timestamp;
					return true;
				}
			} finally {
				cursor.close();
			}
		}
		
		Log.i(TAG, "isMMSReceived() received MMS not yet in db");
		return false;
	}
		
	/**
	 * Called on the worker thread right after the WAP push arrives, when the MMS row may not be
	 * written yet; if no matching row appears within MMS_RETRY polls, no alert is given.
	 */
	private void handleReceivedMMS(Intent intent) {
		
		Log.i(TAG,"handleReceivedMMS()");
		
		boolean mms_received = false;
        int count = 0;
        
        // Use current system milliseconds as a timestamp reference.
    	long timestamp = System.currentTimeMillis();
    	
    	// Wait for incoming MMS data be inserted in MMS db table 
    	// -> maximum waiting time 10 seconds (10*1000)
    	// -> periodic polling once a second
        while(count<MMS_RETRY && !mms_received){
        	
        	// The stamp is fixed before the loop, so every poll looks for rows filed since the
        	// push arrived, not since that poll.
        	mms_received = isMMSReceived(timestamp);
        	Log.i(TAG, "handleReceivedMMS() count=" + count + " / mms_received=" + mms_received);
        	        	
        	if(mms_received){
        		Log.i(TAG, "handleReceivedMMS() received MMS has been found");
        		handleReceivedMSG(intent, MMS_MSG_TYPE);
        	}
        	else {
        		Log.i(TAG, "handleReceivedMMS() received MMS has not been found yet (count=" + count + ")");
        		// Counted before sleeping, so the loop ends after MMS_RETRY failed polls even when
        		// a sleep is interrupted.
        		count++;
        		try {
        			Thread.sleep(MMS_INTERVAL);
        		} catch (InterruptedException e) {
        			Log.i(TAG, "handleReceivedMMS() thread sleep interrupted: " + e.getMessage());
        		}           		
        	}
        		
        }
	}
	
	private void handleReceivedSMS(Intent intent) {
		Log.i(TAG, "handleReceivedSMS()");
		handleReceivedMSG(intent, SMS_MSG_TYPE);
	}
	
	/**
	 * Builds every alert for one message. For SMS it reads the PDUs from the intent; for MMS it
	 * relies on the RECEIVED_MMS_ fields, so it must only follow a true result from isMMSReceived.
	 */
	@SuppressLint("NewApi")
	private void handleReceivedMSG(Intent intent, int msg_type) {
		
		Log.i(TAG, "handleReceivedMSG()");
	
		// fetch user preferences
		getPreferences(context);
		
		String sender = null;
		String contactName = null;
		String messageBody = null;
		long msgTimestamp = -1;
		
		if(msg_type==SMS_MSG_TYPE){
			
			Log.i(TAG, "type=SMS");
						
			Bundle bundle = intent.getExtras();

			if (bundle == null){
				Log.i(TAG, "bundle null");
				return;
			}
						
            // A long SMS arrives as several PDUs; each is decoded and the bodies are joined in
            // order into one text, so parts "Hel" and "lo" give "Hello".
            Object[] pdus = (Object[]) bundle.get("pdus");
            SmsMessage[] msgs = new SmsMessage[pdus.length];
            String[] strSender = new String[pdus.length];
            String[] strMsgBody = new String[pdus.length];
            String[] strContactName = new String[pdus.length];
            StringBuilder sb = new StringBuilder();
            
            for (int i=0; i<msgs.length; i++){
            	msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
            	// Overwritten on each pass, so the timestamp of the last PDU is the one kept.
            	msgTimestamp = msgs[i].getTimestampMillis();
            	Log.i(TAG, "timestamp = " + msgTimestamp);            	
            	strSender[i] = msgs[i].getOriginatingAddress();
            	strMsgBody[i] = msgs[i].getMessageBody().toString();            	
            	sb.append(strMsgBody[i]);
            	// fetch contact name using sender address
            	strContactName[i] = SMSUtils.getContactName(context, strSender[i]);
            }
            
            // Sender and contact name are taken from the first PDU only.
            sender = strSender[0];
            contactName = strContactName[0];
            messageBody = sb.toString();
			
		}
		else if(msg_type==MMS_MSG_TYPE){
			
			Log.i(TAG, "type=MMS");
						
            // The address is looked up by the stored MMS id, and the subject stands in for the
            // body.
            sender = SMSUtils.getMMSAddress(context, RECEIVED_MMS_MESSAGE_ID);
            contactName = SMSUtils.getContactName(context, sender);
            messageBody = RECEIVED_MMS_SUBJECT;
            msgTimestamp = RECEIVED_MMS_TIMESTAMP;
            // A missing or empty subject is replaced by the localized no-subject text, so later
            // text building always has a body.
            if(messageBody==null || messageBody.equals("")){
            	messageBody = getString(R.string.no_subject);
            }
 		}		
		
		Log.i(TAG,"sender: " + sender);
		Log.i(TAG,"contactName: " + contactName);
		Log.i(TAG,"messageBody: " + messageBody);
		Log.i(TAG,"timestamp: " + msgTimestamp);
		  
		// Quiet hours turn off the full screen wake-up, the LED, the sound and the vibration
		// below; only the interactive popup still gets a short dim wake-up.
		Boolean isQuietHours = SMSUtils.isQuietHours(context);
    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	    	
   		if(!isQuietHours){
    		// screen wakeup
    		if(pref_notification_screen && pref_notification_screen_duration>0){
    			
    			Log.i(TAG,"screen wake up for " + pref_notification_screen_duration + " s");
    			// Seconds to milliseconds: a setting of 3 gives 3000 ms, which the next check
    			// raises to 5000 when the interactive popup is enabled, while 10 stays 10000.
    			long screenTimeout = pref_notification_screen_duration*1000;
    			// toast interactive and screen timeout must be atleast 5 seconds
   				if(screenTimeout<5000 && pref_notification_toast && pref_notification_toast_interactive){
   					screenTimeout = 5000;
   				}  
   				PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|
						PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
    			// A timed acquire releases itself after the timeout, so this wakelock is never
    			// released by hand.
    			wakeLock.acquire(screenTimeout); 
    		}
    	}
    	else {
    		// dim screen wakeup for the interactive popup
    		if(pref_notification_toast && pref_notification_toast_interactive){      		
    			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP|
						PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
    			wakeLock.acquire(5*1000); // screen timeout = 5 sec
    			Log.i(TAG,"full wake up");
    		}
    		
    	}

   		// check if show intractive popup
   		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
   		boolean callStateIdle;
   		// The popup is held back during a ringing or active call.
   		if(tm.getCallState()==TelephonyManager.CALL_STATE_IDLE){
   			callStateIdle=true;
   		}
   		else{
   			callStateIdle=false;
   		}
   		// Needs the interactive toast preference, an idle call state and the messaging app not in
   		// front; when this fails the notification below still appears.
   		if(pref_notification_toast && pref_notification_toast_interactive && callStateIdle && !SMSUtils.inMessagingApp(context)){
   			Intent intentPopup = new Intent(getBaseContext(),EventPopup.class);
			intentPopup.putExtra("sender", sender);
	   		intentPopup.putExtra("contactname", contactName);
	   		intentPopup.putExtra("body", messageBody);
	   		intentPopup.putExtra("msgtype", msg_type);
	   		intentPopup.putExtra("msgtimestamp", msgTimestamp);
   			intentPopup.putExtra("source", PopupMessage.TYPE_SMS_MMS);
	   		// NEW_TASK is needed to start an activity from a service context; EXCLUDE_FROM_RECENTS
	   		// keeps the popup out of the recent tasks list.
	   		intentPopup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);	        	
						
			// When a quick reply is already open, the message is added to EventPopup instead of
			// starting a second popup; any exception there is only logged, so the notification
			// still follows.
			if(!QuickReply.RUNNING){
				startActivity(intentPopup);
			}
			else {
				// there is already quick reply active
				try {
					EventPopup.addMsgFromIntent(intentPopup, context);
				} catch (Exception e) {
					Log.i(TAG, e.toString());
				}
			}
   		}
    	

		// notification constructor arguments
    	int icon = Utils.getNotificationIcon(context, null, "sms_notification_icon", SMSUtils.getDefaultNotificationIcon());
    	CharSequence tickerText = null;
    	// In "show_all" only the name is bold: for "Ann: hi" the span covers indexes 0 to 3, which
    	// is "Ann".
    	if(pref_privacy_mode.equals("show_all")){
    		tickerText = new SpannableString(contactName + ": " + messageBody);
            ((SpannableString) tickerText).setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, contactName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	}
    	else if(pref_privacy_mode.equals("show_only_name")){
    		tickerText = new SpannableString(getString(R.string.new_message_from, contactName));
    	}
    	else {
    		tickerText = new SpannableString(getString(R.string.new_message));
    	}
    	// Taken before the pause below, so the notification time lies two seconds before it is
    	// posted.
    	long when = System.currentTimeMillis();

        // Blocks the worker for two seconds before the unread count is read; that count then picks
        // the notification text, the badge number and whether everything is cancelled at the end.
        try {
			Log.i(TAG,"thread start sleep for 2 seconds..");
        	Thread.sleep(2000);
			Log.i(TAG,"thread sleep finished");
        } catch (InterruptedException e) {
			Log.i(TAG,"thread sleep interrupted.. " + e.getMessage());
        }
        
        // update observer state with the current unread count
        int unreadCount = SMSUtils.getMSGUnreadCount(context);
		// Shared with SMSObserverService through its static fields, and read by the worker's start
		// check after this method returns.
		SMSObserverService.LAST_LOCAL_UNREADCOUNT = unreadCount;
		SMSObserverService.LAST_MSG_TEXT = messageBody;
    	      		  	
		// show toast if not disabled and not quickpopup
		if(pref_notification_toast && !pref_notification_toast_interactive){
			
			// Runs only when toasts are on and the interactive popup is off, so the popup and the
			// plain toast never appear together.
			CharSequence toastText = null;
			String senderAddress = null;
			if(pref_privacy_mode.equals("show_all")){
				toastText = new SpannableString(contactName + ":" + "\n\n" + messageBody);
				((SpannableString) toastText).setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, contactName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);		    		
				// The address is passed only when the privacy mode reveals the sender, so
				// showPreview can look up a contact photo; in the generic mode it stays null.
				senderAddress = sender;
			}
			else if(pref_privacy_mode.equals("show_only_name")){
				toastText = new SpannableString(getString(R.string.new_message_from, contactName));
				senderAddress = sender;
			}
			else {
				toastText = new SpannableString(getString(R.string.new_message));
			}  		    	
			        			
			// the toast is shown once more for each longer duration setting
			 Message msg = mToastHandler.obtainMessage();
			 // Each message is shown on the main thread through mToastHandler; the system queues
			 // toasts, so each extra message extends how long the preview is visible.
			 msg.obj = new Object[] {senderAddress, toastText};
			 mToastHandler.sendMessage(msg);

		     // Together with the check below, small shows one toast, medium two and long three.
		     if (pref_notification_toast_duration.equals(MEDIUM) || pref_notification_toast_duration.equals("long")){
		    	   Message msg2 = mToastHandler.obtainMessage();
				   msg2.obj = new Object[] {senderAddress, toastText};
				   mToastHandler.sendMessage(msg2);
			} 
		     if (pref_notification_toast_duration.equals("long")){
		    	   
				   Message msg3 = mToastHandler.obtainMessage();
				   msg3.obj = new Object[] {senderAddress, toastText};
				   mToastHandler.sendMessage(msg3);
		    		 
		    	}
	    }

		Notification n = new Notification(icon, tickerText, when);
		
		CharSequence contentTitle = null;
		CharSequence contentText = null;
		Intent notificationIntent;
		
		// If the content intent points to the sms inbox, "you have new messages" (plural) will be displayed.
		// Otherwise the specific sms thread will be opened ("you have 1 new message")
		
		if (unreadCount == 1){
			// With exactly one unread message the notification opens that sender's thread; title
			// and text still follow the privacy mode.
			if(pref_privacy_mode.equals("show_all")){
				contentTitle = contactName;
				contentText = messageBody;
			}
			else if(pref_privacy_mode.equals("show_only_name")){
				contentTitle = contactName;
				contentText = getString(R.string.you_have_new_messages);
			}
			else {
				contentTitle = getString(R.string.new_messages, 1);
				contentText = getString(R.string.you_have_new_messages);
			}
			// Only this case sets auto cancel, so tapping clears a single-message notification;
			// the LED flag below is OR-ed in and keeps it.
			n.flags = Notification.FLAG_AUTO_CANCEL;
			long threadID = SMSUtils.getThreadIDFromAddress(context, sender);
			notificationIntent = SMSUtils.getSMSToIntent(threadID);
			Log.i(TAG,"linked to sender: " + contactName + ", threadID: " + threadID);
		}
		else {
			// Zero or several unread messages put the count in the title and open the inbox
			// instead.
			contentTitle = getString(R.string.new_messages, unreadCount);
			contentText = getString(R.string.you_have_new_messages);
			notificationIntent = SMSUtils.getSMSInboxIntent();
			Log.i(TAG,"linked to sms inbox");
		}

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);		

		// set latest event information
		n.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		
		
		// notification LED
		if(pref_notification_led && !isQuietHours){
    		
			// Blinking uses the pattern for both phases, so 1100 gives 1100 ms on and 1100 ms off;
			// a steady light is on 1 and off 0.
			if(pref_led_blinking){
				n.ledOnMS = pref_led_pattern;
				n.ledOffMS = pref_led_pattern;      					
			}
			else{
				n.ledOnMS = 1;        		
				n.ledOffMS = 0;        				
			}    		
			n.ledARGB = Utils.getLEDColor(pref_led_color);
			n.flags = n.flags | Notification.FLAG_SHOW_LIGHTS;
			
    	}
    	else {
    		n.ledOnMS = 0;      		
    		n.ledOffMS = 0;        		
    		n.ledARGB = 0;      		
    	}

		Log.i(TAG,"LED parameters: ON=" + n.ledOnMS + " / OFF=" + n.ledOffMS + " / color=" + n.ledARGB );

		// disable all default values
		long[] viibrate = new long[2];
		viibrate[0] = -1;
		viibrate[1] = -1;
		n.vibrate = viibrate;      	
      				
		// Sound needs the preference, no quiet hours and an idle phone as reported by
		// SMSUtils.isPhoneIdle; vibration below uses the same test.
		if(pref_sounds && !isQuietHours && SMSUtils.isPhoneIdle(context)){
			Log.i(TAG, "playing notification sound: " + pref_notification_sound.toString());
			n.sound = pref_notification_sound;
		}
		else {
			n.sound=Uri.parse("");
		}
		
		// The badge number is set only above one, matching the single-message layout chosen above.
		if(unreadCount>1){
			n.number = unreadCount;
		}

		// post the notification to the status bar
		String ns = Context.NOTIFICATION_SERVICE;
    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
    	
    	// Cancelling first removes the previous notification under the same id, so the new one is
    	// posted afresh rather than updated in place.
    	mNotificationManager.cancel(NOTIFICATION_ID);
    	mNotificationManager.notify(NOTIFICATION_ID, n);
    	
	  	// vibrate if enabled and the ringer mode allows it
    	if(pref_vibration && !isQuietHours && SMSUtils.isPhoneIdle(context)){
    		
    		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int amMode = am.getRingerMode();
            // Needs normal or vibrate ringer mode; with vibration-only mode on, it needs vibrate
            // mode. So normal mode vibrates only when that option is off, and silent mode never
            // vibrates.
            if ((amMode == AudioManager.RINGER_MODE_NORMAL || amMode == AudioManager.RINGER_MODE_VIBRATE)
            		&& (!pref_vibration_only_mode || 
            		(pref_vibration_only_mode && amMode == AudioManager.RINGER_MODE_VIBRATE))){
            	
	    		long[] vibrate = Utils.getVibrationPattern(pref_vibration_pattern);
		      	Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		    	// Repeat index -1 plays the pattern once.
		    	vibrator.vibrate(vibrate, -1);
		
		    	Log.i(TAG, "vibration pattern: ");
		    	for (int j=0; j<vibrate.length; j++){
		    		Log.i(TAG, Long.toString(vibrate[j]));
		    	}	
            }
	        
    	}
    	
	    // set reminder count = 0 and then trigger the first reminder
        SMSUtils.REMINDER_COUNT = 0;
        // Each new message restarts the reminder cycle from zero.
        SMSRemindReceiver.scheduleMSGReminder(context);  
        
        // if unreadcount==0, cancel notification and reminders
        if(unreadCount==0){
        	// Runs after the posting and scheduling above, so with no unread messages both the
        	// notification and the just-scheduled reminder are removed again.
        	mNotificationManager.cancel(NOTIFICATION_ID);
        	SMSRemindReceiver.cancelMSGReminder(context);
        }
	}

	/**
	 * Builds and shows one custom long toast and returns it; colors, photo and position come from
	 * the default shared preferences at call time, the font size from the argument.
	 */
	public static Toast showPreview(Context context, SpannableString msg_text, String font_size_str, String senderAddress) {

		// Inflate the toast from a layout
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.preview, null, true);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Colors are stored as hex strings; Long.decode accepts values such as "0xDD444444" that
		// exceed the int range, and intValue keeps the low 32 bits, which hold the ARGB color. A
		// non-numeric string throws NumberFormatException.
		Long backgroundColor = Long.decode(prefs.getString("sms_notification_toast_background", "0xDD444444"));
		GradientDrawable gd = (GradientDrawable)layout.getBackground();
		gd.setColor(backgroundColor.intValue());
		float font_size;
		// Sizes are in dip: small 12, medium 16, large 20, and any other value falls back to 16.
		if (font_size_str.equals(SMALL)){
			font_size = 12;
		}
		else if (font_size_str.equals(MEDIUM)){
			font_size = 16;
		}
		else if (font_size_str.equals(LARGE)){
			font_size = 20;
		}
		else{
			font_size = 16; // -> default is medium
		}

		// set the contact image
		ImageView image = (ImageView) layout.findViewById(R.id.image);
		// width and height constraints
		image.setAdjustViewBounds(true);
		image.setMaxHeight(MAX_HEIGHT);
		image.setMaxWidth(MAX_WIDTH);

		boolean pref_show_photo = prefs.getBoolean("sms_notification_toast_photo", true);
		Log.i(TAG, "sms_notification_toast_photo=" + pref_show_photo);
		Bitmap photo = null;

		// Only fetch the contact photo if enabled in preferences
		if(pref_show_photo){
			// The photo lookup runs only when enabled; without a photo the default sms image is
			// shown.
			photo = SMSUtils.getContactPhoto(context, senderAddress);
		}

		if(photo != null){
			image.setImageBitmap(photo);
		}
		else{
			// use default
			image.setImageResource(R.drawable.sms);
		}

		// set the preview text
		Long textColor = Long.decode(prefs.getString("sms_notification_toast_text_color", "0xFFFFFFFF"));
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font_size);
		text.setTextColor(textColor.intValue());
		text.setText(msg_text);

		Toast toast = new Toast(context);

		// toast position from preferences
		String gravity = prefs.getString("sms_notification_toast_position", "bottom_right");

		// Position names map to gravities with zero offsets; an unknown value falls back to bottom
		// right, the preference default.
		if(gravity.equals("center")){
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		else if(gravity.equals("center_left")){
			toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT, 0, 0);
		}
		else if(gravity.equals("center_right")){
			toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT, 0, 0);
		}
		else if(gravity.equals("bottom_center")){
			toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
		}
		else if(gravity.equals("bottom_left")){
			toast.setGravity(Gravity.BOTTOM|Gravity.LEFT, 0, 0);
		}
		else if(gravity.equals("top_left")){
			toast.setGravity(Gravity.TOP|Gravity.LEFT, 0, 0);
		}
		else if(gravity.equals("top_right")){
			toast.setGravity(Gravity.TOP|Gravity.RIGHT, 0, 0);
		}
		else if(gravity.equals("top_center")){
			toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
		}
		else { // default
			// bottom right
			toast.setGravity(Gravity.BOTTOM|Gravity.RIGHT, 0, 0);
		}

		// Always the long duration; callers post the toast again for a longer display.
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
		return toast;
	}
	
	/**
	 * Starts the service for an intent. The wakelock is acquired before startService, so the CPU
	 * stays on until the worker handles the intent and calls stoppingService.
	 */
	public static void startingService(Context context, Intent intent) {
		
        synchronized(mStartingServiceSync){
			Log.i(TAG, "startingService()");
            if (mStartingService == null){
            	// Created once and kept in the static field, so later starts reuse the same lock.
            	mStartingService = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            	// set reference counted = false
            	mStartingService.setReferenceCounted(false);
            }
            // Not reference counted, so however many starts acquire it, one release frees it.
            mStartingService.acquire();
            context.startService(intent);
        }
    }
	
	/**
	 * Called by the worker after each intent. stopSelfResult stops the service only when startID
	 * is the most recent start, so the wakelock is released only after the last pending start is
	 * handled; earlier ids leave it held.
	 */
	public static void stoppingService(Service service, int startID){
		
		synchronized (mStartingServiceSync) {
			Log.i(TAG, "stoppingService() service ID=" + startID);
            if (mStartingService != null) {
                if (service.stopSelfResult(startID)) {
                	mStartingService.release();
                }
            }
        }
    }
	
	/**
	 * Integer settings are stored as strings and parsed here, so "1100" becomes 1100 ms. A
	 * non-numeric LED pattern throws NumberFormatException; a screen duration that is not a
	 * number counts as 0, which leaves the screen off.
	 */
	private void getPreferences(Context context){
		
		// Called at the start of each handleReceivedMSG, so preference changes take effect on the
		// next message without restarting the service.
		Log.i(TAG, "getPreferences()");
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		pref_sms_notifications_enabled = prefs.getBoolean("sms_notifications_enabled", false);
		pref_privacy_mode = prefs.getString("sms_privacy_mode", "show_all");
		pref_sounds = prefs.getBoolean("sms_sounds", true);
		// Without a stored choice the system default notification sound is used.
		pref_notification_sound = Uri.parse(prefs.getString("sms_notification_sound", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
		pref_vibration = prefs.getBoolean("sms_vibration", true);
		pref_vibration_pattern = prefs.getString("sms_vibration_pattern", "normal");
		pref_vibration_only_mode = prefs.getBoolean("sms_vibration_only_mode", false);
		pref_notification_led = prefs.getBoolean("sms_notification_led", false);
		pref_led_color = prefs.getString("sms_led_color", "white");
		pref_led_blinking = prefs.getBoolean("sms_led_blinking", true);
		pref_led_pattern = new Integer(prefs.getString("sms_led_pattern", "1100"));
		pref_notification_toast = prefs.getBoolean("sms_notification_toast", true);
		pref_notification_screen = prefs.getBoolean("sms_notification_screen", true);
		try {
			pref_notification_screen_duration = new Integer(prefs.getString("sms_notification_screen_duration", "10"));
		} catch (NumberFormatException nfe) {
			pref_notification_screen_duration = 0;
		}
		pref_notification_toast_font = prefs.getString("sms_notification_toast_font", MEDIUM);
		pref_notification_toast_duration = prefs.getString("sms_notification_toast_duration", MEDIUM);
		pref_notification_toast_interactive = prefs.getBoolean("sms_notification_toast_interactive", true);

		Log.i(TAG, "sms_notifications_enabled=" + pref_sms_notifications_enabled);
		Log.i(TAG, "sms_privacy_mode=" + pref_privacy_mode);
		Log.i(TAG, "sms_sounds=" + pref_sounds);
		Log.i(TAG, "sms_notification_sound=" + pref_notification_sound.toString());
		Log.i(TAG, "sms_vibration=" + pref_vibration);
		Log.i(TAG, "sms_vibration_pattern=" + pref_vibration_pattern);
		Log.i(TAG, "sms_vibration_only_mode=" + pref_vibration_only_mode);
		Log.i(TAG, "sms_notification_led=" + pref_notification_led);
		Log.i(TAG, "sms_led_color=" + pref_led_color);
		Log.i(TAG, "sms_led_blinking=" + pref_led_blinking);
		Log.i(TAG, "sms_led_pattern=" + pref_led_pattern);
		Log.i(TAG, "sms_notification_toast=" + pref_notification_toast);
		Log.i(TAG, "sms_notification_screen=" + pref_notification_screen);
		Log.i(TAG, "sms_notification_screen_duration=" + pref_notification_screen_duration);
		Log.i(TAG, "sms_notification_toast_font=" + pref_notification_toast_font);
		Log.i(TAG, "sms_notification_toast_duration=" + pref_notification_toast_duration);
		Log.i(TAG, "sms_notification_toast_interactive" + pref_notification_toast_interactive);
		
	}

}
