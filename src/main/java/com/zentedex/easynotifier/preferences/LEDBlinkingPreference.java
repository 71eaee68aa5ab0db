/*
 * Abstract check-box preference that stores its construction Context in a protected field for
 * subclasses; its three constructors mirror those of CheckBoxPreference and forward every argument
 * unchanged.
 */
package com.zentedex.easynotifier.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

public abstract class LEDBlinkingPreference extends CheckBoxPreference
{
  protected Context context;

  public LEDBlinkingPreference(Context _context, AttributeSet _attrs, int _defStyle)
  {
    super(_context, _attrs, _defStyle);
    this.context = _context;
  }

  public LEDBlinkingPreference(Context _context, AttributeSet _attrs)
  {
    super(_context, _attrs);
    this.context = _context;
  }
  
  public LEDBlinkingPreference(Context _context)
  {
    super(_context);
    this.context = _context;
  }
}
