/*
 * Concrete subclass of LEDBlinkingPreference that can be built from layout attributes through its
 * three constructors; onClick only defers to super, so a click toggles and persists the checked
 * state as CheckBoxPreference does.
 */
package com.zentedex.easynotifier.preferences;

import android.content.Context;
import android.util.AttributeSet;

public class EmailLEDBlinkingPreference extends LEDBlinkingPreference
{
  private final String TAG = "EmailLEDBlinkingPreference";

  public EmailLEDBlinkingPreference(Context _context)
  {
    super(_context);
  }
  
  public EmailLEDBlinkingPreference(Context _context, AttributeSet _attrs)
  {
    super(_context, _attrs);
  }
  
  public EmailLEDBlinkingPreference(Context _context, AttributeSet _attrs, int _defStyle)
  {
    super(_context, _attrs, _defStyle);
  }
  
  @Override
  protected void onClick()
  {
    super.onClick();
  }
}
