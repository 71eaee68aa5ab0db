/*
 * Shows a quick-reply screen for an incoming email. It accepts only the "new_message" action with
 * sender and contact-name extras, builds the view in newMessage and styles it from the global or
 * per-account preferences. Send asks GoogleAuthenticator for a mail token, then a background
 * thread sends the reply and finishes with RESULT_OK. Any failure resets the button to resend and
 * shows a toast. The sendingEmail flag, guarded by synchronizeLock, blocks a second send while one
 * is running, and mEditTextEmpty drives the discard prompt on Back.
 */
package com.zentedex.easynotifier;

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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.UUID;

public class EmailQuickReply extends QuickReply  {
	private static final String TAG = "EmailQuickReply";
	
	/**
	 * Static, so every instance shares it and the last refreshCounter call wins. It starts false
	 * until refreshCounter first runs.
	 */
	private static boolean mEditTextEmpty = false;

	private String mRecipient;
	private String mContactName;
	private UUID mUuid;
	private String mAccount;
	private String mMsgId;
	/**
	 * Volatile because the click handler reads it without the lock, while the UI and worker
	 * threads write it under synchronizeLock.
	 */
	private volatile boolean sendingEmail = false;
	private String synchronizeLock = new String();
    /**
     * The Handler is created as the activity is constructed, so it runs toasts on that thread even
     * when a worker thread posts them. msg.obj must be an Object[] with the text first.
     */
    private Handler mToastHandler = new Handler() {	    	
        @Override
        public void handleMessage(Message msg) {
    		if(msg!=null){
    			String msgText = (String)((Object[])msg.obj)[0];
    			Toast.makeText(mContext, msgText, Toast.LENGTH_LONG).show();
    		}
        }
    };
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");

		String action;
		Intent intent  = getIntent();
		action = intent.getAction();

