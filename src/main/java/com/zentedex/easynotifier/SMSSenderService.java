/*
 * Handles sent-SMS results on a background thread while a wake lock keeps the device awake.
 * onStart posts each start intent to ServiceHandler on a HandlerThread. For ACTION_SMS_SENT, the
 * handler stores the result code in mResultCode and calls handleSentSMS. That method either
 * forwards the result to the platform messaging app's receiver or moves the message row itself
 * through SMSSender.moveMessage, then has mToastHandler notify the user on the main thread.
 * Callers start the service through startingService, which acquires a shared partial wake lock,
 * and every handled start ends in stoppingService, which releases the lock once stopSelfResult
 * stops the service.
 */
package com.zentedex.easynotifier;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.telephony.SmsManager;
import android.widget.Toast;

import java.util.List;

public class SMSSenderService extends Service {

    private static final String TAG = "SMSSenderService";

    /**
     * SMSSender sets this same action on every sent intent, and handleSentSMS sets it again before
     * forwarding to the messaging app.
     */
    public static final String ACTION_SMS_SENT = "com.android.mms.transaction.MESSAGE_SENT";

    /**
     * ServiceHandler writes this right before handleSentSMS, and it is read only on that handler
     * thread.
     */
    private int mResultCode;

    /**
     * The flag is static so other code can check whether an instance exists; it is true from
     * onCreate until onDestroy.
     */
    public static boolean RUNNING = false;

    private ServiceHandler mServiceHandler;


    private Looper mServiceLooper;

    private Context context;

    private static final int MESSAGE_SEND_SUCCESS = 0;
    private static final int MESSAGE_SEND_LATER = 1;
    private static final int MESSAGE_SEND_FAILED = 2;

    /**
     * One partial wake lock is shared by all starts; startingService creates it on first use, and
     * it is guarded by mStartingServiceSync together with the start and stop calls.
     */
    private static PowerManager.WakeLock mStartingService;
    private static final Object mStartingServiceSync = new Object();

    @Override
    public void onCreate() {
        Log.i(TAG,"onCreate()");
        // A background-priority thread keeps the provider updates and the package query off the
        // main thread.
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        context = getApplicationContext();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        RUNNING = true;
    }

