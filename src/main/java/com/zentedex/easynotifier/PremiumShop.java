package com.zentedex.easynotifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.billing.InAppBilling;

/**
 * Offers the premium upgrade, which removes the ads. A completed purchase unlocks it through the
 * "soundswitcher" preference.
 */
public class PremiumShop extends Activity implements InAppBilling.PurchaseListener {
	private static final String TAG = "PremiumShop";

	public static final String PREMIUM_PRODUCT_ID = "premium";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
		setContentView(R.layout.premium_shop);

		Button purchaseButton = (Button) findViewById(R.id.purchasePremiumShopButton);
		purchaseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new InAppBilling(PremiumShop.this).purchase(PREMIUM_PRODUCT_ID, PremiumShop.this);
			}
		});
	}

	public void onPurchaseFinished(String productId, boolean purchased) {
		Log.i(TAG, "onPurchaseFinished() productId=" + productId + " purchased=" + purchased);
		if (purchased) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("soundswitcher", true).commit();
			Toast.makeText(this, R.string.purchase_done, Toast.LENGTH_LONG).show();
			finish();
		} else {
			new AlertDialog.Builder(this)
				.setTitle(R.string.billing_not_supported_title)
				.setMessage(R.string.billing_not_supported_message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		}
	}
}
