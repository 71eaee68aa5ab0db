/*
 * Runs reminder alarms on a background HandlerThread. startingService takes a
 * non-reference-counted partial wake lock and starts the service, onStart queues each intent with
 * its start ID to ServiceHandler, and the handler either shows a reminder or cancels the series
 * before calling stoppingService. handleRemind reads the reminder, LED, sound and vibration
 * preferences, wakes the CPU or the screen, and posts one notification under
 * REMINDER_NOTIFICATION_ID. It then counts that reminder in the shared SMSUtils.REMINDER_COUNT and
 * schedules the next alarm while the count is below the configured repeat count. Quiet hours
 * suppress screen wake-up, sound, LED and vibration, but not the notification itself.
 */
package com.zentedex.easynotifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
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
import android.widget.Toast;

public class SMSRemindReceiverService extends Service {
	private static final String TAG = "SMSRemindReceiverService";
	
	// Actions for intent
	public static final String ACTION_REMIND_START = "com.zentedex.easynotifier.REMINDER_START";
	public static final String ACTION_REMIND_STOP = "com.zentedex.easynotifier.REMINDER_STOP";
	
	// ID notification
	public final static int REMINDER_NOTIFICATION_ID = 434423254;
	
	/**
	 * Static; true from onCreate until onDestroy.
	 */
	public static boolean RUNNING = false;
	
	private ServiceHandler mServiceHandler;
	private Looper mServiceLooper;
	
	private Context context;
	
	private HandlerThread thread;
	
	/**
	 * One wake lock shared by every start, guarded by mStartingServiceSync.
	 */
	private static PowerManager.WakeLock mStartingService;
	private static final Object mStartingServiceSync = new Object();	
	