    @Override
    public void onStart(Intent intent, int startID) {
        Log.i(TAG,"onStart() service ID="+startID);
        // The start ID goes in arg1 so the handler can stop exactly this start once it has been
        // handled.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startID;
        msg.obj = intent;
        Log.i(TAG,"sending msg to handler...");
        mServiceHandler.sendMessage(msg);
        Log.i(TAG,"msg sended");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG,"onDestroy()");
        RUNNING = false;
        // Quitting the looper ends the HandlerThread, and any messages still queued are dropped.
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    /**
     * Handles the result of a sent SMS
     *
     * @param intent
     */
    private void handleSentSMS(Intent intent) {
        Log.i(TAG,"handleSentSMS()");

        Uri uri = null;
        PackageManager pm = getPackageManager();
        Intent messagingAppIntent = null;
        // setClassName changes and returns the same intent, so tmpIntent and intent are one
        // object, now aimed at the messaging app's SmsReceiver while keeping its data uri.
        Intent tmpIntent = intent.setClassName(SMSSender.MESSAGING_PACKAGE, SMSSender.MESSAGING_RECEIVER_CLASS_NAME);
        tmpIntent.setAction(ACTION_SMS_SENT);
        // If a receiver is found for that component, the messaging app owns the message row and
        // gets the result; otherwise this service moves the row itself.
        List<ResolveInfo> receiverList = pm.queryBroadcastReceivers(tmpIntent,0);
        boolean sendToSystemMessagingApp = false;
        if(receiverList.size()>0){
            Log.i(TAG,"system messaging app found: "+receiverList.get(0).toString());
            messagingAppIntent = tmpIntent;
            sendToSystemMessagingApp = true;
        }
        if(!sendToSystemMessagingApp){
            Log.i(TAG,"no system messaging app found");
            uri = intent.getData();
            // RESULT_OK (-1) maps to Sent, radio off or no service maps to Queued, and any other
            // code maps to Failed. An intent without the resultcode extra reads 0, lands in Failed
            // and shows the failure toast.
            if (mResultCode == Activity.RESULT_OK) {
                SMSSender.moveMessage(this, uri, SMSSender.MSG_TYPE_SENT); // move to Sent
            } else if(mResultCode == SmsManager.RESULT_ERROR_RADIO_OFF
                    || mResultCode == SmsManager.RESULT_ERROR_NO_SERVICE) {
                SMSSender.moveMessage(this, uri, SMSSender.MSG_TYPE_QUEUED); // move to Queued
            } else {  // other errors
                SMSSender.moveMessage(this, uri, SMSSender.MSG_TYPE_FAILED); // move to Failed
            }
        }

        // notify user
        if (mResultCode == Activity.RESULT_OK) {  // (-1)
            Log.i(TAG,"Message has been sent");
            mToastHandler.sendEmptyMessage(MESSAGE_SEND_SUCCESS);
        } else if(mResultCode == SmsManager.RESULT_ERROR_RADIO_OFF
                || mResultCode == SmsManager.RESULT_ERROR_NO_SERVICE) {
            Log.i(TAG,"Message sending error - will be send later");
            mToastHandler.sendEmptyMessage(MESSAGE_SEND_LATER);
        } else {  // other errors
            Log.i(TAG,"Error sending message result="+mResultCode);
            mToastHandler.sendEmptyMessage(MESSAGE_SEND_FAILED);
        }

        if(sendToSystemMessagingApp){
            try {
                Log.i(TAG,"broadcasting to system messaging app");
                // send(int) passes mResultCode as the broadcast's result code, so the receiving
                // app sees the same outcome.
                PendingIntent.getBroadcast(this, 0, messagingAppIntent, 0).send(mResultCode);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * This is built with no Looper, so it binds to the thread that constructs the service, the
     * main thread; toasts are posted here because ServiceHandler runs on a background thread.
     */
    private Handler mToastHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg!=null){
                switch (msg.what) {
                    // Success shows nothing; only the two failure cases show a toast.
                    case MESSAGE_SEND_SUCCESS:
                        break;
                    case MESSAGE_SEND_LATER:
                        Toast.makeText(SMSSenderService.this.context, SMSSenderService.this.getString(R.string.message_sent_failed_later), Toast.LENGTH_SHORT).show();
                        break;
                    case MESSAGE_SEND_FAILED:
                        Toast.makeText(SMSSenderService.this.context, SMSSenderService.this.getString(R.string.message_sent_failed), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    };

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG,"handleMessage()");
            int serviceId = msg.arg1;
            // A sticky restart delivers no intent; it is handled as an intent with no action.
            Intent intent = msg.obj != null ? (Intent)msg.obj : new Intent();

            String action = intent.getAction();
            intent.getType();
            // Other actions, or none, are ignored, but their start is still stopped below.
            if(ACTION_SMS_SENT.equals(action)){
                Log.i(TAG,"SMS has been sent");
                // Read from this message's own intent, so a later start can't change it.
                mResultCode = intent.getIntExtra("resultcode", 0);
                handleSentSMS(intent);
            }
            stoppingService(SMSSenderService.this,serviceId);
        }
    }

    public static void startingService(Context context, Intent intent) {
        synchronized (mStartingServiceSync) {
            Log.i(TAG,"startingService()");
            if (mStartingService == null) {
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                mStartingService = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                // Because the lock is not reference counted, a single release undoes any number of
                // acquire calls.
                mStartingService.setReferenceCounted(false);
            }
            // The lock is acquired before startService so the device stays awake until the handler
            // has processed this start.
            mStartingService.acquire();
            context.startService(intent);
        }
    }

    public static void stoppingService(Service service, int startId) {
        synchronized (mStartingServiceSync) {
            Log.i(TAG,"stoppingService() service ID="+startId);
            if (mStartingService != null) {
                // stopSelfResult stops the service and returns true only when startId is the
                // latest start, so the lock stays held while newer starts are still queued.
                if (service.stopSelfResult(startId)) {
                    mStartingService.release();
                }
            }
        }
    }
}
