/*
 * Concrete list preference built on LEDPatternPreference; onDialogClosed only defers to
 * ListPreference, which stores the selected entry value only when the dialog is closed with a
 * positive result.
 */
package com.zentedex.easynotifier.preferences;

import android.content.Context;
import android.util.AttributeSet;

public class EmailLEDPatternPreference extends LEDPatternPreference 
{
  private static final String TAG = "EmailLEDPatternPreference";

  public EmailLEDPatternPreference(Context _context) 
  {
    super(_context);
  }

  public EmailLEDPatternPreference(Context _context, AttributeSet _attrs)
  {
    super(_context, _attrs);
  }
  
  @Override
  protected void onDialogClosed(boolean positiveResult)
  {
    super.onDialogClosed(positiveResult);
  }
}
