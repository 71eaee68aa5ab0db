/*
 * Shows the email notification settings screen and wires its preference clicks to numbered
 * dialogs, plus a banner ad unless "soundswitcher" is on. Each dialog id goes through showDialog
 * to onCreateDialog, which builds the dialog once per id, and then to onPrepareDialog, which runs
 * before every showing and resets the time pickers to the stored values. Both time listeners write
 * hour and minute back as strings; the account list opens EmailAccountPreferences for the chosen
 * account. The ad view, when it exists, is paused, resumed or destroyed along with the activity.
 */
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

import java.util.ArrayList;
import java.util.Arrays;

public class EmailPreferences extends PreferenceActivity {
	private static final String TAG = "EmailPreferences";
	
	/**
	 * Default preferences, set in onCreate; the dialog callbacks and onResume read it, so they
	 * rely on onCreate having run first.
	 */
	SharedPreferences prefs;

	/**
	 * The account names given to the selection dialog; the item listener indexes this same array,
	 * so a list position maps straight to an account.
	 */
	private String[] mAccounts;

	/**
	 * Keys passed to showDialog and switched on in onCreateDialog and onPrepareDialog, so each
	 * must be distinct.
	 */
	static final int QUITE_HOURS_FROM_DIALOG_ID = 0;
	static final int QUITE_HOURS_TILL_DIALOG_ID = 1;
	static final int TEST_NOTIFICATION_ID = 2;
	static final int PER_ACCOUNT_SELECTION_ID = 3;
	
	/**
	 * Reloaded from preferences on every onCreateDialog call and used only as the pickers'
	 * starting times.
	 */
	private int mHourFrom;
	private int mMinuteFrom;
    private int mHourTill;
    private int mMinuteTill;
    private AdView mAdView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.i(TAG, "onCreate()");
        Log.i(TAG, "sharedPreferencesName="+getPreferenceManager().getSharedPreferencesName());

        addPreferencesFromResource(R.xml.email_preferences);
        // The footer layout supplies the R.id.bottom container that receives the banner below.
        setContentView(R.layout.pref_footer);

        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        
        // With "soundswitcher" on, no ad is created and mAdView stays null, which the lifecycle
        // methods check for.
        if (!prefs.getBoolean("soundswitcher", false)) {
        	LinearLayout bannerLL = (LinearLayout)findViewById(R.id.bottom);
	    	mAdView = new AdView(this);	
	    	mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			mAdView.setAdSize(AdSize.SMART_BANNER);
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
			bannerLL.addView(mAdView);
			mAdView.loadAd(adRequestBuilder.build());
        }

        // Applies the stored toggle at startup, defaulting to disabled; the change listener below
        // keeps it in step afterwards.
        refreshVisibility(prefs.getBoolean("email_per_account_preferences", false));
        
