package com.zentedex.easynotifier;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * The device's Gmail accounts, and their inbox unread counts as the Gmail app's public labels
 * provider reports them.
 */
public class GmailProvider {
	private static final String TAG = "GmailProvider";

	public static final String ACCOUNT_TYPE = "com.google";
	public static final String LABELS_URI = "content://com.google.android.gm/%s/labels";
	/**
	 * The canonical name of the inbox label
	 */
	public static final String INBOX_LABEL = "^i";

	private Context context;

	public GmailProvider(Context context) {
		this.context = context;
	}

	/**
	 * Returns the names of every Google account on the device
	 */
	public String[] getAllAccounts() {
		Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++)
			names[i] = accounts[i].name;
		return names;
	}

	/**
	 * Returns the names of the accounts the user has chosen to be notified for
	 */
	public String[] getAccounts() {
		ArrayList<String> selected = new ArrayList<String>();
		for (String account : getAllAccounts()) {
			if (EmailUtils.isAccountSelected(account, context))
				selected.add(account);
		}
		return selected.toArray(new String[selected.size()]);
	}

	/**
	 * Returns the number of unread conversations in the account's inbox, 0 when unknown
	 */
	public long getAccountInboxUnreadCount(String account) {
		long count = 0;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Uri.parse(String.format(LABELS_URI, account)),
					new String[] { "canonicalName", "numUnreadConversations" }, null, null, null);
		} catch (Exception e) {
			Log.e(TAG, "labels query failed: " + e);
		}
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					if (INBOX_LABEL.equals(cursor.getString(0)))
						count = cursor.getLong(1);
				}
			} finally {
				cursor.close();
			}
		}
		Log.i(TAG, "getAccountInboxUnreadCount() account=" + account + " count=" + count);
		return count;
	}
}
