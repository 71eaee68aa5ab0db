/*
 * Builds the interactive popup card for one incoming e-mail and carries out the actions chosen
 * from it. The constructor copies the message fields from an Intent's extras, and getView later
 * turns them into a view styled by shared preferences and honouring a privacy mode. Button
 * listeners in that view report back to the hosting IEventPopup: navigation asks it to show
 * another index, dismiss removes this message by uuid, and the actions dialog routes the picked
 * entry to performAction. That call then lands in the protected *Action methods. The read and
 * delete actions get a mail auth token first and call the server on a background thread.
 */
package com.zentedex.easynotifier;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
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

public class EmailPopupMessage extends PopupMessage {
	
	private static final String TAG = "EmailPopupMessage";
	/**
	 * Maximum bounds for the contact photo; ImageView's setMaxWidth and setMaxHeight take these as
	 * pixels, not dp.
	 */
	protected static final int MAX_WIDTH = 72;
    protected static final int MAX_HEIGHT = 72;
    
    /**
     * Filled from the intent extras of the same names in the constructor; msgSnippet is not among
     * them.
     */
    protected String msgAccount;
    protected String msgId;
    protected String msgSender;
    protected String msgContactName;
    protected String msgBody;
    protected String msgSnippet;
    protected String msgSubject;
    protected String msgTagLabel;

	public EmailPopupMessage(Intent intent, Context context) {

		super(context);
		popupType = TYPE_GMAIL;
		
		// The "sender" extra gates all the copying, so an intent without it leaves every message
		// field null and the receive date unset here.
		if ((intent != null) && (intent.hasExtra("sender"))) {
			msgAccount = intent.getStringExtra("account");
			msgId = intent.getStringExtra("id");
			msgSender = intent.getStringExtra("sender");
			msgContactName = intent.getStringExtra("contactname");
			msgBody = intent.getStringExtra("body");
			msgSubject = intent.getStringExtra("subject");
			msgReceiveDate = intent.getLongExtra("receivedate", 0);
			msgTagLabel = intent.getStringExtra("taglabel");
		}
		
	}
	
	public String getMsgAccount() {
		return msgAccount;
	}
	
	public String getMsgId() {
		return msgId;
	}
	
	public String getMsgSender() {
		return msgSender;
	}
	
	public String getMsgContactName() {
		return msgContactName;
	}
	
	public String getMsgSubject() {
		return msgSubject;
	}

	public String getMsgBody() {
		return msgBody;
	}
	
	public String getMsgSnippet() {
		return msgSnippet;
	}
	
	public String getMsgTagLabel() {
		return msgTagLabel;
	}
	
	public void setMsgTagLabel(String tagLabel) {
		msgTagLabel = tagLabel;
	}

	public View getView(final int msgsIndex, final int msgsSize, final IEventPopup eventPopup) {
		
		// The hosting activity replaces the stored context, so the inflater, preferences, strings
		// and later actions all use the activity.
		context = eventPopup.getActivity();
		
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.email_preview_interactive, null, true);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The privacy mode is read from the default preferences before any per-account switch
        // below, so it is never per-account.
        final String pref_privacy_mode = prefs.getString("sms_privacy_mode", "show_all");
        boolean per_account_preferences = prefs.getBoolean("email_per_account_preferences", false);
        
        if (per_account_preferences) {
        	// From here on, colours, font, preview length and photo settings come from the
        	// account's own preferences when that option is on.
        	prefs = EmailUtils.getPreferences(context, msgAccount);
        }
        
        // Long.decode is used because ARGB values such as 0xDD444444 exceed Integer.MAX_VALUE and
        // Integer.decode would throw; intValue then keeps the low 32 bits as the colour int.
        Long backgroundColor = Long.decode(prefs.getString("email_notification_toast_background", "0xDD444444"));
        GradientDrawable gd = (GradientDrawable) layout.getBackground();
        gd.setColor(backgroundColor.intValue());
        
        String pref_notification_toast_font = prefs.getString("email_notification_toast_font", "medium");
        // Small maps to 12, medium to 16, large to 20; any other stored value keeps the 16 dp
        // default.
        float font_size = 16;
        
