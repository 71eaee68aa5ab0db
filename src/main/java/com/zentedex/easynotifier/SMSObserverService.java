package com.zentedex.easynotifier;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Watches the SMS/MMS store while unread messages remain. Once they have all been read, for example
 * in the messaging app, it cancels the SMS notification and the reminder and stops.
 */
public class SMSObserverService extends Service {
	private static final String TAG = "SMSObserverService";

	/**
	 * True from onCreate until onDestroy.
	 */
	public static boolean RUNNING = false;
	/**
	 * The unread count last seen, by this service or by SMSReceiverService.
	 */
	public static int LAST_LOCAL_UNREADCOUNT = 0;
	/**
	 * The text of the last message notified by SMSReceiverService.
	 */
	public static String LAST_MSG_TEXT = null;

	private static SMSObserverService instance = null;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final ContentObserver observer = new ContentObserver(handler) {
		@Override
		public void onChange(boolean selfChange) {
			recount();
		}
	};

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate()");
		instance = this;
		RUNNING = true;
		getContentResolver().registerContentObserver(SMSUtils.SMS_CONTENT_URI, true, observer);
		getContentResolver().registerContentObserver(SMSUtils.MMS_CONTENT_URI, true, observer);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		recount();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy()");
		getContentResolver().unregisterContentObserver(observer);
		instance = null;
		RUNNING = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Counts the unread messages again; none left clears the SMS notification and reminder.
	 */
	private void recount() {
		int unreadCount = SMSUtils.getMSGUnreadCount(this);
		Log.i(TAG, "recount() unreadCount=" + unreadCount);
		LAST_LOCAL_UNREADCOUNT = unreadCount;
		if (unreadCount == 0) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(SMSReceiverService.NOTIFICATION_ID);
			SMSRemindReceiver.cancelMSGReminder(this);
			stopSelf();
		}
	}

	public static void startingService(Context context) {
		Log.i(TAG, "startingService()");
		context.startService(new Intent(context, SMSObserverService.class));
	}

	/**
	 * Makes the running service recount at once, on the main thread.
	 */
	public static void refresh(Context context) {
		final SMSObserverService service = instance;
		if (service != null) {
			service.handler.post(new Runnable() {
				public void run() {
					service.recount();
				}
			});
		}
	}
}
