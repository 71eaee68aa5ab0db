/*
 * Shows a quick-reply window for one incoming SMS sender. onCreate checks the launching intent,
 * and newMessage builds the styled layout and wires the text watcher, the send button and the
 * focus handling. Each edit runs refreshCounter, which enables or disables the send button and
 * records in the shared static flag mEditTextEmpty whether any text is present. onKeyDown reads
 * that flag to decide whether Back must confirm a discard. A successful send cancels the pending
 * reminder and returns RESULT_OK, and a confirmed discard returns RESULT_CANCELED; both carry the
 * uuid extra from the launching intent.
 */
package com.zentedex.easynotifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

public class SMSQuickReply extends QuickReply
{
	private static final String TAG = "SMSQuickReply";
	
	private String mRecipient;
	private String mContactName;
	private UUID mUuid;
	/**
	 * Static, so one value is shared by every instance of this activity; it stays false until
	 * refreshCounter first runs.
	 */
	private static boolean mEditTextEmpty=false;
	
	/**
	 * Created while the activity is constructed on the main thread, so the toast shows on the main
	 * looper; msg.obj must be an Object[] whose first element is the contact name.
	 */
	private Handler mToastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg!=null) {
				Object[] args = (Object[])msg.obj;
				String contactName = (String)args[0];
				Toast.makeText(mContext, getString(R.string.sending_sms_to,contactName), Toast.LENGTH_LONG).show();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
		Intent intent = getIntent();
		// Only the "new_message" action is served; any other action closes the window at once.
		if (intent.getAction().equals("new_message")) {
			mRecipient = intent.getStringExtra("sender");
       	    mContactName = intent.getStringExtra("contact_name");
       	    mUuid = (UUID)intent.getSerializableExtra("uuid");
       	    // Both strings are needed for the title and for sending; mUuid may be null and is
       	    // passed back as it is.
       	    if (mRecipient==null || mContactName==null) {
       	    	finish();
       	    	return;
       	    }
       	    newMessage();
		} else {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
	}	
	
	private void newMessage() {
		Log.i(TAG, "newMessage()");
		LayoutInflater lInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = lInflater.inflate(R.layout.sms_quick_reply, null, true);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// background color
		String colorStr = prefs.getString("sms_notification_toast_background", "0xDD444444");
		// Long.decode accepts the "0x" prefix and values above Integer.MAX_VALUE, and intValue
		// keeps the low 32 bits as ARGB, so "0xFF000000" becomes 4278190080 and then -16777216.
		Long backgroundColor = Long.decode(colorStr);
      	// The cast needs the layout's root background to be a GradientDrawable, otherwise it
      	// throws ClassCastException.
      	GradientDrawable gd = (GradientDrawable)layout.getBackground();
		gd.setColor(backgroundColor.intValue());

		// text color
		colorStr = prefs.getString("sms_notification_toast_text_color", "0xFFFFFFFF");
		Long textColor = Long.decode(colorStr);

		// font size
		float font_size = 16;
		String pref_notification_toast_font = prefs.getString("sms_notification_toast_font", "medium");
        // An unrecognised value leaves the 16 dip default in place.
        if (pref_notification_toast_font.equals("small"))
        	font_size = 12;
        else
        if (pref_notification_toast_font.equals("medium"))
        	font_size = 16;
        else
        if (pref_notification_toast_font.equals("large"))
        	font_size = 20;
        
		// Title
        if (!mContactName.equals(mRecipient))
        	setTitle(mContactName+" ("+mRecipient+")");
        else
        	setTitle(mContactName);
        
		// Send button
		final Button sendButton = (Button)layout.findViewById(R.id.quick_reply_send_button);
		
		// text message EditText
		final EditText messageTextEdit = (EditText)layout.findViewById(R.id.quick_reply_edit_text);
		
		final TextView counterText = (TextView)layout.findViewById(R.id.quick_reply_counter);
		final TextView label = (TextView)layout.findViewById(R.id.quick_reply_label);
		
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font_size);
		label.setTextColor(textColor.intValue());
		label.setText(R.string.message_text);
		
		counterText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font_size);
		counterText.setTextColor(textColor.intValue());
		// Runs once before any typing, from the counter view's current text, so the send button
		// state and mEditTextEmpty are set before the first edit.
		refreshCounter(counterText.getText(), sendButton, counterText);

		// show the soft keyboard as soon as the text field gets the focus
		messageTextEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
	        public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        }
		});
		messageTextEdit.setFocusable(true);
		messageTextEdit.requestFocus();
		
		messageTextEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void afterTextChanged(Editable s) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every change, keeping the counter, the send button and mEditTextEmpty in
				// step with the text.
				refreshCounter(s, sendButton, counterText);
			}
		});
		
		sendButton.setOnClickListener( new OnClickListener() {
            public void onClick(View v) {
            	//
            	// Send SMS
            	//
            	String messageText = messageTextEdit.getText().toString();	            	
            	if (messageText==null)
            		messageText = "";
            	
            	// An empty field does nothing here; refreshCounter normally keeps the button
            	// disabled in that case.
            	if (!messageText.equals("")) {
                	// The toast is queued on the main looper, so it appears after this click
                	// handler returns rather than before the send.
                	Message msg = mToastHandler.obtainMessage();
                	msg.obj = new Object[] { mContactName };
                	mToastHandler.sendMessage(msg);
    
            		// remove reminder message if exists
                	SMSRemindReceiver.cancelMSGReminder(mContext);
                	
            		// send message
                	long threadID = SMSUtils.getThreadIDFromAddress(mContext,mRecipient);
					SMSSender ss = new SMSSender(mContext,mRecipient,messageText,threadID);
					boolean resOK = ss.send();
					// On failure only a toast is shown, and the window stays open with the typed
					// text for another try.
					if (resOK) {
						// Detaching the listener stops a second tap from sending the message again
						// while the activity finishes.
						sendButton.setOnClickListener(null);
						Intent resultIntent = new Intent();
						resultIntent.putExtra("uuid",mUuid);
						setResult(Activity.RESULT_OK, resultIntent);
						finish();
					} else
						Toast.makeText(mContext, R.string.message_sent_failed, Toast.LENGTH_LONG).show();
            	}			    		
            }
        });		
		
		setContentView(layout);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the first Back event is intercepted; key repeats and other keys go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Text in the field needs confirmation; an empty field lets Back close the activity in
			// the default way.
			if (!mEditTextEmpty) {
				AlertDialog dialog = new AlertDialog.Builder(mContext)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(mContext.getString(R.string.warning))
					.setMessage(mContext.getString(R.string.discard_message_confirm))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							Intent resultIntent = new Intent();
							resultIntent.putExtra("uuid",mUuid);
							setResult(Activity.RESULT_CANCELED,resultIntent);
							finish();
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x07000000)); 
				// Returning true consumes the press, so the activity stays open while the dialog
				// is shown.
				result = true;
			} else
				result = super.onKeyDown(keyCode, event);
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}	
	
    	
	/**
	 * Any null argument makes this a no-op. calculateLength gives the number of message parts at
	 * index 0 and the code units left in the last part at index 2, shown as "left / parts"; for
	 * "hi" in the 7-bit alphabet that is 158 of 160, so the counter reads "158 / 1".
	 */
	public void refreshCounter(CharSequence s, Button sendButton, TextView counterText)
	{
		if ((s!=null) && (sendButton!=null) && (counterText!=null)) { 
			if (s.length()>0) {
				mEditTextEmpty=false;
				sendButton.setEnabled(true);
			} else {
				mEditTextEmpty=true;
				sendButton.setEnabled(false);
			}
			
			int[] calculation = SmsMessage.calculateLength(s, false);
			int msgCounter = calculation[0];
			int msgRemains = calculation[2];
			
			counterText.setText(msgRemains+" / "+msgCounter);
		}
	}

}
