/*
 * Routes SMS/MMS-received and SMS-sent broadcasts to their background services. Incoming messages
 * go on only when the sms_notifications_enabled preference is on; otherwise the app's SMS handling
 * is switched off through SMSUtils. Sent-message broadcasts pass their broadcast result code on to
 * SMSSenderService.
 */
package com.zentedex.easynotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SMSReceiver extends BroadcastReceiver {
	private static final String TAG = "SMSReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive() " + intent.getAction());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED") ||
			intent.getAction().equals("android.provider.Telephony.WAP_PUSH_RECEIVED")) {
			Log.i(TAG, "onReceive() incoming sms/mms catched - action="+intent.getAction());			
			// check if SMS notification is enabled
			boolean pref_notifications_enabled = prefs.getBoolean("sms_notifications_enabled", false);
			// The default is false, so until the user enables it every incoming message switches
			// handling off again and goes no further.
			if (!pref_notifications_enabled) {
				Log.i(TAG, "onReceive() sms_notifications_enabled = false ... sms process exiting");
				// turn off our SMSReceiver and Senders/Handlers and back to system default behaviour
				SMSUtils.applicationSwitcher(context, false);
				return;
			}
			// The same intent, with its message extras, is retargeted at the service.
			intent.setClass(context, SMSReceiverService.class);
			SMSReceiverService.startingService(context, intent);
		}

		// Independent of the check above; an action that matches neither is ignored.
		if (intent.getAction().equals(SMSSenderService.ACTION_SMS_SENT)) {
			Log.i(TAG, "onReceive() sent sms catched - action="+intent.getAction());
			// The result code set on the sent broadcast is copied into the intent as "resultcode",
			// because the service cannot read it from the broadcast itself.
			intent.putExtra("resultcode", getResultCode());
			intent.setClass(context, SMSSenderService.class);
			SMSSenderService.startingService(context, intent);
		}
	}
	
}
