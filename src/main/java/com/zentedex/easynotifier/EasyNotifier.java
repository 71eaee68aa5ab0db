package com.zentedex.easynotifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class EasyNotifier extends Activity {

    private static final String TAG = "EasyNotifier";
    private AdView mAdView = null;

    public static final String PREMIUM_URL = "http://www.exampledev.example";


    private void refreshComponentsStatus() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //setting SMS status
        TextView tv = (TextView) findViewById(R.id.sms_component_status_text);

        if (prefs.getBoolean("sms_notifications_enabled", false)) {
            tv.setTextColor(Color.GREEN);
            tv.setText(getString(R.string.enabled));
        } else {
            tv.setTextColor(Color.RED);
            tv.setText(getString(R.string.disabled));
        }

        //setting email status
        tv = (TextView) findViewById(R.id.email_component_status_text);

        if (prefs.getBoolean("email_notifications_enabled", false)) {
            tv.setTextColor(Color.GREEN);
            tv.setText(getString(R.string.enabled));
        } else {
            tv.setTextColor(Color.RED);
            tv.setText(getString(R.string.disabled));
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean installed = true;
        PackageManager pm = getPackageManager();

        //detection of older premium version of sms notifier addon
        try {
            pm.getPackageInfo("com.zentedex.smsnotifierpremium", 0);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        //added same thing with email notifier premium addon
        if (!installed) {
            try {
                pm.getPackageInfo("com.zentedex.emailnotifierpremium", 0);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        //if any of previous addon versions of sms notifier or email notifier are installed we automatically
        //unlock the premium features
        SharedPreferences.Editor editor = prefs.edit();
        if (installed) {
            editor.putBoolean("soundswitcher", true);
        }
        editor.commit();

        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.main, null, true);

        //if not telephony feature then simply remove it from the list of components
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            TableRow smsComponentTR = (TableRow) layout.findViewById(R.id.sms_component);
            smsComponentTR.setVisibility(View.GONE);
        }


        setContentView(layout);

        Button SMSNotificationButton = (Button) findViewById(R.id.sms_component_button);

        SMSNotificationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getBaseContext(), SMSPreferences.class);
                startActivity(i);
            }
        });

        Button emailNotificationButton = (Button) findViewById(R.id.email_component_button);

        emailNotificationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getBaseContext(), EmailPreferences.class);
                startActivity(i);
            }
        });

        refreshComponentsStatus();

        if (!prefs.getBoolean("soundswitcher", false)) {
            LinearLayout bannerLL = (LinearLayout) findViewById(R.id.main_middle);
            //initialize ad view
            mAdView = new AdView(this);
            mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            mAdView.setAdSize(AdSize.SMART_BANNER);

            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

            adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

            bannerLL.addView(mAdView);

            mAdView.loadAd(adRequestBuilder.build());
        }

        Button marketButton = (Button) findViewById(R.id.market_button);

        marketButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://search?q=pub:exampledev"));
                startActivity(i);
            }
        });

        Button premiumButton = (Button) findViewById(R.id.premium_button);
        premiumButton.setVisibility(View.VISIBLE);

        premiumButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getBaseContext(), PremiumShop.class);
                startActivity(i);
            }
        });

        Button aboutButton = (Button) findViewById(R.id.about_button);

        aboutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getBaseContext(), About.class);
                startActivity(i);
            }
        });

        Button preferencesButton = (Button) findViewById(R.id.preferences_button);

        preferencesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getBaseContext(), GlobalPreferences.class);
                startActivity(i);
            }
        });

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

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (prefs.getBoolean("soundswitcher", false)) {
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

        refreshComponentsStatus();


    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
        super.onDestroy();
    }


}
