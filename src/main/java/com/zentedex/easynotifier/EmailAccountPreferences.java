package com.zentedex.easynotifier;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class EmailAccountPreferences extends PreferenceActivity {
	
	public static final String PREFIX = "com.zentedex.easynotifier_email_preferences_";
	private static final String TAG = "EmailAccountPreferences";
 	private String mAccount;
 	private String mAccountType;
 	
 	private AdView mAdView;
 	
	private TimePickerDialog.OnTimeSetListener mTimeSetListenerFrom = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("email_quiet_hour_from_hour", new Integer(hourOfDay).toString());
			editor.putString("email_quiet_hour_from_minute", new Integer(minute).toString());
			editor.commit();
			Log.i(TAG, "storing setting for quiet hours from="+hourOfDay+":"+minute);
		}
	};

	private TimePickerDialog.OnTimeSetListener mTimeSetListenerTill = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("email_quiet_hour_till_hour", new Integer(hourOfDay).toString());
			editor.putString("email_quiet_hour_till_minute", new Integer(minute).toString());
			editor.commit();
			Log.i(TAG, "storing setting for quiet hours till="+hourOfDay+":"+minute);
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");
        Intent intent = getIntent();
        if (intent.hasExtra("account")) {
        	mAccount = intent.getStringExtra("account");
        	setTitle(mAccount);
        }
        if (intent.hasExtra("accounttype")) {
        	mAccountType = intent.getStringExtra("accounttype");
        }
        
        getPreferenceManager().setSharedPreferencesName(PREFIX + mAccount);
        Log.i(TAG, "sharedPreferencesName="+getPreferenceManager().getSharedPreferencesName());
        addPreferencesFromResource(R.xml.email_account_preferences);
        
        //setting layout to the pref_footer.xml, so the bottom part will hold admob advertisement
        setContentView(R.layout.pref_footer);
        
		//if this is not free version, then no ads at the moment
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if(!sharedPrefs.getBoolean("soundswitcher", false))
		{
			LinearLayout bannerLL = (LinearLayout) findViewById(R.id.bottom);
	        //initialize ad view
			mAdView = new AdView(this);
			mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			mAdView.setAdSize(AdSize.SMART_BANNER);
			
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

			adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
			
			bannerLL.addView(mAdView);
			mAdView.loadAd(adRequestBuilder.build());
		}
		
		prefs = EmailUtils.getPreferences(getBaseContext(), mAccount);
        Preference pref_quiet_hours_from_timepicker = this.findPreference("email_quiet_hours_from_timepicker");
        if (pref_quiet_hours_from_timepicker != null) {
            pref_quiet_hours_from_timepicker.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							showDialog(EmailAccountPreferences.QUITE_HOURS_FROM_DIALOG_ID);
							return true;
						}
                    	});
        }
        Preference pref_quiet_hours_till_timepicker = this.findPreference("email_quiet_hours_till_timepicker");
        if (pref_quiet_hours_till_timepicker != null) {
            pref_quiet_hours_till_timepicker.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							showDialog(EmailAccountPreferences.QUITE_HOURS_TILL_DIALOG_ID);
							return true;
						}
                    	});
        }
        
        Preference pref_test_notification = this.findPreference("email_test_notification");
        if (pref_test_notification != null) {
        	pref_test_notification.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							EmailUtils.runTestNotification(getBaseContext(), mAccount);
							showDialog(EmailAccountPreferences.TEST_NOTIFICATION_ID);
							return true;
						}
                    	});
        }
    	
    }
    
    static final int QUITE_HOURS_FROM_DIALOG_ID = 0;
    static final int QUITE_HOURS_TILL_DIALOG_ID = 1;
    static final int TEST_NOTIFICATION_ID = 2;
    
    private int mHourFrom;
    private int mMinuteFrom;
    private int mHourTill;
    private int mMinuteTill;

    SharedPreferences prefs;
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        int hourOfDay, minutOfHour;
        Log.i(TAG, "on PREPARE");
        switch (id) {
	        case QUITE_HOURS_FROM_DIALOG_ID:
	        	hourOfDay = new Integer(prefs.getString("email_quiet_hour_from_hour", "2"));
	            minutOfHour = new Integer(prefs.getString("email_quiet_hour_from_minute", "0"));
	        	((TimePickerDialog) dialog).updateTime(hourOfDay, minutOfHour);
	        	break;
	        case QUITE_HOURS_TILL_DIALOG_ID:
	        	hourOfDay = new Integer(prefs.getString("email_quiet_hour_till_hour", "5"));
	        	minutOfHour = new Integer(prefs.getString("email_quiet_hour_till_minute", "0"));
	        	((TimePickerDialog) dialog).updateTime(hourOfDay, minutOfHour);
	        	break;
	        default:
        }
        return;
    }

	@Override
	protected void onPause() {
		super.onPause();
		if (mAdView != null) {
			mAdView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("soundswitcher", false))
		{
			//if premium version then no ads anymore
			if (mAdView != null) {
				mAdView.destroy();
				mAdView = null;
			}
		} else {
			if (mAdView != null) {
				mAdView.resume();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
		super.onDestroy();
	}

    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog d = null;
    	mHourFrom = new Integer(prefs.getString("email_quiet_hour_from_hour", "2"));
        mMinuteFrom = new Integer(prefs.getString("email_quiet_hour_from_minute", "0"));
        mHourTill = new Integer(prefs.getString("email_quiet_hour_till_hour", "5"));
        mMinuteTill = new Integer(prefs.getString("email_quiet_hour_till_minute", "0"));
        switch (id) {
            case QUITE_HOURS_FROM_DIALOG_ID:
                d = new TimePickerDialog(this, mTimeSetListenerFrom, mHourFrom, mMinuteFrom, false);
                break;
            case QUITE_HOURS_TILL_DIALOG_ID:
                d = new TimePickerDialog(this, mTimeSetListenerTill, mHourTill, mMinuteTill, false);
                break;
                
            case TEST_NOTIFICATION_ID:
    			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    			alertDialog.setTitle(getString(R.string.test_notification));
    			alertDialog.setMessage(getString(R.string.test_notification_text));
    			alertDialog.setButton(getString(android.R.string.ok),
    					new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(final DialogInterface dialog,
    								final int which) {
    			            	NotificationManager mNM = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
    					        mNM.cancel(EmailUtils.TEST_NOTIFICATION_ID);
    						}
    					});
    			d = alertDialog;
    			break;
        }
        
        return d;

    }

}
