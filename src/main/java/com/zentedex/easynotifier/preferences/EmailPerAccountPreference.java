package com.zentedex.easynotifier.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.zentedex.easynotifier.EmailUtils;

/**
 * Checkbox that clears the notification bar through EmailUtils whenever it toggles, in either
 * direction.
 */
public class EmailPerAccountPreference extends CheckBoxPreference
{
  private final String TAG = "EmailPerAccountPreference";
  
  private Context context;
  
  public EmailPerAccountPreference(Context context)
  {
    super(context);
    this.context = context; 
  }
  
  public EmailPerAccountPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.context = context;
  }
 
  public EmailPerAccountPreference(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    this.context = context;
  }
  
  @Override
  protected void onClick() 
  {
    // The superclass stores the new checked state before the bar is cleared below.
    super.onClick();
    
    // this preference is called in case its check state changes
    // clear the notification bar in order the notification updates
    EmailUtils.clearNotificationBar(context);
  }
}
