/*
 * Builds one message page of the event popup from an incoming SMS or MMS intent, and handles the
 * actions a user picks on that page. The constructor copies sender, contact name, body and type
 * out of the intent and stamps the receive time. getView later inflates a layout and styles it
 * from shared preferences. It also wires buttons that call back into the IEventPopup to page,
 * dismiss or run an action. The privacy-mode preference decides both the text shown and the
 * actions the actions dialog offers. The action methods use the context field, which getView
 * replaces with the popup activity, so getView must run before any action.
 */
package com.zentedex.easynotifier;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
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

import java.util.ArrayList;

//ALL MESSAGES ARE STORED INTO DIFFERENT TOSTS
//AND THEN FORWARDED TO EVENTPOPUP
@SuppressWarnings("deprecation")
public class SMSPopupMessage extends PopupMessage {
	private static final String TAG = "SMSPopupMessage";

	/**
	 * Stays null when the intent is null or lacks a "sender" extra, and so do the other message
	 * fields.
	 */
	protected Integer msgType;
	protected String msgSender;
	protected String msgContactName;
	protected String msgBody;
	
	/**
	 * Pixel bounds for the contact photo in getView; with adjustViewBounds the image keeps its
	 * aspect ratio inside them.
	 */
	protected final static int MAX_WIDTH=100;
	protected final static int MAX_HEIGHT=100;
	
	public SMSPopupMessage(Intent intent, Context context) {
		super(context);
		popupType=TYPE_SMS_MMS;
		
		// Without a "sender" extra nothing is read and msgReceiveDate is not set here.
		if (intent != null && intent.hasExtra("sender")) {

			// When "msgtype" is missing the value is MMS_MSG_TYPE. getView treats any value other
			// than SMS_MSG_TYPE as MMS.
			this.msgType = intent.getIntExtra("msgtype", SMSReceiverService.MMS_MSG_TYPE); //HERE MMS IS DEFAULT, ALTHOUGH SHOULD BE NEVER USED
			this.msgSender = intent.getStringExtra("sender");
			this.msgContactName = intent.getStringExtra("contactname");
			this.msgBody = intent.getStringExtra("body");
			
			// The receive time is the moment this object is built, not a value from the intent;
			// readAction and deleteAction pass it to SMSUtils.getMessageID to find the stored
			// message.
			this.msgReceiveDate = System.currentTimeMillis();
		}
	}
	
	public Integer getMsgType() {
		return msgType;
	}

	public String getMsgSender() {
		return msgSender;
	}
	
	public String getMsgContactName() {
		return msgContactName;
	}

	public String getMsgBody() {
		return msgBody;
	}