        if (pref_notification_toast_font.equals("small")) {
        	font_size = 12;
        } else if (pref_notification_toast_font.equals("medium")) {
        	font_size = 16;
        } else if (pref_notification_toast_font.equals("large")) {
        	font_size = 20;
        }
        
        Long textColor = Long.decode(prefs.getString("email_notification_toast_text_color", "0xFFFFFFFF"));
        int pref_notification_toast_length = 0;
        
        try {
        	// An unparsable stored length leaves the preview length at 0, which cuts the body to
        	// nothing but the ellipsis.
        	pref_notification_toast_length = new Integer(prefs.getString("email_notification_toast_length", "99999"));
        } catch (NumberFormatException e) {
        	
        }
        
        String firstLine = context.getString(R.string.from) + ": " + msgContactName + "\n";
        String secondLine = context.getString(R.string.subject) + ": " + msgSubject + "\n\n";
        String thirdLine = msgBody;
        
        int previewBodyLength = pref_notification_toast_length;
        Log.i(TAG, "previewBodyLength = " +previewBodyLength);
        Log.i(TAG, "msgBody.length() = " +(msgBody != null ? msgBody.length() : 0));
        
        String cuttedMessageBody = "";
        if (thirdLine != null) {
        	try {
        		// The substring throws when the length exceeds the body, so a short body is shown
        		// whole without "...". Example: a 10-character body with length 5 shows five
        		// characters plus "...". With length 99999 it shows the full body. A body exactly
        		// as long as the limit still gets "...".
        		cuttedMessageBody = thirdLine.substring(0, (previewBodyLength));
        		cuttedMessageBody += "...";
        	} catch (IndexOutOfBoundsException e) {
        		Log.i(TAG, "IndexOutOfBoundsException");
        		cuttedMessageBody = thirdLine;
        	}
        }
        
