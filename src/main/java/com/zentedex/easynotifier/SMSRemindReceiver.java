/*
 * Schedules, receives and cancels the reminder alarm for unread messages. scheduleMSGReminder sets
 * one RTC wake-up alarm whose broadcast returns to onReceive, which hands it to
 * SMSRemindReceiverService; that service schedules the next alarm while its count allows. The
 * static pendingIntent is shared between scheduling and cancelMSGReminder, which also removes the
 * reminder notification and blocks further repeats through SMSUtils.REMINDER_COUNT.
 */
package com.zentedex.easynotifier;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SMSRemindReceiver extends BroadcastReceiver {
	private static final String TAG = "SMSRemindReceiver";
	/**
	 * Holds the latest scheduled alarm's PendingIntent within this process; it is null before the
	 * first schedule and after a cancel.
	 */
	private static PendingIntent pendingIntent = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive()");
		
		// The alarm intent keeps its action and is redirected to the service, which
		// startingService starts under its wake lock.
		intent.setClass(context, SMSRemindReceiverService.class);
		SMSRemindReceiverService.startingService(context, intent);		
	}

	public static void scheduleMSGReminder(Context context) {
		Log.i(TAG, "scheduleMSGReminder()");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Reminder parameters
		Boolean pref_reminder = prefs.getBoolean("sms_reminder", false);
	    
	    // A cleared or non-numeric interval stays 0, and 0 skips scheduling.
	    int pref_reminder_interval = 0;
	    try { 
	    	pref_reminder_interval = new Integer(prefs.getString("sms_reminder_interval", "15")).intValue();
	    } catch (NumberFormatException e) {}

	    int pref_reminder_count = 0;
	    try {
	    	// The count is only logged here; the service compares against it.
	    	pref_reminder_count = new Integer(prefs.getString("sms_reminder_count", "3")).intValue();
	    } catch (NumberFormatException e) {}
		
		Log.i(TAG, "sms_reminder="+pref_reminder);
		Log.i(TAG, "sms_reminder_interval="+pref_reminder_interval);
		Log.i(TAG, "sms_reminder_count="+pref_reminder_count);		
	    int reminder_interval = pref_reminder_interval;
	    
		// first reminder
		if (pref_reminder && (reminder_interval>0)) {
			// The interval is in minutes: the default 15 becomes 900 seconds, so the alarm fires
			// 900000 ms from now.
			reminder_interval=reminder_interval*60;
			AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent reminderIntent = new Intent(context,SMSRemindReceiver.class);
			reminderIntent.setAction(SMSRemindReceiverService.ACTION_REMIND_START);
			// Request code 0 with this action gives the single reminder PendingIntent;
			// FLAG_CANCEL_CURRENT cancels any earlier one before creating it.
			pendingIntent = PendingIntent.getBroadcast(context, 0, reminderIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	     	long triggerTime = System.currentTimeMillis()+(reminder_interval * 1000);
	     	Log.i(TAG,"setting up reminder.. next notification will be in "+reminder_interval+" seconds");
	     	alarm.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);	     	
		}
	}
	
	public static void cancelMSGReminder(Context context) {
		Log.i(TAG, "cancelMSGReminder()");
		// Any exception in the block is logged and swallowed, so callers such as the quick-reply
		// send path carry on.
		try {
			// After the process was restarted the field is empty; the same intent gives back the
			// pending alarm's PendingIntent, so the alarm and its notification are still cancelled.
			if (pendingIntent==null) {
				Intent reminderIntent = new Intent(context,SMSRemindReceiver.class);
				reminderIntent.setAction(SMSRemindReceiverService.ACTION_REMIND_START);
				pendingIntent = PendingIntent.getBroadcast(context, 0, reminderIntent, 0);
			}
			if (pendingIntent!=null) {
				AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				alarm.cancel(pendingIntent);
				
				NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(SMSRemindReceiverService.REMINDER_NOTIFICATION_ID);
			
				if (pendingIntent!=null) {
					pendingIntent.cancel();
					pendingIntent = null;
				}
				Log.i(TAG, "reminder canceled!");			
				
			}
			// The service shows a reminder only while REMINDER_COUNT < repeat_count, so 9999 ends
			// the series for any count below 9999, even if an alarm has already fired.
			SMSUtils.REMINDER_COUNT=9999;
		} catch (Exception e) {
			Log.i(TAG, "error: "+e.toString());
		}
	}		
	
}
