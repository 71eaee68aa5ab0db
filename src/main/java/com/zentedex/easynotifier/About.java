package com.zentedex.easynotifier;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class About extends Activity {

	private static final String TAG = "About";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
		setContentView(R.layout.about);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		LinearLayout bannerLL = (LinearLayout) findViewById(R.id.about_middle);
		LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		bannerLL.setLayoutParams(paramsLL);
		bannerLL.setEnabled(false);
		bannerLL.setVisibility(View.GONE);
		String version = null;
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo pi = packageManager.getPackageInfo("com.zentedex.easynotifier", 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(TAG, e.toString());
		}
		TextView aboutAppName = (TextView) findViewById(R.id.aboutAppName);
		// here we set version
		String labelText;
		if (version != null) {
			labelText = getString(R.string.app_name_and_version, "v" + version);
		} else {
			labelText = getString(R.string.app_name_and_version);
		}
		if (prefs.getBoolean("soundswitcher", false)) {
			labelText += " PREMIUM";
		}
		aboutAppName.setText(labelText);

		LinearLayout premium = (LinearLayout) findViewById(R.id.premiumShopBottomMenu);

		premium.setEnabled(true);
		premium.setVisibility(View.VISIBLE);

		Button shopButton = (Button) findViewById(R.id.purchasePremiumShopButton);
		shopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), PremiumShop.class);
				startActivity(i);
			}
		});

		Button marketButton = (Button) findViewById(R.id.market_button);

		marketButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://search?q=pub:exampledev"));
				startActivity(i);
			}
		});

		Button tellFriendButton = (Button) findViewById(R.id.tellFriendButton);

		tellFriendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tell_a_friend_msg_subject));
				i.putExtra(Intent.EXTRA_TEXT, getString(R.string.tell_a_friend_msg_body));
				i.setType("message/rfc822");
				startActivity(Intent.createChooser(i, getString(R.string.tell_a_friend)));
			}
		});

		Button twitterButton = (Button) findViewById(R.id.twitterIcon);

		twitterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://twitter.com/exampledev"));
				startActivity(i);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume()");
	}

}
