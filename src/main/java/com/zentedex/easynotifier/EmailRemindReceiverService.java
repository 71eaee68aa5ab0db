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

/**
 * Processes reminder START and STOP intents one at a time on a background HandlerThread. Every
 * request ends in stoppingService, so the wake lock taken in startingService is released.
 */
public class EmailRemindReceiverService extends Service {

	private static final String TAG = "EmailRemindReceiverService";

	private Context context;
	public static final String ACTION_REMIND_START = "com.zentedex.easynotifier.REMINDER_START";
	public static final String ACTION_REMIND_STOP = "com.zentedex.easynotifier.REMINDER_STOP";
	public static final int REMINDER_NOTIFICATION_ID = 434423255;
	private ServiceHandler mServiceHandler;
	private Looper mServiceLooper;
	private HandlerThread thread;
	/**
	 * True from onCreate until onDestroy.
	 */
	public static boolean RUNNING = false;
    /**
     * This handler is bound to the thread that constructs the service, so toasts posted from the
     * worker thread are shown there. msg.obj must be a String.
     */
    private Handler mToastHandler = new Handler() {
        @Override
        public void handleMessage( Message msg ) {
            if ( msg != null ) {
                String toastText = ( String ) msg.obj;
    			Toast.makeText( context, toastText, Toast.LENGTH_LONG ).show();
            }
        }
    };
	
	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate()");
		// Start up the thread running the service. Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block. We also make it
		// background priority so CPU-intensive work will not disrupt our UI.
		thread = new HandlerThread( "EmailRemindReceiverService", Process.THREAD_PRIORITY_BACKGROUND );
		thread.start();
		context = getApplicationContext();
		
