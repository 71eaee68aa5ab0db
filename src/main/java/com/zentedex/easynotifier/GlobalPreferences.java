package com.zentedex.easynotifier;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings shared by the SMS and the e-mail notifications.
 */
public class GlobalPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.global_preferences);
	}
}
