/*
 * Check-box preference that shows a warning alert after a click leaves the box checked; a click
 * that unchecks it shows nothing and only toggles the stored state.
 */
package com.zentedex.easynotifier.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

import com.zentedex.easynotifier.R;

public class EmailLEDSwitcherPreference extends LEDSwitcherPreference
{
  private final String TAG = "EmailLEDSwitcherPreference";
  
  public EmailLEDSwitcherPreference(Context context)
  {
    super(context);
  }
  
  public EmailLEDSwitcherPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public EmailLEDSwitcherPreference(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
  
  @Override
  protected void onClick() 
  {
    // super.onClick() toggles the checked state first, so isChecked() below reads the new value;
    // testing before this call would warn on unchecking instead.
    super.onClick();
    
    // warn the end user once the LED feature gets enabled
    if (isChecked())
    {
      // Uses the Context kept by the base class; the OK button has no listener, so tapping it only
      // dismisses the alert.
      AlertDialog.Builder ab = new AlertDialog.Builder(context);
      ab.setIcon(android.R.drawable.ic_dialog_alert);
      ab.setTitle(context.getString(R.string.warning));
      ab.setMessage(context.getString(R.string.led_enabled_warning));
      ab.setPositiveButton(android.R.string.ok, null);
      ab.show();
    }
  }
}
