/*
 * Acts only on the "com.android.mail.action.update_notification" broadcast. When email
 * notifications are off in the default preferences, it calls EmailUtils.applicationSwitcher with
 * false. Otherwise it passes the same intent on to EmailReceiverService.
 */
package com.zentedex.easynotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class EmailReceiver extends BroadcastReceiver {

    private static final String TAG = "EmailReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive() "+intent.getAction());
		
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        if(intent.getAction().equals("com.android.mail.action.update_notification")){
            Log.i(TAG, "onReceive() incoming e-mail from gmail catched -> action=" + intent.getAction());

            if (!prefs.getBoolean("email_notifications_enabled", false)){	
                Log.i(TAG, "onReceive() email_notifications_enabled = false ... gmail process exiting");
                EmailUtils.applicationSwitcher(context, false);
            }else{
				// Retargets the received intent, extras included, at the service component before
				// handing it over.
				intent.setClass(context, EmailReceiverService.class);
				EmailReceiverService.startingService(context, intent);
            }
        }
    }
}