	// CALLED WHEN STH CHANGES, FIRST MESSAGE ADDED, NEW MESSAGE ADDED, PREVIOUS...
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int msgsIndex, final int msgsSize, final IEventPopup eventPopup) {
		
		// Replaces the constructor's context with the popup activity, which the dialogs built
		// below and the action methods then use.
		this.context = eventPopup.getActivity();
		
		LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.sms_preview_interactive, null, true);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		//SET BACKGROUND
		Long backgroundColor = Long.decode(prefs.getString("sms_notification_toast_background", "0xDD444444"));
		// Long.decode is used because an ARGB value such as 0xDD444444 exceeds Integer.MAX_VALUE;
		// intValue keeps the low 32 bits, so the alpha byte survives as the sign bits. The
		// layout's root background must be a GradientDrawable for this cast.
		GradientDrawable gd = (GradientDrawable) layout.getBackground();
		gd.setColor(backgroundColor.intValue());
		
		//SET FONT SIZE
		String pref_notification_toast_font = prefs.getString("sms_notification_toast_font", "medium");
		// Any value other than the three known names falls back to 16, the same size as medium.
		float font_size = 16; //MEDIUM
		if (pref_notification_toast_font.equals("small")) {
			font_size = 12;
		} else if (pref_notification_toast_font.equals("medium")) {
			font_size = 16;
		} else if (pref_notification_toast_font.equals("large")) {
			font_size = 20;
		}
		
		//GET TEXT COLOR
		Long textColor = Long.decode(prefs.getString("sms_notification_toast_text_color", "0xFFFFFFFF"));
		
		
		//GET RECEIVED DATE
		String formattedReceiveDate = DateUtils.formatDateTime(context, msgReceiveDate,
				DateUtils.FORMAT_NUMERIC_DATE
				| DateUtils.FORMAT_SHOW_DATE
				
				)
				+ " "
				+ DateUtils
						.formatDateTime(context,
								msgReceiveDate,
								DateUtils.FORMAT_SHOW_TIME);
		
		
		//SET TOP VALUES (TYPE AND TIME)
		StringBuffer sb = new StringBuffer();
		// Only SMS_MSG_TYPE is labelled SMS; the top text is the type, a blank line, then the date
		// and time.
		if(this.msgType==SMSReceiverService.SMS_MSG_TYPE)sb.append("SMS"); else sb.append("MMS");
		sb.append("\n\n");
		sb.append(formattedReceiveDate);
		
		String topTV_text=sb.toString();
		TextView topTV = (TextView) layout.findViewById(R.id.tv_top);
		topTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		topTV.setText(topTV_text);
		
		//SET MSG CONTENT
		final String pref_privacy_mode = prefs.getString("sms_privacy_mode", "show_all");
		final SpannableString bodyFormatted;
		String senderAddress=null;
		// In show_all the bold span runs from 0 to the name's length, so for a name "Ann" only
		// indexes 0 to 2 are bold and the body stays plain. show_only_name shows a localized line
		// with the name only. Any other mode shows a generic notice and leaves senderAddress null
		// for the photo lookup.
		if(pref_privacy_mode.equals("show_all")) {
			bodyFormatted = new SpannableString(msgContactName+":\n\n"+msgBody);
			bodyFormatted.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, msgContactName.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			senderAddress=this.msgSender;
		}
		else if(pref_privacy_mode.equals("show_only_name")) {
			bodyFormatted = new SpannableString(context.getString(R.string.new_message_from, msgContactName));
			senderAddress=this.msgSender;
		}else {
			bodyFormatted = new SpannableString(context.getString(R.string.new_message));
		}
		
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font_size);
		text.setTextColor(textColor.intValue());
		text.setText(bodyFormatted);
		
		//SET MSG PHOTO - IF IT IS ALLOWED AND CONTACT PHOTO IS AVAILABLE
		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setAdjustViewBounds(true);
		image.setMaxHeight(MAX_HEIGHT);
		image.setMaxWidth(MAX_WIDTH);
		// The photo is looked up only when this preference is on; when it is off, or the lookup
		// returns null, the default SMS icon is shown.
		boolean pref_show_photo = prefs.getBoolean("sms_notification_toast_photo", true);
		Log.i(TAG, "sms_notification_toast_photo="+pref_show_photo);
		
		Bitmap contactPhoto=null;
		
		if(pref_show_photo) {
			contactPhoto=SMSUtils.getContactPhoto(context, senderAddress);
		}
		
		if(contactPhoto!=null) {
			 image.setImageBitmap(contactPhoto);
		}else {
			image.setImageResource(R.drawable.sms);
		}
				
		//SET MSGS IN STANDBY VALUES (IF MORE THAN 1)
		String textCounter=(msgsIndex+1)+"/"+msgsSize;
		// msgsIndex is zero-based, so index 0 of 3 reads 1/3. With one message the counter is
		// INVISIBLE, so it still takes up its space.
		TextView textCount = (TextView) layout.findViewById(R.id.counter);
		if(msgsSize>1) {
			textCount.setVisibility(View.VISIBLE);
			textCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			textCount.setTextColor(textColor.intValue());
			textCount.setText(textCounter);
		}
		else {
			textCount.setVisibility(View.INVISIBLE);
		}
		
		//ACTIONS_BUTTON ACTION
		Button actionsButton = (Button) layout.findViewById(R.id.actions_button);
		
		actionsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Both lists are filled in step, so dialog position which maps to the same
				// position in actionsList; adding to one without the other would fire the wrong
				// action. For an SMS in show_all the menu is delete, call, inbox, mark as read,
				// open, quick reply. For an MMS in show_only_name it is call, inbox, open. In any
				// other mode only inbox and open remain.
				final ArrayList<String> actionsList=new ArrayList<String>();
				ArrayList<String> actionsDescList=new ArrayList<String>();
				
				//ACTIONS WHEN MODE IS 'SHOW ALL'
				if(msgType==SMSReceiverService.SMS_MSG_TYPE && pref_privacy_mode.equals("show_all")) {
					actionsList.add(ACTION_DELETE);
					actionsDescList.add(context.getString(R.string.delete));
				}		
					
				//ACTIONS WHEN PRIVACY MODE IS GREATER THAN 'DO NOT SHOW MESSAGE'
				if(pref_privacy_mode.equals("show_all") || pref_privacy_mode.equals("show_only_name")) {
					actionsList.add(ACTION_CALL);
					actionsDescList.add(context.getString(R.string.call));
				}
									
				//TO OPEN INBOX
				actionsList.add(ACTION_INBOX);
				actionsDescList.add(context.getString(R.string.inbox));
								
				//ACTIONS WHEN MODE IS 'SHOW ALL'
				if (msgType == SMSReceiverService.SMS_MSG_TYPE && pref_privacy_mode.equals("show_all")) {
					actionsList.add(ACTION_READ);
					actionsDescList.add(context.getString(R.string.mark_as_read));
				}

				//TO OPEN A MESSAGE ACTIVITY FROM WHICH YOU CAN SEE CONVERSATION
				actionsList.add(ACTION_OPEN);
				actionsDescList.add(context.getString(R.string.open));
					
				//ACTIONS WHEN MODE IS 'SHOW ALL'
				if (msgType == SMSReceiverService.SMS_MSG_TYPE && pref_privacy_mode.equals("show_all")) {
					actionsList.add(ACTION_REPLY);
					actionsDescList.add(context.getString(R.string.quick_reply));
				}
				
				
				//show dialog with actions, fire related method
				AlertDialog dialog =
						new AlertDialog.Builder(context)
							.setTitle(R.string.select_action)
					.setItems(actionsDescList.toArray(new String[actionsDescList.size()]),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											
											// Passes the action constant at the tapped index to
											// the inherited performAction.
											SMSPopupMessage.this.performAction(actionsList.get(which), eventPopup);
										}
									}).show(); 
				// 7 << 24 is ARGB 0x07000000, black with alpha 7 of 255, so the dialog window
				// background is almost fully transparent.
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(7 << 24));
			}

		});
		
		
		
		Button dismissButton = (Button) layout.findViewById(R.id.dismiss_button);
		dismissButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// Removes only this message, identified by the uuid field inherited from
						// PopupMessage.
						eventPopup.removeMsgFromArray(uuid);
					}

				});
		
		
		Button firstButton = (Button) layout.findViewById(R.id.first_button);
		// First and previous are disabled on index 0; when there is only one message, both else
		// branches hide the whole buttons_top row.
		if(msgsSize>1) {
			firstButton.setVisibility(View.VISIBLE);
			if(msgsIndex > 0) firstButton.setEnabled(true); else firstButton.setEnabled(false);
			firstButton
				.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
						
						eventPopup.showPopup(0);
					}
	
				});
		}else {
			firstButton.setVisibility(View.INVISIBLE);
			LinearLayout ll=(LinearLayout)layout.findViewById(R.id.buttons_top);
			ll.setVisibility(View.GONE);
		}
		
		Button previousButton = (Button) layout.findViewById(R.id.previous_button);
		if(msgsSize>1) {
			previousButton.setVisibility(View.VISIBLE);
			if(msgsIndex > 0) previousButton.setEnabled(true); else previousButton.setEnabled(false);
				previousButton.setOnClickListener(new OnClickListener() {
		
						@Override
						public void onClick(View v) {
							
							// Uses the popup's current index at click time rather than the
							// msgsIndex captured when this view was built.
							eventPopup.showPopup(eventPopup.getActualIndex()-1);
						}
		
				});
		}else {
			previousButton.setVisibility(View.INVISIBLE);
			LinearLayout ll=(LinearLayout)layout.findViewById(R.id.buttons_top);
			ll.setVisibility(View.GONE);
		}
		
		Button nextButton = (Button) layout.findViewById(R.id.next_button);
		if(msgsSize>1){
			nextButton.setVisibility(View.VISIBLE);
			// Next and last are disabled on the final index, for example index 2 when msgsSize is
			// 3.
			if(msgsIndex + 1 < msgsSize) nextButton.setEnabled(true); else nextButton.setEnabled(false);
				nextButton.setOnClickListener(new OnClickListener() {
		
						@Override
						public void onClick(View v) {
							
							eventPopup.showPopup(eventPopup.getActualIndex()+1);
						}
		
				});
		}else {
			nextButton.setVisibility(View.INVISIBLE);
		}
		
		Button lastButton = (Button) layout.findViewById(R.id.last_button);
		if(msgsSize>1) {
			lastButton.setVisibility(View.VISIBLE);
			if(msgsIndex + 1 < msgsSize) lastButton.setEnabled(true); else lastButton.setEnabled(false);
			lastButton
				.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
						
						// msgsSize is captured at build time, so this jumps to the index that was
						// last when the view was made.
						eventPopup.showPopup(msgsSize-1);
					}
	
				});
		}else {
			lastButton.setVisibility(View.INVISIBLE);
		}
		
		//PHOTO ONCLICK
		//IN THIS CASE ONLY IF PRIVACY MODE IS 'SHOW_ALL' OR 'SHOW_ONLY_NAME'
		if (pref_privacy_mode.equals("show_all") || pref_privacy_mode.equals("show_only_name"))image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {		
							callAction(eventPopup);
					}
		});
		
		return layout;
	}
	
	//ACTION METHODS
	@Override
	protected void inboxAction(IEventPopup eventPopup) {
		// Opens the messaging inbox, then closes the popup through finishPopup(null).
		Intent messagingActivity = SMSUtils.getSMSInboxIntent();
		context.startActivity(messagingActivity);
		
		eventPopup.finishPopup(null);
	}
	
	@Override
	protected void openAction(IEventPopup eventPopup) {
		// The thread is found from the sender address, so the conversation opened is the one with
		// this sender.
		long threadID = SMSUtils.getThreadIDFromAddress(context, msgSender);
		Intent messagingActivity = SMSUtils.getSMSToIntent(threadID);
		context.startActivity(messagingActivity);
		
		eventPopup.finishPopup(null);
	}
	
	@Override
	protected void replyAction(IEventPopup eventPopup) {
		//CANCEL THE REMINDER ALARM WHICH MAY BE CONNECTED TO THIS MESSAGE
		SMSRemindReceiver.cancelMSGReminder(context);
		
		// Unlike read and delete, the message is not removed here. The uuid travels with the reply
		// intent, and the result comes back to the popup activity.
		Intent i = new Intent().setClass(context,
				SMSQuickReply.class);
		i.setAction("new_message");
		i.putExtra("sender", msgSender);
		i.putExtra("contact_name", msgContactName);
		i.putExtra("uuid", getUuid());
		// Started from the popup activity, because startActivityForResult belongs to Activity and
		// the result is delivered there under SMS_QUICK_REPLY.
		eventPopup.getActivity().startActivityForResult(i, IEventPopup.SMS_QUICK_REPLY);
	}
	
	@Override
	protected void readAction(IEventPopup eventPopup) {
		//CANCEL THE REMINDER ALARM WHICH MAY BE CONNECTED TO THIS MESSAGE
		SMSRemindReceiver.cancelMSGReminder(context);
		
		// The stored message is found by thread, receive time, body and inbox type. The popup
		// entry is removed only after it has been marked read.
		long threadID = SMSUtils.getThreadIDFromAddress(context, msgSender);
		long messageID = SMSUtils.getMessageID(context, threadID,
				msgReceiveDate, msgBody,
				SMSSender.MSG_TYPE_INBOX);
		//THERE IS NOT POSSIBILITY TO GET MESSAGE ID FROM NOTIFICATION INTENT SO WE RELY ON TRHEAD ID AND SENT MESSAGE DATE 
		
		Log.i(TAG, "MSG ID = "+messageID);
		// The menu offers this action only for SMS in show_all mode, so the SMS type passed here
		// matches.
		SMSUtils.setMessageRead(context, messageID, SMSReceiverService.SMS_MSG_TYPE);
		eventPopup.removeMsgFromArray(uuid);
	}
	
	@Override
	protected void deleteAction(final IEventPopup eventPopup) {
		
		//after click, dialog is closed, message is deleted
		AlertDialog dialog =
			new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(context.getString(R.string.warning))
				.setMessage(
						context.getString(
								R.string.delete_message_confirm))
				.setPositiveButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								
								// These steps run only on the positive button; cancel has a null
								// listener and just closes the dialog, which leaves both the
								// message and the reminder in place.
								dialog.dismiss();
								
								//CANCEL THE REMINDER ALARM WHICH MAY BE CONNECTED TO THIS MESSAGE
								SMSRemindReceiver.cancelMSGReminder(context);
								
								long threadID = SMSUtils.getThreadIDFromAddress(context, msgSender);
								long messageID = SMSUtils.getMessageID(context, threadID,
										msgReceiveDate, msgBody,
										SMSSender.MSG_TYPE_INBOX);
											
								Log.i(TAG, "MSG ID = "+messageID);
								// The popup entry is removed after the delete call, in the same
								// order as in readAction.
								SMSUtils.deleteMessage(context, messageID, SMSReceiverService.SMS_MSG_TYPE);
								eventPopup.removeMsgFromArray(uuid);
							}
						})
				.setNegativeButton(
						android.R.string.cancel,
						null).show();
		// Uses the same nearly transparent window background as the actions dialog.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(7 << 24));
	}
	
	@Override
	protected void callAction(final IEventPopup eventPopup) {
		
		//PREPARE MESSAGE FOR ALERT
		String alertMsg;
		// When the name and the number are the same string, the prompt names the number once;
		// otherwise it shows both.
		if(msgContactName.equals(msgSender)) {
			alertMsg=context.getString(R.string.outgoing_call_msg_1, msgSender);
		}
		else {
			alertMsg=context.getString(R.string.outgoing_call_msg_2, msgContactName, msgSender);
		}
		AlertDialog dialog = new AlertDialog.Builder(context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(
				context.getString(R.string.outgoing_call))
		.setMessage(alertMsg)
		.setPositiveButton(
						R.string.call,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								// ACTION_CALL places the call without showing the dialer, which is
								// why a confirmation dialog comes first. The popup is finished
								// only after the call activity is started.
								Intent callIntent = new Intent(
										Intent.ACTION_CALL);
								callIntent.setData(Uri.parse("tel:"+msgSender));
								context.startActivity(callIntent);
								eventPopup.finishPopup(null);
							}
						})
				.setNegativeButton(
						android.R.string.cancel,
						null).show();
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(7 << 24));
	}
}
