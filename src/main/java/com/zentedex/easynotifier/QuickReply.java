package com.zentedex.easynotifier;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Base of the quick reply screens. While one exists, the receiver services queue new messages into
 * the popup's list instead of bringing the popup over it.
 */
public abstract class QuickReply extends Activity {

	public static boolean RUNNING = false;

	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		RUNNING = true;
	}

	@Override
	protected void onDestroy() {
		RUNNING = false;
		super.onDestroy();
	}
}