		// Get the HandlerThread's Looper and use it for our Handler 
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler( mServiceLooper );
		RUNNING = true;
	}
	
	@Override
	public void onStart( Intent intent, int startID ) {
		Log.i( TAG, "onStart() service ID=" + startID );
		// For each start request, send a message to start a job and deliver the 
		// start ID so we know which request we're stopping when we finish the job
		Message msg = mServiceHandler.obtainMessage();
		// The start ID travels with the job so that stoppingService stops the service only after
		// the latest request.
		msg.arg1 = startID;
		msg.obj = intent;
		Log.i( TAG, "sending msg to handler..." );
		mServiceHandler.sendMessage( msg );
		Log.i( TAG, "msg sended" );
	}
	
	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		Log.i( TAG, "onDestroy()" );
		RUNNING = false;
		// Quitting the looper ends the worker thread, and any requests still queued are dropped.
		mServiceLooper.quit();
	}
	
	/** Handle incoming message and they are queued on a worker
	 * thread as they arrive. 
	 */
	private final class ServiceHandler extends Handler {

		public ServiceHandler( Looper looper ) {
			super( looper );
		}
		
		@Override
		public void handleMessage( Message msg ) {
			Log.i( TAG, "handleMessage()" );
			int serviceID = msg.arg1;
			// A sticky restart delivers no intent, which is handled as an intent with no action.
			Intent intent = msg.obj != null ? ( Intent ) msg.obj : new Intent();
			String action = intent.getAction();
			intent.getType();
			// Only START and STOP are acted on. Any other action, or none, still reaches
			// stoppingService.
			if ( ACTION_REMIND_START.equals( action ) ) {
				Log.i( TAG, "Reminder START action received" );
				EmailRemindReceiverService.this.handleRemind( intent );
			} else if ( ACTION_REMIND_STOP.equals( action ) ) {
				Log.i( TAG, "Reminder STOP action received" );
				EmailRemindReceiver.cancelMSGReminder( context );
			}
			
			// NOTE: We MUST not call stopSelf() directly, since we need to
			// make sure the wake lock acquired by startingService()
			// is released.
			EmailRemindReceiverService.stoppingService( EmailRemindReceiverService.this, serviceID );
		}
	}
	
	private void handleRemind( Intent intent ) {
		Log.i( TAG, "handleRemind()" );
		String account = intent.getStringExtra( "account" );
		PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences prefs = EmailUtils.getPreferences(context, account);
		Boolean pref_reminder = prefs.getBoolean( "email_reminder", false );
		// Settings are stored as strings, so the numeric ones are parsed here. A cleared or
		// non-numeric value counts as 0, as in EmailRemindReceiver, and a count of 0 shows nothing.
		int pref_reminder_interval = 0;
		try {
			pref_reminder_interval = new Integer( prefs.getString( "email_reminder_interval", "15" ) );
		} catch ( NumberFormatException e ) {}
		int pref_reminder_count = 0;
		try {
			pref_reminder_count = new Integer( prefs.getString( "email_reminder_count", "3" ) );
		} catch ( NumberFormatException e ) {}
		Boolean pref_reminder_sound = prefs.getBoolean( "email_reminder_sound", true );
		Boolean pref_reminder_vibration = prefs.getBoolean( "email_reminder_vibration", true );
		Boolean pref_reminder_screen = prefs.getBoolean( "email_reminder_screen", true );
		Boolean pref_notification_led = prefs.getBoolean( "email_notification_led", false );
		String pref_led_color = prefs.getString( "email_led_color", "white" );
		Boolean pref_led_blinking = prefs.getBoolean( "email_led_blinking", true );
		int pref_led_pattern = new Integer( prefs.getString( "email_led_pattern", "1100" ) );

		Log.i(TAG, new StringBuilder().append("email_reminder=").append(pref_reminder).toString());
		Log.i(TAG, new StringBuilder().append("email_reminder_interval=").append(pref_reminder_interval).toString());
		Log.i(TAG, new StringBuilder().append("email_reminder_count=").append(pref_reminder_count).toString());
		Log.i(TAG, new StringBuilder().append("email_reminder_sound=").append(pref_reminder_sound).toString());
		Log.i(TAG, new StringBuilder().append("email_reminder_vibration=").append(pref_reminder_vibration).toString());
		Log.i(TAG, new StringBuilder().append("email_reminder_screen=").append(pref_reminder_screen).toString());
		
		int repeat_count = pref_reminder_count;
		Log.i( TAG, "REMINDER_COUNT=" + EmailUtils.REMINDER_COUNT + " < repeat_count=" + repeat_count );
		// REMINDER_COUNT counts the reminders already shown. With the default count "3", reminders
		// appear while it is 0, 1 or 2.
		if ( EmailUtils.REMINDER_COUNT < repeat_count && pref_reminder ) {
			Boolean isQuietHours = EmailUtils.isQuietHours( context, account );
			
			// Activate the screen or CPU
			PowerManager pm = ( PowerManager ) context.getSystemService( Context.POWER_SERVICE );
			PowerManager.WakeLock wakeLock;
			if ( pref_reminder_screen && !isQuietHours ) {
				int screen_timeout = 0;
				try {
					screen_timeout = new Integer( prefs.getString( "email_notification_screen_duration", "10" ) );
				} catch ( NumberFormatException e ) {}
				// Seconds to milliseconds, so the default "10" gives 10000 ms. A value of 0 or
				// less, or one that is not a number, falls back to a 10-second CPU-only lock.
				screen_timeout = screen_timeout * 1000;

				if ( screen_timeout > 0 ) {
			        wakeLock = pm.newWakeLock( PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
					        										"EmailRemindReceiverService_1" );
					// Set the wake lock to be released automatically when the timeout has elapsed
			        wakeLock.setReferenceCounted( false );
			        // The timed acquire releases itself, so no release call follows.
			        wakeLock.acquire( screen_timeout );
					Log.i( TAG, "wake lock has been set up / screen timeout=" + screen_timeout + " ms" );
				} else {
					wakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "EmailRemindReceiverService" );
					// Keeps only the CPU awake for 10 seconds while the notification and vibration
					// are issued, without turning the screen on.
					wakeLock.acquire( 10000 );
					Log.i( TAG, "cpu wake up" );
				}
			} else {
				wakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "EmailRemindReceiverService" );
				wakeLock.acquire( 10000 );
				Log.i( TAG, "cpu wake up" );
			}
	
			long when = System.currentTimeMillis();
			Notification n = new Notification( 0, context.getString( R.string.you_have_new_email ), when );
	
			// Set notification sound. If quiet hours is set, ringtone is empty
			if ( pref_reminder_sound && !isQuietHours && EmailUtils.isPhoneIdle( context ) ) { 
				Log.i( TAG, "playing reminder sound: " + Uri.parse( prefs.getString( "email_reminder_ringtone",
				  	    Settings.System.DEFAULT_NOTIFICATION_URI.toString() ) ).toString() );
				n.sound = Uri.parse( prefs.getString( "email_reminder_ringtone",
					  			     Settings.System.DEFAULT_NOTIFICATION_URI.toString() ) );
			} else {
				// No reminder sound when sound is off, during quiet hours, or when the phone is
				// not idle.
				n.sound = Uri.parse( "" );
			}
	    	
	    	// LED lights on --> only when led is set but not during quiet hours
	    	if ( pref_notification_led && !isQuietHours ) {
	    		if ( pref_led_blinking ) {
	    			// The same value is used for both phases. The default "1100" gives 1100 ms on,
	    			// then 1100 ms off.
	    			n.ledOnMS = pref_led_pattern;
	    			n.ledOffMS = pref_led_pattern;
	    		} else {
	    			n.ledOnMS = 1;	// must be greater than 0 because of the light control mechanism
	    			n.ledOffMS = 0;	// led is off every time notification is updated
	    		}
	    		n.ledARGB = Utils.getLEDColor( pref_led_color );
	    		n.flags = n.flags | Notification.FLAG_SHOW_LIGHTS;
	    	} else {
	    		n.ledOnMS = 0;
	    		n.ledOffMS = 0;
	    		n.ledARGB = 0;	// 0 = black --> no LEDs shown
	    	}
	    	Log.i( TAG, "LED parameters: ON=" + n.ledOnMS + " / OFF=" + n.ledOffMS + " / color=" + n.ledARGB );
	    	
	    	// Vibration pattern: just to force something different from default vibration pattern. Vibration is managed later.
	    	n.vibrate = new long[] { -1, -1 };
	    	
			NotificationManager nm = ( NotificationManager ) getSystemService( Context.NOTIFICATION_SERVICE );
	    	// The fixed ID makes each reminder replace the previous one rather than stack.
	    	// cancelMSGReminder removes it by the same ID.
	    	nm.notify( REMINDER_NOTIFICATION_ID, n );

	    	if ( pref_reminder_vibration && !isQuietHours && EmailUtils.isPhoneIdle( context ) ) {
				// Verify audio mode if vibration is only for silent/vibrate modes
		    	AudioManager am = ( AudioManager ) getSystemService( Context.AUDIO_SERVICE );
		    	int amMode = am.getRingerMode();
		    	// Check for normal or vibrate mode
		    	if ( amMode == AudioManager.RINGER_MODE_NORMAL || amMode == AudioManager.RINGER_MODE_VIBRATE ) {
		    		Boolean pref_vibration_only_mode = prefs.getBoolean( "email_vibration_only_mode", false );
		    		if ( pref_vibration_only_mode == false || ( pref_vibration_only_mode &&
		        		amMode == AudioManager.RINGER_MODE_VIBRATE ) ) {
			    		long[] vibratePattern = Utils.getVibrationPattern( prefs.getString( "email_vibration_pattern", "normal" ) );
			    		Vibrator v = ( Vibrator ) getSystemService( Context.VIBRATOR_SERVICE );
					    // A repeat index of -1 plays the pattern once.
					    v.vibrate( vibratePattern, -1 );
					    Log.i( TAG, "vibration pattern: " );
					    for ( int i = 0; i < vibratePattern.length; i++ ) {
					    	Log.i( TAG, Long.toString( vibratePattern[ i ] ) );
					    }
		    		}
		    	}
	    	}
	    	
    		// Increase reminders count and schedule next reminder
	    	EmailUtils.REMINDER_COUNT += 1;
	    	// With a count of 3, the third reminder raises REMINDER_COUNT to 3, and no further
	    	// alarm is set.
	    	if ( EmailUtils.REMINDER_COUNT < repeat_count ) {
	        	EmailRemindReceiver.scheduleMSGReminder( context, account );
	    	}
		}
	}
	
    /**
     * The wake lock is taken before startService so the device stays awake between the receiver
     * returning and the service handling the intent. Because the lock is not reference counted,
     * one release undoes any number of acquires.
     */
    public static void startingService( Context context, Intent intent ) {
        synchronized ( mStartingServiceSync ) {
            Log.i( TAG, "startingService()" );
            if ( mStartingService == null ) {
                PowerManager pm = ( PowerManager ) context.getSystemService( Context.POWER_SERVICE );
                mStartingService = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "EmailRemindReceiverService" );
                mStartingService.setReferenceCounted( false );
            }
            mStartingService.acquire();
            context.startService( intent );
        }
    }

	public static void stoppingService( Service service, int startID ) {
        synchronized ( mStartingServiceSync ) {
            Log.i( TAG, "stoppingService() service ID=" + startID );
            if ( mStartingService != null ) {
	            // stopSelfResult is true only when startID is the most recent start, so the lock
	            // stays held while later requests are still queued.
	            if ( service.stopSelfResult( startID ) ) {
	            	mStartingService.release();
	            }
            }
        }
    }

    /**
     * Created on first use and shared by all start requests.
     */
    private static PowerManager.WakeLock mStartingService;
	// Global Sync object to control access to the static wake lock
    private static final Object mStartingServiceSync = new Object();
	
}
