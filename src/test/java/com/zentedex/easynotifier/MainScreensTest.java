/*
 * Opens the main screen, About, the global preferences and the premium shop under Robolectric. The
 * tests check the status texts and colours, the ad view, the telephony-dependent SMS section, and
 * which activity or intent each button starts. setUp turns the telephony feature on, and the only
 * test that needs it off switches it back.
 */
package com.zentedex.easynotifier;

import static com.zentedex.easynotifier.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.ListPreference;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    @Before
    public void setUp() {
        resetApp();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    /**
     * Each call consumes the started intent, so clicking several buttons in a row returns each
     * button's own intent. A button that starts nothing fails the test here.
     */
    private static Intent clickAndGetStarted(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertNotNull("button started nothing", started);
        return started;
    }

    private static String startedClass(Activity activity, int buttonId) {
        return clickAndGetStarted(activity, buttonId).getComponent().getClassName();
    }

    @Test
    public void mainScreenShowsBothComponentsWithTheirStatusAndTheAd() {
        // Only SMS notifications are set on, so SMS shows Enabled in green. Email, left unset,
        // shows Disabled in red.
        prefs().edit().putBoolean("sms_notifications_enabled", true).commit();
        EasyNotifier main = Robolectric.buildActivity(EasyNotifier.class).setup().get();

        TextView sms = main.findViewById(R.id.sms_component_status_text);
        TextView email = main.findViewById(R.id.email_component_status_text);
        assertEquals(View.VISIBLE, main.findViewById(R.id.sms_component).getVisibility());
        assertEquals("Enabled", sms.getText().toString());
        assertEquals(Color.GREEN, sms.getCurrentTextColor());
        assertEquals("Disabled", email.getText().toString());
        assertEquals(Color.RED, email.getCurrentTextColor());
        LinearLayout banner = main.findViewById(R.id.main_middle);
        // The ad view is expected as the first child of the middle layout and visible.
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, banner.getChildAt(0).getVisibility());
    }

    @Test
    public void smsComponentIsHiddenOnADeviceWithoutTelephony() {
        // Without telephony the SMS section is hidden while the email section stays visible.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        EasyNotifier main = Robolectric.buildActivity(EasyNotifier.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.sms_component).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.email_component).getVisibility());
    }

    @Test
    public void mainScreenButtonsOpenTheirScreens() {
        EasyNotifier main = Robolectric.buildActivity(EasyNotifier.class).setup().get();
        assertEquals(SMSPreferences.class.getName(), startedClass(main, R.id.sms_component_button));
        assertEquals(EmailPreferences.class.getName(), startedClass(main, R.id.email_component_button));
        assertEquals(PremiumShop.class.getName(), startedClass(main, R.id.premium_button));
        assertEquals(About.class.getName(), startedClass(main, R.id.about_button));
        assertEquals(GlobalPreferences.class.getName(), startedClass(main, R.id.preferences_button));
        // The market button starts a view intent with a store search URI, not an activity of this
        // app.
        Intent market = clickAndGetStarted(main, R.id.market_button);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://search?q=pub:exampledev", market.getDataString());
    }

    @Test
    public void aboutShowsTheVersionAndItsButtonsWork() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("EasyNotifier v1.0", ((TextView) about.findViewById(R.id.aboutAppName)).getText().toString());
        assertEquals(PremiumShop.class.getName(), startedClass(about, R.id.purchasePremiumShopButton));
        assertEquals("market://search?q=pub:exampledev", clickAndGetStarted(about, R.id.market_button).getDataString());

        // Tell a friend wraps an ACTION_SEND intent, with the app's subject string, inside a
        // chooser. The inner intent is read from EXTRA_INTENT.
        Intent chooser = clickAndGetStarted(about, R.id.tellFriendButton);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(about.getString(R.string.tell_a_friend_msg_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));

        Intent twitter = clickAndGetStarted(about, R.id.twitterIcon);
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertEquals("http://twitter.com/exampledev", twitter.getDataString());
    }

    @Test
    public void globalPreferencesOfferThePrivacyMode() {
        GlobalPreferences global = Robolectric.buildActivity(GlobalPreferences.class).setup().get();
        ListPreference privacy = (ListPreference) global.findPreference("sms_privacy_mode");
        // The privacy mode defaults to show_all and offers three values.
        assertEquals("show_all", privacy.getValue());
        assertEquals(3, privacy.getEntryValues().length);
    }

    @Test
    public void theStoreRefusesThePurchaseAndPremiumStaysLocked() {
        PremiumShop shop = Robolectric.buildActivity(PremiumShop.class).setup().get();
        // The store refuses the purchase. A billing-not-supported dialog shows, the soundswitcher
        // preference stays false, and the shop stays open.
        shop.findViewById(R.id.purchasePremiumShopButton).performClick();

        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refused.isShowing());
        assertEquals(shop.getString(R.string.billing_not_supported_title), shadowOf(refused).getTitle().toString());
        assertFalse(prefs().getBoolean("soundswitcher", false));
        assertFalse(shop.isFinishing());
    }
}
