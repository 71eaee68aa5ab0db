/*
 * Builds the interactive popup view that previews one SMS or MMS from the inherited message
 * fields, styled by values read from the default shared preferences. The constructor defers to the
 * superclass and then tags the popup with the test SMS/MMS type. Each getView call inflates a new
 * layout and fills in, in order: background, header with type and timestamp, a privacy-filtered
 * body, a contact photo, a position counter and the buttons. The buttons do no work themselves;
 * they call back into the IEventPopup to close the popup or show another index, and the navigation
 * buttons are shown, enabled or hidden from msgsIndex and msgsSize.
 */
package com.zentedex.easynotifier;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TestSMSPopupMessage extends SMSPopupMessage {
	
	private static final String TAG = "TestSMSPopupMessage";

	/**
	 * The popup type is assigned after super(...) returns, so it replaces whatever the superclass
	 * constructor put there.
	 */
	public TestSMSPopupMessage(Intent intent, Context context) {
        super(intent, context);
        popupType = TYPE_TEST_SMS_MMS;
	}

	@Override
	public View getView(int msgsIndex, final int msgsSize, final IEventPopup eventPopup) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null parent the attach flag has no effect, and the inflated root itself is
		// returned.
		View layout = inflater.inflate(R.layout.sms_preview_interactive, null, true);
		
		// Retrieve the shared preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Format the popup
        Long backgroundColor = Long.decode( prefs.getString("sms_notification_toast_background", "0xDD444444") );

        // Colors are parsed with Long.decode because a value such as 0xDD444444 is too large for a
        // signed int; intValue() keeps the low 32 bits, giving ARGB with alpha 0xDD. The cast
        // requires the layout background to be a GradientDrawable.
        GradientDrawable gd = (GradientDrawable) layout.getBackground();
        gd.setColor(backgroundColor.intValue());
        
        String pref_notification_toast_font = prefs.getString("sms_notification_toast_font", "medium");
        // 16 dip is the fallback for any font preference other than small, medium or large.
        float font_size = 16;
        if(pref_notification_toast_font.equals("small")){
        	font_size = 12;
        }
        else if(pref_notification_toast_font.equals("medium")){
        	font_size = 16;
        }
        else if(pref_notification_toast_font.equals("large")){
        	font_size = 20;
        }
        
        // Same Long-then-int decoding as the background; the default is opaque white.
        Long textColor = Long.decode(prefs.getString("sms_notification_toast_text_color", "0xFFFFFFFF")); 
        
        // Set the timestamp
        String msgDate = DateUtils.formatDateTime(context,
        										   msgReceiveDate,
        										   DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH)
                                  + " "
                                  + DateUtils.formatDateTime(context,
                                                             msgReceiveDate,
                                                             DateUtils.FORMAT_SHOW_TIME);
        // The header reads as the type, a blank line, then the abbreviated date and the time,
        // joined by one space; for example "SMS", an empty line, and the date and time.
        StringBuffer sb = new StringBuffer();
        // SMS_MSG_TYPE is an SMS, anything else is shown as MMS
        if(msgType.intValue() == SMSReceiverService.SMS_MSG_TYPE){
        	sb.append("SMS");
        }
        else{
        	sb.append("MMS");
        }
        sb.append("\n\n");
        sb.append(msgDate);
        String topTV_text = sb.toString();
        TextView topTV = (TextView) layout.findViewById(R.id.tv_top);
        // The header always uses 14 dip and keeps the layout's text color; the font and text-color
        // preferences apply only to the body and the counter.
        topTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        topTV.setText(topTV_text);

        // Get the message body text
        String pref_privacy_mode = prefs.getString("sms_privacy_mode", "show_all");
        // show_all prints the name, a colon, a blank line and the body; show_only_name prints only
        // a localized line naming the sender; any other value prints a generic message with no
        // name.
        SpannableString bodyFormatted;
        // Stays null unless the sender's name is shown, so the hidden mode passes null to the
        // photo lookup.
        String senderAddress = null;
        if(pref_privacy_mode.equals("show_all")){
        	bodyFormatted = new SpannableString(msgContactName + ":\n\n" + msgBody);
            // Only the name is bolded: for a name such as "Ann", characters 0 to 3 are bold and
            // the colon is not. msgContactName must be non-null here, or length() throws.
            bodyFormatted.setSpan(new StyleSpan(Typeface.BOLD), 0, msgContactName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            senderAddress = msgSender;
    	}
        else if(pref_privacy_mode.equals("show_only_name")){
        	bodyFormatted = new SpannableString(context.getString(R.string.new_message_from, msgContactName));
        	senderAddress = msgSender;
        }
        else{
        	bodyFormatted = new SpannableString(context.getString(R.string.new_message));
        }

        // Get the TextView where the message text will go
        TextView text = (TextView)layout.findViewById(R.id.text);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font_size);
        text.setTextColor(textColor.intValue());
        text.setText(bodyFormatted);

        // Get the ImageView which will hold the contact photo
        ImageView image = (ImageView)layout.findViewById(R.id.image);
        // The photo is scaled to keep its aspect ratio within the inherited MAX_WIDTH by
        // MAX_HEIGHT bounds.
        image.setAdjustViewBounds(true);
        image.setMaxHeight(MAX_HEIGHT);
        image.setMaxWidth(MAX_WIDTH);
        boolean pref_show_photo = prefs.getBoolean("sms_notification_toast_photo", true);
        Log.i(TAG, "sms_notification_toast_photo=" + pref_show_photo);
        Bitmap contactPhoto = null;
        if(pref_show_photo){
        	contactPhoto = SMSUtils.getContactPhoto(context, senderAddress);
        }
        // The bundled sms drawable is used when photos are turned off or the lookup finds nothing.
        if(contactPhoto != null){
	        image.setImageBitmap(contactPhoto);
        }
        else{
        	image.setImageResource(R.drawable.sms);
        }


        // Set the counter text
        String textCounter = (msgsIndex + 1) + "/" + (msgsSize);
        // The counter is 1-based; index 0 of 3 shows "1/3". With one message it is made INVISIBLE,
        // so it still takes up its space.
        TextView textCount = (TextView) layout.findViewById(R.id.counter);
        if(msgsSize > 1){
        	textCount.setVisibility(TextView.VISIBLE);
            textCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            textCount.setTextColor(textColor.intValue());
            textCount.setText(textCounter);
        }
        else{
        	textCount.setVisibility(TextView.INVISIBLE);
        }
        
        // Actions Button Setup
        Button actionsButton = (Button) layout.findViewById(R.id.actions_button);
        // The actions and dismiss buttons behave the same: each closes the popup with a null
        // argument.
        actionsButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v){
        		eventPopup.finishPopup(null);
        	}
        });
        
        // Dismiss Button Setup
        Button dismissButton = (Button) layout.findViewById(R.id.dismiss_button);
        dismissButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v){
        		eventPopup.finishPopup(null);
        	}
        });
        
        // First Button setup
        Button firstButton = (Button) layout.findViewById(R.id.first_button);
        if(msgsSize > 1){
        	firstButton.setVisibility(Button.VISIBLE);
        	// First is enabled on every message except the first.
        	if(msgsIndex > 0){
        		firstButton.setEnabled(true);
        	}
        	else{
        		firstButton.setEnabled(false);
        	}        	
        	
        	firstButton.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v){
        			eventPopup.showPopup(0);
        		}
        	});
        }
        else{
        	firstButton.setVisibility(Button.INVISIBLE);
        	// With a single message the whole top button row is collapsed to GONE so that it takes
        	// no space; the previous-button block repeats this.
        	LinearLayout ll = (LinearLayout) layout.findViewById(R.id.buttons_top);
        	ll.setVisibility(LinearLayout.GONE);
        }

        // Previous Button Setup
        Button previousButton = (Button) layout.findViewById(R.id.previous_button);
        if(msgsSize > 1){
        	previousButton.setVisibility(Button.VISIBLE);    
        	if(msgsIndex > 0){
        		previousButton.setEnabled(true);
        	}
        	else{
        		previousButton.setEnabled(false);
        	}
        	
        	previousButton.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v){
        			// The target is read from getActualIndex() when the button is clicked, not
        			// from msgsIndex captured when the view was built. The button is disabled at
        			// index 0.
        			eventPopup.showPopup(eventPopup.getActualIndex() - 1);
        		}
        	});
        }
        else{
        	previousButton.setVisibility(Button.INVISIBLE);
        	LinearLayout ll = (LinearLayout) layout.findViewById(R.id.buttons_top);
        	ll.setVisibility(LinearLayout.GONE);
        }
        
        // Next Button Setup
        Button nextButton = (Button) layout.findViewById(R.id.next_button);
        if(msgsSize > 1){
        	nextButton.setVisibility(Button.VISIBLE);
        	// Next is enabled until the last message; at index 2 of 3, 3 < 3 is false, so it is
        	// disabled.
        	if(msgsIndex + 1 < msgsSize){
        		nextButton.setEnabled(true);
        	}
        	else{
        		nextButton.setEnabled(false);	
        	}        	
        	
        	nextButton.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v){
        			eventPopup.showPopup(eventPopup.getActualIndex() + 1);
        		}
        	});
        }
        else{
        	// In the single-message case next and last are only made INVISIBLE and keep their
        	// space.
        	nextButton.setVisibility(Button.INVISIBLE);
        }
        
        // Last Button Setup
        Button lastButton = (Button) layout.findViewById(R.id.last_button);
        if(msgsSize > 1){
        	lastButton.setVisibility(Button.VISIBLE);
        	if(msgsIndex + 1 < msgsSize){
        		lastButton.setEnabled(true);
        	}
        	else{
        		lastButton.setEnabled(false);
        	}        	
        	
        	lastButton.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v){
        			// msgsSize is captured when the view is built, so last jumps to index msgsSize
        			// - 1 of that count.
        			eventPopup.showPopup(msgsSize - 1);
        		}
        	});
        }
        else{
        	lastButton.setVisibility(Button.INVISIBLE);
        }
        
        return layout;
	}

}