        Log.i(TAG, "message body after cut: " + cuttedMessageBody);
        String senderAddress = null;
        SpannableString toastText;
        if (pref_privacy_mode.equals("show_all")) {
        	// Html.fromHtml turns the body's markup into styled text, but joining it into a String
        	// keeps only its plain text.
        	String text = 	firstLine + secondLine + Html.fromHtml(cuttedMessageBody, null, null);
        	toastText = new SpannableString(text);
        	Log.i(TAG, "toastText = " +toastText);
        	// Bolds the "From" label plus its colon, e.g. a 4-letter label gives span 0 to 5.
        	toastText.setSpan(new StyleSpan(Typeface.BOLD), 0, context.getString(R.string.from).length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	// Starts right after the first line and bolds the subject label, colon and following
        	// space: a 7-letter label spans 9 characters.
        	toastText.setSpan(new StyleSpan(Typeface.BOLD), firstLine.length(), firstLine.length() + 1 + context.getString(R.string.subject).length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	senderAddress = msgSender;
        } else if (pref_privacy_mode.equals("show_only_name")) {
        	// Name-only mode shows a template with the contact name and keeps the sender for the
        	// photo lookup; any other mode shows a generic notice and leaves senderAddress null.
        	toastText = new SpannableString(context.getString(R.string.new_email_from, msgContactName));
        	senderAddress = msgSender;
        } else {
        	toastText = new SpannableString(context.getString(R.string.new_email));
        }
        
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font_size);
        text.setTextColor(textColor.intValue());
        text.setText(toastText);
        
        ImageView image = (ImageView) layout.findViewById(R.id.image);
        image.setAdjustViewBounds(true);
        image.setMaxHeight(MAX_HEIGHT);
        image.setMaxWidth(MAX_WIDTH);
        
        boolean pref_show_photo = prefs.getBoolean("email_notification_toast_photo", true);
        Log.i(TAG, "email_notification_toast_photo=" + pref_show_photo);
        
        Bitmap contactPhoto = null;
		
        if (pref_show_photo) {
        	contactPhoto = EmailUtils.getContactPhoto(context, senderAddress);
        }
        
        // Falls back to the built-in e-mail icon when photos are off or no contact photo was
        // found.
        if (contactPhoto != null) {
        	image.setImageBitmap(contactPhoto);
        } else {
        	image.setImageResource(R.drawable.email);
        }
        
        /* Top part */
        String formattedReceiveDate = DateUtils.formatDateTime(context, msgReceiveDate, DateUtils.FORMAT_SHOW_DATE
				| DateUtils.FORMAT_NUMERIC_DATE) + " " + DateUtils.formatDateTime(context, msgReceiveDate, DateUtils.FORMAT_SHOW_TIME);
        // The header shows a fixed label, the account, and the receive date followed by the time,
        // each formatted for the device locale.
        String topTV_text = "E-mail\n" + msgAccount + "\n" + formattedReceiveDate;
        TextView topTV = (TextView) layout.findViewById(R.id.tv_top);
        topTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        topTV.setTextColor(textColor.intValue());
        topTV.setText(topTV_text);
        
        // One-based position: index 0 of 3 messages reads "1/3"; the counter is hidden when there
        // is only one message.
        String textCounter = (msgsIndex+1) + "/" + msgsSize;
        TextView textCount = (TextView) layout.findViewById(R.id.counter);
        
        if (msgsSize > 1) {
        	textCount.setVisibility(View.VISIBLE);
        	textCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            textCount.setTextColor(textColor.intValue());
            textCount.setText(textCounter);
        } else {
        	textCount.setVisibility(View.GONE);
        }
        
        /* Actions button */
           	    
        Button actionsButton = (Button) layout.findViewById(R.id.actions_button);
        actionsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	// The two lists run in parallel, so the dialog item at position which maps to the
            	// action at the same index in actionsList. In show_all mode the order is delete,
            	// inbox, read, open, reply; in other modes only inbox is offered.
            	final ArrayList<String> actionsList = new ArrayList<String>();
            	final ArrayList<String> actionsDescList = new ArrayList<String>();
            	
        		if (pref_privacy_mode.equals("show_all")) {
        			actionsList.add(ACTION_DELETE);
        			actionsDescList.add(context.getString(R.string.delete));
        		}
        		
        		actionsList.add(ACTION_INBOX);
        		actionsDescList.add(context.getString(R.string.inbox));
        		
        		if (pref_privacy_mode.equals("show_all")) {
                	actionsList.add(ACTION_READ);
                	actionsDescList.add(context.getString(R.string.mark_as_read));
                	actionsList.add(ACTION_OPEN);
                	actionsDescList.add(context.getString(R.string.open));
                }
        		
        		if (pref_privacy_mode.equals("show_all")) {
        			actionsList.add(ACTION_REPLY);
        			actionsDescList.add(context.getString(R.string.quick_reply));
        		}

        		AlertDialog dialog = new AlertDialog.Builder(eventPopup.getActivity())
        		.setTitle(R.string.select_action)
        		.setItems(actionsDescList.toArray(new String[actionsDescList.size()]), new DialogInterface.OnClickListener() {
        			
        			public void onClick(DialogInterface dialog, int which) {
        				performAction(actionsList.get(which), eventPopup);
        			}
        		}).show();
        		
        		// Sets the dialog window background to a nearly transparent colour drawable.
        		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x07000000));
        	}
        });
        
        
        /* Close button */
        
        Button dismissButton = (Button) layout.findViewById(R.id.dismiss_button);
        
        dismissButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
    			
    			// Removes this message from the host's list by its uuid rather than its index, so
    			// it does not rely on the current position.
    			eventPopup.removeMsgFromArray(uuid);
    			
            }
        });
        
        /* 4 navigation buttons */
        
        Button firstButton =  (Button) layout.findViewById(R.id.first_button);
        
        if (msgsSize > 1) {
        	firstButton.setVisibility(View.VISIBLE);
        	
        	// First and previous are disabled on the first message; next and last are disabled on
        	// the final one.
        	if (msgsIndex > 0) {
        		firstButton.setEnabled(true);
        	} else {
        		firstButton.setEnabled(false);
        	}
        	
            firstButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	
        			// Jumps to index 0 regardless of which message is showing.
        			eventPopup.showPopup(0);
                }
            });
        } else {
        	firstButton.setVisibility(View.INVISIBLE);
        	// With a single message the whole top button row is hidden; only the first and
        	// previous branches hide it, while next and last just go invisible.
        	LinearLayout ll = (LinearLayout) layout.findViewById(R.id.buttons_top);
        	ll.setVisibility(View.GONE);
        }
        
        Button previousButton =  (Button) layout.findViewById(R.id.previous_button);
        
        if (msgsSize > 1) {
        	previousButton.setVisibility(View.VISIBLE);
        	
        	if (msgsIndex > 0) {
        		previousButton.setEnabled(true);
        	} else {
        		previousButton.setEnabled(false);
        	}
        	
        	previousButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	
        			// Uses the host's current index at click time rather than the msgsIndex this
        			// view was built with.
        			eventPopup.showPopup(eventPopup.getActualIndex() - 1);
                }
            });
        } else {
        	previousButton.setVisibility(View.INVISIBLE);
        	LinearLayout ll = (LinearLayout) layout.findViewById(R.id.buttons_top);
        	ll.setVisibility(View.GONE);
        }
        
        Button nextButton =  (Button) layout.findViewById(R.id.next_button);
        
        if (msgsSize > 1) {
        	nextButton.setVisibility(View.VISIBLE);
        	
        	if ((msgsIndex + 1) < msgsSize) {
        		nextButton.setEnabled(true);
        	} else {
        		nextButton.setEnabled(false);
        	}
        	
        	nextButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	
        			eventPopup.showPopup(eventPopup.getActualIndex() + 1);
                }
            });
        } else {
        	nextButton.setVisibility(View.INVISIBLE);
        }
        
        Button lastButton =  (Button) layout.findViewById(R.id.last_button);
        
        if (msgsSize > 1) {
        	lastButton.setVisibility(View.VISIBLE);
        	
        	if ((msgsIndex + 1) < msgsSize) {
        		lastButton.setEnabled(true);
        	} else {
        		lastButton.setEnabled(false);
        	}
        	
        	lastButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	
        			// msgsSize is captured when the view is built, so this targets the last index
        			// as known at that moment.
        			eventPopup.showPopup(msgsSize - 1);
                }
            });
        } else {
        	lastButton.setVisibility(View.INVISIBLE);
        }
        
        return layout;
    }
	
	protected void inboxAction(IEventPopup eventPopup) {
		// Opens the account's inbox and closes the popup; the message is not marked or removed
		// here.
		Intent messagingActivity = GmailMessage.getEmailInboxIntent(msgAccount);
    	context.startActivity(messagingActivity);
        
        eventPopup.finishPopup(null);
	}
	
	protected void openAction(IEventPopup eventPopup) {
		// Opens this specific message by account and id, then closes the popup.
		Intent messagingActivity = GmailMessage.getEmailToIntent(msgAccount, msgId);
        context.startActivity(messagingActivity);
        
        eventPopup.finishPopup(null);
	}
	
	protected void replyAction(IEventPopup eventPopup) {
		// Any pending reminder is cancelled before the reply screen opens.
		EmailRemindReceiver.cancelMSGReminder(context);
		
		Log.i(TAG, "MSG ID = " +msgId);
		
		Intent i = new Intent().setClass(context, EmailQuickReply.class);
        
		i.setAction("new_message");
		i.putExtra("sender", msgSender);
		i.putExtra("contact_name", msgContactName);
		i.putExtra("msgid", msgId);
		i.putExtra("account", msgAccount);
		// The uuid travels with the request so the returned result can be matched to this message.
		i.putExtra("uuid", getUuid());
		// Started for a result from the popup activity, so the result comes back to that activity.
		eventPopup.getActivity().startActivityForResult(i, IEventPopup.EMAIL_QUICK_REPLY);
	}
	
	protected void readAction(IEventPopup eventPopup) {
		EmailRemindReceiver.cancelMSGReminder(context);
		
		// Marking read takes two asynchronous steps: get a mail token for the account, then call
		// the server on a new thread, since the listener may run on the UI thread. Failures in
		// either step are only logged.
		GoogleAuthenticator gaMail = new GoogleAuthenticator(msgAccount, GoogleAuthenticator.AUTH_TOKEN_TYPE_MAIL, new IAuthenticatorListener() {
			public void onAuthenticateSuccess(String authTokenType, String authToken, Intent intent, int requestCode) {
				Log.i(TAG, "markRead onAuthenticateSuccess() authTokenType=" +authTokenType);
				Log.i(TAG, "MSG ID = " +msgId);
				
				final String accountName = msgAccount;
	    	    final String token = authToken;
	    	    
	    		new Thread() {
	    			public void run() {
	    				try {
	    					EmailUtils.setMessageRead(accountName, token, msgId);
	    				} catch (Exception e) {
	    					Log.e(TAG, e.toString());
	    				}
	    			}
	    		}.start();
	    	}

			public void onAuthenticateFailed(String authTokenType, Intent intent, int requestCode) {
				Log.i(TAG, "markRead onAuthenticateFailed() authTokenType=" +authTokenType);
			}
        }, context);
        
        try {
			gaMail.authenticate();
		} catch (GoogleAuthenticatorException e) {
			Log.e(TAG, String.valueOf(e));
		}
        
        // The message leaves the popup right after authentication is started, without waiting for
        // the token or the server call, so a failed mark-read still removes it.
        eventPopup.removeMsgFromArray(uuid);
	}
	
	protected void deleteAction(final IEventPopup eventPopup) {
		// Deletion needs confirmation; cancel just closes the dialog and leaves the message,
		// reminder and popup as they were.
		AlertDialog dialog = new AlertDialog.Builder(context)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(context.getString(R.string.warning))
        .setMessage(context.getString(R.string.delete_email_confirm))
        
        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
        	
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// After confirmation the delete follows the same path as marking read: reminder
				// cancelled, token requested, server call on a background thread.
				EmailRemindReceiver.cancelMSGReminder(context);
				
				GoogleAuthenticator gaMail = new GoogleAuthenticator(msgAccount, GoogleAuthenticator.AUTH_TOKEN_TYPE_MAIL, new IAuthenticatorListener() {
					public void onAuthenticateSuccess(String authTokenType, String authToken, Intent intent, int requestCode) {
						Log.i(TAG, "delete onAuthenticateSuccess() authTokenType=" +authTokenType);
						Log.i(TAG, "MSG ID = " +msgId);
						
						final String accountName = msgAccount;
			    	    final String token = authToken;
			    	    
			    		new Thread() {
			    			public void run() {
			    				try {
			    					EmailUtils.setMessageDeleted(accountName, token, msgId);
			    				} catch (Exception e) {
			    					Log.e(TAG, e.toString());
			    				}
			    			}
			    		}.start();
			    	}

					public void onAuthenticateFailed(String authTokenType, Intent intent, int requestCode) {
						Log.i(TAG, "delete onAuthenticateFailed() authTokenType=" +authTokenType);
					}
		        }, context);
		        
		        try {
					gaMail.authenticate();
				} catch (GoogleAuthenticatorException e) {
					Log.e(TAG, String.valueOf(e));
				}
		        
		        // As with read, the message is removed from the popup as soon as authentication is
		        // started, whatever the outcome.
		        eventPopup.removeMsgFromArray(uuid);
			}
        })
        
        .setNegativeButton(android.R.string.cancel, null).show();
		
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x07000000));
	}
	
	protected void callAction(final IEventPopup eventPopup) {
		String alertMsg;
		
		// When no separate contact name is known the name equals the sender, so the shorter prompt
		// naming only the sender is used.
		if (msgContactName.equals(msgSender)) {
			alertMsg = context.getString(R.string.outgoing_call_msg_1, msgSender);
		} else {
			alertMsg = context.getString(R.string.outgoing_call_msg_2, msgContactName, msgSender);
		}
		
		AlertDialog dialog = new AlertDialog.Builder(context)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(context.getString(R.string.outgoing_call))
        .setMessage(alertMsg)
        .setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				Intent callIntent = new Intent(Intent.ACTION_CALL);
			    // The sender string is used as the phone number in a tel: URI and dialled directly
			    // with ACTION_CALL.
			    callIntent.setData(Uri.parse("tel:" + msgSender));
			    context.startActivity(callIntent);
			    
			    // The popup closes only after the call is started; cancelling the dialog leaves it
			    // open.
			    eventPopup.finishPopup(null);
			}
        })
        .setNegativeButton(android.R.string.cancel, null).show();
		
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x07000000));
	}

}