		// Any other action finishes the screen at once, with no UI.
		if (action.equals("new_message")) {
			mRecipient = intent.getStringExtra("sender");
			mContactName = intent.getStringExtra("contact_name");
			mUuid = (UUID) intent.getSerializableExtra("uuid");
			mAccount = intent.getStringExtra("account");
			mMsgId = intent.getStringExtra("msgid");
			// Only sender and contact name are required; account, msgid and uuid may be null.
			if (mRecipient == null || mContactName == null) { // invalid message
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

		LayoutInflater inflater =
			(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.email_quick_reply, null, true);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			// When the per-account toggle is on, that account's preferences replace the global
			// ones for all lookups below.
			if(prefs.getBoolean("email_per_account_preferences", false)){
				prefs = EmailUtils.getPreferences(mContext, mAccount);
			}

			// Long.decode accepts the "0x" prefix; 0xDD444444 does not fit in a signed int, so it
			// is parsed as a long, and intValue keeps the low 32 bits as ARGB with alpha 0xDD.
			Long backgroundColor = Long.decode(prefs.getString("email_notification_toast_background", "0xDD444444"));

			// The cast needs the layout's background to be a GradientDrawable.
			GradientDrawable gd = (GradientDrawable) layout.getBackground();
			gd.setColor(backgroundColor.intValue());

			@SuppressWarnings("unused")
			Long textColor = Long.decode(prefs.getString("email_notification_toast_text_color", "0xFFFFFFFF"));

			String pref_notification_toast_font = prefs.getString("email_notification_toast_font", "medium");
			
			if(pref_notification_toast_font.equals("small")){}
			else if(pref_notification_toast_font.equals("medium")){}
			else if(pref_notification_toast_font.equals("large")){}
			
			// When the name and address differ, the title reads as "Name (address)"; otherwise it
			// is just the name.
			if (!mContactName.equals(mRecipient)) {
				setTitle(mContactName + " (" + mRecipient+")");
			} else {
				setTitle(mContactName);
			}

			final Button sendButton = (Button) layout.findViewById(R.id.quick_reply_send_button);
			final EditText messageTextEdit = (EditText) layout.findViewById(R.id.quick_reply_edit_text);

			// Starting with empty text disables Send and marks the box empty for the Back check.
			refreshCounter("", sendButton);
			
			messageTextEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				public void onFocusChange(View view, boolean focused) {
					if (focused) {
						// Forces the soft keyboard open when the box gains focus, which the
						// requestFocus call below triggers.
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});

			messageTextEdit.setFocusable(true);
			messageTextEdit.requestFocus();

			messageTextEdit.addTextChangedListener(new TextWatcher() {

				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				public void afterTextChanged(Editable s) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					refreshCounter(s, sendButton);
				}
			});

			sendButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					String messageText;

					
					if(messageTextEdit.getText()==null){
						messageText = "";
					}else{
						messageText =  messageTextEdit.getText().toString();
					}
					// Empty text, or a send still in progress, makes the click do nothing.
					if (!messageText.equals("") && sendingEmail == false) {
	
						synchronized (synchronizeLock) {
							sendingEmail = true;
							sendButton.setText(getString(R.string.sending_email_to, mContactName));
						}

						Message msg = mToastHandler.obtainMessage();
						msg.obj = new Object[]{getString(R.string.sending_email_to, mContactName)};
						mToastHandler.sendMessage(msg);
						
						// Cancels any pending reminder before the reply goes out.
						EmailRemindReceiver.cancelMSGReminder(mContext);
						
						final String s = messageText;
						
						GoogleAuthenticator gaMail = new GoogleAuthenticator(mAccount,
								GoogleAuthenticator.AUTH_TOKEN_TYPE_MAIL,
								new IAuthenticatorListener() {

									public void onAuthenticateFailed(String authTokenType, Intent intent, int serviceID) {
										Log.i(TAG, "sendReply onAuthenticateFailed() authTokenType="+authTokenType);
										synchronized (synchronizeLock) {
											sendingEmail = false;
											sendButton.setText(R.string.resend);
										}
										Toast.makeText(mContext, R.string.message_sent_failed, Toast.LENGTH_LONG).show();
									}

									public void onAuthenticateSuccess(final String authTokenType, final String authToken, Intent intent, int serviceID) {
										Log.i(TAG, "sendReply onAuthenticateSuccess() authTokenType="+authTokenType);
										Log.i(TAG, "Email MSG ID = "+mMsgId);
										// The network send runs off the UI thread; on success the
										// worker sets the result and finishes the activity.
										new Thread(){
											public void run() {
												try {
													EmailUtils.sendMessageReply(mAccount, authToken, mMsgId, s);
													Log.i(TAG, "e-mail sended");
													sendButton.setOnClickListener(null);
													
													Intent i = new Intent();
													i.putExtra("account", mAccount);
													i.putExtra("msgid", mMsgId);
													// The caller gets account, message id and uuid back
													// to identify the replied message.
													i.putExtra("uuid", mUuid);
													
													setResult(RESULT_OK, i);
													synchronized (synchronizeLock) {
														sendingEmail = false;
													}
													finish();
												} catch (Exception e) {
													synchronized (synchronizeLock) {
														sendingEmail = false;
														// The button text change is posted to the UI thread
														// because this runs on the worker.
														runOnUiThread(new Runnable() {
														    public void run() {
														    	sendButton.setText(R.string.resend);
														    }
														  });
													}
													
													Message msg = mToastHandler.obtainMessage();
													msg.obj = new Object[]{getString(R.string.message_sent_failed)};
													mToastHandler.sendMessage(msg);		
													
													Log.e(TAG, e.toString());
												}
											};
										}.start();
									}
								},mContext);

						try {
							// authenticate can throw at once; that path resets the same state as
							// onAuthenticateFailed.
							gaMail.authenticate();
						} catch (GoogleAuthenticatorException e) {
							synchronized (synchronizeLock) {
								sendingEmail = false;
								sendButton.setText(R.string.resend);
							}
							Message failedMsg = mToastHandler.obtainMessage();
							failedMsg.obj = new Object[]{getString(R.string.message_sent_failed)};
							mToastHandler.sendMessage(failedMsg);							
							Log.e(TAG, String.valueOf(e));
						}
				}	
				}
			});
			setContentView(layout);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Only the first Back press with text in the box asks for confirmation; with an empty box,
		// Back gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && !mEditTextEmpty) {

				AlertDialog dialog = new AlertDialog.Builder(mContext)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(mContext.getString(R.string.warning))
					.setMessage(mContext.getString(R.string.discard_message_confirm))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent i = new Intent();
							i.putExtra("uuid", mUuid);							
							// A discard returns only the uuid, with RESULT_CANCELED.
							setResult(RESULT_CANCELED, i);
							finish();
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
				// 7<<24 is 0x07000000, black with alpha 7 of 255, so the backdrop is almost fully
				// transparent.
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(7<<24));				
				handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}


	/**
	 * Tracks whether the text box is empty for the Back check, and enables Send only when there is
	 * text. Null arguments leave the state unchanged.
	 */
	public void refreshCounter(CharSequence s, Button sendButton) {
		if (s != null && sendButton != null ) {
			
			// does the EditText have any text in it?
			if (s.length() > 0) {
				mEditTextEmpty = false;
				sendButton.setEnabled(true);
			} else { 
				mEditTextEmpty = true;
				sendButton.setEnabled(false);
			}

		}
	}

}
