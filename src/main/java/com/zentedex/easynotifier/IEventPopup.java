/*
 * Operations that a popup host offers to PopupMessage, which receives it in getView and in every
 * action method, plus two quick-reply codes.
 */
package com.zentedex.easynotifier;

import android.app.Activity;
import android.content.Intent;

import java.util.UUID;

public interface IEventPopup
{
    public static final int SMS_QUICK_REPLY = 0;
    public static final int EMAIL_QUICK_REPLY = 1;
    
    public void removeMsgFromArray(UUID uuid);
    public void finishPopup(Intent intent);
    public void showPopup(int newPopupMessageIndex);
    public Activity getActivity();
    public int getActualIndex();
}
