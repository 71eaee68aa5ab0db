/*
 * Stand-in for the app store's in-app billing service (billing is not rebuilt here). It always
 * answers unpaid: every purchase is refused and nothing is owned.
 */
package com.android.vending.billing;

import android.content.Context;

public class InAppBilling {

    public interface PurchaseListener {
        void onPurchaseFinished(String productId, boolean purchased);
    }

    private final Context context;

    public InAppBilling(Context context) {
        this.context = context;
    }

    public void purchase(String productId, PurchaseListener listener) {
        listener.onPurchaseFinished(productId, false);
    }
}
