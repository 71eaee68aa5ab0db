/*
 * Handles Gmail update broadcasts on a background thread and turns them into alerts: a status-bar
 * notification, LED, sound, vibration, screen wake, a preview toast or an interactive popup.
 * Callers start it through startingService, which holds a partial wake lock. onStart queues each
 * start ID and intent to a HandlerThread, whose ServiceHandler calls handleReceivedGmail. That
 * method fetches or reuses two per-account auth tokens, then processReceivedGmail reads the Atom
 * feed, pulls full bodies over IMAP for messages newer than a stored per-account highest ID, and
 * raises the alerts. Each path reaches stoppingService, which drops the start ID and stops the
 * service, releasing the wake lock, once no start IDs remain.
 */
package com.zentedex.easynotifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Process;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.mail.gimap.GmailFolder;
import com.sun.mail.gimap.GmailMsgIdTerm;
import com.sun.mail.gimap.GmailSSLStore;
import com.sun.mail.imap.IMAPMessage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Folder;

import org.jivesoftware.smack.SmackAndroid;

/**
 * Unbound started service that is also the callback target for GoogleAuthenticator, so token
 * results come back into onAuthenticateSuccess and onAuthenticateFailed with the original intent
 * and start ID.
 */
public class EmailReceiverService extends Service implements IAuthenticatorListener {

	private final static String TAG = "EmailReceiverService";
	
	/**
	 * Static flag set true in onCreate and false in onDestroy, so code outside the instance can
	 * test whether the service currently exists.
	 */
	public static boolean RUNNING = false;
	
	public static final String ACTION_INCOMING_GMAIL = "com.android.mail.action.update_notification";
	
	/**
	 * Font-size keys compared against the toast font preference in showPreview: small maps to 12,
	 * medium to 16, large to 20 dip.
	 */
	private static final String LARGE = "large";
	private static final String MEDIUM = "medium";
	private static final String SMALL = "small";
	
	/**
	 * Upper bounds in pixels for the contact photo in the preview toast; setAdjustViewBounds lets
	 * the image keep its aspect ratio inside them.
	 */
	public static final int MAX_HEIGHT = 100;
	public static final int MAX_WIDTH = 100;
	
	/**
	 * Notification ID used when per-account preferences are off; with them on, each account gets
	 * the hash of its lower-cased name instead.
	 */
	public static final int NOTIFICATION_ID = 8563621;
	 
	/**
	 * Start ID of the latest onStart call; stoppingService passes it to stopSelfResult so a start
	 * request that arrived after the current job blocks the stop.
	 */
	private static volatile int mostRecentServiceId;
	 
	/**
	 * Lock shared by onStart, startingService and stoppingService; it guards serviceIDs,
	 * mostRecentServiceId and the static wake lock so that recording a start and deciding to stop
	 * cannot interleave.
	 */
	private static final Object mStartingServiceSync = new Object();
	/**
	 * Partial wake lock created lazily by startingService and kept for the whole process; it is
	 * not reference counted, so one release in stoppingService drops it however many times it was
	 * acquired.
	 */
	private static PowerManager.WakeLock mStartingService = null;
	
	/**
	 * Cached auth tokens per account. They are requested
	 * the first time gmail notifies us.
	 */
	
	private volatile HashMap<String, String> gAuthTokenAtomFeed = new HashMap<String, String>();
	/**
	 * Both token maps are keyed by account name and written under synchronizeLock in
	 * onAuthenticateSuccess; a message is processed only when the account has an entry in both.
	 */
	private volatile HashMap<String, String> gAuthTokenMail = new HashMap<String, String>();
	private String synchronizeLock = new String();
	
	/**
	 * Start IDs still being worked on; an ID is added in onStart and removed in stoppingService,
	 * and the service may stop only when this list is empty.
	 */
	private volatile List<Integer> serviceIDs;
	private Context context = null;
	
	/**
	 * Preference snapshot filled by getPreferences for one account at a time; every alert decision
	 * in processReceivedGmail and updateNotification reads these fields, so getPreferences must
	 * run before them.
	 */
	private Boolean pref_email_notifications_enabled;
	private String pref_privacy_mode;
	private Boolean pref_sounds;
	private Uri pref_notification_sound;
	private Boolean pref_vibration;
	private String pref_vibration_pattern;
	private Boolean pref_vibration_only_mode;
	private Boolean pref_notification_led;
	private String pref_led_color;
	private Boolean pref_led_blinking;
	private int pref_led_pattern;
	private Boolean pref_notification_screen;
	private int pref_notification_screen_duration;
	private Boolean pref_notification_toast;
	private String pref_notification_toast_font;
	private String pref_notification_toast_duration;
	private int pref_notification_toast_length;
	private boolean pref_notification_toast_interactive;
	
	/**
	 * mServiceLooper belongs to the background HandlerThread started in onCreate; ServiceHandler
	 * runs every job on it, away from the main thread.
	 */
	private HandlerThread thread;  
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
    