	private Handler mToastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg!=null) {
				String toastText = (String)msg.obj;
				Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
			}
		}
	};	
	
	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate()");
	
		// start Handler
		HandlerThread thread = new HandlerThread(TAG,Process.THREAD_PRIORITY_BACKGROUND); 
		// A background-priority thread, so reminder work never runs on the main thread; its looper
		// drives ServiceHandler and is quit in onDestroy.
		thread.start();
		context = getApplicationContext();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		RUNNING = true;
	}
	
	@Override
	public void onStart(Intent intent, int startID) {
		Log.i(TAG, "onStart() service ID="+startID);
		// Messages are handled one at a time, in order, on the background looper; the start ID
		// travels in arg1 so the handler stops the right start.
		Message msg = mServiceHandler.obtainMessage();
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
		mServiceLooper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}	
	
	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "handleMessage()");
			
			int serviceID = msg.arg1;
			// A sticky restart delivers no intent; it is handled as an intent with no action.
			Intent intent = msg.obj != null ? (Intent) msg.obj : new Intent();
			
			String action = intent.getAction();
			intent.getType();
			
			// checking action to do
			if (ACTION_REMIND_START.equals(action)) {
				Log.i(TAG, "Reminder START action received");
				handleRemind(intent);
			} else
			if (ACTION_REMIND_STOP.equals(action)) {
				Log.i(TAG, "Reminder STOP action received");
				SMSRemindReceiver.cancelMSGReminder(context);
			}
			// Called for every message, so the wake lock is released once the latest start has
			// been processed.
			stoppingService(SMSRemindReceiverService.this, serviceID);
		}
	}	
	
	private void handleRemind(Intent intent) {
		Log.i(TAG, "handleRemind()");
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Reminder parameters
	    Boolean pref_reminder = prefs.getBoolean("sms_reminder", false);
	    // A cleared or non-numeric value counts as 0, as in SMSRemindReceiver; a count of 0 shows
	    // nothing.
	    int pref_reminder_interval = 0;
	    try {
	    	pref_reminder_interval = new Integer(prefs.getString("sms_reminder_interval", "15")).intValue();
	    } catch (NumberFormatException e) {}
	    int pref_reminder_count = 0;
	    try {
	    	pref_reminder_count = new Integer(prefs.getString("sms_reminder_count", "3")).intValue();
	    } catch (NumberFormatException e) {}
	    Boolean pref_reminder_sound = prefs.getBoolean("sms_reminder_sound", true);
	    Boolean pref_reminder_vibration = prefs.getBoolean("sms_reminder_vibration", true);
	    Boolean pref_reminder_screen = prefs.getBoolean("sms_reminder_screen", true);
	    
	    // LEDs parameters
		Boolean pref_notification_led = prefs.getBoolean("sms_notification_led", false);
		String 	pref_led_color = prefs.getString("sms_led_color", "white");
		// This value is a time in milliseconds, used below for both the LED on and off times, so
		// the default blinks 1100 ms on and 1100 ms off.
		int pref_led_pattern = new Integer(prefs.getString("sms_led_pattern", "1100")).intValue();
		
	    Log.i(TAG, "sms_reminder="+pref_reminder);
		Log.i(TAG, "sms_reminder_interval="+pref_reminder_interval);
		Log.i(TAG, "sms_reminder_count="+pref_reminder_count);
		Log.i(TAG, "sms_reminder_sound="+pref_reminder_sound);
		Log.i(TAG, "sms_reminder_vibration="+pref_reminder_vibration);
		Log.i(TAG, "sms_reminder_screen="+pref_reminder_screen);
		
		// repeat count
		int repeat_count=pref_reminder_count;
			
	    // repeat reminder if necessary
		Log.i(TAG, "REMINDER_COUNT="+SMSUtils.REMINDER_COUNT+" < repeat_count="+repeat_count);
		
		// With a count of 3 and REMINDER_COUNT starting at 0, this alarm shows the first reminder
		// and raises the count to 1; alarms keep coming until the third reminder raises it to 3,
		// after which none is scheduled. A disabled sms_reminder stops the series without
		// counting.
		if (SMSUtils.REMINDER_COUNT < repeat_count) {
			if (pref_reminder) {
				// Quiet hours decide the screen, sound, LED and vibration steps below.
				boolean isQuietHours = SMSUtils.isQuietHours(context);
				
				PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE); 
				PowerManager.WakeLock wakeLock;
		    	
			    // Acquire a WakeLock - turned off automatically after the timeout
				if (pref_reminder_screen && !isQuietHours) {
					// Seconds become ms: the default "10" keeps the screen on for 10 000 ms, and 0
					// or a value that is not a number falls back to a CPU-only lock.
					long screenTimeout = 0;
					try {
						screenTimeout = new Integer(prefs.getString("sms_notification_screen_duration", "10")).intValue() * 1000;
					} catch (NumberFormatException e) {}
					if (screenTimeout>0) {
						wakeLock = pm.newWakeLock (
								PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
								"SMSRemindReceiverService_1");
						// Non-reference-counted with a timeout, so the lock lapses by itself after
						// screenTimeout and is not released here.
						wakeLock.setReferenceCounted(false);
						wakeLock.acquire(screenTimeout);
						Log.i(TAG,"wake lock has been set up / screen timeout="+screenTimeout+" ms");
					} else {
						wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SMSRemindReceiverService");
						// A 10 s CPU-only lock lets the work below finish with the screen off.
						wakeLock.acquire(10000);
						Log.i(TAG, "cpu wake up");
					}
				} else { // CPU on only !
					wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SMSRemindReceiverService");
					wakeLock.acquire(10000);
					Log.i(TAG, "cpu wake up");
				}
			    
			    // notification time will be set to current time
		    	long when = System.currentTimeMillis();
		    	Notification notification = new Notification(0, context.getString(R.string.you_have_new_messages), when);
				
		    	// notification sound
		        if (pref_reminder_sound && !isQuietHours && SMSUtils.isPhoneIdle(context)) {
		        	Log.i(TAG,"playing reminder sound: "+Uri.parse(prefs.getString("sms_reminder_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString())).toString());
		        	notification.sound = Uri.parse(prefs.getString("sms_reminder_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
		        } else
		        	notification.sound = Uri.parse("");
			        
		        // LED notification
				if (pref_notification_led && !isQuietHours) {
					boolean pref_led_blinking = prefs.getBoolean("sms_led_blinking", true);
					// Blinking uses the pattern for equal on and off times; otherwise ledOnMS 1
					// and ledOffMS 0 keep the light on steadily, following the Notification LED
					// convention.
					if (pref_led_blinking) {
						notification.ledOnMS = pref_led_pattern; 				// time in ms to turn the light on
						notification.ledOffMS = pref_led_pattern; 				// time in ms to turn the light off
					} else {
						notification.ledOnMS = 1;
						notification.ledOffMS = 0;
					}
					notification.ledARGB = Utils.getLEDColor(pref_led_color);	// ledARGB is an integer in the form 0xAARRGGBB that contains the four bytes for the alpha, red, green, and blue colors
					notification.flags |= Notification.FLAG_SHOW_LIGHTS; 		// our constant to turn on the LED
				} else {
						// Zero times and a zero colour turn the LED off for this reminder.
						notification.ledOnMS = 0;
						notification.ledOffMS = 0;
						notification.ledARGB = 0;
				}
				
				Log.i(TAG,"LED parameters: ON="+notification.ledOnMS+" / OFF="+notification.ledOffMS+" / color="+notification.ledARGB);   	
				
				long[] vibrate = { -1,-1 };
		        notification.vibrate = vibrate;
		                
				NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		    	// Posting under the same ID replaces any earlier reminder notification.
		    	nm.notify(REMINDER_NOTIFICATION_ID, notification);
				        
		    	// vibration
		        if (pref_reminder_vibration && !isQuietHours && SMSUtils.isPhoneIdle(context)) {
		    		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		    		int amMode = am.getRingerMode();
		    		if (amMode==AudioManager.RINGER_MODE_NORMAL || amMode==AudioManager.RINGER_MODE_VIBRATE) {
		    			    			
		    			Boolean pref_vibration_only_mode = prefs.getBoolean("sms_vibration_only_mode", false);
		    			
		    			// With vibration-only mode on, the phone vibrates only when the ringer is
		    			// set to vibrate; with it off, normal mode works too.
		    			if (!pref_vibration_only_mode || (pref_vibration_only_mode && amMode==AudioManager.RINGER_MODE_VIBRATE)) {  			
		    			
			    			Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			    			long[] vibrateArr = Utils.getVibrationPattern(prefs.getString("sms_vibration_pattern", "normal"));
		    		        // A repeat index of -1 plays the pattern once.
		    		        vibrator.vibrate(vibrateArr, -1);
		    		        Log.i(TAG, "vibration pattern: ");
		    		        for (int j = 0; j < vibrateArr.length; j++)
		    		    		Log.i(TAG, Long.toString(vibrateArr[j]));
		    			}
		    		}
		    	}
				
	        	// The count rises only after a reminder was shown; the next alarm is set while the
	        	// count is still below repeat_count.
	        	SMSUtils.REMINDER_COUNT++;
	        	if (SMSUtils.REMINDER_COUNT<repeat_count)
	    			SMSRemindReceiver.scheduleMSGReminder(context);
			}
		}
	}	
	
	/**
	 * Start the service to process the current event notifications.
	 */
	static public void startingService(Context context, Intent intent) {
		synchronized (mStartingServiceSync) {
			Log.i(TAG, "startingService()");
			// The lock is created once and reused; because it is not reference-counted, repeated
			// acquires keep a single hold, and one release frees it.
			if (mStartingService == null) {
				PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
				mStartingService = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				mStartingService.setReferenceCounted(false);
			}
			mStartingService.acquire();
			context.startService(intent);
		}
	}	

	/**
	 * Called back by the service when it has finished processing current event(s), freeing the wakelock if no
	 * other processing is needed.
	 */
	static public void stoppingService(Service service, int startID) {
		synchronized (mStartingServiceSync) {
			Log.i(TAG, "stoppingService() service ID="+startID);
			if (mStartingService != null) {
				// stopSelfResult is true only when startID is the latest start, so the wake lock
				// stays held while newer intents are still queued.
				if (service.stopSelfResult(startID)) {
					mStartingService.release();
				}
			}
		}
	}	
}
