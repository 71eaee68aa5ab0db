/*
 * Builds the interactive e-mail preview popup view for the test popup type, using message fields
 * inherited from EmailPopupMessage. getView inflates the layout and reads display settings from
 * the global preferences, or from the account's own preferences when per-account settings are on.
 * It then builds the preview text according to the privacy mode, shows the contact photo or a
 * default icon, and fills in the header and message counter. The buttons call back into the
 * IEventPopup that shows the popups: showPopup jumps to an index and finishPopup closes.
 */
package com.zentedex.easynotifier;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TestEmailPopupMessage extends EmailPopupMessage {

	private static final String TAG = "TestEmailPopupMessage";
	
	public TestEmailPopupMessage(Intent intent, Context context) {
		super(intent, context);
		// This is set after super, so it replaces any type the parent constructor set.
		popupType = TYPE_TEST_GMAIL;
	}

	@Override
	public View getView(final int msgsIndex, final int msgsSize, final IEventPopup eventPopup) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		final View layout = inflater.inflate(R.layout.email_preview_interactive,null,true);
		
		
		// Read global preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The privacy mode always comes from the global preferences, read before prefs may be
		// swapped for the account's own; the colors, font, preview length and photo setting below
		// come from whichever set is active.
		String pref_privacy_mode = prefs.getString("sms_privacy_mode","show_all");
		boolean email_per_account_preferences = prefs.getBoolean("email_per_account_preferences",false);
		if(email_per_account_preferences){
			prefs = EmailUtils.getPreferences(context, msgAccount);
		}
		
		// Long.decode accepts the 0x-prefixed string even when the value exceeds int range, and
		// intValue keeps its low 32 bits as the color. The cast requires the layout's background
		// to be a GradientDrawable.
		Long backgroundColor = Long.decode(prefs.getString("email_notification_toast_background","0xDD444444"));
		GradientDrawable gd = (GradientDrawable)layout.getBackground();
		gd.setColor(backgroundColor.intValue());
		
		String pref_notification_toast_font = prefs.getString("email_notification_toast_font","medium");
		// Any unknown font value falls back to 16, the same as medium; small is 12 and large is
		// 20.
		float font_size = 16;
		if(pref_notification_toast_font.equals("small")) font_size=12;
		else if(pref_notification_toast_font.equals("medium")) font_size=16;
		else if(pref_notification_toast_font.equals("large")) font_size=20;
		
		Long textColor = Long.decode(prefs.getString("email_notification_toast_text_color","0xFFFFFFFF")); 
		
		int pref_notification_toast_length = 0;
		try {
			// A setting that is not a number leaves the length at 0, so a non-null body then shows
			// only "...".
			pref_notification_toast_length = new Integer(prefs.getString("email_notification_toast_length","99999"));  // entire body on default!!
		} catch (NumberFormatException e) {
			// keep default value 0
		}
		
		
		String firstLine = context.getString(R.string.from)+": "+msgContactName+"\n";
		String secondLine = context.getString(R.string.subject)+": "+msgSubject+"\n\n";
		
		int previewBodyLength = pref_notification_toast_length;
					
		Log.i(TAG,"previewBodyLength = "+previewBodyLength);
		Log.i(TAG,"msgBody.length() = "+(msgBody!=null ? msgBody.length() : 0));
		String cuttedMessageBody = "";
		String senderAddress = null;
		if(msgBody!=null){
			try {
				// A body longer than the preview length is cut and gets "..."; a length past the
				// body's end, or a negative one, throws and the whole body is shown without it.
				// With a length of 100, a 150-char body shows 100 chars plus "...", and a 40-char
				// body shows all 40.
				cuttedMessageBody = msgBody.substring(0, previewBodyLength);
				cuttedMessageBody += "...";
			} catch (IndexOutOfBoundsException e) {
				Log.i(TAG,"IndexOutOfBoundsException");
				cuttedMessageBody = msgBody;
			}
		}
					
		Log.i(TAG,"message body after cut: "+cuttedMessageBody);

		SpannableString toastText = null;
		if(pref_privacy_mode.equals("show_all")){
			// Html.fromHtml turns the body's markup into text, but joining it with Strings keeps
			// only the plain text, not its spans.
			toastText = new SpannableString(firstLine+secondLine+Html.fromHtml(cuttedMessageBody));
			Log.i(TAG,"toastText = "+toastText);
			// The first bold range covers the from label and its colon. The second starts at the
			// subject line and covers its label, colon and the following space, so changing how
			// the lines are built means changing these offsets.
			toastText.setSpan(new StyleSpan(Typeface.BOLD), 0, context.getString(R.string.from).length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // from, subject
			toastText.setSpan(new StyleSpan(Typeface.BOLD), firstLine.length(), firstLine.length()+1+context.getString(R.string.subject).length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Only show_all and show_only_name set senderAddress; any other mode leaves it null
			// for the photo lookup below.
			senderAddress = msgSender;
		} else if(pref_privacy_mode.equals("show_only_name")){
			toastText = new SpannableString(context.getString(R.string.new_email_from,msgContactName));
			senderAddress = msgSender;
		} else {
			toastText = new SpannableString(context.getString(R.string.new_email));
		}
					
		
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,font_size);
		text.setTextColor(textColor.intValue());
		text.setText(toastText);
		
		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setAdjustViewBounds(true);
		image.setMaxHeight(MAX_HEIGHT);
		image.setMaxWidth(MAX_WIDTH);
		
		boolean pref_show_photo = prefs.getBoolean("email_notification_toast_photo",true);
		Log.i(TAG,"email_notification_toast_photo="+pref_show_photo);
		Bitmap contactPhoto = null;
		if(pref_show_photo){
			// The photo is looked up only when the setting is on; a null result, or the setting
			// being off, shows the default email icon.
			contactPhoto = EmailUtils.getContactPhoto(context, senderAddress);
		}
		if(contactPhoto!=null){
			image.setImageBitmap(contactPhoto);
		} else {
			image.setImageResource(R.drawable.email);
		}
		
		// Receive time and account
		int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE;
		// The date and the time are formatted separately and joined with a space.
		String formattedReceiveDate = DateUtils.formatDateTime(context, msgReceiveDate, flags)+" "
				+DateUtils.formatDateTime(context, msgReceiveDate, DateUtils.FORMAT_SHOW_TIME);
		
		String topTV_text = "E-mail\n"+msgAccount+"\n"+formattedReceiveDate;
		
		TextView topTV = (TextView) layout.findViewById(R.id.tv_top);
		topTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
		topTV.setTextColor(textColor.intValue());
		topTV.setText(topTV_text);
		
		// msgsIndex is zero-based, so index 0 of 3 reads "1/3"; the counter is hidden for a single
		// message.
		String textCounter = (msgsIndex+1)+"/"+msgsSize;
		TextView textCount = (TextView) layout.findViewById(R.id.counter);
		if(msgsSize>1){
			textCount.setVisibility(TextView.VISIBLE);
			textCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
			textCount.setTextColor(textColor.intValue());
			textCount.setText(textCounter);
		} else {
			textCount.setVisibility(TextView.GONE);
		}
		
		// add on click listeners
		
		Button actionsButton = (Button) layout.findViewById(R.id.actions_button);
		// The actions and dismiss buttons both just close the popup with a null argument.
		actionsButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				eventPopup.finishPopup(null);
			}
		});
		
		Button dismissButton = (Button) layout.findViewById(R.id.dismiss_button);
		dismissButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				eventPopup.finishPopup(null);
			}
		});
		
		
		// First and previous are enabled only after the first message, next and last only before
		// the last: at index 2 of 3, next and last are disabled. With one message the top button
		// row is removed, while next and last are only made invisible and keep their space.
		Button firstButton = (Button) layout.findViewById(R.id.first_button);
		if(msgsSize>1){
			firstButton.setVisibility(Button.VISIBLE);
			if(msgsIndex>0){
				firstButton.setEnabled(true);
			} else {
				firstButton.setEnabled(false);
			}
			
			firstButton.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View v) {
					eventPopup.showPopup(0);
				}
			});
			
		} else {
			firstButton.setVisibility(Button.INVISIBLE);
			LinearLayout ll = (LinearLayout) layout.findViewById(R.id.buttons_top);
			ll.setVisibility(LinearLayout.GONE);  // hide empty place
		}
		
		
		Button previousButton = (Button) layout.findViewById(R.id.previous_button);
		if(msgsSize>1){
			previousButton.setVisibility(Button.VISIBLE);
			if(msgsIndex>0){
				previousButton.setEnabled(true);
			} else {
				previousButton.setEnabled(false);
			}
			
			previousButton.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View v) {
					// Previous and next step from the popup's current index at click time, not
					// from the msgsIndex captured when this view was built; first and last jump to
					// the fixed ends, 0 and msgsSize-1.
					eventPopup.showPopup(eventPopup.getActualIndex()-1);
				}
			});
			
		} else {
			previousButton.setVisibility(Button.INVISIBLE);
			LinearLayout ll = (LinearLayout) layout.findViewById(R.id.buttons_top);
			ll.setVisibility(LinearLayout.GONE);  // hide empty place
		}
		
		Button nextButton = (Button) layout.findViewById(R.id.next_button);
		if(msgsSize>1){
			nextButton.setVisibility(Button.VISIBLE);
			if(msgsIndex+1<msgsSize){
				nextButton.setEnabled(true);
			} else {
				nextButton.setEnabled(false);
			}
			
			nextButton.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View v) {
					eventPopup.showPopup(eventPopup.getActualIndex()+1);
				}
			});
		} else {
			nextButton.setVisibility(Button.INVISIBLE);
		}
		
		
		
		Button lastButton = (Button) layout.findViewById(R.id.last_button);
		if(msgsSize>1){
			lastButton.setVisibility(Button.VISIBLE);
			if(msgsIndex+1<msgsSize){
				lastButton.setEnabled(true);
			} else {
				lastButton.setEnabled(false);
			}
			
			lastButton.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View v) {
					eventPopup.showPopup(msgsSize-1);
				}
			});
		} else {
			lastButton.setVisibility(Button.INVISIBLE);
		}
		
		
		
		return layout;
	}

}
