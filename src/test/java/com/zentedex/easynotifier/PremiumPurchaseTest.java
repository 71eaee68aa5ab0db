/*
 * Checks that buying premium in the shop screen sets the stored premium flag and that the main
 * screen, the per-account e-mail settings, the about screen and the SMS settings then show no
 * banner. The PaidStore shadow replaces InAppBilling.purchase for this class only, so the purchase
 * listener hears of a success straight away. Screens opened before the purchase drop their ads
 * only after a pause and resume, so the test cycles them before checking.
 */
package com.zentedex.easynotifier;

import static com.zentedex.easynotifier.TestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.InAppBilling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * A paid purchase: the billing stand-in always refuses, so this test alone makes the store accept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PremiumPurchaseTest.PaidStore.class, instrumentedPackages = "com.android.vending.billing")
public class PremiumPurchaseTest {

    /**
     * Robolectric applies this class in place of InAppBilling because the class config lists it as
     * a shadow and instruments the billing package that holds InAppBilling.
     */
    @Implements(InAppBilling.class)
    public static class PaidStore {
        @Implementation
        protected void purchase(String productId, InAppBilling.PurchaseListener listener) {
            // The listener is called before purchase returns, with true as the success flag, so
            // the assertions right after the click already see its effects.
            listener.onPurchaseFinished(productId, true);
        }
    }

    @Before
    public void setUp() {
        resetApp();
    }

    @Test
    public void aPaidPurchaseUnlocksPremiumAndTheScreensDropTheirAds() {
        ActivityController<EasyNotifier> main = Robolectric.buildActivity(EasyNotifier.class).setup();
        // The first child of main_middle is taken as the banner, and the same view object is
        // checked again after the purchase.
        View ad = ((LinearLayout) main.get().findViewById(R.id.main_middle)).getChildAt(0);
        assertEquals(View.VISIBLE, ad.getVisibility());
        ActivityController<EmailAccountPreferences> account = Robolectric.buildActivity(EmailAccountPreferences.class,
                new android.content.Intent().putExtra("account", "ann@gmail.com")).setup();
        View accountAd = ((LinearLayout) account.get().findViewById(R.id.bottom)).getChildAt(0);

        PremiumShop shop = Robolectric.buildActivity(PremiumShop.class).setup().get();
        shop.findViewById(R.id.purchasePremiumShopButton).performClick();
        // The premium state is read straight from the "soundswitcher" key of the shared
        // preferences.
        assertTrue(prefs().getBoolean("soundswitcher", false));
        assertEquals(shop.getString(R.string.purchase_done), ShadowToast.getTextOfLatestToast());
        assertTrue(shop.isFinishing());

        // Resuming makes the screen re-read the flag; the held banner views must then be GONE, not
        // merely detached.
        main.pause().resume();
        assertEquals(View.GONE, ad.getVisibility());
        account.pause().resume();
        assertEquals(View.GONE, accountAd.getVisibility());
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.aboutAppName)).getText().toString().endsWith(" PREMIUM"));
        SMSPreferences smsPrefs = Robolectric.buildActivity(SMSPreferences.class).setup().get();
        // A screen opened after the purchase adds no child at all to its bottom bar.
        assertEquals(0, ((LinearLayout) smsPrefs.findViewById(R.id.bottom)).getChildCount());
    }
}
