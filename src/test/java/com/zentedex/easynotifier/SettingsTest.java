/*
 * Drives the SMS, e-mail, per-account and global preference screens through Robolectric, clicking
 * entries and answering their dialogs, then checks what is stored and how the notification, popup
 * and toast code reads it back. setUp registers two Google accounts with the AccountManager
 * shadow, so the account lists and per-account screens have entries. Per-account values go to the
 * store returned by EmailUtils.getPreferences for that account, not to the shared prefs(), and
 * several tests check both stores. The helpers click an entry, idle, and then act on the latest
 * dialog, so each step must come after the click that opened its dialog.
 */
package com.zentedex.easynotifier;

import static com.zentedex.easynotifier.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String ANN = "ann@gmail.com";
    private static final String CID = "cid@gmail.com";

    /** The per-kind settings and the defaults the notification code passes when it reads them ("X" is sms_ or email_). */
    private static final String[][] COMMON = { { "sounds", "true" }, { "vibration", "true" }, { "vibration_pattern", "normal" },
            { "vibration_only_mode", "false" }, { "notification_led", "false" }, { "led_color", "white" }, { "led_blinking", "true" },
            { "led_pattern", "1100" }, { "notification_screen", "true" }, { "notification_screen_duration", "10" },
            { "notification_toast", "true" }, { "notification_toast_interactive", "true" }, { "notification_toast_font", "medium" },
            { "notification_toast_duration", "medium" }, { "notification_toast_photo", "true" },
            { "notification_toast_position", "bottom_right" }, { "notification_icon", "3default_android_11" }, { "reminder", "false" },
            { "reminder_interval", "15" }, { "reminder_count", "3" }, { "reminder_sound", "true" }, { "reminder_vibration", "true" },
            { "reminder_screen", "true" }, { "quiet_hours", "false" } };
    /**
     * Keys that must exist under each prefix but whose stored values are not compared.
     */
    private static final String[] ENTRIES = { "notification_sound", "reminder_ringtone", "notification_toast_background",
            "notification_toast_text_color", "quiet_hours_from_timepicker", "quiet_hours_till_timepicker", "test_notification" };

    @Before
    public void setUp() {
        resetApp();
        AccountManager am = AccountManager.get(app());
        // Two accounts give the account choice a second item to uncheck and the per-account list a
        // second item to open.
        shadowOf(am).addAccount(new Account(ANN, "com.google"));
        shadowOf(am).addAccount(new Account(CID, "com.google"));
    }

    private static <T extends PreferenceActivity> T open(Class<T> screen) {
        // setup() runs the whole start-up sequence through resume, so the screen has stored its
        // defaults by the time assertDefaults reads them.
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static EmailAccountPreferences openAccount(String account) {
        // The account name goes in the "account" extra, which the screen also shows as its title.
        return Robolectric.buildActivity(EmailAccountPreferences.class,
                new Intent(app(), EmailAccountPreferences.class).putExtra("account", account).putExtra("accounttype", "gmail")).setup().get();
    }

    private static void click(PreferenceActivity screen, String key) {
        Preference p = screen.findPreference(key);
        assertNotNull("no entry " + key, p);
        // The click goes through the preference's own performClick so that its listeners and
        // dialogs run as they would in the UI; the helper then idles so the caller sees the
        // click's effects.
        p.performClick(screen.getPreferenceScreen());
        idle();
    }

    /** Chooses a value in the list dialog of a list entry. */
    private static void choose(PreferenceActivity screen, String key, String value) {
        click(screen, key);
        // The dialog is clicked by position, so the wanted value is mapped to its index among the
        // entry values; a value that is not listed gives -1, which matches no item.
        String[] values = Arrays.stream(((android.preference.ListPreference) screen.findPreference(key)).getEntryValues())
                .map(CharSequence::toString).toArray(String[]::new);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(values).indexOf(value));
        idle();
    }

    private static void assertDefaults(PreferenceActivity screen, SharedPreferences stored, String prefix) {
        for (String[] row : COMMON) {
            String key = prefix + row[0];
            assertNotNull("no entry " + key, screen.findPreference(key));
            // The raw stored object is read, so booleans and strings both compare through
            // String.valueOf; a missing key becomes "null" and fails the match.
            Object value = stored.getAll().get(key);
            assertEquals(key, row[1], String.valueOf(value));
        }
        for (String key : ENTRIES) assertNotNull("no entry " + prefix + key, screen.findPreference(prefix + key));
    }

    private static boolean hasAd(PreferenceActivity screen) {
        LinearLayout bottom = screen.findViewById(R.id.bottom);
        return bottom.getChildCount() == 1 && bottom.getChildAt(0) instanceof AdView;
    }

    @Test
    public void eachScreenOpensWithItsEntriesTheCodesDefaultsAndTheBanner() {
        SMSPreferences sms = open(SMSPreferences.class);
        assertDefaults(sms, prefs(), "sms_");
        // These switches must be stored as false, not just absent: getAll() returns null for a
        // missing key, and null does not equal Boolean.FALSE.
        for (String key : new String[] { "sms_notifications_enabled", "sms_deliveryreport", "sms_notificate_during_call" })
            assertEquals(key, Boolean.FALSE, prefs().getAll().get(key));
        assertTrue(hasAd(sms));

        EmailPreferences email = open(EmailPreferences.class);
        assertDefaults(email, prefs(), "email_");
        assertEquals("99999", prefs().getString("email_notification_toast_length", null));
        assertNotNull(email.findPreference("email_account_selection"));
        assertNotNull(email.findPreference("email_per_account_preferences_selection"));
        assertTrue(hasAd(email));

        EmailAccountPreferences own = openAccount(ANN);
        assertEquals(ANN, own.getTitle().toString());
        // On the account screen the defaults are checked in that account's own store.
        assertDefaults(own, EmailUtils.getPreferences(app(), ANN), "email_");
        // The account screen has no enabled switch of its own.
        assertNull(own.findPreference("email_notifications_enabled"));
        assertTrue(hasAd(own));

        assertNotNull(open(GlobalPreferences.class).findPreference("sms_privacy_mode"));
    }

    @Test
    public void aChangedValueIsStoredUnderItsKeyAndTheNotificationsFollowIt() {
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        SMSPreferences sms = open(SMSPreferences.class);
        choose(sms, "sms_vibration_pattern", "short");
        choose(sms, "sms_notification_icon", "4red");
        // choose stores the entry value itself, not its label.
        assertEquals("short", prefs().getString("sms_vibration_pattern", null));
        SMSUtils.runTestNotification(app());
        // The test notification reads the stored name back, so "short" must turn into a 400 ms
        // vibration after a 0 ms delay.
        assertArrayEquals(new long[] { 0, 400 }, shadowOf(vibrator).getPattern());
        assertEquals(R.drawable.notification_icon4_red, notification(SMSUtils.TEST_NOTIFICATION_ID).icon);

        // Clicking a checkbox entry flips it; sms_vibration starts as true, so one click leaves
        // false.
        click(sms, "sms_vibration");
        assertFalse(prefs().getBoolean("sms_vibration", true));

        EmailAccountPreferences own = openAccount(ANN);
        choose(own, "email_vibration_pattern", "two_short");
        assertEquals("two_short", EmailUtils.getPreferences(app(), ANN).getString("email_vibration_pattern", null));
        // A per-account choice must not also be written to the shared store.
        assertFalse(prefs().contains("email_vibration_pattern"));
        EmailUtils.runTestNotification(app(), ANN);
        assertArrayEquals(new long[] { 0, 400, 200, 400 }, shadowOf(vibrator).getPattern());
    }

    private static int shownHour(Dialog picker) {
        // The picker view inside TimePickerDialog has the framework id "timePicker", so it is
        // looked up by name through the system resources.
        int id = Resources.getSystem().getIdentifier("timePicker", "id", "android");
        return ((TimePicker) picker.findViewById(id)).getHour();
    }

    @Test
    public void quietHoursPickersStoreTheTimeAndReopenShowingIt() {
        SMSPreferences sms = open(SMSPreferences.class);
        click(sms, "sms_quiet_hours_from_timepicker");
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // With nothing stored, the from picker opens at hour 2.
        assertEquals(2, shownHour(picker));
        ((android.app.TimePickerDialog) picker).updateTime(22, 30);
        // The positive button stores the hour and the minute as separate strings.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("22", prefs().getString("sms_quiet_hour_from_hour", null));
        assertEquals("30", prefs().getString("sms_quiet_hour_from_minute", null));
        // Reopening must show the stored hour, not the default.
        click(sms, "sms_quiet_hours_from_timepicker");
        assertEquals(22, shownHour(ShadowDialog.getLatestDialog()));

        EmailAccountPreferences own = openAccount(ANN);
        click(own, "email_quiet_hours_till_timepicker");
        AlertDialog till = (AlertDialog) ShadowDialog.getLatestDialog();
        // With nothing stored, an account's till picker opens at hour 5.
        assertEquals(5, shownHour(till));
        ((android.app.TimePickerDialog) till).updateTime(7, 15);
        till.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The hour is stored without zero padding: 7, not 07.
        assertEquals("7", EmailUtils.getPreferences(app(), ANN).getString("email_quiet_hour_till_hour", null));
        assertFalse(prefs().contains("email_quiet_hour_till_hour"));
    }

    @Test
    public void thePerAccountSwitchEnablesTheAccountListAndClearsTheBar() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted under EmailReceiverService.NOTIFICATION_ID first, so that its
        // removal by the switch can be seen.
        nm.notify(EmailReceiverService.NOTIFICATION_ID, new Notification());
        EmailPreferences email = open(EmailPreferences.class);
        Preference selection = email.findPreference("email_per_account_preferences_selection");
        // The account list entry stays disabled until the per-account switch is on.
        assertFalse(selection.isEnabled());

        click(email, "email_per_account_preferences");
        assertTrue(prefs().getBoolean("email_per_account_preferences", false));
        assertTrue(selection.isEnabled());
        assertNull(notification(EmailReceiverService.NOTIFICATION_ID));

        click(email, "email_per_account_preferences_selection");
        AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
        // Both registered accounts are listed; choosing the second starts EmailAccountPreferences
        // with that name in the "account" extra.
        assertEquals(Arrays.asList(ANN, CID), Arrays.asList(shadowOf(accounts).getItems()).stream().map(CharSequence::toString).toList());
        shadowOf(accounts).clickOnItem(1);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(EmailAccountPreferences.class.getName(), started.getComponent().getClassName());
        assertEquals(CID, started.getStringExtra("account"));
    }

    @Test
    public void theAccountChoiceStoresTheChosenNamesAndOnlyThoseAreNotified() {
        EmailPreferences email = open(EmailPreferences.class);
        click(email, "email_account_selection");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Every account starts checked.
        assertTrue(dialog.getListView().isItemChecked(0) && dialog.getListView().isItemChecked(1));
        // Unchecking position 1 leaves only the first name stored, and GmailProvider then returns
        // only that account.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ANN, prefs().getString("email_account_selection", null));
        assertEquals(Arrays.asList(ANN), Arrays.asList(new GmailProvider(app()).getAccounts()));

        click(email, "email_account_selection");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the second account again selects every account, which is stored as "==ALL=="
        // rather than as a list of names.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("==ALL==", prefs().getString("email_account_selection", null));

        // A value holding both names joined by this string must count the second name as selected.
        prefs().edit().putString("email_account_selection", ANN + "ENT=sep=a=r=tor=999" + CID).commit();
        assertTrue(EmailUtils.isAccountSelected(CID, app()));
        // An empty stored value selects no account.
        prefs().edit().putString("email_account_selection", "").commit();
        assertFalse(EmailUtils.isAccountSelected(ANN, app()));
    }

    private static void pickColour(PreferenceActivity screen, String key, int a, int r, int g, int b) {
        click(screen, key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int[] ids = { R.id.transparency_seekbar, R.id.red_seekbar, R.id.green_seekbar, R.id.blue_eeekbar };
        int[] values = { a, r, g, b };
        // Progress is set in the order alpha, red, green, blue, each from 0 to 255.
        for (int i = 0; i < 4; i++) ((SeekBar) dialog.findViewById(ids[i])).setProgress(values[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void thePickedColoursAreStoredAndUsedByThePopupAndTheToast() {
        SMSPreferences sms = open(SMSPreferences.class);
        pickColour(sms, "sms_notification_toast_background", 255, 16, 32, 5);
        pickColour(sms, "sms_notification_toast_text_color", 255, 255, 255, 0);
        // Colours are stored as "#" plus lowercase ARGB hex, two digits per channel: 255 becomes
        // ff, 16 becomes 10, 32 becomes 20 and 5 becomes 05, giving #ff102005.
        assertEquals("#ff102005", prefs().getString("sms_notification_toast_background", null));
        assertEquals("#ffffff00", prefs().getString("sms_notification_toast_text_color", null));

        EventPopup popup = Robolectric.buildActivity(EventPopup.class, smsPopupIntent("+15550001", "Colours")).setup().get();
        View root = ((android.view.ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
        // The popup's root view has a GradientDrawable background filled with the stored
        // background colour.
        assertEquals(0xff102005, ((GradientDrawable) root.getBackground()).getColor().getDefaultColor());
        assertEquals(0xffffff00, ((TextView) popup.findViewById(R.id.text)).getCurrentTextColor());

        // showPreview builds its toast from the same stored colours as the popup.
        View toast = SMSReceiverService.showPreview(app(), new android.text.SpannableString("Toast"), "large", null).getView();
        assertEquals(0xff102005, ((GradientDrawable) toast.getBackground()).getColor().getDefaultColor());
        assertEquals(0xffffff00, ((TextView) toast.findViewById(R.id.text)).getCurrentTextColor());
    }

    @Test
    public void turningTheEmailLedOnShowsItsWarning() {
        EmailPreferences email = open(EmailPreferences.class);
        // Turning the LED on shows a warning dialog and still stores true.
        click(email, "email_notification_led");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.led_enabled_warning), shadowOf(warning).getMessage().toString());
        assertTrue(prefs().getBoolean("email_notification_led", false));

        // After the reset only dialogs opened later are seen, and turning the LED back off must
        // open none.
        ShadowAlertDialog.reset();
        click(email, "email_notification_led");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void thePrivacyModeChangesTheSmsAndEmailPopupTexts() {
        GlobalPreferences global = open(GlobalPreferences.class);
        // The single sms_privacy_mode key also governs e-mail texts. The popup holds two messages,
        // the SMS from its first intent and the e-mail from newIntent; the e-mail is shown last,
        // and showPopup(0) goes back to the SMS.
        choose(global, "sms_privacy_mode", "show_only_name");
        EventPopup popup = Robolectric.buildActivity(EventPopup.class, smsPopupIntent("+15550001", "Secret")).setup()
                .newIntent(emailPopupIntent(ANN, "1", "bob@example.com", "Lunch", "Soup?")).get();
        assertEquals("New e-mail from bob@example.com", shownText(popup, R.id.text));
        popup.showPopup(0);
        assertEquals("New message from +15550001", shownText(popup, R.id.text));

        // show_nothing hides the sender as well, leaving only the generic text for each kind of
        // message.
        choose(global, "sms_privacy_mode", "show_nothing");
        popup.showPopup(0);
        assertEquals(app().getString(R.string.new_message), shownText(popup, R.id.text));
        popup.showPopup(1);
        assertEquals(app().getString(R.string.new_email), shownText(popup, R.id.text));
    }
}
