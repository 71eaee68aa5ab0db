package com.zentedex.easynotifier.preferences;

import android.content.Context;
import android.util.AttributeSet;

import com.zentedex.easynotifier.SMSUtils;

/**
 * The switch of the SMS notifications: it turns the SMS receiver on or off with the new state.
 */
public class SMSComponentSwitcherPreference extends ApplicationSwitcherPreference
{
  public SMSComponentSwitcherPreference(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public SMSComponentSwitcherPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public SMSComponentSwitcherPreference(Context context)
  {
    super(context);
  }

  @Override
  protected void onClick()
  {
    // The superclass flips and persists the checked state first.
    super.onClick();
    SMSUtils.applicationSwitcher(context, isChecked());
  }
}
