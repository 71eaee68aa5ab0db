/*
 * Base class for one popup notification. It holds a context, a type code and a receive time, gives
 * each instance a random UUID, and passes menu action names on to the abstract action methods that
 * subclasses implement.
 */
package com.zentedex.easynotifier;

import android.content.Context;
import android.view.View;

import java.util.UUID;

public abstract class PopupMessage
{
    //messages types
    public static final int TYPE_SMS_MMS = 0;
	public static final int TYPE_GMAIL = 1;
	public static final int TYPE_TEST_SMS_MMS = 10;
	public static final int TYPE_TEST_GMAIL = 11;
	
	//Popup sizes
	public static final String SMALL = "small";
	public static final String MEDIUM = "medium";
	public static final String LARGE = "large";
    
	//Options menu actions
    public final static String ACTION_CALL = "Call";
	public final static String ACTION_DELETE = "Delete";
	public final static String ACTION_INBOX = "Inbox";
	public final static String ACTION_OPEN = "Open";
	public final static String ACTION_READ = "Read";
	public final static String ACTION_REPLY = "Reply";
	
	protected Context context;
	/**
	 * Subclasses assign this; until they do it is 0, the same value as TYPE_SMS_MMS.
	 */
	protected int popupType;
	/**
	 * Null until a subclass assigns it.
	 */
	protected Long msgReceiveDate;
	protected UUID uuid;
	
	public PopupMessage(Context context)
	{
		this.context = context;
		this.uuid = UUID.randomUUID();
	}
	
	public UUID getUuid()
	{
		return uuid;
	}

	public int getPopupType()
	{
		return popupType;
	}
	
	public Long getMsgReceiveDate()
	{
		return msgReceiveDate;
	}
	
	public abstract View getView(int msgsIndex, int msgsSize, IEventPopup eventPopup);
	protected abstract void callAction(IEventPopup eventPopup);
	protected abstract void deleteAction(IEventPopup eventPopup);
	protected abstract void inboxAction(IEventPopup eventPopup);
	protected abstract void openAction(IEventPopup eventPopup);
	protected abstract void readAction(IEventPopup eventPopup);
	protected abstract void replyAction(IEventPopup eventPopup);
	
	/**
	 * Compares the action with the ACTION_ constants and calls the matching method. A string that
	 * matches none of them does nothing, and a null action throws NullPointerException.
	 */
	protected void performAction(String action, IEventPopup eventPopup)
	{
		if(action.equals(ACTION_CALL))
		{
			callAction(eventPopup);
		}
		else if(action.equals(ACTION_DELETE))
		{
			deleteAction(eventPopup);
		}
		else if(action.equals(ACTION_INBOX))
		{
			inboxAction(eventPopup);
		}
		else if(action.equals(ACTION_READ))
		{
			readAction(eventPopup);
		}
		else if(action.equals(ACTION_OPEN))
		{
			openAction(eventPopup);
		}
		else if(action.equals(ACTION_REPLY))
		{
			replyAction(eventPopup);
		}
	}
}
