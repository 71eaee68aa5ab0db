/*
 * Schedules and cancels a repeating email reminder through a single one-shot RTC_WAKEUP alarm, and
 * hands each alarm broadcast to EmailRemindReceiverService. The static pendingIntent holds the
 * last scheduled alarm so that cancelMSGReminder can withdraw it. The service calls
 * scheduleMSGReminder again after each reminder it shows, until its count is reached.
 * cancelMSGReminder sets the shared count to 9999 to stop that chain.
 */
package com.zentedex.easynotifier;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class EmailRemindReceiver extends BroadcastReceiver {

	private static final String TAG = "EmailRemindReceiver";
	private static PendingIntent pendingIntent = null;
	
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive()");
		// The broadcast is redirected to the service class, and startingService holds a partial
		// wake lock until the service finishes the request.
		intent.setClass( context, EmailRemindReceiverService.class );
		EmailRemindReceiverService.startingService( context, intent );
	}
	
	public static void scheduleMSGReminder( Context context, String account ) {
		Log.i(TAG, "scheduleMSGReminder()");
    	SharedPreferences prefs = EmailUtils.getPreferences(context, account);
		Boolean pref_reminder = prefs.getBoolean( "email_reminder", false );
		int pref_reminder_interval = 0;
		try {
			// A value that is not a number leaves 0, and the check below then schedules nothing.
			pref_reminder_interval = new Integer( prefs.getString( "email_reminder_interval", "15" ) );
		} catch ( NumberFormatException e ) {}
		int pref_reminder_count = 0;
		try {
			// The count is only logged here, while the service checks it against
			// EmailUtils.REMINDER_COUNT.
			pref_reminder_count = new Integer( prefs.getString( "email_reminder_count", "3" ) );
		} catch ( NumberFormatException e ) {}
		
		Log.i(TAG, "email_reminder=" + pref_reminder );
		Log.i(TAG, "email_reminder_interval=" + pref_reminder_interval );
		Log.i(TAG, "email_reminder_count=" + pref_reminder_count );

		int reminder_interval = pref_reminder_interval;
		if ( pref_reminder && reminder_interval > 0 ) {
			// Minutes to seconds, so the default "15" gives 900 s and a trigger time 900000 ms
			// from now.
			reminder_interval = reminder_interval * 60;
			
			AlarmManager alarm = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE ); 
			Intent reminderIntent = new Intent( context, EmailRemindReceiver.class );
			reminderIntent.setAction( EmailRemindReceiverService.ACTION_REMIND_START );
			reminderIntent.putExtra( "account", account );
			// Request code 0 and the fixed action do not depend on the account, so
			// FLAG_CANCEL_CURRENT replaces any earlier reminder, whichever account it was for.
			pendingIntent = PendingIntent.getBroadcast( context, 0, reminderIntent, PendingIntent.FLAG_CANCEL_CURRENT );
			long triggerTime = System.currentTimeMillis() + ( reminder_interval * 1000 );
			Log.i( TAG, "setting up reminder.. next notification will be in " + reminder_interval + " seconds" );
			alarm.set( AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent );
		}
	}
	
	public static void cancelMSGReminder( Context context ) {
		Log.i( TAG, "cancelMSGReminder()" );
		if ( pendingIntent == null ) {
			// After the process was restarted the field is empty. The same intent gives back the
			// pending alarm's PendingIntent, so the alarm and its notification are still cancelled.
			Intent reminderIntent = new Intent( context, EmailRemindReceiver.class );
			reminderIntent.setAction( EmailRemindReceiverService.ACTION_REMIND_START );
			pendingIntent = PendingIntent.getBroadcast( context, 0, reminderIntent, 0 );
		}
		if ( pendingIntent != null ) {
			AlarmManager alarm = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );
			alarm.cancel( pendingIntent );
			
			NotificationManager nm = ( NotificationManager ) context.getSystemService( Context.NOTIFICATION_SERVICE );
			nm.cancel( EmailRemindReceiverService.REMINDER_NOTIFICATION_ID );
			
			pendingIntent.cancel();
			pendingIntent = null;

			Log.i( TAG, "reminder canceled!" );
		}
		// Set whether or not an alarm was found, so that a reminder already on its way fails the
		// service's count check.
		EmailUtils.REMINDER_COUNT = 9999;
	}
	
}
