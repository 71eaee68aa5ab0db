package com.zentedex.easynotifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The popup: shows one of the queued messages at a time. Every start intent with a "source" extra
 * adds a message; a "doaction" extra removes messages or refreshes the one shown.
 */
public class EventPopup extends Activity implements IEventPopup {
	private static final String TAG = "EventPopup";

	/**
	 * True while the popup exists.
	 */
	public static boolean RUNNING = false;
	/**
	 * True between onResume and onPause.
	 */
	public static boolean isInForeground = false;
	public static ArrayList<PopupMessage> msgs = new ArrayList<PopupMessage>();

	private int actualIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
		RUNNING = true;
		// a re-created popup keeps its messages; its start intent was handled already
		if (savedInstanceState == null)
			handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(TAG, "onNewIntent()");
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isInForeground = true;
		// messages queued while a quick reply was open show up in the counter now; a list emptied
		// meanwhile closes the popup
		if (!isFinishing())
			showPopup(actualIndex);
	}

	@Override
	protected void onPause() {
		isInForeground = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		RUNNING = false;
		super.onDestroy();
	}

	private void handleIntent(Intent intent) {
		String action = intent.getStringExtra("doaction");
		if ("shutdown_email".equals(action)) {
			for (PopupMessage msg : removeEmailMsgsFromPopup(intent.getStringExtra("account"), intent.getStringExtra("taglabel")))
				removeMsg(msg);
			showPopup(actualIndex);
		} else if ("shutdown_all".equals(action)) {
			finishPopup(null);
		} else if ("refresh".equals(action)) {
			showPopup(actualIndex);
		} else if (intent.hasExtra("source")) {
			msgs.add(createMsg(intent, this));
			showPopup(msgs.size() - 1);
		} else {
			showPopup(actualIndex);
		}
	}

	private static PopupMessage createMsg(Intent intent, Context context) {
		switch (intent.getIntExtra("source", PopupMessage.TYPE_SMS_MMS)) {
		case PopupMessage.TYPE_GMAIL:
			return new EmailPopupMessage(intent, context);
		case PopupMessage.TYPE_TEST_SMS_MMS:
			return new TestSMSPopupMessage(intent, context);
		case PopupMessage.TYPE_TEST_GMAIL:
			return new TestEmailPopupMessage(intent, context);
		default:
			return new SMSPopupMessage(intent, context);
		}
	}

	/**
	 * Queues a message without bringing the popup to the front, as while a quick reply is open.
	 */
	public static void addMsgFromIntent(Intent intent, Context context) {
		msgs.add(createMsg(intent, context));
	}

	public static void removeMsg(PopupMessage msg) {
		msgs.remove(msg);
	}

	/**
	 * Returns the queued e-mail messages of the given account and tag label; the caller removes them.
	 */
	public static ArrayList<PopupMessage> removeEmailMsgsFromPopup(String account, String tagLabel) {
		ArrayList<PopupMessage> found = new ArrayList<PopupMessage>();
		for (PopupMessage msg : msgs) {
			if (msg.getPopupType() == PopupMessage.TYPE_GMAIL && account.equals(((EmailPopupMessage) msg).getMsgAccount())
					&& tagLabel.equals(((EmailPopupMessage) msg).getMsgTagLabel()))
				found.add(msg);
		}
		return found;
	}

	/**
	 * Shows message i, kept within the list; an empty list closes the popup.
	 */
	public void showPopup(int i) {
		if (msgs.isEmpty()) {
			finishPopup(null);
			return;
		}
		actualIndex = Math.max(0, Math.min(i, msgs.size() - 1));
		setContentView(msgs.get(actualIndex).getView(actualIndex, msgs.size(), this));
	}

	public int getActualIndex() {
		return actualIndex;
	}

	public void removeMsgFromArray(UUID uuid) {
		for (int i = 0; i < msgs.size(); i++) {
			if (msgs.get(i).getUuid().equals(uuid)) {
				msgs.remove(i);
				// the next message takes the place of the removed one; after the last, the one before
				showPopup(i);
				return;
			}
		}
	}

	/**
	 * Clears the list and closes the popup, starting the given intent first if there is one.
	 */
	public void finishPopup(Intent intent) {
		msgs.clear();
		actualIndex = 0;
		if (intent != null)
			startActivity(intent);
		finish();
	}

	public Activity getActivity() {
		return this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == SMS_QUICK_REPLY || requestCode == EMAIL_QUICK_REPLY) && resultCode == RESULT_OK && data != null)
			removeMsgFromArray((UUID) data.getSerializableExtra("uuid"));
	}
}
