/*
 * Lazily creates one GmailProvider held in a static field and returns it until clearAll drops it.
 * The next call then builds a new one from that call's context.
 */
package com.zentedex.easynotifier;

import android.content.Context;

public class EmailProviderFactory {
	private static final String TAG = "EmailProviderFactory";
	private static GmailProvider gmail = null;

	public static GmailProvider getGmailProvider(Context context) {
		Log.i(TAG, "getGmailProvider()" );
		if (gmail == null) {
			Log.i(TAG, "creating new instance");
			gmail = new GmailProvider(context);
		} 

		return gmail;
	}

	public static void clearAll() {
		Log.i(TAG, "clearAll()");
		gmail = null;
	}
}