    // Handler can get UI thread to do stuff
    private Handler mToastHandler = new Handler() {
		// mToastHandler is built with the no-argument Handler constructor during service
		// construction, which happens on the main thread, so toasts posted from the worker thread
		// are shown on the UI thread. The payload is an Object array in the order sender address,
		// styled text, account, matching what processReceivedGmail builds.
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				Object[] values = (Object[])msg.obj;
				String senderAddress = (String)values[0];
				SpannableString toastText = (SpannableString)values[1];
				String account = (String)values[2];
				Log.i(TAG, "senderAddress="+senderAddress+" toastText="+toastText+" account="+account);
				showPreview(context, toastText, pref_notification_toast_font, senderAddress, account);
			}
		}
    };

	@Override
    public void onCreate() {
    	Log.i(TAG, "onCreate()");
    	// The application context is kept because showPreview, the preference readers and the
    	// EmailUtils helpers all take it, including calls made from the worker thread.
    	context = getApplicationContext();
    	serviceIDs = new ArrayList<Integer>();
        // Start up the thread running the service.  Note that we create a
    	// separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        HandlerThread thread = new HandlerThread(TAG,Process.THREAD_PRIORITY_BACKGROUND);
        // The thread runs at background priority; its looper is handed to ServiceHandler, so all
        // intents are processed one at a time in arrival order.
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        // SmackAndroid.init is called once per service creation, before any job is queued.
        RUNNING = true;
        
        //init smack
        SmackAndroid.init(context);
	}
	
    @Override
    public void onStart(Intent intent, int startID) {
       	Log.i(TAG, "onStart() service ID=" + startID);
		// The ID is recorded under the shared lock so stoppingService never sees a half-updated
		// list and mostRecentServiceId pair; for start IDs 3 then 4, the list becomes [3, 4] and
		// mostRecentServiceId is 4.
		synchronized (mStartingServiceSync) {
			serviceIDs.add(startID);
			Log.i(TAG,"serviceIDs list: "+serviceIDs);
			mostRecentServiceId = startID;
		}
        // For each start request, send a message to start a job and 
		//deliver the start ID so we know which request we're stopping 
		//when we finish the job
        Message msg = mServiceHandler.obtainMessage();
        // The start ID travels in arg1 and the intent in obj; ServiceHandler unpacks them in that
        // form and must finish each job with stoppingService for the same ID.
        msg.arg1 = startID;
        msg.obj = intent;
        Log.i(TAG, "sending msg to handler...");
        mServiceHandler.sendMessage(msg);
        Log.i(TAG, "msg sended");
    }
    
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy()");
		RUNNING = false;
		// Quitting the looper ends the worker thread; any queued but unhandled messages are
		// discarded.
		mServiceLooper.quit();
	}  
	
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
    
    public List<Integer> getServiceIDs() {
    	return serviceIDs;
    }
    
    /**
     * Removes the first entry equal to the given ID and returns true, or returns false when the ID
     * is absent or the list is null; for list [3, 4, 4] and ID 4, only index 1 is removed, leaving
     * [3, 4].
     */
    public boolean removeServiceID(Integer serviceIDtoRemove) {
    	if (serviceIDs != null) {
    		for (int i=0; i<serviceIDs.size(); i++) {
	    		if (serviceIDs.get(i).equals(serviceIDtoRemove)) {
	    			try{
	    				serviceIDs.remove(i);
	    				return true;
	    			}catch(Exception e){
	    				Log.e(TAG, e.getMessage());
	    				return false;
	    			}
	    		}
	    	}
    	}
    	return false;
    }
    
    /**
     * Entry point for a Gmail update broadcast on the worker thread. It reads count, getAttention,
     * account and tagLabel from the extras, then picks one of four outcomes: ignore the label,
     * clear alerts when count is zero, ignore an account the user has not selected, or make sure
     * both tokens exist and process the feed.
     */
    private void handleReceivedGmail(Intent intent, int serviceID) {
    	Log.i(TAG, "handleReceivedGmail()");
    	Bundle extras = intent.getExtras();
		int msgCount = extras.getInt("count", 0);
		boolean getAttention = extras.getBoolean("getAttention");
		String account = extras.getString("account");
		String tagLabel = extras.getString("tagLabel");
		
		// Only handle messages with one of the inbox tag labels
		if (!tagLabel.equals("^^unseen-^i") && !tagLabel.equals("^^unseen-^sq_ig_i_personal") &&
				!tagLabel.equals("^^unseen-^sq_ig_i_promo") && !tagLabel.equals("^^unseen-^sq_ig_i_notification") && 
				!tagLabel.equals("^^unseen-^sq_ig_i_social") && !tagLabel.equals("^^unseen-^sq_ig_i_group")) {
			// Non-inbox labels end the job at once without touching notifications or preferences.
			Log.i(TAG,"Message with tagLabel="+tagLabel+"... skipping");
			stoppingService(this, serviceID);
		}else{
				
			Log.i(TAG,"extras msgCount = "+msgCount);
			Log.i(TAG,"extras getAttention = "+getAttention);
			Log.i(TAG,"extras account = "+account);
			Log.i(TAG,"extras tagLabel = "+tagLabel);
			// Preferences are loaded only on the accepted branch, since both the clearing path and
			// the processing path read the snapshot fields.
			getPreferences(context, account);
			
			SharedPreferences prefsDefault = PreferenceManager.getDefaultSharedPreferences(context);
			
			// A zero count means the label has no unseen mail left, so the reminder, popup entries
			// and notification for it are all cleared.
			if (msgCount == 0) {
				Log.i(TAG,"msgCount=0 -> clearing notification");
				EmailRemindReceiver.cancelMSGReminder(context);
				// stop previewing popup and clear list
				if (EventPopup.RUNNING) {
					Log.i(TAG,"popup still active");
					// With the popup in front and no quick reply open, the popup itself is asked
					// to drop this account and label; otherwise the entries are removed from its
					// static list here, and if that empties it, the popup is told to close
					// entirely.
					if (!QuickReply.RUNNING && EventPopup.isInForeground) {
						Intent intentPopup = new Intent(context, EventPopup.class);
						intentPopup.putExtra("doaction", "shutdown_email");
						intentPopup.putExtra("account", account);
						intentPopup.putExtra("taglabel", tagLabel);
						intentPopup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			    		startActivity(intentPopup);
		    		}else{
		    			ArrayList<PopupMessage> tmpList = EventPopup.removeEmailMsgsFromPopup(account, tagLabel);
		    			for (PopupMessage msg : tmpList) {
		    				Log.i(TAG,"removing message from popup stack: "+msg);
		    				EventPopup.removeMsg(msg);
		    			}
		    			if (EventPopup.msgs.size() == 0 && !QuickReply.RUNNING) {
		    				Intent intentPopup = new Intent(context, EventPopup.class);
		    				intentPopup.putExtra("doaction", "shutdown_all");
		    				intentPopup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			    			startActivity(intentPopup);
		    			}
		    		}
		    	}
				// clear notification message
				int nid = NOTIFICATION_ID;
				// The ID must match the one used when the notification was posted: per-account
				// mode hashes the lower-cased account, so "User@host" and "user@host" share one
				// notification.
				if (prefsDefault.getBoolean("email_per_account_preferences", false)) {
					nid = account.toLowerCase().hashCode();
					Log.i(TAG,"using account notification id = "+nid);
				}else{
					Log.i(TAG,"using global notification id = "+NOTIFICATION_ID);
				}
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    		nm.cancel(nid);
	    		stoppingService(this, serviceID);
			}else if (!EmailUtils.isAccountSelected(account, context)) {
				Log.i(TAG,"account "+account+" not selected by user.. IGNORING message");
				stoppingService(this, serviceID);
			}else{
		    	Log.i(TAG,"account="+account+" serviceID="+serviceID+" gAuthTokenAtomFeed="+(gAuthTokenAtomFeed.get(account) != null ? "***" : null));
		    	// Each missing token triggers its own authentication carrying the intent and start
		    	// ID, so the callback can resume this same job; an authentication error ends the
		    	// job for that start ID.
		    	if (gAuthTokenAtomFeed.get(account) == null) {
		    		GoogleAuthenticator gaAtomFeed = new GoogleAuthenticator (account, 
		    				GoogleAuthenticator.AUTH_TOKEN_TYPE_FEED_ATOM, this, context);
					gaAtomFeed.setIntent(intent);
					gaAtomFeed.setServiceID(serviceID);
					try {
						gaAtomFeed.authenticate();
					} catch (GoogleAuthenticatorException e) {
						Log.e(TAG, String.valueOf(e));
						stoppingService(this, serviceID);
					}
		    	}
		    	Log.i(TAG,"account="+account+" serviceID="+serviceID+" gAuthTokenMail="+(gAuthTokenMail.get(account) != null ? "***" : null));
		    	if (gAuthTokenMail.get(account) == null) {
		    		GoogleAuthenticator gaMail = new GoogleAuthenticator (account, 
		    				GoogleAuthenticator.AUTH_TOKEN_TYPE_MAIL, this, context);
		    		gaMail.setIntent(intent);
		    		gaMail.setServiceID(serviceID);
		    		try {
						gaMail.authenticate();
					} catch (GoogleAuthenticatorException e) {
						Log.e(TAG, String.valueOf(e));
						stoppingService(this, serviceID);
					}
		    	}
				// Processing runs here only if both tokens are cached at this point;
				// onAuthenticateSuccess makes the same check after storing each token it receives.
				if (gAuthTokenAtomFeed.get(account) != null && gAuthTokenMail.get(account) != null) {
					processReceivedGmail(intent, serviceID);
				}
			}
		}
    }
    
    /********************* IAuthenticatorListener *********************/
	
	@Override
	public void onAuthenticateFailed(String authTokenType, Intent intent, int serviceID) {
		// Any failed token type ends the job for this start ID; no token is cached, so the next
		// broadcast tries authentication again.
		Bundle bundle = intent.getExtras();
		String account = bundle.getString("account");
		Log.i(TAG, "onAuthenticateFailed() account="+account+" serviceID="+serviceID+"authTokenType="+authTokenType);
		stoppingService(this, serviceID);
	}

	@Override
	public void onAuthenticateSuccess(String authTokenType, String authToken,
										Intent intent, int serviceID) {
		// Stores the token in the map matching its type and, once the account has both, continues
		// into processReceivedGmail with the intent and start ID carried through the
		// authenticator; other token types are ignored.
		Bundle bundle = intent.getExtras();
		String account = bundle.getString("account");
		Log.i(TAG, "onAuthenticateSuccess() account="+account+" serviceID="+serviceID+" authToken="+(authToken != null ? "***" : null)+" authTokenType="+authTokenType);
		if (authTokenType.equals(GoogleAuthenticator.AUTH_TOKEN_TYPE_FEED_ATOM)) {
			synchronized(synchronizeLock) {
				gAuthTokenAtomFeed.put(account, authToken);
			}
		}else if (authTokenType.equals(GoogleAuthenticator.AUTH_TOKEN_TYPE_MAIL)) {
			synchronized(synchronizeLock) {
				gAuthTokenMail.put(account, authToken);
			}
		}
		if (gAuthTokenAtomFeed.get(account) != null && gAuthTokenMail.get(account) != null) {
			processReceivedGmail(intent, serviceID);
		}
	}
	
	
	private String getXmlFeed(String account) throws IOException {
		// Uses the cached Atom-feed token for the account in an OAuth authorization header against
		// the Gmail Atom feed endpoint.
		String authToken = gAuthTokenAtomFeed.get(account);
		
		URL url = new URL("https://mail.google.com/mail/feed/atom/");
	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    conn.addRequestProperty("client_id", "YOUR_CLIENT_ID.apps.googleusercontent.com");
	    conn.setRequestProperty("Authorization", "OAuth " + authToken);

	    StringBuilder sb = new StringBuilder();
	    // The connection is released however the read ends, a refused token included.
	    try {
	    	InputStream is = conn.getInputStream();
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    	String line;
	    	Log.i(TAG, "getXmlFeed() start reading input stream");
	    	// Lines are appended without their line breaks, so the returned XML is one string; for
	    	// a response of two lines "<feed>" and "</feed>" the result is "<feed></feed>".
	    	while ((line = reader.readLine()) != null) {
	    		Log.i(TAG, "getXmlFeed() line: "+line);
	    		sb.append(line);
	    	}
	    	is.close();
	    } finally {
	    	conn.disconnect();
	    }

	    return sb.toString();
	}
	
	/**
	 * Main alert routine, reached only when both tokens are cached. It downloads and parses the
	 * feed, prunes popup entries for mail no longer listed, compares the newest message ID against
	 * the stored per-account maximum, and either just refreshes the status-bar icon or fetches
	 * bodies and raises every enabled alert. Each exit calls stoppingService.
	 */
	private void processReceivedGmail(Intent intent, int serviceID) {
		Bundle extras = intent.getExtras();
		extras.getInt("count", 0);
		boolean getAttention = extras.getBoolean("getAttention");
		String account = extras.getString("account");
		String tagLabel = extras.getString("tagLabel");
		
		Log.i(TAG,"processReceivedGmail() account="+account+" gAuthTokenAtomFeed="+(gAuthTokenAtomFeed.get(account) != null ? "***" : null)+" gAuthTokenMail="+(gAuthTokenMail.get(account) != null ? "***" : null));
		SharedPreferences prefsDefault = PreferenceManager.getDefaultSharedPreferences(context);
		
		String xmlFeed = null;
		GmailXMLFeedParser gfp = null;
		Date inboxModified = null;
		List<GmailMessage> messages = null;
		int unreadCount = 0;
		String tagline = null;
		
		// Any failure while fetching or parsing is only logged; if messages stays null, the
		// empty-list check below ends the job.
		try {
			xmlFeed = getXmlFeed(account);
			gfp = new GmailXMLFeedParser(account);
			Map<String, Object> feed = gfp.parse(new ByteArrayInputStream(xmlFeed.getBytes()));
			
			// fullcount is the unread total reported by the feed; it is checked at the end to
			// cancel the notification when nothing is unread.
			unreadCount = (Integer) feed.get("fullcount");
			tagline = (String) feed.get("tagline");
			inboxModified = (Date)feed.get("modified");
			Log.i(TAG, "FULLCOUNT="+unreadCount);
			Log.i(TAG, "TAGLINE="+tagline);
			SimpleDateFormat dformat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();
			Log.i(TAG, "INBOX_MODIFIED="+dformat.format(inboxModified));
			
			messages = (List<GmailMessage>) feed.get("entries");
			
			for (int i=0;i<messages.size();i++) {
				Log.i(TAG, "before sort: messages["+i+"]="+messages.get(i).getMessageID()+" ("+messages.get(i).getSubject()+")");
			}
			
			// sort list from newest message to oldest message
			Collections.sort(messages, new Comparator<GmailMessage>() {
		        // IDs are compared as numbers, not strings, in descending order: for IDs "9", "15"
		        // and "12" the order becomes 15, 12, 9, whereas a string sort would put "9" first.
		        // The first element is therefore treated as the newest message below.
		        public int compare(GmailMessage lhs,GmailMessage rhs) {
		        	Long l = Long.valueOf(lhs.getMessageID());
		        	Long r = Long.valueOf(rhs.getMessageID());
		        	return r.compareTo(l);
		        }
		    });
			
			for (int i=0;i<messages.size();i++) {
				Log.i(TAG, "after sort: messages["+i+"]="+messages.get(i).getMessageID()+" ("+messages.get(i).getSubject()+")");
			}
			
			for (int i=0;i<messages.size();i++) {
				GmailMessage gm = messages.get(i);
				Log.i(TAG, "MESSAGE no."+i+": "+gm.getAccount());
				Log.i(TAG, "MESSAGE no."+i+": "+gm.getMessageID());
				Log.i(TAG, "MESSAGE no."+i+": "+gm.getLink());
				Log.i(TAG, "MESSAGE no."+i+": "+gm.getIssuedDate());
				Log.i(TAG, "MESSAGE no."+i+": "+gm.getModifiedDate());
				Log.i(TAG, "MESSAGE no."+i+": "+gm.getFromName());
				Log.i(TAG, "MESSAGE no."+i+": "+gm.getFromAddress());
				Log.i(TAG, "MESSAGE no."+i+": "+gm.getToAddress());
				Log.i(TAG, "MESSAGE no."+i+": "+gm.getSubject());
				Log.i(TAG, "MESSAGE no."+i+": "+gm.getBody());
				Log.i(TAG, "MESSAGE no."+i+": "+gm.getSnippet());
			}

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		
		// An empty or unreadable feed produces no alert and ends the job.
		if (messages == null || messages.size() == 0) {
			Log.i(TAG,"no messages... returning");
			stoppingService(this, serviceID);
		}else{
			GmailMessage newestMsg = messages.get(0);
			Long newestMsgID = null;
			try {
				// A newest ID that is not a number ends the job, because every comparison with the
				// stored maximum depends on it.
				newestMsgID = Long.valueOf(newestMsg.getMessageID());
			}catch(NumberFormatException nfe) {
				Log.e(TAG, nfe.getMessage());
				stoppingService(this, serviceID);
				return;
			}
			
			// Highest message ID already announced for this account, stored under the key account
			// plus "-MAX_MSG_ID"; 0 when the account has never been processed, so the first feed
			// always counts as new.
			long MAX_MSG_ID = prefsDefault.getLong(account+"-MAX_MSG_ID",0);
			boolean forceRefresh = false;
			
			// remove messages from popup queue
			if (EventPopup.RUNNING && EventPopup.msgs != null) {
				// Matches are gathered into a separate list first and removed afterwards, so
				// EventPopup.msgs is not changed while it is being walked.
				ArrayList<PopupMessage> tmpList = new ArrayList<PopupMessage>();
				for (int i=0; i<EventPopup.msgs.size(); i++) {
					PopupMessage pm = EventPopup.msgs.get(i);
					// Only TYPE_GMAIL entries are cast to EmailPopupMessage. Other popup types pass
					// through untouched.
					if (pm.getPopupType() == PopupMessage.TYPE_GMAIL) {
						// A Gmail popup entry for this account whose ID is missing from the
						// current feed has been read or moved elsewhere, so it is removed and the
						// popup marked for refresh.
						if (account.equals(((EmailPopupMessage)pm).getMsgAccount())){
							if (!isEmailInList(((EmailPopupMessage)pm).getMsgId(), messages)) {
								tmpList.add(pm);
		    					forceRefresh = true;
							}
						}
					}
				}
				for (PopupMessage pm : tmpList) {
					Log.i(TAG,"removing message from popup stack: "+pm);
					EventPopup.removeMsg(pm);
				}
			}
			
			// parse messages to add into popup queue
			ArrayList<GmailMessage> addToPopup = new ArrayList<GmailMessage>();
			Log.i(TAG,"checking MAX_MSG_ID ( "+MAX_MSG_ID+" )");
			// If the newest ID is not above the stored maximum, nothing new arrived: for stored
			// 120 and newest 118, no alert is raised, only a popup refresh when entries were
			// removed and a status-bar refresh when the broadcast does not ask for attention.
			if (newestMsgID <= MAX_MSG_ID) {
				Log.i(TAG,"currently processed message is older -> no notification");
				if(forceRefresh && EventPopup.RUNNING && !QuickReply.RUNNING){
					Intent intentPopup = new Intent(context, EventPopup.class);
					intentPopup.putExtra("doaction", "refresh");
					intentPopup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(intentPopup);
				}
				// update inbox icon on status bar
				if (!getAttention) {
					updateNotification(intent);
				}
				stoppingService(this, serviceID);
			} else {
				GmailSSLStore store = null;
		    	GmailFolder gmailFolder = null;				
				try{
					// open imap store
					store = EmailUtils.getImapStore(account, gAuthTokenMail.get(account));
					// The IMAP store is optional: if it cannot be opened, messages are still
					// announced with whatever body the feed supplied.
					if (store != null && store.isConnected()) {
						// open imap folder
						gmailFolder = (GmailFolder)store.getFolder("INBOX");
			    		
			    		gmailFolder.open(Folder.READ_ONLY);
					}else{
						Log.i(TAG,"IMAP store is NULL or not connected");
					}
					}catch(Exception e) {
					Log.e(TAG,e.toString());
				 }
				Log.i(TAG,"currently processed message is the newest -> will be notified");
				// Every message with an ID above the stored maximum goes into addToPopup: for
				// stored 100 and feed IDs 105, 103, 99, only 105 and 103 are queued. A non-numeric
				// ID skips just that message.
				for (int i=0;i<messages.size();i++) {
					GmailMessage gm = messages.get(i);
					try {
						if (Long.valueOf(gm.getMessageID()) > MAX_MSG_ID) {
							try{
								if (store != null && store.isConnected()) {
									// get message from Gmail imap
									IMAPMessage imapMessage[] = (IMAPMessage[]) gmailFolder.search(new GmailMsgIdTerm(Long.valueOf(gm.getMessageID())));
									// Each new message is looked up in INBOX by its Gmail message
									// ID; the feed body is replaced only when the IMAP body is
									// non-blank.
									Log.i(TAG,"search size="+imapMessage.length);
									Log.i(TAG,"MESSAGE no."+i+" gmail subject: "+imapMessage[0].getSubject());
									if (imapMessage != null && imapMessage.length > 0 && imapMessage[0].getContent() != null) {
										String gmBody = EmailUtils.getMessageBody(imapMessage[0]);
										if (gmBody != null && !gmBody.trim().equals(""))
											gm.setBody(gmBody);
									}
								}else{
									Log.i(TAG,"IMAP store is NULL or not connected");
								}
							}catch(Exception e) {
								Log.e(TAG,e.toString());
							}
							addToPopup.add(gm);
						}
					}catch(NumberFormatException nfe) {
						Log.e(TAG, nfe.getMessage());
					}
				}
				
				// The store is closed as soon as bodies are fetched, before any alert work starts.
				if (store != null){
					try{
						store.close();
					}catch(Exception e){
						Log.e(TAG,e.toString());
					}
				}
				// The maximum is saved before alerts are raised, so a repeated broadcast for the
				// same mail falls into the older-message branch and does not alert twice.
				MAX_MSG_ID = newestMsgID;
				SharedPreferences.Editor editor = prefsDefault.edit();
				editor.putLong(account+"-MAX_MSG_ID",MAX_MSG_ID);
				editor.commit();
				
				// All alert text below is built from the newest message only; older new messages
				// reach the user only through the popup queue.
				String msgId = newestMsg.getMessageID();
				String sender = newestMsg.getFromAddress();
				String contactName = EmailUtils.getContactName(context, sender);
				String subject = newestMsg.getSubject();
				String snippet = newestMsg.getSnippet();
				String messageBody = newestMsg.getBody();
				long receiveDate = newestMsg.getIssuedDate().getTime();
				Log.i(TAG,"sender: "+sender);
				Log.i(TAG,"contactName: "+contactName);
				Log.i(TAG,"subject: "+subject);
				Log.i(TAG,"snippet: "+snippet);
				Log.i(TAG,"receiveDate: "+receiveDate);

				// set notification icon
				int icon = 0;
				// Icon and quiet hours come from the account's settings in per-account mode,
				// otherwise from the global ones.
				Boolean isQuietHours = false;
				if (prefsDefault.getBoolean("email_per_account_preferences", false)) {
					icon = EmailUtils.getNotificationIcon(context, null, account, "email_notification_icon", EmailUtils.getDefaultNotificationIcon());
					isQuietHours = EmailUtils.isQuietHours(context, account);
				}else{
					icon = EmailUtils.getNotificationIcon(context, null, null, "email_notification_icon", EmailUtils.getDefaultNotificationIcon());
					isQuietHours = EmailUtils.isQuietHours(context, null);
				}

				// Set ticker text
				SpannableString tickerText = null;
				// Privacy mode decides what the ticker reveals: show_all gives contact name,
				// subject and snippet with the name in bold; show_only_name gives only the sender;
				// any other value gives a generic text.
				if(pref_privacy_mode.equals("show_all")){
					tickerText = new SpannableString(contactName + " (" + subject + "): " + snippet);
					tickerText.setSpan(new StyleSpan(Typeface.BOLD), 0, contactName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}else if(pref_privacy_mode.equals("show_only_name")){
					tickerText = new SpannableString(getString(R.string.new_email_from, contactName));
				}else{
					tickerText = new SpannableString(getString(R.string.new_email));
				}
				long when = System.currentTimeMillis();
				
				// handle screen wake up
				PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
				
				// Outside quiet hours the screen is woken for the configured seconds; if an
				// interactive popup will show, the wake lasts at least 5 s, so 3 s becomes 5000 ms
				// and 10 s stays 10000 ms. In quiet hours only an interactive popup wakes the
				// screen, dimmed, for 5 s.
				if(!isQuietHours){
    				if(pref_notification_screen && pref_notification_screen_duration > 0){
						Log.i(TAG,"screen wake up for "+pref_notification_screen_duration+" s");
						long screenTimeout = pref_notification_screen_duration * 1000;
						if (screenTimeout < 5000 && pref_notification_toast && pref_notification_toast_interactive) {
							screenTimeout = 5000;
						}
						WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
			        	wakeLock.acquire(screenTimeout);
					}
				}else if(pref_notification_toast && pref_notification_toast_interactive) {
					WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
					wakeLock.acquire(5000);
					Log.i(TAG,"full wake up");
				}
				
				// check if phone is idle
				boolean isPhoneIdle = false;
				// The popup is only shown when no call is ringing or active, so it never covers
				// the call screen.
				TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				int state = tManager.getCallState();
				if(state == TelephonyManager.CALL_STATE_IDLE)
					isPhoneIdle = true;
				
				// alert new message with popup screen
				if (pref_notification_toast && pref_notification_toast_interactive && isPhoneIdle) {
					// The newest message goes first; while a quick reply is open the popup
					// activity is not restarted, and the message is added to its static queue
					// instead.
					Intent intentPopup = new Intent(getBaseContext(), EventPopup.class);
					intentPopup.putExtra("account", account);
					intentPopup.putExtra("id", msgId);
					intentPopup.putExtra("sender", sender);
					intentPopup.putExtra("contactname", contactName);
					intentPopup.putExtra("subject", subject);
					intentPopup.putExtra("body", messageBody);
					intentPopup.putExtra("receivedate", receiveDate);
					intentPopup.putExtra("snippet", snippet);
					intentPopup.putExtra("taglabel", tagLabel);
					intentPopup.putExtra("source", PopupMessage.TYPE_GMAIL);
					intentPopup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		    		Log.i(TAG,"adding to popup: message with ID="+msgId+" ("+subject+")");
					if (!QuickReply.RUNNING) {
						startActivity(intentPopup);
					}else{
						try{
							EventPopup.addMsgFromIntent(intentPopup, context);
						}catch(Exception e){
							Log.i(TAG,e.toString());
						}	
					}
					// The remaining new messages follow with the same extras; the newest is
					// skipped by ID because it was already sent above.
					for (int i=0;i<addToPopup.size();i++) {
						GmailMessage gm = addToPopup.get(i);
						try {
							Long tmpMsgID = Long.valueOf(gm.getMessageID());
							// not sending to the same activity as before
							if (tmpMsgID.longValue() != newestMsgID.longValue()) {
								Intent tmpIntent = new Intent(getBaseContext(), EventPopup.class);
								tmpIntent.putExtra("account", gm.getAccount());
								tmpIntent.putExtra("id", gm.getMessageID());
								tmpIntent.putExtra("sender", gm.getFromAddress());
								tmpIntent.putExtra("contactname", EmailUtils.getContactName(context, gm.getFromAddress()));
								tmpIntent.putExtra("subject", gm.getSubject());
								tmpIntent.putExtra("body", gm.getBody());
								tmpIntent.putExtra("receivedate", gm.getIssuedDate().getTime());
								tmpIntent.putExtra("snippet", gm.getSnippet());
								tmpIntent.putExtra("taglabel", tagLabel);
								tmpIntent.putExtra("source", PopupMessage.TYPE_GMAIL);
								tmpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								Log.i(TAG,"adding to popup: message with ID="+tmpMsgID+" ("+gm.getSubject()+")");
								if (!QuickReply.RUNNING) {
									startActivity(tmpIntent);
								}else{
									try{
										EventPopup.addMsgFromIntent(tmpIntent, context);
									}catch(Exception e){
										Log.i(TAG,e.toString());
									}	
								}
							}
						}catch(NumberFormatException nfe) {
							Log.e(TAG, nfe.getMessage());
						}
					}
				}
				
				// alert new message in Toast
				if (pref_notification_toast && !pref_notification_toast_interactive) {
					// Non-interactive mode shows a toast with From and Subject lines followed by a
					// body preview.
					String firstLine = getString(R.string.from) + ": " +  contactName + "\n";
					String secondLine = getString(R.string.subject) + ": " + subject + "\n\n";
					
	    			int previewBodyLength = pref_notification_toast_length;
	    			Log.i(TAG,"previewBodyLength = "+previewBodyLength);
	    			Log.i(TAG, "messageBody.length() = "+(messageBody != null ? messageBody.length() : 0));
	    			String cuttedMessageBody = "";
	    			// The body is cut to the configured length plus "..." ; a body shorter than
	    			// the limit makes substring throw, and the whole body is used without an
	    			// ellipsis. With limit 100, a 40-character body is shown whole and a
	    			// 300-character body becomes 100 characters plus "...". A limit of 0 leaves
	    			// only "...".
	    			if (messageBody != null){
	    				try{
	    					cuttedMessageBody = messageBody.substring(0,previewBodyLength);
	    					cuttedMessageBody = cuttedMessageBody + "...";
	    				}catch(IndexOutOfBoundsException e){
	    					Log.i(TAG,"IndexOutOfBoundsException");
	    					cuttedMessageBody = messageBody;
	    				}
	    			}
	    			
					SpannableString toastText = null;
					if(pref_privacy_mode.equals("show_all")){
						toastText = new SpannableString(firstLine + secondLine + Html.fromHtml(cuttedMessageBody,null,null));
						Log.i(TAG, "toastText = "+toastText);
						// Bold spans cover the label text: the first covers the From label and its
						// colon, e.g. 0 to 5 for "From:"; the second starts at the Subject label
						// and spans its length plus two characters.
						toastText.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.from).length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						toastText.setSpan(new StyleSpan(Typeface.BOLD), firstLine.length(), firstLine.length() + 1 + getString(R.string.subject).length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}else if(pref_privacy_mode.equals("show_only_name")){
						toastText = new SpannableString(getString(R.string.new_email_from, contactName));
					}else{
						toastText = new SpannableString(getString(R.string.new_email));
					}
					// One toast is posted per message; medium adds a second, long a third and
					// extralong a fourth, so the preview shows one to four LENGTH_LONG toasts in a
					// row.
					Message msg = mToastHandler.obtainMessage();
					msg.obj = new Object[] {sender, toastText, account};
					mToastHandler.sendMessage(msg);
					if(pref_notification_toast_duration.equals("medium") || pref_notification_toast_duration.equals("long") 
							|| pref_notification_toast_duration.equals("extralong")){
						msg = mToastHandler.obtainMessage();
						msg.obj = new Object[] {sender, toastText, account};
						mToastHandler.sendMessage(msg);
					}
					if(pref_notification_toast_duration.equals("long") 
							|| pref_notification_toast_duration.equals("extralong")){
						msg = mToastHandler.obtainMessage();
						msg.obj = new Object[] {sender, toastText, account};
						mToastHandler.sendMessage(msg);
					}
					if(pref_notification_toast_duration.equals("extralong")){
						msg = mToastHandler.obtainMessage();
						msg.obj = new Object[] {sender, toastText, account};
						mToastHandler.sendMessage(msg);
					}
				}
				// Instantiate the Notification:
				Notification n = new Notification(icon, tickerText, when);    
				// The notification object is always built, but it is posted only if getAttention
				// is set and an inbox intent could be made.
				CharSequence contentTitle = getString(R.string.new_emails); 
				CharSequence contentText = null;      
			    Intent notificationIntent = null;
					
				// Per-account mode shows that account with its unread count; otherwise every
				// account with unread mail is listed, e.g. "a@host (2), b@host (5)", and the tap
				// target is the inbox of the last account listed.
				if (prefsDefault.getBoolean("email_per_account_preferences", false)) {
					GmailProvider gp = EmailProviderFactory.getGmailProvider(context);
					contentText = account + " (" + gp.getAccountInboxUnreadCount(account)+ ")";
					notificationIntent = GmailMessage.getEmailInboxIntent(account);
				}else{
					GmailProvider gp = EmailProviderFactory.getGmailProvider(context);
					String[] accounts = gp.getAccounts();
					String unreadedAccount = null;
					contentText = new String("");
					for (int i=0;i<accounts.length;i++) {
						long accountUnreadTmp = gp.getAccountInboxUnreadCount(accounts[i]);
						Log.i(TAG,"there are "+accountUnreadTmp+" unread messages for account "+accounts[i]);
						if (accountUnreadTmp > 0) {
							unreadedAccount = accounts[i];
							if (!contentText.equals("")) 
								contentText = contentText + ", ";
							contentText = contentText + accounts[i] + " (" + accountUnreadTmp + ")";
						}
					}
					notificationIntent = GmailMessage.getEmailInboxIntent(unreadedAccount);
					Log.i(TAG, "linked to e-mail inbox");
				}
				
				if (notificationIntent != null) {
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
						        
					n.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
					
					// Blinking uses the pattern value for both on and off time, so the default
					// 1100 gives 1100 ms on and 1100 ms off; a steady light uses 1 ms on and 0
					// off. Quiet hours or LED disabled turn the light off.
					if (pref_notification_led && !isQuietHours) {
						if (pref_led_blinking) {
							n.ledOnMS = pref_led_pattern;
							n.ledOffMS = pref_led_pattern;
						}else{
							n.ledOnMS = 1;
							n.ledOffMS = 0;
						}
						n.ledARGB = Utils.getLEDColor(pref_led_color);
						n.flags |= Notification.FLAG_SHOW_LIGHTS;
					}else{
						n.ledOnMS = 0; 
						n.ledOffMS = 0;
						n.ledARGB = Color.TRANSPARENT;
					}
					Log.i(TAG,"LED parameters: ON="+n.ledOnMS+" / OFF="+n.ledOffMS+" / color="+n.ledARGB);
					long[] viibrate = new long[2];
					viibrate[0] = -1;
					viibrate[1] = -1;
					n.vibrate = viibrate;
					// The sound is attached only outside quiet hours and when the phone is idle.
					if (pref_sounds && !isQuietHours && EmailUtils.isPhoneIdle(context)) {
						Log.i(TAG,"playing notification sound: "+pref_notification_sound.toString());
						n.sound = pref_notification_sound;
					}else{
						n.sound = Uri.parse("");
					}
					
					int id = NOTIFICATION_ID;
					if (prefsDefault.getBoolean("email_per_account_preferences", false)) {
						id = account.toLowerCase().hashCode();
						Log.i(TAG,"using account notification id = "+id);
					}else{
						Log.i(TAG,"using global notification id = "+NOTIFICATION_ID);
					}
					NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					// Any earlier notification with the same ID is cancelled first, so the alert
					// is raised again rather than silently updated.
					nm.cancel(id);
					if (getAttention) {
						nm.notify(id, n);
					}
					
					// Vibration is done directly through the Vibrator instead of through the
					// notification, and only outside quiet hours while the phone is idle.
					if (pref_vibration && !isQuietHours && EmailUtils.isPhoneIdle(context)) {
						
						int amMode = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
		    			
        		    	// Vibrates in vibrate or normal ringer mode, except that vibration-only
        		    	// mode limits it to vibrate mode: normal with vibration-only gives no
        		    	// vibration, vibrate with vibration-only vibrates, and silent mode never
        		    	// vibrates.
        		    	boolean silentVibrate = 
        		    			(amMode == AudioManager.RINGER_MODE_VIBRATE 
        		    			|| amMode == AudioManager.RINGER_MODE_NORMAL) 
        		    			&& (!pref_vibration_only_mode 
        		    					|| (pref_vibration_only_mode  
        		    							&& amMode == AudioManager.RINGER_MODE_VIBRATE));
        		    	
        		    	if (silentVibrate){
        		    		
        		    		long[] vibrate = Utils.getVibrationPattern(pref_vibration_pattern);
        		    		
        		    		Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        		    		// A repeat index of -1 plays the pattern once.
        		    		vibrator.vibrate(vibrate, -1);
        		    		
        		    		Log.i(TAG,"vibration pattern: ");
        		    		for(int j=0; j<vibrate.length; j++){
        		    			Log.i(TAG,Long.toString(vibrate[j]));
        		    		}
        		    		
						}
	            	}
					
					// In per-account mode a reminder is scheduled only if that account enables it;
					// in global mode it is always scheduled. REMINDER_COUNT is reset to 0 in both
					// cases so reminders start counting from the new mail.
					if (prefsDefault.getBoolean("email_per_account_preferences", false)) {
						SharedPreferences prefsAccount = EmailUtils.getPreferences(context, account);
						Boolean email_reminder = prefsAccount.getBoolean("email_reminder", false);
						if (email_reminder) {
							EmailUtils.REMINDER_COUNT = 0;
							EmailRemindReceiver.scheduleMSGReminder(context, account);
						}
					}else{
						EmailUtils.REMINDER_COUNT = 0;
						EmailRemindReceiver.scheduleMSGReminder(context, null);
					}
					
					// A feed reporting zero unread mail undoes what was just posted, cancelling
					// both the notification and the reminder.
					if (unreadCount == 0) {
						nm.cancel(id);
						EmailRemindReceiver.cancelMSGReminder(context);
					}
				}
				stoppingService(this, serviceID);
			}
		}
	}
	
	public static Toast showPreview(Context context, SpannableString msg_text, 
			String font_size_str, String senderAddress, String account) {
		
		// Builds a custom toast from the preview layout; it must run on a thread with a looper,
		// which is why processReceivedGmail posts it through mToastHandler.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.preview, null, true);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// In per-account mode the account's own preferences override the defaults for colors,
		// photo and position.
		if (prefs.getBoolean("email_per_account_preferences", false)) {
			prefs = EmailUtils.getPreferences(context, account);
		}
		
		// Long.decode accepts the hexadecimal colour string, and intValue keeps its low 32 bits as
		// the ARGB value for the drawable and the text.
		Long backgroundColor = Long.decode(prefs.getString(
				"email_notification_toast_background", "0xDD444444"));
		GradientDrawable gd = (GradientDrawable) layout.getBackground();
		gd.setColor(backgroundColor.intValue());
		
		float font_size = 16f;
		// Unknown font keys fall back to 16 dip, the same size as medium.
		if(font_size_str.equals(SMALL)){
			font_size = 12f;
		}else if (font_size_str.equals(MEDIUM)){
			font_size = 16f;
		}else if (font_size_str.equals(LARGE)){
			font_size = 20f;
		}
		
		// Get preference and set image
		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setAdjustViewBounds(true);
		image.setMaxHeight(MAX_HEIGHT);
		image.setMaxWidth(MAX_WIDTH);
		boolean pref_show_photo = prefs.getBoolean("email_notification_toast_photo", true);
		Log.i(TAG, "email_notification_toast_photo="+pref_show_photo);
		Bitmap contactPhoto = null;
		// The contact photo is used only when enabled and found for the sender; otherwise the
		// bundled email icon is shown.
		if(pref_show_photo){
			contactPhoto = EmailUtils.getContactPhoto(context, senderAddress);
		}
		if(contactPhoto != null){
			image.setImageBitmap(contactPhoto);
		}else{
			image.setImageResource(R.drawable.email);
		}
		
		// Set font color
		Long textColor = Long.decode(prefs.getString(
				"email_notification_toast_text_color", "0xFFFFFFFF"));
		
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font_size);
		text.setTextColor(textColor.intValue());
		text.setText(msg_text);
		
		Toast toast = new Toast(context);
		// Position strings map to gravity flags with zero offsets; any unrecognised value falls
		// back to bottom right, the default.
		String gravity = prefs.getString("email_notification_toast_position", "bottom_right");
		if(gravity.equals("center")){
			toast.setGravity(Gravity.CENTER, 0, 0);
		}else if (gravity.equals("center_left")){
			toast.setGravity(Gravity.CENTER | Gravity.LEFT, 0, 0);
		}else if (gravity.equals("center_right")){
			toast.setGravity(Gravity.CENTER | Gravity.RIGHT, 0, 0);
		}else if (gravity.equals("bottom_center")){
			toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}else if (gravity.equals("bottom_left")){
			toast.setGravity(Gravity.BOTTOM | Gravity.LEFT, 0, 0);
		}else if (gravity.equals("top_left")){
			toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
		}else if (gravity.equals("top_right")){
			toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
		}else if (gravity.equals("top_center")){
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		}else{
			toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
		}
		
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
	    toast.show();
	    return toast;
	}
	
	/**
	 * Acquires the shared partial wake lock before starting the service, so the CPU stays awake
	 * from the broadcast until stoppingService releases it. Both steps run under the shared lock,
	 * so a concurrent stoppingService cannot release the lock between them.
	 */
	public static void startingService(Context context, Intent intent){
		synchronized (mStartingServiceSync) {
			Log.i(TAG, "startingService()");
            if (mStartingService == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                mStartingService = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                mStartingService.setReferenceCounted(false);
            }
            mStartingService.acquire();
			context.startService(intent);
		}
	}
	
	/**
	 * Called back by the service when it has finished processing notifications, 
	 * if it has.
	 */
	public static void stoppingService(Service service, int startID) {
		// Ends the job for one start ID. The service stops only when no start IDs remain and
		// stopSelfResult confirms that mostRecentServiceId is still the latest start; for IDs 3
		// and 4 finishing while ID 5 has just arrived, stopSelfResult(5) succeeds only if 5 was
		// the last start, and otherwise the running job for 5 ends the service later.
		if (service == null) {
			Log.i(TAG, "stoppingService() service is null");
		}else if (!(service instanceof EmailReceiverService)) {
			Log.i(TAG, "stoppingService() service ID="+startID+": not EmailReceiverService... returning");
		}else{
			synchronized (mStartingServiceSync) {
				Log.i(TAG, "stoppingService() service ID="+startID);
				Log.i(TAG, "serviceIDs list: "+((EmailReceiverService)service).getServiceIDs());
				boolean removedResult = ((EmailReceiverService)service).removeServiceID(startID);
				Log.i(TAG,"removedResult = "+((removedResult) ? "true" : "false")); 
				Log.i(TAG, "serviceIDs list: "+((EmailReceiverService)service).getServiceIDs());
				if (((EmailReceiverService)service).getServiceIDs().size() == 0) {
					Log.i(TAG,"most recent serviceID: "+mostRecentServiceId);
					// The wake lock is released only when the service really stops, so it stays
					// held while any queued job is pending.
					if(service.stopSelfResult(mostRecentServiceId)) {
						service.stopSelf();
						if (mStartingService != null)
							mStartingService.release();
						Log.i(TAG,"service is STOPPED");
					}else{
						Log.i(TAG,"service is NOT going to be STOPPED... new message in onStart()?");
					}
				}
	        }
		}
	}
	
	// Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        /**
         * Binds the handler to the worker looper, so handleMessage runs there and not on the main
         * thread.
         */
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
        	Log.i(TAG, "handleMessage()");
            // Only the Gmail update action is processed; a null intent, such as one from a
            // restarted service, or any other action ends the job at once so the start ID is not
            // left in serviceIDs.
            int serviceID = msg.arg1;
			Intent intent = (Intent) msg.obj;
			if (intent != null) {
				String action = intent.getAction();
				intent.getType();
				if(action.equals(ACTION_INCOMING_GMAIL)) {
					Log.i(TAG,"New e-mail from gmail has been received");
					handleReceivedGmail(intent, serviceID);
				}else{
					stoppingService(EmailReceiverService.this, serviceID);
				}
			}else{
				Log.i(TAG,"intent = null");
				stoppingService(EmailReceiverService.this, serviceID);
			}
        }
    }
    
    /**
	 * Returns the number of e-mails in the given list that belong
	 * to the given account
	 * @param account - Google account
	 * @param msgList - list of e-mails
	 * @return number of e-mails of the account in the list
	 */
	private int getNumberOfEmailsInList(String account, List<GmailMessage> msgList) {
		// Counts messages in the list whose account equals the given one exactly; an empty list
		// gives 0.
		int ret = 0;
		for (int i=0;i<msgList.size();i++) {
			GmailMessage msg = msgList.get(i);
			if (account.equals(msg.getAccount())) {
				ret++;
			}
		}
		Log.i(TAG,"getNumberOfEmailsInList() account="+account+": "+ret);
		return ret;
	}
	
	private boolean isEmailInList(String emailId, List<GmailMessage> msgList) {
		// Linear search by message ID string; returns false for an empty list.
		boolean ret = false;
		for (int i=0;i<msgList.size();i++) {
			GmailMessage msg = msgList.get(i);
			if (emailId.equals(msg.getMessageID())) {
				ret = true;
				break;
			}
		}
		return ret;
	}
    
    /**
     * Update notification bar with new status
     */
	private void updateNotification(Intent intent) {
		// Redraws the status-bar entry without ticker, sound or vibration, for the case where no
		// new message arrived. It cancels and reposts under the same ID choice as
		// processReceivedGmail, so the two never leave duplicate entries.
		Log.i(TAG, "updateNotification()");
		
		Bundle extras = intent.getExtras();
		extras.getInt("count", 0);
		extras.getBoolean("getAttention");
		String account = extras.getString("account");
		extras.getString("tagLabel");
		
		// Reloads the preference snapshot because the LED settings and notification fields depend
		// on the account from these extras.
		getPreferences(context, account);
		
		SharedPreferences prefsDefault = PreferenceManager.getDefaultSharedPreferences(context);
		
		int nid = NOTIFICATION_ID;
		if (prefsDefault.getBoolean("email_per_account_preferences", false)) {
			nid = account.toLowerCase().hashCode();
			Log.i(TAG,"using account notification id = "+nid);
		}else{
			Log.i(TAG,"using global notification id = "+NOTIFICATION_ID);
		}
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(nid);
		
		int icon = 0;
		if (prefsDefault.getBoolean("email_per_account_preferences", false)) {
			icon = EmailUtils.getNotificationIcon(context, null, account, "email_notification_icon", EmailUtils.getDefaultNotificationIcon());
		}else{
			icon = EmailUtils.getNotificationIcon(context, null, null, "email_notification_icon", EmailUtils.getDefaultNotificationIcon());
		}
	    long when = System.currentTimeMillis();
	    Notification n = new Notification(icon, null, when); 
	    CharSequence contentTitle = getString(R.string.new_emails); 
	    CharSequence contentText = null;
	    Intent notificationIntent = null;
	    Boolean isQuietHours = false;
	    
	    // The summary text and tap target follow the same rules as in processReceivedGmail: one
	    // account with its count, or all accounts with unread mail with the last of them opened on
	    // tap.
	    if (prefsDefault.getBoolean("email_per_account_preferences", false)) {
	    	GmailProvider gp = EmailProviderFactory.getGmailProvider(context);
			contentText = account + " (" + gp.getAccountInboxUnreadCount(account)+ ")";
			notificationIntent = GmailMessage.getEmailInboxIntent(account);
			isQuietHours = EmailUtils.isQuietHours(context, account);
	    }else{
	    	isQuietHours = EmailUtils.isQuietHours(context, null);
	    	GmailProvider gp = EmailProviderFactory.getGmailProvider(context);
	    	String[] accounts = gp.getAccounts();
	    	String unreadedAccount = null;
			contentText = new String("");
			for (int i=0;i<accounts.length;i++) {
				long accountUnreadTmp = gp.getAccountInboxUnreadCount(accounts[i]);
				Log.i(TAG,"there are "+accountUnreadTmp+" unread messages for account "+accounts[i]);
				if (accountUnreadTmp > 0) {
					unreadedAccount = accounts[i];
					if (!contentText.equals("")) 
						contentText = contentText + ", ";
					contentText = contentText + accounts[i] + " (" + accountUnreadTmp + ")";
				}
			}
			notificationIntent = GmailMessage.getEmailInboxIntent(unreadedAccount);
			Log.i(TAG, "linked to e-mail inbox");
	    }
	    
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
	    // LED rules match processReceivedGmail: the pattern value for both on and off when
	    // blinking, steady otherwise, off during quiet hours.
	    if (pref_notification_led && !isQuietHours) {
			if (pref_led_blinking) {
				n.ledOnMS = pref_led_pattern;
				n.ledOffMS = pref_led_pattern;
			}else{
				n.ledOnMS = 1;
				n.ledOffMS = 0;
			}
			n.ledARGB = Utils.getLEDColor(pref_led_color);
			n.flags |= Notification.FLAG_SHOW_LIGHTS;
		}else{
			n.ledOnMS = 0; 
			n.ledOffMS = 0;
			n.ledARGB = Color.TRANSPARENT;
		}
		Log.i(TAG,"LED parameters: ON="+n.ledOnMS+" / OFF="+n.ledOffMS+" / color="+n.ledARGB);
		long[] viibrate = new long[2];
		viibrate[0] = -1;
		viibrate[1] = -1;
		n.vibrate = viibrate;
		
		n.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		Log.i(TAG, "notification bar refresh now");
	    // Unlike processReceivedGmail, this posts regardless of getAttention, since its caller
	    // runs it only when getAttention is false.
	    nm.notify(nid, n); 
	}
    
    /**
	 * Reads the e-mail notification preferences, per account if enabled
	 */
	private void getPreferences(Context context, String account) {
		Log.i(TAG, "getPreferences()");
		
		// Notification-enabled and privacy mode always come from the default preferences; the
		// remaining keys switch to the account's preferences when per-account mode is on.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		pref_email_notifications_enabled =  prefs.getBoolean("email_notifications_enabled", false);
		pref_privacy_mode = prefs.getString("sms_privacy_mode", "show_all");
		if (prefs.getBoolean("email_per_account_preferences", false))
			prefs = EmailUtils.getPreferences(context, account);
		pref_sounds = prefs.getBoolean("email_sounds", true);
		pref_notification_sound = Uri.parse(prefs.getString("email_notification_sound",
												Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
		pref_vibration = prefs.getBoolean("email_vibration", true);
		pref_vibration_pattern = prefs.getString("email_vibration_pattern", "normal");
		pref_vibration_only_mode = prefs.getBoolean("email_vibration_only_mode", false);
		pref_notification_led = prefs.getBoolean("email_notification_led", false);
		pref_led_color = prefs.getString("email_led_color", "white");
		pref_led_blinking = prefs.getBoolean("email_led_blinking", true);
		// Numeric settings are stored as strings; the LED pattern default 1100 becomes the on and
		// off time in milliseconds.
		pref_led_pattern = new Integer(prefs.getString("email_led_pattern", "1100"));
		pref_notification_toast = prefs.getBoolean("email_notification_toast", true);
		pref_notification_screen = prefs.getBoolean("email_notification_screen", true);
		try{
			// An unparsable screen duration becomes 0, which turns off screen wake because
			// processReceivedGmail requires a value above 0.
			pref_notification_screen_duration = new Integer(prefs.getString("email_notification_screen_duration", "10"));
		}catch(NumberFormatException nfe) {
			pref_notification_screen_duration = 0;
		}
		pref_notification_toast_font = prefs.getString("email_notification_toast_font", MEDIUM);
		pref_notification_toast_duration = prefs.getString("email_notification_toast_duration", MEDIUM);
		pref_notification_toast_interactive = prefs.getBoolean("email_notification_toast_interactive", true);
		
		try{
			// The default 99999 keeps almost any body whole; an unparsable value becomes 0, which
			// leaves only "..." in the toast preview.
			pref_notification_toast_length = new Integer(prefs.getString("email_notification_toast_length", "99999"));
		}catch(NumberFormatException nfe) {
			pref_notification_toast_length = 0;
		}
		
		Log.i(TAG, "email_notifications_enabled="+pref_email_notifications_enabled);
		Log.i(TAG, "sms_privacy_mode="+pref_privacy_mode);
		Log.i(TAG, "email_sounds="+pref_sounds);
		Log.i(TAG, "email_notification_sound="+pref_notification_sound.toString());
		Log.i(TAG, "email_vibration="+pref_vibration);
		Log.i(TAG, "email_vibration_pattern="+pref_vibration_pattern);
		Log.i(TAG, "email_vibration_only_mode="+pref_vibration_only_mode);
		Log.i(TAG, "email_notification_led="+pref_notification_led);
		Log.i(TAG, "email_led_color="+pref_led_color);
		Log.i(TAG, "email_led_blinking="+pref_led_blinking);
		Log.i(TAG, "email_led_pattern="+pref_led_pattern);
		Log.i(TAG, "email_notification_toast="+pref_notification_toast);
		Log.i(TAG, "email_notification_screen="+pref_notification_screen);
		Log.i(TAG, "email_notification_screen_duration="+pref_notification_screen_duration);
		Log.i(TAG, "email_notification_toast_font="+pref_notification_toast_font);
		Log.i(TAG, "email_notification_toast_duration="+pref_notification_toast_duration);
		Log.i(TAG, "email_notification_toast_length="+pref_notification_toast_length);
		Log.i(TAG, "email_notification_toast_interactive="+pref_notification_toast_interactive);
	}

}