        Preference pref_per_account_preferences = findPreference("email_per_account_preferences");
        pref_per_account_preferences.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Log.i(TAG, "onPreferenceChange() newValue="+newValue);	
				// The cast expects the preference to hold a Boolean; returning true lets the new
				// value be saved.
				refreshVisibility((Boolean)newValue);
				return true;
			}
		});
        
        Preference pref_per_account_preferences_selection = findPreference("email_per_account_preferences_selection");
        pref_per_account_preferences_selection.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(PER_ACCOUNT_SELECTION_ID);					
				return true;
			}
		});

		Preference pref_quiet_hours_from_timepicker = findPreference("email_quiet_hours_from_timepicker");
		pref_quiet_hours_from_timepicker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(QUITE_HOURS_FROM_DIALOG_ID);					
				return true;
			}
		});

		Preference pref_quiet_hours_till_timepicker = findPreference("email_quiet_hours_till_timepicker");
		pref_quiet_hours_till_timepicker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(QUITE_HOURS_TILL_DIALOG_ID);					
				return true;
			}
		});

		Preference pref_test_notification = findPreference("email_test_notification");
		pref_test_notification.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Posts the test notification first; the dialog's OK button then cancels it by
				// EmailUtils.TEST_NOTIFICATION_ID.
				EmailUtils.runTestNotification(getBaseContext(), null);
				showDialog(TEST_NOTIFICATION_ID);					
				return true;
			}
		});
    }
    
    /**
     * Enables or disables the account-selection entry instead of hiding it; a missing preference
     * key is ignored.
     */
    private void refreshVisibility(boolean account_preferences){
    	Preference p = findPreference("email_per_account_preferences_selection");
    	  if(p != null){   		 
    		  if(account_preferences){
    			  p.setEnabled(true);    			  
    		  }else{
    			  p.setEnabled(false); 
    		  }
    	  }
    }
	
 // this method runs If the dialog doesn't exist yet, onCreateDialog() is called first, then onPrepareDialog() is called.
 // but this method runs If the dialog  has been created, onPrepareDialog() is called with the Dialog as an argument.
	
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// Managed dialogs are built only once, so the pickers are reset here from preferences each
    	// time. The defaults "2" and "0" match onCreateDialog; a non-numeric stored value makes
    	// the Integer parse throw NumberFormatException.
    	super.onPrepareDialog(id, dialog);
		Log.i(TAG, "on PREPARE");
    	 
    	switch(id) {
		case QUITE_HOURS_FROM_DIALOG_ID:
			int hourOfDay = new Integer(prefs.getString("email_quiet_hour_from_hour", "2"));
			int minutOfHour = new Integer(prefs.getString("email_quiet_hour_from_minute", "0"));
	        TimePickerDialog timePicker = (TimePickerDialog) dialog;
			timePicker.updateTime(hourOfDay, minutOfHour);
			break;
			
		case QUITE_HOURS_TILL_DIALOG_ID:
			hourOfDay = new Integer(prefs.getString("email_quiet_hour_till_hour", "5"));
			minutOfHour = new Integer(prefs.getString("email_quiet_hour_till_minute", "0"));
	        timePicker = (TimePickerDialog) dialog;
			timePicker.updateTime(hourOfDay, minutOfHour);
			break;
			
		default:
			break;
		}
    }
	
	private TimePickerDialog.OnTimeSetListener mTimeSetListenerFrom =
	        new TimePickerDialog.OnTimeSetListener() {
	            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	            	
	        		// Values are stored as strings because every reader uses getString; an int
	        		// stored under these keys would make those reads fail. commit writes
	        		// synchronously.
	        		SharedPreferences.Editor editor = prefs.edit();
	            	editor.putString("email_quiet_hour_from_hour", new Integer(hourOfDay).toString()); 
	        		editor.putString("email_quiet_hour_from_minute", new Integer(minute).toString());
	        		editor.commit();
	        		
	        		Log.i(TAG, "storing setting for quiet hours from="+hourOfDay+":"+minute);
	            }
	        };

    private TimePickerDialog.OnTimeSetListener mTimeSetListenerTill =
	        new TimePickerDialog.OnTimeSetListener() {
	            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	            	
	        		SharedPreferences.Editor editor = prefs.edit();
	            	editor.putString("email_quiet_hour_till_hour", new Integer(hourOfDay).toString()); 
	        		editor.putString("email_quiet_hour_till_minute", new Integer(minute).toString());
	        		editor.commit();
	        		
	        		Log.i(TAG, "storing setting for quiet hours till="+hourOfDay+":"+minute);
	            }
	        };
    
    
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;

	    // All four values are read whatever the id, so the default quiet hours run from 2:00 to
	    // 5:00.
	    mHourFrom = new Integer(prefs.getString("email_quiet_hour_from_hour", "2"));
		mMinuteFrom = new Integer(prefs.getString("email_quiet_hour_from_minute", "0"));
	    mHourTill = new Integer(prefs.getString("email_quiet_hour_till_hour", "5"));
	    mMinuteTill =  new Integer(prefs.getString("email_quiet_hour_till_minute", "0"));
	    
	    switch(id) {
	    case QUITE_HOURS_FROM_DIALOG_ID:
	        // The last argument false selects 12-hour display, but the hour is still given in
	        // 24-hour form, so 14 shows as 2 PM.
	        dialog = new TimePickerDialog(this, mTimeSetListenerFrom, mHourFrom, mMinuteFrom, false);
	        break;
	    case QUITE_HOURS_TILL_DIALOG_ID:
	        dialog = new TimePickerDialog(this, mTimeSetListenerTill, mHourTill, mMinuteTill, false);
	        break;
	    case TEST_NOTIFICATION_ID:
			AlertDialog alertDialog = new AlertDialog.Builder(this).create(); 
			alertDialog.setTitle(getString(R.string.test_notification)); 
			alertDialog.setMessage(getString(R.string.test_notification_text)); 
			alertDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
					   NotificationManager nM = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
					   nM.cancel(EmailUtils.TEST_NOTIFICATION_ID);
				   }
		    }); 				
			dialog = alertDialog;
			break;	
			
	    case PER_ACCOUNT_SELECTION_ID:
	        // The provider is the shared instance held by EmailProviderFactory.
	        GmailProvider gp = EmailProviderFactory.getGmailProvider(getBaseContext());
			
			String[] gpAllAccounts = gp.getAllAccounts();
			ArrayList<String> allAccounts = new ArrayList<String>(Arrays.asList(gpAllAccounts));

			// mAccounts keeps the provider's order, so the index that setItems reports matches.
			// Because the dialog is built once, the list stays fixed while this activity lives.
			mAccounts = (String[]) allAccounts.toArray(new String[allAccounts.size()]);

			AlertDialog.Builder per_account_builder = new AlertDialog.Builder(this);
			per_account_builder.setTitle(getString(R.string.select_account));
			// A null listener just dismisses the dialog.
			per_account_builder.setNegativeButton(android.R.string.cancel, null);
			per_account_builder.setItems(mAccounts, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					goToPerAccountPrefs(mAccounts[item]);
				}
			});
			dialog = per_account_builder.create();
			
	        break;
		default:
			break;
		}
	    return dialog;
	}
	
	/**
	 * With a null account, the activity starts without extras; otherwise the account type is
	 * always "gmail".
	 */
	private void goToPerAccountPrefs(String account){
		Intent intent = new Intent(getBaseContext(), EmailAccountPreferences.class);
		if(account!=null){
			intent.putExtra("account", account);
			intent.putExtra("accounttype", "gmail");
		}
		startActivity(intent);		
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

		Log.i(TAG, "onResume()");
		
		// If "soundswitcher" was turned on after onCreate, the ad is destroyed and dropped.
		// Turning it off again shows no ad until onCreate runs again.
		if (prefs.getBoolean("soundswitcher", false)) {
			if (mAdView != null) {
				mAdView.destroy();
				mAdView = null;
			}	
		}else{	
			if (mAdView != null) {
				mAdView.resume();
			}		
		}	
	}
	
	@Override
	protected void onDestroy() {
		// The ad is released before super.onDestroy.
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
		super.onDestroy();
	}

}
