/*
 * Preference screen for the SMS notifications, which also adds a banner ad and three custom
 * preference actions. onCreate loads the preference XML, shows the ad only while the
 * "soundswitcher" flag is off, and attaches click handlers that open dialogs by id through the
 * legacy showDialog mechanism. onCreateDialog builds each dialog, onPrepareDialog refreshes the
 * two time pickers from stored values before each showing, and the time-set listeners write the
 * picked hour and minute back as strings. onResume checks the flag again and destroys an existing
 * ad once the flag is on.
 */
package com.zentedex.easynotifier;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class SMSPreferences extends PreferenceActivity {
	private static final String TAG = "SMSPreferences";
	/**
	 * Assigned in onCreate, before the listeners and dialog callbacks that read it can run.
	 */
	SharedPreferences prefs;

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	static final int QUITE_HOURS_FROM_DIALOG_ID = 0;
	static final int QUITE_HOURS_TILL_DIALOG_ID = 1;
	static final int TEST_NOTIFICATION_ID = 2;

	private TimePickerDialog.OnTimeSetListener mTimeSetListenerFrom =
		new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				
				SharedPreferences.Editor editor=prefs.edit();
				// Hour and minute are stored as strings because the dialog callbacks read them
				// with getString and parse them with new Integer; picking 22:30 stores "22" and
				// "30".
				editor.putString("sms_quiet_hour_from_hour", new Integer(hourOfDay).toString());
				editor.putString("sms_quiet_hour_from_minute", new Integer(minute).toString());
				editor.commit();
				Log.i(TAG, "storing setting for quiet hours from=" + hourOfDay + ":" + minute);
			}
		};

	private TimePickerDialog.OnTimeSetListener mTimeSetListenerTill =
		new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				
				SharedPreferences.Editor editor=prefs.edit();
				editor.putString("sms_quiet_hour_till_hour", new Integer(hourOfDay).toString());
				editor.putString("sms_quiet_hour_till_minute", new Integer(minute).toString());
				editor.commit();
				Log.i(TAG, "storing setting for quiet hours till=" + hourOfDay + ":" + minute);
			}
		};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// LOAD PREFERENCES XML
		addPreferencesFromResource(R.xml.sms_preferences);
		
		//ADD ADS
		setContentView(R.layout.pref_footer);
		// pref_footer supplies the bottom container that the banner is added to below.
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		//if sound switcher is not enabled
		if(!prefs.getBoolean("soundswitcher", false)) {
			LinearLayout bannerLL = (LinearLayout) this.findViewById(R.id.bottom);
			mAdView = new AdView(this);
			mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			mAdView.setAdSize(AdSize.SMART_BANNER);
			
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			// Ad requests from the emulator are marked as test requests.
			adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
			
			bannerLL.addView(mAdView);
			mAdView.loadAd(adRequestBuilder.build());
		}

		// GET PREFERENCE PICKER BUTTON
		Preference pref_quiet_hours_from_timepicker = findPreference("sms_quiet_hours_from_timepicker");
		// SE ON-CLICK LISTENER TO OPEN TIME PICKER
		pref_quiet_hours_from_timepicker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				showDialog(QUITE_HOURS_FROM_DIALOG_ID);
				return true;
			}
		});
		
		// GET PREFERENCE PICKER BUTTON
		Preference pref_quiet_hours_till_timepicker = findPreference("sms_quiet_hours_till_timepicker");
		// SE ON-CLICK LISTENER TO OPEN TIME PICKER
		pref_quiet_hours_till_timepicker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				showDialog(QUITE_HOURS_TILL_DIALOG_ID);
				return true;
			}
		});
		
		// GET PREFERENCE TEST NOTIFICATION BUTTON
		Preference pref_test_notification = findPreference("sms_test_notification");
		// SE ON-CLICK LISTENER TO OPEN TEST NOTIFICATION 
		pref_test_notification.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// Posts the test notification first, then shows an info dialog whose OK button
				// cancels it by SMSUtils.TEST_NOTIFICATION_ID.
				SMSUtils.runTestNotification(getBaseContext());
				showDialog(TEST_NOTIFICATION_ID);
				return true;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mAdView != null) mAdView.pause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.i(TAG, "onResume()");
		
		//if sound switcher is enabled
		if(prefs.getBoolean("soundswitcher", false)) {
			
			//destroy adView
			if (mAdView != null) {
				// Turning the flag on removes the ad here, but turning it off again does not
				// recreate the ad until onCreate runs again.
				mAdView.destroy();
				mAdView=null;
			}
		}else {
			if (mAdView != null) mAdView.resume();
		}
	}
	
	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
			mAdView=null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		Log.i(TAG, "on PREPARE");
		int hourOfDay;
		int minutOfHour;
		
		switch (id) {
			case QUITE_HOURS_FROM_DIALOG_ID:
			
				// The defaults of 2:00 and 5:00 match those in onCreateDialog. Because this runs
				// before every showing, the picker reflects times saved after the dialog was first
				// created.
				hourOfDay = new Integer(prefs.getString("sms_quiet_hour_from_hour", "2"));
				minutOfHour = new Integer(prefs.getString("sms_quiet_hour_from_minute", "0"));
				
				TimePickerDialog timePicker = (TimePickerDialog) dialog;
				timePicker.updateTime(hourOfDay, minutOfHour);
				break;
				
			case QUITE_HOURS_TILL_DIALOG_ID:
			
				hourOfDay = new Integer(prefs.getString("sms_quiet_hour_till_hour", "5"));
				minutOfHour = new Integer(prefs.getString("sms_quiet_hour_till_minute", "0"));
				
				timePicker = (TimePickerDialog) dialog;
				timePicker.updateTime(hourOfDay, minutOfHour);
				break;
			default:
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		
		// All four stored times are parsed for every id, including the test notification dialog.
		int mHourFrom=new Integer(prefs.getString("sms_quiet_hour_from_hour", "2"));
		int mMinuteFrom=new Integer(prefs.getString("sms_quiet_hour_from_minute", "0"));
		int mHourTill=new Integer(prefs.getString("sms_quiet_hour_till_hour", "5"));
		int mMinuteTill=new Integer(prefs.getString("sms_quiet_hour_till_minute", "0"));
		
		Dialog dialog;
		
		switch (id) {
			case QUITE_HOURS_FROM_DIALOG_ID:
			
				TimePickerDialog timePicker;
				// The final false selects the 12-hour picker layout.
				dialog = timePicker = new TimePickerDialog(this, mTimeSetListenerFrom, mHourFrom, mMinuteFrom, false);
				break;
			case QUITE_HOURS_TILL_DIALOG_ID:
			
				timePicker = new TimePickerDialog(this, mTimeSetListenerTill, mHourTill, mMinuteTill, false);
				dialog = timePicker;
				break;
			case TEST_NOTIFICATION_ID:
			
				dialog = new AlertDialog.Builder(this).create();
				
				((AlertDialog)dialog).setTitle(getString(R.string.test_notification));
				((AlertDialog)dialog).setMessage(getString(R.string.test_notification_text));
				((AlertDialog)dialog).setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							NotificationManager mNotificationManager = (NotificationManager) getBaseContext().getSystemService(
										Context.NOTIFICATION_SERVICE);
							mNotificationManager.cancel(SMSUtils.TEST_NOTIFICATION_ID);
						}
					});
				break;
			default:
				// Unknown ids yield a null dialog.
				dialog = null;
		}
		return dialog;
	}
	private AdView mAdView;
}
